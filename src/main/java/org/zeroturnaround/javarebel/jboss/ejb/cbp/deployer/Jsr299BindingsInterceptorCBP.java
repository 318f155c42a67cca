/*
 * Wraps the body of processInvocation in a handler for IllegalStateException. The handler logs a
 * warning and returns the result of calling proceed on the first argument, instead of letting the
 * exception escape.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Logs an IllegalStateException from the interceptor as a warning and proceeds with the invocation.
 */
public class Jsr299BindingsInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * Source text for a logger lookup, spliced into the handler. It is evaluated each time the
     * handler runs.
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-Service" + "\")";
    
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // The handler also reads a field named interceptionType, so the instrumented class must
        // have one. Exceptions of other types still propagate.
        ctClass.getDeclaredMethod("processInvocation")
            .addCatch("" + Jsr299BindingsInterceptorCBP.LOG + 
                ".warn(\"Suppress Jsr299BindingsInterceptor issue {} for {}\", $e, interceptionType);" +
                "return $1.proceed();", cp.get(IllegalStateException.class.getName()));        
    }
}
