/*
 * Keeps a reload from registering unchanged JAX-WS POJO endpoints again and from failing on URL
 * mappings that already exist. Inside processAnnotation, a true isJaxwsEndpoint result becomes
 * false during a reload when the module already holds that class as an unchanged component. A true
 * result from a JAXWSDeployment contains check also becomes false during a reload, and is logged.
 * Both snippets read processAnnotation's unit and moduleDescription locals.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSIntegrationProcessorJAXWS_POJOCBP extends CacheAwareJavassistClassBytecodeProcessor {
 
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    CtClass eeModuleDescription = cp.get("org.jboss.as.ee.component.EEModuleDescription");
    // Adds the same always-true isChangedComponent as the handler processor; the endpoint check
    // below calls it.
    eeModuleDescription.addMethod(CtNewMethod.make("public boolean isChangedComponent(String name) { return true; }", eeModuleDescription));
    CtMethod processAnnotation = ctClass.getDeclaredMethod("processAnnotation");
    processAnnotation.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall method) throws CannotCompileException {
        if ("isJaxwsEndpoint".equals(method.getMethodName())) {
          method.replace(
              "$_ = $proceed($$);" + 
              "if ($_ && JBossReloader.isReloadInProgress(unit) && moduleDescription.hasComponent($1.getClassName()) && !moduleDescription.isChangedComponent($1.getClassName())) {" + 
              "  $_ = false;" + 
              "}");
        } else if ("contains".equals(method.getMethodName()) && method.getClassName().contains("JAXWSDeployment")) {
          method.replace("" +  
              "$_ = $proceed($$);" + 
              "if ($_ && JBossReloader.isReloadInProgress(unit)) {" + 
              "  LoggerFactory.getLogger(\"JBoss7\").info(\"Mapping reloading in WSIntegrationProcessorJAXWS_POJO caused URL collision, we'll hide it. \" + $1);" + 
              "  $_ = false;" + 
              "}");
        } 
      }
    });
  }  
}
