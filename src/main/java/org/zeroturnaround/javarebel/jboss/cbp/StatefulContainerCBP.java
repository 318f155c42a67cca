/*
 * Instruments stateful session containers in one of two ways. On JBoss 4-style containers, it
 * reloads the bean class before each invocation. Otherwise, it records every bean context the
 * container creates in a weak, synchronized map. jrReinitialize then snapshots the contexts and
 * calls jrReinject, which re-runs injection on each live bean.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;

public class StatefulContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("org.zeroturnaround.javarebel");

		// Handle JBoss 4 beans the old way
		boolean isJboss4 = "org.jboss.ejb3.SessionContainer".equals(ctClass.getSuperclass().getName()) ||
						   "org.jboss.ejb3.session.SessionContainer".equals(ctClass.getSuperclass().getName());
		// The superclass name decides the path; either SessionContainer name selects the
		// invocation hooks and skips the context tracking below.
		if (isJboss4) {
			ctClass.getDeclaredMethod("dynamicInvoke")
				   .insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");
			// Only the four-argument localInvoke overload is patched; Javassist throws
			// NotFoundException if it is absent.
			ctClass.getDeclaredMethod("localInvoke", cp.get(new String[] {
					Object.class.getName(), "java.lang.reflect.Method", Object[].class.getName(),
					"org.jboss.aspects.asynch.FutureHolder" }))
				   .insertBefore("ReloaderFactory.getInstance().checkAndReload(clazz);");
			return;
		}

		// Track created bean contexts so they can be re-injected
		cp.importPackage("java.util");
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.jboss.ejb3.stateful");

		ctClass.addInterface(cp.get(JrReinitialize.class.getName()));

		// The map acts as a weak set: contexts are keys and values stay null. Entries disappear
		// once a context is garbage collected, so no manual removal is needed.
		ctClass.addField(
				new CtField(cp.get(Map.class.getName()), "__beanContexts", ctClass),
				"Collections.synchronizedMap(new WeakHashMap())");

		// $_ is the context that createBeanContext returns, so each created context is recorded
		// after creation.
		ctClass.getDeclaredMethod("createBeanContext")
			   .insertAfter("__beanContexts.put($_, null);");


		// Contexts without a bean instance are skipped. The finally block pops the context and
		// containment in reverse order of pushing, even when injection throws.
		CtMethod jrReinject = CtNewMethod.make("public void jrReinject(Collection beanContexts) { " +
					" for (Iterator i = beanContexts.iterator(); i.hasNext(); ) { " +
					"   StatefulBeanContext sfctx = (StatefulBeanContext) i.next();" +
					"   if (sfctx.getInstance() != null) {" +
					"     sfctx = sfctx.pushContainedIn();" +
					"     pushContext(sfctx);" +
					"     try {" +
					"       injectBeanContext(sfctx);" +
					"     } finally {" +
					"       popContext();" +
					"       sfctx.popContainedIn();" +
					"     }" +
					"   }" +
					" }" +
					"}", ctClass);
		ctClass.addMethod(jrReinject);

		// Iterating a synchronized map's key view requires holding its lock. Keys are therefore
		// copied under the lock, and reinjection runs on the copy outside it.
		CtMethod jrReinitialize = CtNewMethod.make("public void jrReinitialize() { " +
					" Collection beanContexts = null;" +
					" synchronized(__beanContexts) {" +
					"   beanContexts = new ArrayList(__beanContexts.keySet());" +
					" }" +
					" jrReinject(beanContexts);" +
					"}", ctClass);
		ctClass.addMethod(jrReinitialize);
	}

}
