/*
 * Makes a view configuration replay its configurators when its view class is reloaded. Each
 * configurator call recorded through the added jrAddConf is stored as an (configurator, context,
 * view) triple in __confs. On a class event, the view and client interceptor lists are cleared and
 * every stored configurator is run again. While that replay runs, a MonitorUtil key for this
 * instance makes the four post-construct and pre-destroy interceptor adders return early.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ViewConfigurationCBP extends JavassistClassBytecodeProcessor {
	
	/**
	 * Cached Class of java.util.List, loaded on first use.
	 */
	static Class listClass;
	
	static Class classEventListenerClass;
	
	public ViewConfigurationCBP() {
	}

	public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.jboss.as.ee.component");
		cp.importPackage("org.jboss.as.server.deployment");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		// The field is initialised to a new LinkedList, so jrAddConf can append to it from the
		// first call.
		cc.addField(new CtField(cp.get((listClass == null? listClass = loadClass("java.util.List") : listClass).getName()), "__confs", cc), "new LinkedList();");
		// Packs the three arguments into an Object[3] in fixed order; onClassEvent casts them back
		// by index 0, 1 and 2.
		cc.addMethod(CtNewMethod.make(
			"public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc, ViewDescription view) {"
		+ "  Object[] arr = new Object[3];"
		+ "  arr[0] = configurator;"
		+ "  arr[1] = dpc;"
		+ "  arr[2] = view;"
		+ "  __confs.add(arr);"
		+ "}", 
			cc)
		);

		cc.addInterface(cp.get((classEventListenerClass == null? classEventListenerClass = loadClass("org.zeroturnaround.javarebel.ClassEventListener") : classEventListenerClass).getName()));

		CtConstructor[] cons = cc.getDeclaredConstructors();
		for (int i = 0; i < cons.length; i++) {
			CtConstructor con = cons[i];
			// Only constructors calling super register the listener, so an object built through
			// this(...) is registered once; the registered class is the viewClass field as set
			// when the constructor finishes.
			if (con.callsSuper())
				con.insertAfter("{  ReloaderFactory.getInstance().addHierarchyReloadListener(viewClass, WeakUtil.weakCEL(this));}");
		}		

		// PRIORITY_DEFAULT + 10, the largest of the three offsets used by these processors.
		cc.addMethod(
			CtNewMethod.make(
				"public int priority() {"
			+ "  return ClassEventListener.PRIORITY_DEFAULT + 10;"
			+ "}",
				cc
			)
		);

		{
			CtMethod m = null;
			try {
				// The key is this instance's identity string, so only a replay on this same
				// configuration suppresses the call; a missing method is tolerated.
				m = cc.getDeclaredMethod("addViewPostConstructInterceptor");
				m.insertBefore(
					"{"
				+	"  String key = MiscUtil.identityToString(this);"
				+	"  if (MonitorUtil.isActive(key))"
				+	"    return;"
				+ "}");
			} catch (NotFoundException nfe) {

			}
		}

		{
			CtMethod m = null;
			try {
				m = cc.getDeclaredMethod("addClientPostConstructInterceptor");
				m.insertBefore(
					"{"
				+	"  String key = MiscUtil.identityToString(this);"
				+	"  if (MonitorUtil.isActive(key))"
				+	"    return;"
				+ "}");
			} catch (NotFoundException nfe) {

			}
		}

		{
			CtMethod m = null;
			try {
				m = cc.getDeclaredMethod("addViewPreDestroyInterceptor");
				m.insertBefore(
					"{"
				+	"  String key = MiscUtil.identityToString(this);"
				+	"  if (MonitorUtil.isActive(key))"
				+	"    return;"
				+ "}");
			} catch (NotFoundException nfe) {

			}
		}

		{
			CtMethod m = null;
			// Unlike the three blocks above, a missing addClientPreDestroyInterceptor is not
			// caught, so the NotFoundException leaves process.
			m = cc.getDeclaredMethod("addClientPreDestroyInterceptor");
			m.insertBefore(
				"{"
			+	"  String key = MiscUtil.identityToString(this);"
			+	"  if (MonitorUtil.isActive(key))"
			+	"    return;"
			+ "}");
		}

		// MonitorUtil.exit runs in finally, so the interceptor guard is lifted even when a
		// configurator throws; with an empty __confs, the interceptor lists are only cleared.
		cc.addMethod(
			CtNewMethod.make(
				"public void onClassEvent(int eventType, Class clazz) {"
			+ "  Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");"
			+ "  if (log.isEnabled())"
			+ "    log.log(\"Refresh view configuration '\" + MiscUtil.identityToString(viewClass) + \"'.\");"

			+ "  viewInterceptors.clear();"
			+ "  clientInterceptors.clear();"

			+ "  String key = MiscUtil.identityToString(this);"
			+ "  MonitorUtil.enter(key);"
			+ "  try {"
			+ "    for (Iterator i = __confs.iterator(); i.hasNext(); ) {"
			+ "      Object[] arr = (Object[]) i.next();"
			+ "      ViewConfigurator configurator = (ViewConfigurator) arr[0];"
			+ "      DeploymentPhaseContext dpc = (DeploymentPhaseContext) arr[1];"
			+ "      ViewDescription view = (ViewDescription) arr[2];"
			+ "      configurator.configure(dpc, componentConfiguration, view, this);"
			+ "    }"
			+ "  }"
			+ "  finally {"
			+ "    MonitorUtil.exit(key);"
			+ "  }"
			+ "}",
				cc
			)
		);
	}
	
	static <T> Class<T> loadClass(final String name) {
		try {
			return (Class<T>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw sneakyThrow(new NoClassDefFoundError().initCause(e));
		}
	}

	/**
	 * Lets loadClass throw the wrapped error through a generic cast without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T)t;
	}

}
