/*
 * Changes an ordered item container so items can be re-added during a reload without duplicating
 * priorities. A jrReloading flag, set through the added JrOrderedItemContainer method
 * jrSetReloading, switches add into its reload mode. Callers must set the flag to true before
 * re-adding and back to false afterwards. getSortedItems is made synchronized so it is not run
 * concurrently on one instance.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/*
 * While reloading, add() resets the sorted items cache and skips priorities that are already present.
 */
public class OrderedItemContainerCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		CtField f;
		// Defaults to false, so add keeps its normal behaviour until jrSetReloading(true) is
		// called.
		f = CtField.make("boolean jrReloading = false;", cc);
		cc.addField(f);
		cc.addInterface(cp.get((jrOrderedItemContainerClass == null? jrOrderedItemContainerClass = loadClass("org.zeroturnaround.javarebel.jboss7.JrOrderedItemContainer") : jrOrderedItemContainerClass).getName()));
		cc.addMethod(CtNewMethod.make(
			"public void jrSetReloading(boolean reloading) {"
			+ "  this.jrReloading = reloading;"
			+ "}",
			cc));
		CtMethod m;
		// The check uses add's parameter named priority: while reloading, adding priority 5 twice
		// leaves the first item for 5 in place and returns early the second time.
		m = cc.getDeclaredMethod("add");
		m.insertBefore(
			"if (this.jrReloading) {"
			+ "  this.sortedItems = null;"
			+ "  if (this.items.get(Integer.valueOf(priority)) != null) {"
			+ "    return;"
			+ "  }"
			+ "}");
		m = cc.getDeclaredMethod("getSortedItems");
		m.setModifiers(m.getModifiers() | Modifier.SYNCHRONIZED);
	}
	
	/**
	 * Lazily loaded class.
	 */
	static Class jrOrderedItemContainerClass;

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

	static <T> Class<T> loadClass(final String name) {
		try {
			return (Class<T>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw sneakyThrow(new NoClassDefFoundError().initCause(e));
		}
	}
}
