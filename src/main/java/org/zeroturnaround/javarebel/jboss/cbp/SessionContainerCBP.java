/*
 * Turns an EJB session container into a class reload listener that rebuilds its bean mappings
 * after related classes change. createService registers the container through a WeakReference.
 * onClassEvent only sets a volatile needsRefresh flag. The next getBeanMapping call checks and
 * reloads the bean and interface classes, then does the rebuild under the container's lock.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SessionContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the injected source use WeakReference, ReloaderFactory and
		// LoggerFactory unqualified, so they must be added before the snippets are compiled.
		cp.importPackage("java.lang.reflect");
		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

		// The flag is volatile so that a change set on the reloading thread is seen by the
		// unlocked first check in getBeanMapping. setModifiers replaces all modifiers, so the
		// field is non-static. It starts as false.
		CtField needsRefreshField = new CtField(CtClass.booleanType, "needsRefresh", ctClass);
		needsRefreshField.setModifiers(Modifier.VOLATILE);
		ctClass.addField(needsRefreshField, "false");

		// register the container as a class reload listener
		ctClass.getDeclaredMethod("createService")
		   .insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");

		// reload the bean classes and rebuild the mappings when a related class has changed; one
		// caller at a time rebuilds, clearing the flag first so a change during the rebuild is kept
		ctClass.getDeclaredMethod("getBeanMapping")
		   .insertBefore("if (remoteInterface != null) ReloaderFactory.getInstance().checkAndReload(remoteInterface);" +
		   				 "if (localInterface != null) ReloaderFactory.getInstance().checkAndReload(localInterface);" +
		   				 "if (beanClass != null) ReloaderFactory.getInstance().checkAndReload(beanClass);" +
		   				 "if (needsRefresh) {" +
		   				 "  synchronized (this) {" +
		   				 "  if (needsRefresh) {" +
		   				 "  needsRefresh = false;" +
		   				 "  setupBeanMapping();" +
		   				 "  setupMarshalledInvocationMapping();" +
		   				 "  LoggerFactory.getInstance().productPrefix(\"JBoss\").echo(\"Reconfiguring EJB '\" + getBeanMetaData().getEjbName() + \"' [\" + beanClass.getName() +\"]\");" +
		   				 "  }" +
		   				 "  }" +
		   				 "}");

		// Listener priority is simply the default constant, so this container has no special
		// ordering among reload listeners.
		CtMethod priorityMethod = CtNewMethod.make("public int priority() {    return PRIORITY_DEFAULT;  }",  ctClass);
		ctClass.addMethod(priorityMethod);

		// The event type is ignored, so any event counts. A match is the changed class being the
		// bean class, one of the interfaces, or a supertype of one of them. For example, a base
		// class of beanClass passes isAssignableFrom.
		CtMethod onClassEventMethod = CtNewMethod.make(" public void onClassEvent(int eventType, Class klass) {   " +
					"if ((beanClass != null && klass.isAssignableFrom(beanClass)) || (remoteInterface != null && klass.isAssignableFrom(remoteInterface)) || (localInterface != null && klass.isAssignableFrom(localInterface))) {" +
				    "     needsRefresh = true;   " +
				    "} }",  ctClass);
		ctClass.addMethod(onClassEventMethod);
	}

}
