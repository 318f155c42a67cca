/*
 * Patches the class's definePackage overload taking seven Strings and a URL, so that an
 * IllegalArgumentException from the install call inside it is handled as described below.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConcurrentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public ConcurrentClassLoaderCBP() {
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // When install in definePackage throws IllegalArgumentException,
        // fall back to the already defined package and rethrow only if there is none.
        CtMethod definePackage = JavassistUtil.getDeclaredMethod(ctClass, "definePackage",
            new Class[]{String.class, String.class, String.class, String.class, String.class, String.class, String.class, URL.class});
        // When no such overload is found the lookup yields null and the class is left unchanged.
        if (definePackage != null) {
            definePackage.instrument(new ExprEditor() {

                public void edit(MethodCall m) throws CannotCompileException {
                    if ("install".equals(m.getMethodName())) {
                        // $1, the first install argument, is passed to getDefinedPackage, and a
                        // non-null package becomes the call's result. Exceptions other than
                        // IllegalArgumentException pass through untouched.
                        m.replace("try {  $_ = $proceed($$);}" +
                                "catch (IllegalArgumentException e) {" +
                                "  $_ = getDefinedPackage($1);" +
                                "  if ($_ == null) throw e;" +
                                "}");
                    }
                }
            });
        }
    }
}
