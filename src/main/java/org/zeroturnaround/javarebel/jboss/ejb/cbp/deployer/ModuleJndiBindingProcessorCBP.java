/*
 * Changes how the deploy method binds component JNDI names, so that during a reload only changed
 * components are bound again. deploy records the current component class, either from a component
 * description or by loading it through the module class loader by name. Its addJndiBinding calls
 * go through __jrAddJndiBinding, which calls a copy of addJndiBinding that takes the class as an
 * extra last parameter and swallows exceptions. That copy collects the names of re-registrable
 * services added for reloadable classes, and after a normal return it registers each of those
 * services as a state cleaner for the unit.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During reload, re-registers JNDI bindings only for changed components
 * and registers state cleaners for the re-registrable services.
 */
public class ModuleJndiBindingProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl,  CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // Injected logger shared by all the helper methods added to this class.
        ctClass.addField(CtField.make("private final static Logger jrLog = LoggerFactory.getLogger(\"JBoss-EJB\");", ctClass));
        
        // Loading failures are logged and turned into null, so callers fall back to the original
        // binding path instead of failing.
        ctClass.addMethod(CtNewMethod.make("private static Class jrLoadClass(ClassLoader cl, String name) {" +
                "   try {    return cl.loadClass(name);  } catch (ClassNotFoundException e) {" +
                "  } catch (NoClassDefFoundError e) {  }  jrLog.info(\"Loading of {} failed in {}\", " +
                "name, MiscUtil.identityToString(cl));  return null;}", ctClass));
        
        // copy addJndiBinding as jrAddJndiBinding with an extra Class parameter
        CtMethod addJndiBinding = ctClass.getDeclaredMethod("addJndiBinding");
        // The first copy gets a trailing Class parameter. The second copy is made after that, so
        // it has the same signature, and its body is replaced below.
        CtMethod jrAddJndiBinding = CtNewMethod.copy(addJndiBinding, "jrAddJndiBinding", ctClass, null);
        jrAddJndiBinding.addParameter(cp.get(Class.class.getName()));
        CtMethod newJrAddJndiBinding = CtNewMethod.copy(jrAddJndiBinding, "__jrAddJndiBinding", ctClass, null);
        ctClass.addMethod(jrAddJndiBinding);
        // Both copies must be added before deploy is instrumented, because the injected source
        // there calls __jrAddJndiBinding.
        ctClass.addMethod(newJrAddJndiBinding);
        
        // make __jrAddJndiBinding method trying to call jrAddJndiBinding
        newJrAddJndiBinding.setBody("try {  jrLog.trace(\"registering JNDI component: {}\", $2.getName());" + 
        "  jrAddJndiBinding($$);} " +
            "catch(Exception e) {  jrLog.error(\"can't register JNDI component\", e);}");

        // locals in deploy that track the current component class
        CtMethod deploy = ctClass.getDeclaredMethod("deploy");
        // Locals let injected snippets at different call sites in deploy pass the current
        // component between them.
        deploy.addLocalVariable("jrComponentClass", cp.get(Class.class.getName()));
        deploy.addLocalVariable("jrComponentClassName", cp.get(String.class.getName()));

        // instrument deploy method and substitute references
        deploy.insertBefore("jrComponentClass = null;jrComponentClassName = null;");
        // Javassist visits calls in bytecode order, so the two flags below track state across the
        // calls in deploy.
        deploy.instrument(new ExprEditor() {
            // Only the first addJndiBinding call is gated on reload. Every later one takes the
            // class-aware branch further down.
            boolean first = true;
            // Becomes true once any getClassName call has been edited. Only addJndiBinding calls
            // edited after that point get the load-by-name prefix.
            boolean hasClassName = false;
            
            public void edit(MethodCall m) throws CannotCompileException {
                if ("getComponentDescription".equals(m.getMethodName())) {
                    // $0 is the object getComponentDescription was called on, and its component
                    // class becomes the current target.
                    m.replace("{  $_ = $proceed($$);  jrComponentClass = $0.getComponentClass();}");
                } else if (first && "addJndiBinding".equals(m.getMethodName())) {
                    m.replace("if(!" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) " +
                        "{  $_ = $proceed($$);}");
                    first = false;
                } else if ("getClassName".equals(m.getMethodName())) {
                    // Clearing the class forces the next rewritten addJndiBinding to load the
                    // class from this name.
                    m.replace("$_ = $proceed($$);jrComponentClassName = $_;jrComponentClass = null;");
                    hasClassName = true;
                } else if ("getClassByName".equals(m.getMethodName())) {
                    // A missing class info result is only logged and still returned; the null
                    // checks below make it harmless.
                    m.replace("$_ = $proceed($$);if ($_ == null) {  jrLog.warn(\"ClassInfo missing for {}\", $1);}");
                } else if ("isConcreteClass".equals(m.getMethodName())) {
                    // A null class info is reported as not concrete instead of being passed to the
                    // original call.
                    m.replace("if ($1 == null) {  $_ = false;} else {  $_ = $proceed($$);}");
                } else if ("hasConcreteSubclass".equals(m.getMethodName())) {
                    // Same null guard, applied to the second argument.
                    m.replace("if ($2 == null) {  $_ = false;} else {  $_ = $proceed($$);}");
                } else if ("addJndiBinding".equals(m.getMethodName())) {
                    // Trace: a pending name is loaded and then cleared. If the load gives a class,
                    // binding goes through __jrAddJndiBinding, either when no reload is running or
                    // when the class name is reported as changed, so an unchanged class is skipped
                    // during a reload. If there is no class, a warning is logged and the original
                    // call runs.
                    m.replace((hasClassName ? ("if (jrComponentClassName != null) {" + 
                        "  jrComponentClass = jrLoadClass(module.getClassLoader(), jrComponentClassName);" + 
                        "  jrComponentClassName = null;}") : "") +
                        "if (jrComponentClass != null) {" +
                        "  if (!" + JBossReloader.class.getName() + ".isReloadInProgress(phaseContext.getDeploymentUnit()) " +
                        "|| " + JBossReloader.class.getName() + ".isComponentChanged(phaseContext.getDeploymentUnit(), jrComponentClass.getName())) {" +
                        "    __jrAddJndiBinding($$, jrComponentClass);" +
                        "  }" +
                        "} else {  jrLog.warn(\"addJndiBinding target class missing for {}\", $2);  $_ = $proceed($$);}");
                }
            }
        });
        
        // Locals in the copy: one collects service names, the other caches whether the extra class
        // argument is reloadable.
        jrAddJndiBinding.addLocalVariable("serv", cp.get(List.class.getName()));
        jrAddJndiBinding.addLocalVariable("reloadable", cp.get("boolean"));
        
        // The index is the parameter count, so it points at the added Class parameter; for
        // example, three original parameters give $4.
        jrAddJndiBinding.insertBefore("serv = new ArrayList();" + 
                "reloadable =  ReloaderFactory.getInstance().isReloadableClass($" + jrAddJndiBinding.getParameterTypes().length + ");");

        jrAddJndiBinding.instrument(
                new ExprEditor() {
                    public void edit(MethodCall m) throws CannotCompileException {
                        if ("addService".equals(m.getMethodName())) {
                            // Every JrReRegister service is marked for registering again, but its
                            // name is collected only when the class is reloadable. The original
                            // addService always runs afterwards.
                            m.replace("if ($2 instanceof JrReRegister) {" +
                                    "  if (reloadable) {    serv.add($1);  }" +
                                    "  ((JrReRegister)$2).setRegister(true);" +
                                    "}$_ = $proceed($$);");
                        }
                    }
                });
        
        // after registering jndi bindings register state cleaners for the collected services
        jrAddJndiBinding.insertAfter(
                "for (int i = 0; i < serv.size(); i++) {" +
                "  " + JBossReloader.class.getName() + 
                ".registerStateCleaner($3.getDeploymentUnit(), $" + jrAddJndiBinding.getParameterTypes().length + ", " +
                "    $3.getDeploymentUnit().getServiceRegistry().getService((ServiceName)serv.get(i)));}");
    }
}
