/*
 * Adds a jrAddConf hook to ViewConfiguration and makes the target class's configure method call it
 * right after each ViewConfigurator.configure call it makes. The hook receives the configurator,
 * phase context and view.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultFirstConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public DefaultFirstConfiguratorCBP() {
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.jboss.as.ee.component");
        cp.importPackage("org.jboss.as.server.deployment");

        CtClass viewConfClass = cp.get("org.jboss.as.ee.component.ViewConfiguration");
        // As added, jrAddConf has an empty body; it gives the call injected below a method that
        // compiles.
        viewConfClass.addMethod(CtNewMethod.make("public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc, ViewDescription view) {" +
                "}", viewConfClass));

        CtMethod configure = ctClass.getDeclaredMethod("configure");
        configure.instrument(new ExprEditor() {

            public void edit(MethodCall m) throws CannotCompileException {
                // Checking both the method name and the declaring class leaves other configure
                // calls alone. $0 is the configurator. $4 must be a ViewConfiguration and $1, $3
                // the phase context and view, matching jrAddConf's parameter types, or the
                // replacement fails to compile.
                if ("configure".equals(m.getMethodName()) && "org.jboss.as.ee.component.ViewConfigurator".equals(m.getClassName())) {
                    m.replace("{" +
                            "  $_ = $proceed($$);" +
                            "  $4.jrAddConf($0, $1, $3);" +
                            "}");
                }
            }
        });
    }
}
