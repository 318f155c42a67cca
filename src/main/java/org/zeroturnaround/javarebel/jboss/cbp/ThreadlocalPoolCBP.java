/*
 * Makes an EJB pool implement JrPool so that bean contexts can be reinjected through it. A pool
 * that directly extends AbstractPool remembers, weakly, the context last returned by get and
 * forgets it on release; its jrReinject passes that one context to the superclass. Other pools
 * forward both jrReinject variants to their pool field when it is a JrPool.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrPool;

public class ThreadlocalPoolCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.util");
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.jboss.ejb3");

		ctClass.addInterface(cp.get(JrPool.class.getName()));

		// Only direct AbstractPool subclasses get the tracking; any other superclass takes the
		// delegating branch.
		if ("org.jboss.ejb3.AbstractPool".equals(ctClass.getSuperclass().getName())) {
			// Add a no-op jrReinject(Collection) to AbstractPool so that super.jrReinject(c) resolves
			ctClass.getSuperclass().addMethod(
				CtNewMethod.make("public void jrReinject(Collection beanContexts) {}", ctClass.getSuperclass()));

			// A weak, volatile reference lets the pool remember the context without keeping it
			// alive. Writes from get and release are seen by the thread calling jrReinject.
			CtField ctField = new CtField(cp.get(WeakReference.class.getName()), "__beanContext", ctClass);
			ctField.setModifiers(Modifier.VOLATILE);
			ctClass.addField(ctField);

			// Both get overloads, with no arguments and with constructor types and values, record
			// their returned context as $_.
			ctClass.getDeclaredMethod("get", new CtClass[0])
			  .insertAfter("__beanContext = new WeakReference($_);");

			ctClass.getDeclaredMethod("get", cp.get(new String[] {Class[].class.getName(), Object[].class.getName()}))
			  .insertAfter("__beanContext = new WeakReference($_);");

			// After release the reference is null, so a later jrReinject does nothing until the
			// next get.
			ctClass.getDeclaredMethod("release")
			  .insertAfter("__beanContext = null;");


			// The context is read once into o. If it was collected, nothing happens; otherwise a
			// one-element list is handed to the superclass jrReinject(Collection).
			ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
					"if (__beanContext != null) { " +
					"  Object o = __beanContext.get(); if (o != null) {" +
					"    Collection c = new ArrayList(1); c.add(o);" +
					"    super.jrReinject(c);" +
					"  }" +
					"}" +
					"}", ctClass));
		} else {
			// Forwarding happens only when this.pool is itself a JrPool; otherwise the call does
			// nothing.
			ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
					" if (this.pool instanceof " + JrPool.class.getName() + ") {" +
					"  ((" + JrPool.class.getName() + ")this.pool).jrReinject();" +
					" }" +
					"}", ctClass));
		}

		// Both branches add this collection variant, and it delegates to the pool field the same
		// way.
		ctClass.addMethod(CtNewMethod.make("public void jrReinject(Collection beanContexts) {" +
				" if (this.pool instanceof " + JrPool.class.getName() + ") {" +
				"  ((" + JrPool.class.getName() + ")this.pool).jrReinject(beanContexts);" +
				" }" +
				"}", ctClass));
	}

}
