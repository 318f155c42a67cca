/*
 * Rewrites the target class's constructor that takes a Class and a DeploymentReflectionIndex. Each
 * getDeclaredMethods call inside it goes to JrDeploymentReflectionIndex.jrGetDeclaredMethods when
 * the index is of that type, and otherwise runs the original call.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentReflectionIndex;

public class ClassReflectionIndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public ClassReflectionIndexCBP() {
    }

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        // Only the two-argument constructor is looked up; getDeclaredConstructor throws when the
        // class declares no such constructor, so processing fails.
        final CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[]{
                Class.class.getName(),
                "org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex"
        }));
        c.instrument(new ExprEditor() {

            public void edit(MethodCall m) throws CannotCompileException {
                if ("getDeclaredMethods".equals(m.getMethodName())) {
                    // $0 is the object getDeclaredMethods is called on and is passed to
                    // jrGetDeclaredMethods. The name deploymentReflectionIndex must be resolvable
                    // inside the constructor body for the replacement to compile.
                    m.replace("{  if (deploymentReflectionIndex instanceof " + JrDeploymentReflectionIndex.class.getName() + ")" +
                            "    $_ = ((" + JrDeploymentReflectionIndex.class.getName() + ")deploymentReflectionIndex).jrGetDeclaredMethods($0);" +
                            "  else " +
                            "   $_ = $proceed($$);" +
                            "}");
                }
            }
        });
    }
}
