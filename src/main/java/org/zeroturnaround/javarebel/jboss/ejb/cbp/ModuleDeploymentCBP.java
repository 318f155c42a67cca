/*
 * Adapts a module deployment class for reloading. It adds a volatile __isReloaded flag with a
 * setReloaded setter, and a cleanup method that uninjects the deployment repository. Constructors
 * that call super keep the maps they receive instead of wrapping them as unmodifiable. In stop, a
 * getValue call that throws IllegalStateException yields null once setReloaded has run, and remove
 * calls are skipped when their receiver is null.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ModuleDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The flag is volatile, so a value set by setReloaded on one thread is seen by stop on
    // another.
    ctClass.addField(CtField.make(
      "private volatile boolean __isReloaded = false;"
    , ctClass));

    // Keep the maps passed to the constructor modifiable
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super are edited. Constructors delegating to this(...) keep
      // any unmodifiableMap call they contain.
      if (constructor.callsSuper()) {
        constructor.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("unmodifiableMap".equals(m.getMethodName())) {
              // $_ = $1 yields the argument map itself, so later writes through the field change
              // the caller's map.
              m.replace("$_ = $1;");
            }
          }
        });
      }
    }

    ctClass.addMethod(CtMethod.make(
      "public void cleanup() {" +
      "  deploymentRepository.uninject();" +
      "}"
    , ctClass));

    ctClass.addMethod(CtMethod.make(
      "public void setReloaded() {" +
      "  __isReloaded = true;" +
      "}"
    , ctClass));

    ctClass.getDeclaredMethod("stop").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getValue".equals(m.getMethodName())) {
          // When not reloaded, the call is simply made a second time, so a repeated
          // IllegalStateException propagates from that attempt.
          m.replace(
            "try {" +
            "  $_ = $proceed($$);" +
            "} catch (java.lang.IllegalStateException e) {" +
            "  if (__isReloaded) {" +
            "    $_ = null;" +
            "  } else {" +
            "    $_ = $proceed($$);" +
            "  }" +
            "}"
          );
        } else if ("remove".equals(m.getMethodName())) {
          // $0 is the object remove is called on; when it is null the remove call is not made.
          m.replace(
            "if ($0 != null)" +
            "  $_ = $proceed($$);"
          );
        }
      }
    });
  }

}
