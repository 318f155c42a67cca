/*
 * Edits the run method of a persistence unit service runnable so that only its second
 * setTempClassLoaderFactory call is dropped.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PersistenceUnitServiceImplRunnable1CBP extends JavassistClassBytecodeProcessor {
	
	public PersistenceUnitServiceImplRunnable1CBP() {
	}

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		CtMethod runMethod = cc.getDeclaredMethod("run");
		// Removes the second setTempClassLoaderFactory call in run()
		runMethod.instrument(new ExprEditor() {
			// Counts setTempClassLoaderFactory calls in the order the editor visits them; the
			// counter belongs to this one editor instance.
			int amount = 0;
			
			public void edit(MethodCall m) throws CannotCompileException {
				if ("setTempClassLoaderFactory".equals(m.getMethodName())) {
					// With three such calls the counter reads 0, 1, 2, and only the call seen at 1
					// is replaced by an empty statement.
					if (amount == 1) {
						m.replace("");
					}
					amount++;
				}
			}
		});
	}
}
