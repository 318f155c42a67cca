/*
 * Stops a reload from recreating component descriptions that already exist and are unchanged in
 * the JAX-WS handler integration processor. It adds isChangedComponent to EEModuleDescription and
 * rewrites the createComponentDescription and propagateNamingContext calls inside
 * processAnnotation. When processAnnotation has any parameter count other than two, it also adds a
 * deploy override. After the normal deploy, that override recreates handler descriptions from the
 * unit's endpoint-handler mapping while a reload runs. The injected snippets rely on
 * processAnnotation having a local named unit.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WSIntegrationProcessorJAXWS_HANDLERCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    cp.importPackage("org.jboss.as.webservices.injection");
    cp.importPackage("org.jboss.as.webservices.metadata.model");
    cp.importPackage("org.jboss.as.webservices.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");

    CtClass eeModuleDescription = cp.get("org.jboss.as.ee.component.EEModuleDescription");
    // The added method returns true for any name. The injected checks below call it to decide
    // whether an existing component may be created again.
    eeModuleDescription.addMethod(CtNewMethod.make("public boolean isChangedComponent(String name) { return true; }", eeModuleDescription));
    
    CtMethod processAnnotation = ctClass.getDeclaredMethod("processAnnotation");
    processAnnotation.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createComponentDescription".equals(m.getMethodName())) {  
          try {
            // $2 is the component name. During a reload the call is skipped and yields null only
            // when the module already has that component and it is not reported as changed. This
            // first form needs a moduleDescription local; without one, compiling throws
            // CannotCompileException.
            m.replace("" +
                "if (!JBossReloader.isReloadInProgress(unit) || !moduleDescription.hasComponent($2) || moduleDescription.isChangedComponent($2)) {" +
                "  $_ = $proceed($$);" +
                "} else {" +
                "  $_ = null;" +
                "}");        
          } catch (CannotCompileException e) {
            // no moduleDescription local available, read it from the unit
            m.replace("" +
                "if (!JBossReloader.isReloadInProgress(unit)) {" +
                "  $_ = $proceed($$);" +
                "} else {" +
                "  EEModuleDescription moduleDescription = (EEModuleDescription)unit.getAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION);" +
                "  if (!moduleDescription.hasComponent($2) || moduleDescription.isChangedComponent($2)) {" +
                "    $_ = $proceed($$);" +
                "  } else {" +
                "    $_ = null;" +
                "  }" +
                "}");
          }
        } else if ("propagateNamingContext".equals(m.getMethodName())) {
          // Runs the original call only when its first argument is non-null.
          m.replace("if ($1 != null) {" +
              "  $_ = $proceed($$);" + 
              "}");
        }
      }      
    });
    
    // The two-parameter processAnnotation variant gets only the call rewrites above, not the added
    // reload methods.
    if (isWildfly(ctClass)) {
      return;
    }
    
    // For each JAX-WS POJO endpoint, creates one description per handler class listed in the
    // mapping. Each is named endpoint, dash, handler class: endpoint Echo with handler
    // a.LogHandler gives "Echo-a.LogHandler". It does nothing when the unit has no mapping
    // attachment.
    ctClass.addMethod(CtMethod.make("private void reloadHandlerDescriptions(DeploymentUnit unit) throws DeploymentUnitProcessingException {" + 
"  WSEndpointHandlersMapping mapping = (WSEndpointHandlersMapping) unit.getAttachment(WSAttachmentKeys.WS_ENDPOINT_HANDLERS_MAPPING_KEY);" + 
"  if (mapping == null)" + 
"    return;" + 
"  for (Iterator pojos = ASHelper.getJaxwsPojos(unit).iterator(); pojos.hasNext(); ) {" + 
"    POJOEndpoint pojoEndpoint = (POJOEndpoint) pojos.next();" + 
"    String pojoEndpointName = pojoEndpoint.getName();" +
"    for (Iterator handlers = mapping.getHandlers(pojoEndpointName).iterator(); handlers.hasNext(); ) {" + 
"      String handlerClassName = (String) handlers.next();" + 
"      String handlerName = pojoEndpointName + \"-\" + handlerClassName;" + 
"      createComponentDescription(unit, handlerName, handlerClassName, pojoEndpointName);" + 
"    }" + 
"  }" + 
"}", ctClass));
    
    
    // super.deploy runs first so the normal annotation pass finishes before handler descriptions
    // are recreated.
    ctClass.addMethod(CtMethod.make("public void deploy(DeploymentPhaseContext phaseContext) throws DeploymentUnitProcessingException {" + 
"  super.deploy(phaseContext);" + 
"  DeploymentUnit unit = phaseContext.getDeploymentUnit();" + 
"  if (JBossReloader.isReloadInProgress(unit)) {" + 
"    reloadHandlerDescriptions(unit);" + 
"  }" + 
"}",ctClass));

  }
  
  private boolean isWildfly(CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredMethod("processAnnotation").getParameterTypes().length == 2;
  }
  
}
