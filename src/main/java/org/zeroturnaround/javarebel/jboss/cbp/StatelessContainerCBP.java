/*
 * On containers that directly extend org.jboss.ejb3.SessionContainer, reloads the bean class
 * before dynamic and local invocations.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StatelessContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");

		// Only the direct superclass is checked; other containers get just the package import and
		// stay unchanged.
		if (!"org.jboss.ejb3.SessionContainer".equals(ctClass.getSuperclass().getName())) {
			return;
		}

		ctClass.getDeclaredMethod("dynamicInvoke")
			.insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");

		// If this three-argument localInvoke overload does not exist, the exception is swallowed
		// and only dynamicInvoke is patched.
		try {
			ctClass.getDeclaredMethod("localInvoke", cp.get(new String[] {
					Method.class.getName(), Object[].class.getName(), "org.jboss.aspects.asynch.FutureHolder" }))
					.insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");
		} catch (NotFoundException e) {}

	}

}
