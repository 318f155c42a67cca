/*
 * Makes the processed deployment reflection index a JRebel class reload listener that removes a
 * class from its classes cache on each class event. It also checks the requested class for reload
 * at the start of getClassIndex. Finally it adds jrGetDeclaredMethods, which returns canonical
 * Method objects from a static map shared by all instances.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DeploymentReflectionIndexCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

		cp.importPackage("java.lang.ref");
		cp.importPackage("org.zeroturnaround.javarebel");

		ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
		// The JrDeploymentReflectionIndex interface is looked up by name on first use and then
		// cached.
		ctClass.addInterface(cp.get(getJrDeploymentReflectionIndexClass().getName()));

		// Register the index as a class reload listener
		CtConstructor[] declaredConstructors = ctClass.getDeclaredConstructors();
		for (int i = 0; i < declaredConstructors.length; i++) {
			CtConstructor c = declaredConstructors[i];
			if (c.callsSuper()) {
				// Registered through a WeakReference, so the registration alone doesn't keep the
				// index reachable.
				c.insertAfter("{  ReloaderFactory.getInstance().addClassReloadListener(new WeakReference(this));}");
			}
		}

		// PRIORITY_DEFAULT + 1000 is the highest value among the listeners these processors set
		// up.
		ctClass.addMethod(CtNewMethod.make(
						"public int priority() {"+
								"  return ClassEventListener.PRIORITY_DEFAULT + 1000;"+
								"}"
				, ctClass));

		// Drop the cached index of a reloaded class
		ctClass.addMethod(CtNewMethod.make(
						"public void onClassEvent(int eventType, Class clazz) {"+
								"  classes.remove(clazz);"+
								"}"
				, ctClass));

		// $1 is the class whose index is requested; it is checked before the cached entry is read.
		ctClass.getDeclaredMethod("getClassIndex").insertBefore(
						"{  ReloaderFactory.getInstance().checkAndReload($1);}"
		);


		cp.importPackage("java.util");
		cp.importPackage("java.lang.reflect");

		// Returns the first seen Method instance for each declared method
  ctClass.addField(CtField.make(
			"private static final Map knownMethods = Collections.synchronizedMap(new HashMap());", ctClass));
	// Method.equals compares declaring class, name, parameter and return types, so a Method from a
	// later getDeclaredMethods call finds the first stored instance. For example, two calls for a
	// class with three methods return the same three objects.
	ctClass.addMethod(CtNewMethod.make(
			"public Method[] jrGetDeclaredMethods(Class clazz) {" +
					"  Method[] declaredMethods = clazz.getDeclaredMethods();" +
					"  Method[] result = new Method[declaredMethods.length];" +
					"  for (int i = 0; i < declaredMethods.length; i++) {" +
					"    result[i] = (Method) knownMethods.get(declaredMethods[i]);" +
					"    if (result[i] == null) {" +
					"      knownMethods.put(declaredMethods[i], declaredMethods[i]);" +
					"      result[i] = declaredMethods[i];" +
					"    }" +
					"  }" +
					"  return result;" +
					"}", ctClass));

	}

	/**
	 * A missing class becomes a NoClassDefFoundError whose cause is the ClassNotFoundException;
	 * any other Throwable passes through unchanged.
	 */
	private static Class classForName(String name) {
		try {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
			}
		} catch(Throwable x) {
			throw rethrow(x);
		}
	}

	private static Class getJrDeploymentReflectionIndexClass() {
		return jrDeploymentReflectionIndexClass == null
						? (jrDeploymentReflectionIndexClass = classForName("org.zeroturnaround.javarebel.jboss7.JrDeploymentReflectionIndex")) : jrDeploymentReflectionIndexClass;
	}

	private static Class jrDeploymentReflectionIndexClass;

	/**
	 * The unchecked cast lets classForName throw any Throwable without declaring it.
	 */
	static private <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T { throw (T) t; }
}
