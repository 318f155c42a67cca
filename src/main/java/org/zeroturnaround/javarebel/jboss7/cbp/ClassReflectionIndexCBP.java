/*
 * Rewrites the ClassReflectionIndex constructor that takes a Class and a DeploymentReflectionIndex
 * so that its getDeclaredMethods calls can be answered by the index. When the index implements
 * JrDeploymentReflectionIndex, jrGetDeclaredMethods receives the class the call was made on;
 * otherwise the original call runs. The result is used in place of the reflective array either
 * way.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassReflectionIndexCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Caches for classes loaded through classForName; only their names are used, to build the
	 * signature and the source text.
	 */
	static Class classClass;
	static Class jrDeploymentReflectionIndexClass;


	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		CtConstructor c = ctClass.getDeclaredConstructor(cp.get(new String[] {
			(classClass != null ? classClass : (classClass = classForName("java.lang.Class"))).getName(),
			"org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex"
		}));

		c.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Matches by method name only, so every getDeclaredMethods call in the constructor
				// body is rewritten whatever its target; $0 is that target.
				if ("getDeclaredMethods".equals(m.getMethodName())) {
					// If deploymentReflectionIndex is still null at the call, instanceof is false
					// and the original call runs through $proceed.
					m.replace("{" +
					  "  if (deploymentReflectionIndex instanceof " + (jrDeploymentReflectionIndexClass != null ? jrDeploymentReflectionIndexClass : (jrDeploymentReflectionIndexClass = classForName("org.zeroturnaround.javarebel.jboss7.JrDeploymentReflectionIndex"))).getName() + ")" +
					  "    $_ = ((" + (jrDeploymentReflectionIndexClass != null ? jrDeploymentReflectionIndexClass : (jrDeploymentReflectionIndexClass = classForName("org.zeroturnaround.javarebel.jboss7.JrDeploymentReflectionIndex"))).getName() + ")deploymentReflectionIndex).jrGetDeclaredMethods($0);" +
						"  else" +
					  "   $_ = $proceed($$);" +
					  "}");
				}
			}
		});
	}

	/**
	 * A missing class becomes NoClassDefFoundError, with the ClassNotFoundException kept as its
	 * cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(e));
		}
	}
}
