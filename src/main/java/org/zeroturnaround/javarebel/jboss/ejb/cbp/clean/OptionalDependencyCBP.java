/*
 * Makes the optional dependency class implement JrServiceRegistration and changes how it adds
 * dependents, choosing between two container layouts. Whether the pool can find
 * org.jboss.msc.service.OptionalDependencyImpl decides which rewrite of addDependent is applied.
 * The caching policy builds its key from that same class. The three registration accessors either
 * forward to the optionalDependency field or resolve through getDependencyController, depending on
 * which one the class declares.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss.ejb.OptionalDependencyContext;

public class OptionalDependencyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @SuppressWarnings("deprecation")
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");

    // This flag picks the controller accessor name and decides which of the two addDependent
    // rewrites below is applied.
    boolean isWildfly12 = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");

    // The chosen name is spliced into the addDependent prefix below, where it is read on both the
    // current dependent and the argument.
    String getControllerMethodName = isWildfly12 ? "getDependentController" : "getController";

    ctClass.addInterface(cp.get(JrServiceRegistration.class.getName()));

    // In this branch, each accessor returns null or false when optionalDependency does not
    // implement JrServiceRegistration, and otherwise passes the call through to that field.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "getDependencyController")) {
      // delegate to the optionalDependency field
      ctClass.addMethod(CtMethod.make(
        "public Object jrGetPreviousInstance() {" +
        "  if (!(optionalDependency instanceof JrServiceRegistration)) return null;" +
        "  return ((JrServiceRegistration)optionalDependency).jrGetPreviousInstance();" +
        "}", ctClass));
      ctClass.addMethod(CtMethod.make(
        "public boolean isReloaded() {" +
        "  if (!(optionalDependency instanceof JrServiceRegistration)) return false;" +
        "  return ((JrServiceRegistration)optionalDependency).isReloaded();" +
        "}", ctClass));
      ctClass.addMethod(CtMethod.make(
        "public Object jrGetInstance() {" +
        "  if (!(optionalDependency instanceof JrServiceRegistration)) return null;" +
        "  return ((JrServiceRegistration)optionalDependency).jrGetInstance();" +
        "}", ctClass));
    } else {
      // resolve through getDependencyController()
      ctClass.addMethod(CtMethod.make(
        "public Object jrGetPreviousInstance() {" +
        "  JrServiceController serviceController = (JrServiceController) getDependencyController();" +
        "  if (serviceController == null) return null;" +
        "  JrServiceRegistration serviceRegistration = serviceController.jrGetServiceRegistration();" +
        "  if (serviceRegistration == null) return null;" +
        "  return serviceRegistration.jrGetPreviousInstance();" +
        "}", ctClass));
      // Each lookup step returns false as soon as the controller or its registration is null.
      ctClass.addMethod(CtMethod.make(
        "public boolean isReloaded() {" +
        "  JrServiceController serviceController = (JrServiceController) getDependencyController();" +
        "  if (serviceController == null) return false;" +
        "  JrServiceRegistration serviceRegistration = serviceController.jrGetServiceRegistration();" +
        "  if (serviceRegistration == null) return false;" +
        "  return serviceRegistration.isReloaded();" +
        "}", ctClass));
      // Unlike the other two accessors, this one returns the controller object itself, not a value
      // taken from its registration.
      ctClass.addMethod(CtMethod.make(
        "public Object jrGetInstance() {" +
          "  return getDependencyController();" +
        "}", ctClass));
    }

    // no-op in both variants
    ctClass.addMethod(CtMethod.make("public void jrRemoveOldInstances(Collection list) {}", ctClass));

    // older variant: drop an existing dependent with the same controller name instead of adding it again
    if (!isWildfly12) {
      // The local jrReset carries the decision from the inserted prefix to the rewritten inner
      // call, and declaring it first lets both snippets refer to it.
      ctClass.getDeclaredMethod("addDependent").addLocalVariable("jrReset", cp.get(boolean.class.getName()));
      // Example: if the current dependent's controller is named X and the argument's controller is
      // also named X, dependent becomes null, jrReset is set to true and the inner call is
      // skipped. If the argument's controller is named Y, dependent is kept and the call goes
      // through as before. A null dependent also goes through.
      ctClass.getDeclaredMethod("addDependent").insertBefore(
        "jrReset = false;" +
          "if (this.dependent != null && this.dependent." + getControllerMethodName + "().getName().equals($1." + getControllerMethodName + "().getName())) {" +
          "  synchronized (this) {" +
          "    this.dependent = null;" +
          "    jrReset = true;" +
          "  }" +
          "}");

      // Only nested calls named addDependent are guarded by jrReset, and the rest of the method
      // still runs when the flag is true.
      ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addDependent".equals(m.getMethodName())) {
            m.replace("if (!jrReset)  $_ = $proceed($$);");
          }
        }
      });
    }

    // allow setting dependency inside OptionalDependencyContext
    if (isWildfly12) {
      // Each inner addDependent call runs between OptionalDependencyContext enter and exit, and
      // exit sits in finally so the context is left even if the call throws.
      ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("addDependent".equals(m.getMethodName())) {
            m.replace("{" +
                      "  try {" +
              OptionalDependencyContext.class.getName() + ".enter();" +
                      "    $_ = $proceed($$);" +
                      "  } finally {" +
              OptionalDependencyContext.class.getName() + ".exit();" +
                      "  }" +
                    "}");
          }
        }
      });
    }
  }

  /**
   * The cache key is built from OptionalDependencyImpl, the class whose presence selects the
   * rewrite in process.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{ "org.jboss.msc.service.OptionalDependencyImpl" });
  }
}
