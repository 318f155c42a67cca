/*
 * Lets an EJB component pick up new transaction attributes, component description, timeout
 * interceptors and timer service when it is initialized again after a reload.
 * getTimeoutInterceptors returns the reloader's map for the component when there is one. The init
 * method, or start when init is absent, first reloads txAttrs and (when the field exists)
 * componentDescription from the component's create service. It also takes a timer service from the
 * reloader if one is available. Its createTimerService call then reuses the current timer service
 * after stopping and refreshing it. The final modifier is removed from these fields so the
 * inserted code may assign them.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JrRefreshable;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EJBComponentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // This static logger is added to the target class because the injected snippets log through
    // it.
    ctClass.addField(CtField.make("private static final Logger jrlogger = LoggerFactory.getLogger(\"JBoss-EJB\");", ctClass));
    // Declares the holder interface; the injected code calls getDeploymentUnit through it.
    ctClass.addInterface(cp.get(JrDeploymentUnitHolder.class.getName()));

    // A null map from the reloader means nothing was redefined, and the original method runs.
    ctClass.getDeclaredMethod("getTimeoutInterceptors").insertBefore(
        "Map newInterceptorFactoryMap = " + JBossReloader.class.getName() + ".getEjbTimeoutInterceptors(getDeploymentUnit(), getComponentName(), getComponentClass());" +
        "if (newInterceptorFactoryMap != null) {" +
        "  jrlogger.trace(\"redefined timeout interceptors {}\", MiscUtil.identityToString(getComponentClass()));" +
        "  return newInterceptorFactoryMap;" +
        "}");

    cp.importPackage("org.jboss.as.ejb3.component");

    JavassistUtil.removeFinalModifer(ctClass, "txAttrs"); // update tx attributes on reload
    // read initializing method
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "init");
    // Falls back to start when the class declares no init method.
    if (m == null) {
      m = ctClass.getDeclaredMethod("start");
    }

    CtField timerService = ctClass.getDeclaredField("timerService"); // update timerservice on reload
    // Because & binds tighter than |, FINAL is cleared first and VOLATILE is then set. Volatile
    // makes a reassigned service visible to other threads.
    timerService.setModifiers(timerService.getModifiers() & ~java.lang.reflect.Modifier.FINAL | java.lang.reflect.Modifier.VOLATILE);

    CtField componentDescription = JavassistUtil.getDeclaredField(ctClass, "componentDescription"); // update componentDescription on reload
    if (componentDescription != null) {
      // The inserted assignment to componentDescription is generated under the same condition, so
      // the snippet never names a missing field.
      componentDescription.setModifiers(componentDescription.getModifiers() & ~java.lang.reflect.Modifier.FINAL | java.lang.reflect.Modifier.VOLATILE);
    }
    
    // update tx attributes, timerservice and componentDescription
    m.insertBefore(
    		"{" +
    		"  EJBComponentCreateService createService = (EJBComponentCreateService) currentServiceContainer().getRequiredService(getCreateServiceName()).getService();" +
    		"  txAttrs = createService.getTxAttrs();" +
    		"   if (txAttrs == null || txAttrs.isEmpty()) {" +
    		"    txAttrs = Collections.emptyMap();" +
    		"  }" +
    		"  " + ((componentDescription != null)?"componentDescription = createService.getComponentDescription();":"") +
    		"  Object timer = " + JBossReloader.class.getName() + ".getEjbTimerService(getDeploymentUnit(), getComponentName(), getComponentClass());" +
    		"  if (timer != null) {" +
    		"    jrlogger.trace(\"redefined timer service {}\", MiscUtil.identityToString(getComponentClass()));" +
    		"    timerService = (" + timerService.getType().getName() + ")timer;" +
    		"  }" +
    		"}");

    // reuse the existing timer service instead of creating a new one
    m.instrument(new ExprEditor() {
      // Stops and refreshes an existing timer service and reuses it; a new one is created only
      // when none is set, and registered as a state cleaner of the component class.
      public void edit(MethodCall m) throws CannotCompileException {
        // Matches every call named createTimerService in the method, whatever its declaring class
        // or arguments.
        if ("createTimerService".equals(m.getMethodName())) {
          // $_ is the call's result, so the old service is returned in place of a new one. The
          // cast throws ClassCastException if the invoker does not implement JrRefreshable.
          m.replace(
              "if (timerService != null) {" +
              "  jrlogger.trace(\"closing old timer service {}\", MiscUtil.identityToString(getComponentClass()));" +
              "  timerService.stop();" +
              "  ((" + JrRefreshable.class.getName() + ")timerService.getInvoker()).jrRefresh();" +
              "  $_ = timerService;" +
              "} else {" +
              "  $_ = $proceed($$);" +
              "  " + JBossReloader.class.getName() + ".registerStateCleaner(getDeploymentUnit(), getComponentClass(), $_);" +
              "}"
          );          
        }
      }
    });
  }
}
