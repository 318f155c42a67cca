/*
 * Patches the component class so each instance that constructComponentInstance returns receives
 * the interceptor factory context it was built with, through jrSetInitialContext. Three layouts
 * are tried in turn, and each NotFoundException falls through to the next. The first is a
 * one-argument method whose context is captured from a constructor call inside it. The second is a
 * three-argument method that gets the context as a parameter, and the third is a layout where
 * createInterceptors receives it and a new field keeps it. Only the third path, and only on
 * WildFly 8 or newer, also makes the component a class-event listener that rebuilds its
 * interceptors after a class change.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class BasicComponentCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Lazily filled caches of classes loaded through classForName; only their names are used, to
	 * build Javassist types and source text.
	 */
	static Class objectClass;
	static Class jrInitialContextHolderClass;
	static Class classEventListenerClass;


	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let short names in the injected source resolve, such as ClassEventListener
		// in the listener methods added below.
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		try {
			// First layout: constructComponentInstance(ManagedReference); if that method is
			// missing, NotFoundException moves on to the next layout.
			CtMethod m = ctClass.getDeclaredMethod(
					"constructComponentInstance", cp.get(new String[] {
							"org.jboss.as.naming.ManagedReference" }));

			// Adds a method-local variable typed as Object to hold the context that is created
			// inside the method body.
			m.addLocalVariable("__initialContext", cp.get((objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object"))).getName()));
			// Initializing the local at entry gives it a value on every path before the code added
			// by insertAfter reads it, including runs that never construct the context.
			m.insertBefore("__initialContext = null;");
			m.instrument(new ExprEditor() {
				public void edit(NewExpr e) throws CannotCompileException  {
					// Each construction of SimpleInterceptorFactoryContext still happens through
					// $proceed, and its result is also copied to the local; if several are
					// created, the last one wins.
					if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
						e.replace("$_ = $proceed($$);" +
								"__initialContext = $_;");
					}
				}
			});

			// On normal return $_ is the created instance, and its class must implement
			// JrInitialContextHolder, which BasicComponentInstanceCBP adds; otherwise the cast
			// throws ClassCastException.
			m.insertAfter((jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + " instance = (" +
					(jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + ") $_;" +
					"instance.jrSetInitialContext(__initialContext);");

		} catch (NotFoundException e) {

			try {
				// Second layout: the context is the third parameter, so $3 is passed directly and
				// no local is needed.
				CtMethod m = ctClass.getDeclaredMethod("constructComponentInstance", cp.get(new String[] {
								"org.jboss.as.naming.ManagedReference",
								boolean.class.getName(),
								"org.jboss.invocation.InterceptorFactoryContext" }));

				m.insertAfter((jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + " instance = (" +
								(jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + ") $_;" +
								"instance.jrSetInitialContext($3);");
			}
			catch (NotFoundException e1) {
				// Third layout: source for a getPostConstruct accessor, which is compiled further
				// down only when the jboss7_ejb_plugin setting is disabled.
				String getPostConstructStr = "public InterceptorFactory getPostConstruct() {  return postConstruct;}";

				// A field outlives single calls, so the context seen by createInterceptors is
				// still available to constructComponentInstance and to later rebuilds.
				CtField field = new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"),
				                "__initialContext", ctClass);
				ctClass.addField(field);

				// createInterceptors must run before constructComponentInstance for the field to
				// be set; until then the instance receives null.
				CtMethod m = ctClass.getDeclaredMethod("createInterceptors");
				m.insertAfter("__initialContext = $1;");

				// The method is looked up by name alone, so if several overloads exist only one of
				// them is patched.
				m = ctClass.getDeclaredMethod("constructComponentInstance");
				m.insertAfter((jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + " instance = (" +
						(jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() + ") $_;" +
						"instance.jrSetInitialContext(__initialContext);");

				boolean jboss7EjbPluginEnabled = ConfigurationFactory.getInstance().isPluginEnabled("jboss7_ejb_plugin");
				if (!jboss7EjbPluginEnabled) {
					// Registers the class name so that InterceptorFactory resolves in the accessor
					// source.
					cp.importPackage("org.jboss.invocation.InterceptorFactory");

					CtMethod getPostConstruct = CtNewMethod.make(getPostConstructStr, ctClass);
					ctClass.addMethod(getPostConstruct);
				}

				 // Reload support is wired only in this third layout, and only on WildFly 8 or
				 // newer.
				 if (JBossVersionUtil.isWildFly8orNewer(cp)) {

					ctClass.addInterface(cp.get((classEventListenerClass != null ? classEventListenerClass : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));

					// This is five below the PRIORITY_DEFAULT - 10 that BasicComponentInstanceCBP
					// gives the instance listener.
					CtMethod priorityMethod = CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT - 15;}", ctClass);
					ctClass.addMethod(priorityMethod);

					// The field is volatile because waitForComponentStart reads it without a lock,
					// while onClassEvent may set it from another thread.
					field = CtField.make("private volatile boolean __dirty;", ctClass);
					ctClass.addField(field);

					// The event type and class are ignored; any event delivered for the registered
					// class marks the component dirty.
					CtMethod m2 = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  __dirty = true;}", ctClass);
					ctClass.addMethod(m2);

					// Only the first constructor is patched, so an object built through a
					// different constructor never registers for reload events of its component
					// class.
					CtConstructor constr = ctClass.getConstructors()[0];
					constr.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(getComponentClass(), WeakUtil.weakCEL(this));");

					m = ctClass.getDeclaredMethod("waitForComponentStart");
					// A class change only marks the component dirty; interceptors are rebuilt
					// lazily on the next start wait, reusing the stored context. The flag is
					// cleared first, so a change during the rebuild is kept.
					m.insertBefore("if(__dirty){  __dirty = false;  createInterceptors(__initialContext);}");
				}
			}
		}
	}

	/**
	 * Loads a class with Class.forName, so the loader that defined this processor is used; a
	 * missing class becomes an unchecked NoClassDefFoundError that keeps the original exception as
	 * its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(e));
		}
	}
}
