/*
 * Turns each component instance into a class-event listener that, after a reload, runs
 * post-construct again and rebuilds its per-method interceptors. The constructor keeps the
 * instance's interceptor map and registers the listener, and onClassEvent only sets a dirty flag.
 * The context needed to create interceptors arrives through jrSetInitialContext, which is called
 * by the constructComponentInstance that BasicComponentCBP patches. getInterceptor then checks the
 * flag and runs reinject, which uses the stored context both for the post-construct chain and for
 * every factory in the component's interceptor factory map.
 */
package org.zeroturnaround.javarebel.jboss7.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;

public class BasicComponentInstanceCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Caches for classes loaded through classForName; only their names are used.
	 */
	static Class classEventListenerClass;
	static Class jrInitialContextHolderClass;


	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let short names in the source strings below resolve, such as Iterator,
		// Method, Interceptor, InterceptorContext and InvocationType.
		cp.importPackage("java.io");
		cp.importPackage("java.lang.reflect");
		cp.importPackage("java.util");
		cp.importPackage("java.util.concurrent.atomic");
		cp.importPackage("org.jboss.invocation");
		cp.importPackage("org.jboss.as.ee.component");
		cp.importPackage("org.jboss.as.ee.component.interceptors");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.jboss.as.naming");
		cp.importPackage("org.jboss.msc.value");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");

		ctClass.addInterface(cp.get((classEventListenerClass != null ? classEventListenerClass : (classEventListenerClass = classForName("org.zeroturnaround.javarebel.ClassEventListener"))).getName()));

		// Holds the same Map reference the constructor received, so the puts in reinject change
		// the map the instance was built with.
		CtField field = new CtField(cp.get("java.util.Map"), "__interceptorMap", ctClass);
		ctClass.addField(field);

		// the constructor signature differs between WildFly and older versions
    boolean isWildFly = JBossVersionUtil.isWildFly8orNewer(cp);
		String [] cnstrArgs;
		if (isWildFly) {
			cnstrArgs = new String[] {
				"org.jboss.as.ee.component.BasicComponent",
				"org.jboss.invocation.Interceptor",
				"java.util.Map" };
		}
		else {
			cnstrArgs = new String[] {
				"org.jboss.as.ee.component.BasicComponent",
				"java.util.concurrent.atomic.AtomicReference",
				"org.jboss.invocation.Interceptor", "java.util.Map" };
		}

		CtConstructor c = ctClass.getDeclaredConstructor(cp.get(cnstrArgs));
		// Picks the map argument by position: for the older signature (BasicComponent,
		// AtomicReference, Interceptor, Map) the map is $4, and on WildFly, without the
		// AtomicReference, it is $3.
		String interceptorMapRef = isWildFly ? "$3" : "$4";

		// This runs after the constructor body, so this.component is already set and its class can
		// serve as the key for reload events.
		c.insertAfter("{  __interceptorMap = " + interceptorMapRef + ";" +
			"  ReloaderFactory.getInstance().addClassReloadListener(this.component.getComponentClass(), WeakUtil.weakCEL(this));" +
			"}");

		// This is five above the PRIORITY_DEFAULT - 15 that BasicComponentCBP gives the component
		// listener.
		CtMethod m = CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT - 10;}", ctClass);
		ctClass.addMethod(m);

		// The field is volatile because getInterceptor reads it outside the lock, while
		// onClassEvent may set it from another thread.
		field = CtField.make("private volatile boolean __dirty;", ctClass);
		ctClass.addField(field);

		// The event details are ignored; any event delivered for the registered class marks the
		// instance dirty.
		CtMethod m2 = CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {  __dirty = true;}", ctClass);
		ctClass.addMethod(m2);

		ctClass.addInterface(cp.get( (jrInitialContextHolderClass != null ? jrInitialContextHolderClass : (jrInitialContextHolderClass = classForName("org.zeroturnaround.javarebel.jboss7.JrInitialContextHolder"))).getName() ));
		// Stays null until jrSetInitialContext is called; reinject passes it to every create call.
		field = new CtField(cp.get("org.jboss.invocation.InterceptorFactoryContext"), "__initialContext", ctClass);
		ctClass.addField(field);

		// Accepts Object to match the interface; any argument that is not an
		// InterceptorFactoryContext fails the cast with ClassCastException.
		m = CtNewMethod.make("public void jrSetInitialContext(Object o) {" +
				"  __initialContext = (org.jboss.invocation.InterceptorFactoryContext) o;}", ctClass);
		ctClass.addMethod(m);

		if (isWildFly) {

			CtClass basicComponentClass = cp.get("org.jboss.as.ee.component.BasicComponent");

			// Adds the accessor to BasicComponent on WildFly so the call below compiles; like
			// the one BasicComponentCBP adds, it returns the post-construct factory.
			m = CtNewMethod.make("public InterceptorFactory getPostConstruct() {  return postConstruct;}", basicComponentClass);
			basicComponentClass.addMethod(m);
		}


		// Routes the call through BasicComponent.getPostConstruct(), so compiling this needs
		// BasicComponent to declare that method; the WildFly branch above adds it, and so does
		// BasicComponentCBP in its third layout when the plugin setting is disabled.
		String getPostConstructStr = "public InterceptorFactory getPostConstruct(BasicComponent component) {  return component.getPostConstruct();}";
		CtMethod getPostConstruct = CtNewMethod.make(getPostConstructStr, ctClass);
		ctClass.addMethod(getPostConstruct);

		// InvocationType is only set when the class is available
		boolean hasInvocationType = cp.getOrNull("org.jboss.as.ee.component.interceptors.InvocationType") != null;

		// Post-construct runs again on the existing target from getInstance(), with fresh context
		// data, and its exceptions are logged without stopping the rebuild. Each key of the
		// component's factory map then gets a new interceptor in __interceptorMap, created with
		// the stored context; entries absent from the factory map are left as they were.
		m = CtNewMethod.make("public void reinject() {" +
			"    Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
			"    if (log.isEnabled())" +
			"      log.log(\"Refresh component instance '\" + MiscUtil.identityToString(this.component.getComponentClass()) + \"'.\");" +
			"    Interceptor componentInstancePostConstructInterceptor = getPostConstruct(component).create(__initialContext);" +
			"    InterceptorContext interceptorContext = new InterceptorContext();" +
			"    interceptorContext.putPrivateData(Component.class, this.component);" +
			"    interceptorContext.putPrivateData(ComponentInstance.class, this);" +
			(hasInvocationType ? "    interceptorContext.putPrivateData(InvocationType.class, InvocationType.POST_CONSTRUCT);" : "") +
			"    interceptorContext.setContextData(new HashMap());" +
			"    interceptorContext.setTarget(getInstance());" +
			"    try {" +
			"      componentInstancePostConstructInterceptor.processInvocation(interceptorContext);" +
			"   }" +
			"   catch (Exception e) {" +
			"     Logger log = LoggerFactory.getInstance().productPrefix(\"JBoss\");" +
			"     log.error(e);" +
			"   }" +
			"    Map interceptorFactoryMap = component.getInterceptorFactoryMap();" +
			"    for (Iterator i = interceptorFactoryMap.keySet().iterator(); i.hasNext(); ) {" +
			"      Method method = (Method) i.next();" +
			"      __interceptorMap.put(method, ((InterceptorFactory)interceptorFactoryMap.get(method)).create(__initialContext));" +
			"    }" +
			"}", ctClass);
		ctClass.addMethod(m);

		// Patching getInterceptor ties the rebuild to the next interceptor lookup instead of
		// running it inside onClassEvent.
		m = ctClass.getDeclaredMethod("getInterceptor");
		// Checks the component class hierarchy for reloads first; one caller at a time reinjects,
		// and the flag is cleared before reinject, so a reload event that arrives during reinject
		// triggers another rebuild later.
		m.insertBefore("{" +
				       "  ReloaderUtil.checkAndReload(ClassReflectionUtil.getClassHierarchy(this.component.getComponentClass()));" +
				       "  if (__dirty) {" +
				       "    synchronized (this) {" +
				       "    if (__dirty) {" +
				       "    __dirty = false;" +
				       "    reinject();" +
				       "    }" +
				       "    }" +
				       "  }" +
				       "}");
	}

	/**
	 * A missing class becomes NoClassDefFoundError with the original exception as its cause.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw ((NoClassDefFoundError) new NoClassDefFoundError().initCause(e));
		}
	}
}
