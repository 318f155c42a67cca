/*
 * Rewrites moduleAvailable and moduleUnavailable of the processed class so that each addAll or
 * removeAll call they make runs while holding the monitor of the collection it is called on.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HttpDiscoveryHandler1CBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("moduleAvailable").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addAll".equals(m.getMethodName())) {
          // $0 is the call's target and $proceed($$) the original call with its arguments, so two
          // rewritten calls on the same collection cannot run at the same time.
          m.replace("synchronized ($0) {  $_ = $proceed($$);}");
        }
      }
    });
    ctClass.getDeclaredMethod("moduleUnavailable").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("removeAll".equals(m.getMethodName())) {
          m.replace("synchronized ($0) {  $_ = $proceed($$);}");
        }
      }
    });
  }
}
