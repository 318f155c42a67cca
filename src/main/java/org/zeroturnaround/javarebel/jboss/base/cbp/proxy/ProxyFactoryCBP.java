package org.zeroturnaround.javarebel.jboss.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Lets a proxy factory be rebuilt when a class it proxies changes, through the jrReinitialize,
 * jrReloadable and jrFindDependentClasses methods it adds. For a proxy of Foo with interface A the
 * dependent classes are [Foo, A]. For a proxy of Object with A they are just [A].
 */
public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // java.util supplies List, ArrayList and Arrays to the generated source, and
    // org.zeroturnaround.javarebel supplies ReloaderFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtClass superClass = ctClass.getSuperclass();

    // Gives the superclass a no-op so super.jrReinitialize() below always resolves.
    superClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", superClass));

    // invocationHandlerField is looked up from the generated class and kept; dropping it makes the
    // next get/setInvocationHandler look the field up again on the rebuilt class.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize() {" +
        "  this.invocationHandlerField = null;" +
        "  super.jrReinitialize();" +
        "}", ctClass));

    // The proxy only has to be redefinable when something it is built from can change: the proxied
    // superclass or one of the additional interfaces. Otherwise the define calls keep their
    // original path.
    ctClass.addMethod(CtNewMethod.make("public boolean jrReloadable() {" +
        "  if (ReloaderFactory.getInstance().isReloadableClass(getSuperClass())) {" +
        "    return true;" +
        "  }" +
        "  for (int i = 0; i < additionalInterfaces.length; i++) {" +
        "    if (ReloaderFactory.getInstance().isReloadableClass(additionalInterfaces[i])) {" +
        "      return true;" +
        "    }" +
        "  }" +
        "  return false;" +
        "}", ctClass));

    // The classes the proxy's methods are generated from, so a change to any of them rebuilds the
    // proxy. Object is left out, as it never changes.
    ctClass.addMethod(CtNewMethod.make("public Class[] jrFindDependentClasses() {" +
        "  List classes = new ArrayList();" +
        "  if (getSuperClass() != Object.class) {" +
        "    classes.add(getSuperClass());" +
        "  }" +
        "  classes.addAll(Arrays.asList(additionalInterfaces));" +
        "  return (Class[]) classes.toArray(new Class[classes.size()]);" +
        "}", ctClass));
  }
}
