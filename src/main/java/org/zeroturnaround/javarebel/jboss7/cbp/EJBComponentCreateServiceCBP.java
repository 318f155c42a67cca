/*
 * Patches the EJB component create service so its transaction attributes are recomputed when a
 * view class is reloaded. The patched class becomes a ClassEventListener and gets a __compConf
 * field. A matched constructor stores its first argument in __compConf and registers the instance
 * as a hierarchy reload listener for each configured view class. A generated onClassEvent reads
 * __compConf, calls the superclass jrReinitialize, and re-runs processTxAttr for the reloaded
 * view's public methods and for every public bean class method.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBComponentCreateServiceCBP extends JavassistClassBytecodeProcessor {
	private static final Logger logger = LoggerFactory.getLogger("JBoss");
	
	/**
	 * Cached Class of ClassEventListener, filled on first use through loadClass and reused on
	 * later calls.
	 */
	static Class classEventListenerClass;

	/**
	 * Cached Class of Jboss7Util, whose name is spliced into the generated onClassEvent source.
	 */
	static Class jboss7UtilClass;
	
	public EJBComponentCreateServiceCBP() {
	}

	/**
	 * Imports registered on the pool let the injected source snippets use short names such as
	 * List, Iterator, ViewConfiguration and ReloaderFactory.
	 */
	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.jboss.as.ee.component");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		
		cc.addInterface(cp.get((classEventListenerClass == null? classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));
		cc.addField(new CtField(cp.get("org.jboss.as.ee.component.ComponentConfiguration"), "__compConf", cc));
		CtConstructor con = null;
		// Two constructor shapes are tried in order, (ComponentConfiguration, EjbJarConfiguration)
		// first, then (ComponentConfiguration, ApplicationExceptions); a NotFoundException only
		// means that shape is absent.
		try {
			con = cc.getDeclaredConstructor(
				cp.get(
					new String[] {
						"org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.EjbJarConfiguration"
					}
				)
			);
		} catch (NotFoundException e) {
		}
		
		if (con == null) {
			try {
				con = cc.getDeclaredConstructor(
					cp.get(
						new String[] {
							"org.jboss.as.ee.component.ComponentConfiguration", "org.jboss.as.ejb3.deployment.ApplicationExceptions"
						}
					)
				);
			} catch (NotFoundException e) {
			}
		}		

		if (con == null) {
			logger.error("Constructor not found. Is new Jboss version?");
			return;
		}

		// $1 is the ComponentConfiguration argument, so __compConf is set before any class event
		// can reach onClassEvent; a null views list registers nothing.
		con.insertAfter("{  __compConf = $1;  List views = __compConf.getViews();  if (views != null) {    for (Iterator i = views.iterator(); i.hasNext(); ) {      ViewConfiguration vc = (ViewConfiguration) i.next();      ReloaderFactory.getInstance().addHierarchyReloadListener(vc.getViewClass(), WeakUtil.weakCEL(this));    }  }}");

		// Offset of -10 from PRIORITY_DEFAULT, compared with -1 in ViewCBP and +10 in
		// ViewConfigurationCBP.
		cc.addMethod(
			CtNewMethod.make(
				"public int priority() {"
			+ "  return ClassEventListener.PRIORITY_DEFAULT - 10;"
			+ "}",
				cc
			)
		);

		cp.importPackage("java.lang.reflect");
		cp.importPackage("org.jboss.as.ejb3.component");
		
		// The empty jrReinitialize added to BasicComponentCreateService gives the
		// super.jrReinitialize() call compiled below a method to bind to.
		CtClass creator = cp.get("org.jboss.as.ee.component.BasicComponentCreateService");
		creator.addMethod(
			CtNewMethod.make(
				"public void jrReinitialize() {}",
				creator
			)
		);
		
		// Views are matched by identity with the reloaded class; for each public cached proxy
		// method, the bean method with the same name and parameter types is preferred, and the
		// proxy method is used when none is found.
		cc.addMethod(
			CtNewMethod.make(
				"public void onClassEvent(int eventType, Class clazz) {"
			+ "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");"
			+ "  if (log.isEnabled())"
			+ "    log.log(\"Refresh component create service.\");"
			+ "  super.jrReinitialize();"

			// Re-process transaction attributes of the reloaded view's methods
			+ "  EJBComponentDescription ejbComponentDescription = (EJBComponentDescription)__compConf.getComponentDescription();"
			+ "  List views = __compConf.getViews();"
			+ "  if (views != null) {"
			+ "    for (Iterator i = views.iterator(); i.hasNext(); ) {"
			+ "      ViewConfiguration view = (ViewConfiguration) i.next();"
			+ "      if (view.getViewClass() != clazz)"
			+ "        continue;"
			+ "      EJBViewConfiguration ejbView = (EJBViewConfiguration)view;"
			+ "      MethodIntf viewType = ejbView.getMethodIntf();"
			+ "      Method[] methods = "+ (jboss7UtilClass == null ? jboss7UtilClass = loadClass("org.zeroturnaround.javarebel.jboss7.Jboss7Util") : jboss7UtilClass).getName()+".toMethodArray(view.getProxyFactory().getCachedMethods());"
			+ "      for (int j = 0; j < methods.length; j++) {"
			+ "        Method method = methods[j];"
			+ "        if (!Modifier.isPublic(method.getModifiers()))"
			+ "          continue;"
			+ "        Method componentMethod = getComponentMethod(__compConf, method.getName(), method.getParameterTypes());"
			+ "        if (componentMethod != null)"
			+ "          processTxAttr(ejbComponentDescription, viewType, componentMethod);"
			+ "        else"
			+ "          processTxAttr(ejbComponentDescription, viewType, method);"
			+ "      }"
			+ "    }"
			+ "  }"

			// Re-process transaction attributes of all bean class methods
			+ "  Method[] methods = __compConf.getComponentClass().getMethods();"
			+ "  for (int j = 0; j < methods.length; j++) {"
			+ "    Method method = methods[j];"
			+ "    processTxAttr(ejbComponentDescription, MethodIntf.BEAN, method);"
			+ "  }"
			+ "}",
				cc
			)
		);
	}
	
	/**
	 * Resolves a class by name through Class.forName and rethrows a ClassNotFoundException as a
	 * NoClassDefFoundError carrying it as cause.
	 */
	static <T> Class<T> loadClass(final String name) {
		try {
			return (Class<T>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw sneakyThrow(new NoClassDefFoundError().initCause(e));
		}
	}

	/**
	 * Never returns; the unchecked cast lets any Throwable be thrown without a throws clause, and
	 * callers write throw sneakyThrow(...) so the compiler sees the statement end.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}
}
