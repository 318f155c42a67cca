/*
 * Makes the class generator a RefreshableBytecodeFactory. jrGetNewBytes regenerates the class
 * definition as new bytes, and the defineClass methods send each ClassFile.define call through
 * RefreshableBytecodeResource when jrReloadable is true. They fall back to the plain define call
 * whenever that result is null. The jrReloadable added here returns false and jrReinitialize does
 * nothing, so without overrides the plain define path is always used.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.proxy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeResource;

public class AbstractClassFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.classfilewriter");
    cp.importPackage("org.jboss.modules.Module");
    cp.importPackage("org.jboss.modules.ModuleClassLoader");
    cp.importPackage(RefreshableBytecodeResource.class.getName());

    ctClass.addInterface(cp.get(RefreshableBytecodeFactory.class.getName()));

    // A no-op hook that jrGetNewBytes calls. Subclasses can override it to clear their per-class
    // state before a rebuild.
    ctClass.addMethod(CtMethod.make("public void jrReinitialize() {}", ctClass));
    ctClass.addMethod(CtMethod.make("public boolean jrReloadable() {" +
        "  return false;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Class[] jrFindDependentClasses() {" +
        "  return new Class[0];" +
        "}", ctClass));

    // classFile is replaced with an empty ClassFile with the same superclass before jrReinitialize
    // runs, because overrides such as the proxy factory's add a static initializer to
    // this.classFile. buildClassDefinition then fills the file, and classFile is set back to null
    // once its bytes are taken.
    ctClass.addMethod(CtMethod.make("public byte[] jrGetNewBytes(String className) {"
      + "  LoggerFactory.getLogger(\"JBoss-EJB\").info(\"Regenerate proxy for {}\", className);  "
      + "  classGenerated = false;" + "  this.classFile = new ClassFile(className, superClass.getName(), new String[0]);"
      + " jrReinitialize();  buildClassDefinition();  byte[] bytes = this.classFile.toBytecode();  this.classFile = null;"
      + "  return bytes;}", ctClass));

    // The no-argument defineClass is required, and a missing one makes getDeclaredMethod throw.
    // The ClassLoader overload is optional.
    replaceDefineClass(ctClass.getDeclaredMethod("defineClass", new CtClass[0]));

    try {
      replaceDefineClass(ctClass.getDeclaredMethod("defineClass", cp.get(new String[] {"java.lang.ClassLoader"})));
    }
    catch (NotFoundException e) {
      // Ignore
    }
  }

  private void replaceDefineClass(CtMethod m) throws CannotCompileException {
    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Four define overloads are matched by descriptor. When the call has no ClassLoader, the
        // ClassFile's own loader is used. The name is either this.className or the ClassFile's
        // internal name with slashes made dots, for example "a/b/C" becomes "a.b.C". The
        // ProtectionDomain is passed when the overload has one and null otherwise.
        if ("define".equals(m.getMethodName()) && "(Ljava/lang/ClassLoader;)Ljava/lang/Class;".equals(m.getSignature())) {
          m.replace("{" +
              "  Class result = null;" +
              "  if (jrReloadable()) {" +
              "    result = RefreshableBytecodeResource.defineClass(this, $1, this.className, $0.toBytecode(), null);" +
              "  }" +
              "  if (result == null) {" +
              "    result = $proceed($$);" +
              "  }" +
              "  $_ = result;" +
              "}");
        }
        else if ("define".equals(m.getMethodName()) && "(Ljava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;".equals(m.getSignature())) {
          m.replace("{" +
              "  Class result = null;" +
              "  if (jrReloadable()) {" +
              "    result = RefreshableBytecodeResource.defineClass(this, $1, $0.getName().replace('/', '.'), $0.toBytecode(), $2);" +
              "  }" +
              "  if (result == null) {" +
              "    result = $proceed($$);" +
              "  }" +
              "  $_ = result;" +
              "}");
        }
        else if ("define".equals(m.getMethodName()) && "()Ljava/lang/Class;".equals(m.getSignature())) {
          m.replace("{" +
              "  Class result = null;" +
              "  if (jrReloadable()) {" +
              "    result = RefreshableBytecodeResource.defineClass(this, $0.getClassLoader(), this.className, $0.toBytecode(), null);" +
              "  }" +
              "  if (result == null) {" +
              "    result = $proceed($$);" +
              "  }" +
              "  $_ = result;" +
              "}");
        }
        else if ("define".equals(m.getMethodName()) && "(Ljava/security/ProtectionDomain;)Ljava/lang/Class;".equals(m.getSignature())) {
          m.replace("{" +
              "  Class result = null;" +
              "  if (jrReloadable()) {" +
              "    result = RefreshableBytecodeResource.defineClass(this, $0.getClassLoader(), $0.getName().replace('/', '.'), $0.toBytecode(), $1);" +
              "}" +
              "  if (result == null) {" +
              "    result = $proceed($$);" +
              "  }" +
              "  $_ = result;" +
              "}");
        }
      }
    });
    // This runs only on a normal return, and any exception it raises, including one from a null
    // generatedClass, is caught so the method's result is unaffected.
    m.insertAfter("try {" +
        "  generatedClass.getDeclaredMethods();" +
        "} catch (Exception e) {}");
  }
}
