/*
 * Rewrites a proxy class factory's bytecode with Javassist so that it listens for class events and
 * can define its generated proxy class as reloadable. process adds the ClassEventListener
 * interface, a listener field and four methods, then passes the defineClass overloads to
 * replaceDefineClass, which rewrites their calls to define. The source strings compile only if the
 * processed class has the members they use, such as classGenerated, classFile, className,
 * superClass, generatedClass, classLoader, protectionDomain and buildClassDefinition.
 */
package org.zeroturnaround.javarebel.jboss7.cbp.proxy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss7.Jboss7Util;
import org.zeroturnaround.javarebel.jboss7.ProxyReloadListener;

public class AbstractClassFactoryCBP extends JavassistClassBytecodeProcessor
{

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    // These imports let the source strings below use short names such as ReloaderFactory,
    // IntegrationFactory, ClassReflectionUtil, WeakUtil and ClassFile.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.classfilewriter");

    //add interface ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Each factory instance gets its own ProxyReloadListener. Only a weak wrapper of it is
    // registered below, so this field is what holds it in memory for as long as the factory lives.
    ctClass.addField(new CtField(cp.get(ClassEventListener.class.getName()), "_proxyReloadListener", ctClass), "new " + ProxyReloadListener.class.getName() + "();");

    CtMethod m1 = CtNewMethod.make(
                    "public void jrReinitialize() {}",
                    ctClass);
    ctClass.addMethod(m1);

    // Because this returns false, the rewritten define calls skip defineReloadableClass and run
    // the original define through $proceed.
    CtMethod m2 = CtNewMethod.make(
            "public boolean jrReloadable() {" +
            "  return false;" +
            "}", ctClass);
    ctClass.addMethod(m2);

    // Runs at one hundred above the default listener priority.
    CtMethod m3 = CtNewMethod.make(
            "public int priority() {" +
            "  return ClassEventListener.PRIORITY_DEFAULT + 100;" +
            "}", ctClass);
    ctClass.addMethod(m3);

    // on a class event, rebuild the generated class and redefine it as reloadable
    StringBuffer onClassEvent = new StringBuffer();
    // eventType and clazz are unused, and only a factory whose class has already been generated
    // rebuilds it. exitReloadProxy sits in finally, so it runs even when the rebuild throws.
    onClassEvent.append("public void onClassEvent(int eventType, Class clazz) {");
    onClassEvent.append("  " + Jboss7Util.class.getName() + ".enterReloadProxy();");
    onClassEvent.append("  try {");
    onClassEvent.append("    if (classGenerated) {");
    onClassEvent.append("      classGenerated = false;");
    // A fresh ClassFile with no interfaces is filled by buildClassDefinition, turned into bytes
    // and then set back to null.
    onClassEvent.append("      this.classFile = new ClassFile(className, superClass.getName(), new String[0]);");
    onClassEvent.append("      jrReinitialize();");
    // reinitOnReload runs before the new bytes are defined, and checkAndReload runs after them.
    onClassEvent.append("      ReloaderFactory.getInstance().reinitOnReload(generatedClass);");
    onClassEvent.append("      buildClassDefinition();");
    onClassEvent.append("      byte[] bytes = this.classFile.toBytecode();");
    onClassEvent.append("      IntegrationFactory.getInstance().defineReloadableClass(this.classLoader, this.className, bytes, this.protectionDomain);");
    onClassEvent.append("      ReloaderFactory.getInstance().checkAndReload(generatedClass);");
    onClassEvent.append("      this.classFile = null;");
    onClassEvent.append("    }");
    onClassEvent.append("  }");
    onClassEvent.append("  finally {");
    onClassEvent.append("    " + Jboss7Util.class.getName() + ".exitReloadProxy();");
    onClassEvent.append("  }");
    onClassEvent.append("}");

    CtMethod m4 = CtNewMethod.make(onClassEvent.toString(), ctClass);
    ctClass.addMethod(m4);

    // The no-argument overload must exist. If it does not, getDeclaredMethod throws
    // NotFoundException and process fails.
    CtMethod m5 = ctClass.getDeclaredMethod("defineClass", new CtClass[]{});
    replaceDefineClass(m5);

    try {
      CtMethod m6 = ctClass.getDeclaredMethod("defineClass", new CtClass[]{cp.get(ClassLoader.class.getName())});
      replaceDefineClass(m6);
    }
    catch (NotFoundException e) {
      // the overload taking a ClassLoader may be absent
    }

  }

  private void replaceDefineClass(final CtMethod m) throws CannotCompileException {
    m.instrument(
        new ExprEditor() {
          public void edit(MethodCall m)
                  throws CannotCompileException {
            // This matches define(ClassLoader). $0 is the ClassFile whose bytes are defined, $1 is
            // the loader, and no protection domain is passed. When defineReloadableClass gives
            // null, the original call runs. Otherwise the result's class hierarchy, minus the
            // class itself, becomes its dependencies. The factory is then notified when they
            // change, and the proxy listener is notified when any of them reloads.
            if ("define".equals(m.getMethodName()) && "(Ljava/lang/ClassLoader;)Ljava/lang/Class;".equals(m.getSignature())) {
              m.replace(
                      "{" +
                      "  Class result = null;" +
                      "  if (jrReloadable()) {" +
                      "    result = IntegrationFactory.getInstance().defineReloadableClass($1, this.className, $0.toBytecode(), null);" +
                      "  }" +
                      "  if (result == null) {" +
                      "    result = $proceed($$);" +
                      "  }" +
                      "  else {" +
                      "    java.util.Set classes = ClassReflectionUtil.getClassHierarchy(result);" +
                      "    classes.remove(result);" +
                      "    Class[] dependencies = (Class[])classes.toArray(new Class[0]);" +
                      "    ReloaderFactory.getInstance().addDependencyReloadListener(result, dependencies, WeakUtil.weakCEL(this));" +
                      "    ReloaderFactory.getInstance().addClassReloadListener(dependencies, WeakUtil.weakCEL(_proxyReloadListener));" +
                      "  }" +
                      "  $_ = result;" +
                      "}"
              );

            }
            else if ("define".equals(m.getMethodName()) && "(Ljava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;".equals(m.getSignature())) {
              // This is the overload that also takes a ProtectionDomain. The class name comes from
              // the ClassFile with slashes turned into dots, so "a/b/Foo" becomes "a.b.Foo", and
              // $2 is passed through.
              m.replace(
                      "{" +
                      "  Class result = null;" +
                      "  if (jrReloadable()) {" +
                      "    result = IntegrationFactory.getInstance().defineReloadableClass($1, $0.getName().replace('/', '.'), $0.toBytecode(), $2);" +
                      "  }" +
                      "  if (result == null) {" +
                      "    result = $proceed($$);" +
                      "  }" +
                      "  else {" +
                      "    java.util.Set classes = ClassReflectionUtil.getClassHierarchy(result);" +
                      "    classes.remove(result);" +
                      "    Class[] dependencies = (Class[])classes.toArray(new Class[0]);" +
                      "    ReloaderFactory.getInstance().addDependencyReloadListener(result, dependencies, WeakUtil.weakCEL(this));" +
                      "    ReloaderFactory.getInstance().addClassReloadListener(dependencies, WeakUtil.weakCEL(_proxyReloadListener));" +
                      "  }" +
                      "  $_ = result;" +
                      "}");


            }
          }
        }
    );
  }

}
