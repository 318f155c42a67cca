/*
 * Patches the EE ViewService view class, choosing a strategy by whether initializeInterceptors
 * exists. In the older layout, createInstance hands its interceptor factory context to each new
 * ViewInstance through an added setter. In the newer layout, initializeInterceptors keeps its
 * factory context and interceptor map in locals. The view also becomes a ClassEventListener that
 * clears its cached interceptors and methods and rebuilds them when its view class hierarchy is
 * reloaded.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ViewCBP extends JavassistClassBytecodeProcessor {
	/**
	 * This is Java source text, not a logger; it is concatenated into the generated onClassEvent,
	 * so the lookup runs each time that method executes.
	 */
	private final static String log = "LoggerFactory.getInstance().productPrefix(\"JBoss\")";

	static Class mapClass;

	static Class classEventListenerClass;

	public ViewCBP() {
	}

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		// The presence of initializeInterceptors is the only signal used; a NotFoundException
		// leaves the flag false and selects patchJboss70.
		boolean jboss71 = false;
		try {
			cc.getDeclaredMethod("initializeInterceptors");
			jboss71 = true;
		} catch (NotFoundException e) {
		}
		if (jboss71) {
			patchJboss71(cp, cc);
		} else {
			patchJboss70(cp, cc);
		}
	}

	public void patchJboss70(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
		// Passes the SimpleInterceptorFactoryContext created in createInstance() to the new ViewInstance.
		CtClass c = cp.get("org.jboss.as.ee.component.ViewService$View$ViewInstance");
		// The added setter has an empty body, so it only gives the replaced constructor call below
		// a method to compile against.
		c.addMethod(
			CtNewMethod.make(
				"public void jrSetViewFactoryContext(org.jboss.invocation.SimpleInterceptorFactoryContext factoryContext) {"
			+ "}",
				c
			));

		// Only the createInstance overload taking a single java.util.Map is instrumented.
		CtMethod m = cc.getDeclaredMethod(
			"createInstance",
			new CtClass[] {
				cp.get((mapClass==null? mapClass=loadClass("java.util.Map") : mapClass).getName())
			}
		);
		m.addLocalVariable("_factoryContext", cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"));
		
		m.instrument(
			new ExprEditor() {
				// The ViewInstance receives whatever _factoryContext holds when it is constructed,
				// so this relies on the factory context being created earlier in createInstance.
				public void edit(NewExpr e) throws CannotCompileException {
					if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
						e.replace(
							"{"
						+ "  $_ = $proceed($$);"
						+ "  _factoryContext = $_;"
						+ "}");
					} else if ("org.jboss.as.ee.component.ViewService$View$ViewInstance".equals(e.getClassName())) {
						e.replace(
							"{"
						+ "  $_ = $proceed($$);"
						+ "  $_.jrSetViewFactoryContext(_factoryContext);"
						+ "}");
					}
				}
			}
		);
	}

	public void patchJboss71(ClassPool cp, CtClass cc) throws NotFoundException, CannotCompileException {
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		CtClass c = cp.get("org.jboss.as.ee.component.ViewService");
		// Stub added to ViewService that always returns null.
		c.addMethod(
			CtNewMethod.make(
				"public org.jboss.as.ee.component.ViewInstanceFactory getViewInstanceFactory() {"
			+ "  return null;"
			+ "}",
				c
			));

		CtMethod m = cc.getDeclaredMethod("initializeInterceptors");
		m.addLocalVariable("_factoryContext", cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"));
		// Both locals exist only inside initializeInterceptors and are filled by the replacements
		// below.
		m.addLocalVariable("_interceptors", cp.get("java.util.Map"));
		//Hooks _factoryContext and _interceptors so they can be extracted later.
		m.instrument(new ExprEditor() {
			public void edit(NewExpr e) throws CannotCompileException {
				if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
					e.replace(""
							+ "{"
							+ "  $_ = $proceed($$);"
							+ "  _factoryContext = $_;"
							+ "}");
				}
			}

			// Only reads of viewInterceptors are captured into _interceptors; writes to the field
			// are left unchanged.
			public void edit(FieldAccess fa) throws CannotCompileException {
				if ("viewInterceptors".equals(fa.getFieldName())) {
					if (fa.isReader()) {
						fa.replace(""
								+ "{"
								+ "  $_ = $proceed($$);"
								+ "  _interceptors = $_;"
								+ "}");
					}
				}
			}
		});

		cc.addInterface(cp.get((classEventListenerClass == null? classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
		CtConstructor[] constructors = cc.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			// Constructors that delegate through this(...) are skipped, so each object is
			// registered once, by the constructor that calls super.
			CtConstructor con = constructors[i];
			//skip constructors which doesn't call super : this(...)
			if (con.callsSuper())
				con.insertAfter("{  ReloaderFactory.getInstance().addHierarchyReloadListener(getViewClass(), WeakUtil.weakCEL(this));}");
		}
		// PRIORITY_DEFAULT - 1, placed between ViewConfigurationCBP at +10 and
		// EJBComponentCreateServiceCBP at -10.
		cc.addMethod(
			CtNewMethod.make(
				"public int priority() {"
			+ "  return ClassEventListener.PRIORITY_DEFAULT - 1;"
			+ "}",
				cc
			)
		);

		/*On reload, clears the cached view interceptors and methods and initializes them again.*/
		cc.addMethod(CtNewMethod.make(
			"public void onClassEvent(int eventType, Class clazz) {"
			+"  if ("+log+".isEnabled())"+log+".log(\"Refresh view '\" + MiscUtil.identityToString(getViewClass()) + \"'.\");"
			+"  viewInterceptors.clear();"
			+"  methods.clear();"
			+"  initializeInterceptors();"
			+"}", cc
		));
	}

	/**
	 * Throws NoClassDefFoundError, with the ClassNotFoundException as cause, when the name cannot
	 * be resolved.
	 */
	static <T> Class<T> loadClass(final String name) {
		try {
			return (Class<T>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw sneakyThrow(new NoClassDefFoundError().initCause(e));
		}
	}

	/**
	 * The unchecked cast lets a Throwable escape without being declared; the method never returns
	 * normally.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}
}
