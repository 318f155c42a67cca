/*
 * Adds a jrReinject method that hands the pool's pool field to the JrPool reinjection of the same
 * object.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrPool;

public class StrictMaxPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// The cast works only if the class implements JrPool at runtime; otherwise the call throws
		// ClassCastException.
		ctClass.addMethod(CtNewMethod.make("public void jrReinject() { " +
				" ((" + JrPool.class.getName() + ")this).jrReinject(pool);" +
				"}", ctClass));
	}

}
