/*
 * Rewrites the build method of the target class so that the endpoint list it gets from the
 * deployment is filtered before use. Each getEndpoints call inside build is replaced with code
 * that drops endpoints whose target bean class has neither @WebService nor @WebServiceProvider.
 * While a reload of the deployment unit is in progress, it also drops endpoints whose component
 * JBossReloader reports as unchanged. The unit is looked up through a class loader accessor whose
 * name differs between Deployment variants, and that choice also keys the bytecode cache.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class MetadataBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JavassistUtil.importUsedPackage(cp, ctClass);
    // Lets the injected snippet call LoggerFactory by its short name.
    cp.importPackage("org.zeroturnaround.javarebel");
    preventMissingAnnotationNullPointer(cp, ctClass);    
  }
  
  private void preventMissingAnnotationNullPointer(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // If the class declares no build method, getDeclaredMethod throws NotFoundException and
    // processing fails.
    CtMethod build = ctClass.getDeclaredMethod("build");
    build.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getEndpoints".equals(m.getMethodName())) {
          CtClass deployment = cp.getOrNull("org.jboss.wsf.spi.deployment.Deployment");
          // Uses whichever accessor Deployment declares, so the generated call compiles against
          // either API variant.
          String getClassLoader = JavassistUtil.hasDeclaredMethod(deployment, "getClassLoader") ? "getClassLoader" : "getRuntimeClassLoader";
          // The result is copied into a new ArrayList, so the removals below act on that copy and
          // not on the collection getEndpoints returned. The unit is resolved once before the loop
          // because both reload checks need it.
          m.replace("Object unit = " + JBossReloader.class.getName() + ".getDeploymentUnit($0.getDeployment()." + getClassLoader + "());" +
              "$_ = new ArrayList($proceed($$));" + 
              "for (Iterator it = $_.iterator(); it.hasNext(); ) {" +
                  " Endpoint ep = (Endpoint) it.next();" +
                  " Class target = ep.getTargetBeanClass();" +
                  " if (target.getAnnotation(WebService.class) == null &&" +
                  "      target.getAnnotation(WebServiceProvider.class) == null) {" +
                  "   it.remove();" +
                  " } else if (" + JBossReloader.class.getName() + ".isReloadInProgress(unit) && " +
                  "!" + JBossReloader.class.getName() + ".isComponentChanged(unit, ep.getTargetBeanName())) {" +
                  "   LoggerFactory.getLogger(\"JBoss7\").info(\"Skip metadata for old endpoint {}\", ep.getTargetBeanName());" +
                  "   it.remove();" +
                  " }" +
                  "}");
        }
      }      
    });    
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    CtClass deployment = cp.getOrNull("org.jboss.wsf.spi.deployment.Deployment");
    // Keying on the same flag as the accessor choice keeps a cached class built with one accessor
    // name from being reused where only the other one exists.
    return CachingPolicy.keyOnFlags(JavassistUtil.hasDeclaredMethod(deployment, "getClassLoader"));
  }
}
