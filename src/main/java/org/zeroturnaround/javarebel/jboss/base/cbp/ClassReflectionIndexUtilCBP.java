/*
 * Wraps every getClassIndex call inside the target class's findMethod with debug logging. The
 * index, class and method identifier are logged before the call and the returned value after it;
 * the result is unchanged.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassReflectionIndexUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * A Javassist source snippet, not a call made here: pasted into injected code, it fetches the
     * JBoss logger at run time.
     */
    private static final String LOGGER_STR = LoggerFactory.class.getName() + ".getLogger(\"JBoss\")";

    public ClassReflectionIndexUtilCBP() {
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtMethod findMethod = ctClass.getDeclaredMethod("findMethod");
        findMethod.instrument(new ExprEditor() {

            public void edit(MethodCall m) throws CannotCompileException {
                // $0 is the receiver of getClassIndex. deploymentReflectionIndex, clazz and
                // methodIdentifier must be names visible inside findMethod, or compiling the
                // replacement fails.
                if ("getClassIndex".equals(m.getMethodName()))
                    m.replace("{" + LOGGER_STR + ".debug(\"before ClassReflectionIndexUtilCBP > \"" +
                            "+deploymentReflectionIndex+\" > \"+ clazz +\" > \"" +
                            "+methodIdentifier+\" this: \"+$0);" +
                            "   $_ = $proceed($$);" + LOGGER_STR + ".debug(\"after ClassReflectionIndexUtilCBP >\"+$_);" +
                            "}");
            }
        });
    }
}
