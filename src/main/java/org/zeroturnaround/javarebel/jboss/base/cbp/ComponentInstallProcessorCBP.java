/*
 * Instruments a component install deployment processor so that it registers itself and each
 * deployed component with JBossReloader and JaxrsReloader. It implements
 * JrDeploymentUnitProcessorUtil through added invokeDeploy, shouldRun and getAllDeploymentModules
 * methods, and registers the instance from its first constructor. deployComponent registers the
 * component and its interceptor chains before its body runs. It collects every service name it
 * adds in the serv local and, after returning, turns those services into state cleaners.
 * processBindings marks JrReRegister services, registers installed services as state cleaners, and
 * accepts conflicting bindings while a reload is in progress.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrDeploymentUnitProcessorUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;
import org.zeroturnaround.javarebel.jboss.reloader.JaxrsReloader;

public class ComponentInstallProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Javassist source text that yields the JBoss-EJB logger when evaluated inside injected code.
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

    public ComponentInstallProcessorCBP() {
    }

    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        // These imports only affect how the injected source strings below resolve short names such
        // as DeploymentUnit, Module, Method and ServiceName.
        JBossVersionUtil.importEjbPluginPackages(cp);
        cp.importPackage("java.util");
        cp.importPackage("java.lang.reflect");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.util");
        cp.importPackage("org.jboss.as.ee.component");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.jboss.as.server.deployment");
        cp.importPackage("org.jboss.modules");
        cp.importPackage("org.jboss.invocation");
        cp.importPackage("org.jboss.as.ejb3.component");
        cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        // The interface is declared first; the methods added below, together with shouldRun,
        // supply its implementation.
        ctClass.addInterface(cp.get(JrDeploymentUnitProcessorUtil.class.getName()));
        // The processor's identity string is pushed before deploy and popped in finally, so pushes
        // and pops stay paired even when deploy throws.
        ctClass.addMethod(CtMethod.make("public void invokeDeploy(Object deploymentUnitProcessor, Object phaseContext) throws java.lang.Exception {" +
            "  " + JBossReloader.class.getName() + ".pushDeploymentUnitProcessorId(MiscUtil.identityToString(deploymentUnitProcessor));" +
            "  try {" +
            "  ((org.jboss.as.server.deployment.DeploymentUnitProcessor) deploymentUnitProcessor).deploy((org.jboss.as.server.deployment.DeploymentPhaseContext) phaseContext);" +
            "  } finally {" +
            "  " + JBossReloader.class.getName() + ".popDeploymentUnitProcessorId();" +
            "  }" +
            "}", ctClass));

        // If compiling any of the three members in this block throws CannotCompileException, the
        // catch adds a shouldRun that always answers TRUE; members already added before the
        // failure stay.
        try {
            // Looks up DeploymentUnitPhaseService.shouldRun(DeploymentUnit,
            // RegisteredDeploymentUnitProcessor) by reflection. Any failure is logged as a warning
            // and yields null instead of an exception.
            ctClass.addMethod(CtMethod.make("static private Method getShouldRun() {" +
                    "  try {" +
                    "    return ReflectionUtil.getDeclaredMethod(Class.forName(\"org.jboss.as.server.deployment.DeploymentUnitPhaseService\"), \"shouldRun\", new Class[] { DeploymentUnit.class, RegisteredDeploymentUnitProcessor.class });" +
                    "  } catch (Exception e) {" + 
                    "    " + LOG + ".warn(\"Method lookup failed with \" + e, e);" +
                    "    return null;" +
                    "  }" + 
                    "}", ctClass));
            // Being static final, the lookup runs once, when the instrumented class is
            // initialised; null means the method could not be found.
            ctClass.addField(CtField.make("private static final Method jrShouldRun = getShouldRun();", ctClass));
            // A null jrShouldRun lets every subsystem run. Otherwise a throwaway
            // RegisteredDeploymentUnitProcessor is built with 0, null and the subsystem name. It
            // exists only so the server's static shouldRun can be asked about the current
            // deployment unit.
            ctClass.addMethod(CtMethod.make("public Boolean shouldRun(String subsystemName, Object phaseContext) throws java.lang.Exception {" +
                "  if (jrShouldRun == null)\n" + 
                "    return Boolean.TRUE;\n" + 
                "  DeploymentPhaseContext dpc = (DeploymentPhaseContext)phaseContext;\n" + 
                "  RegisteredDeploymentUnitProcessor tester = new RegisteredDeploymentUnitProcessor(0, null, subsystemName);" +
                "  return (Boolean)jrShouldRun.invoke(null, new Object[]{ dpc.getDeploymentUnit(), tester });" +
            "}", ctClass));
        } catch (CannotCompileException cce) {
            // This fallback treats every subsystem as enabled.
            ctClass.addMethod(CtMethod.make("public Boolean shouldRun(String subsystemName, Object phaseContext) throws java.lang.Exception {" +
                "  return Boolean.TRUE;" +
            "}", ctClass));
        }

        // Starts from the top-level unit, so calling it with a sub-deployment gives the same set.
        // It adds the top module and each sub-deployment's module, skipping sub-deployments
        // without one. If the top unit has no module the set is empty. Example: a top unit with a
        // module and two sub-deployments, only one of which has a module, gives a set of two.
        ctClass.addMethod(CtMethod.make("public Set getAllDeploymentModules(Object deploymentUnitObject) {" +
            "  DeploymentUnit deploymentUnit = (DeploymentUnit) deploymentUnitObject;" +
            "  Set deploymentModules = new HashSet();" +
            "  final DeploymentUnit topDeploymentUnit = DeploymentUtils.getTopDeploymentUnit(deploymentUnit);" +
            "  final Module toplevelModule = topDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
            "  if (toplevelModule != null) {" +
            "    deploymentModules.add(toplevelModule);" +
            "    final List subDeployments = topDeploymentUnit.getAttachmentList(org.jboss.as.server.deployment.Attachments.SUB_DEPLOYMENTS);" +
            "    Iterator it = subDeployments.iterator();" +
            "    while (it.hasNext()) {" +
            "      DeploymentUnit subDeploymentUnit = (DeploymentUnit) it.next();" +
            "      final Module subDeploymentModule = subDeploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
            "      if (subDeploymentModule != null) {" +
            "        deploymentModules.add(subDeploymentModule);" +
            "      }" +
            "    }" +
            "  }" +
            "  return deploymentModules;" +
            "}", ctClass));

        // constructor
        CtConstructor ctConstructor = ctClass.getConstructors()[0];
        // Only the first constructor in getConstructors() is instrumented; insertAfter registers
        // the instance when that constructor returns normally.
        ctConstructor.insertAfter(JBossReloader.class.getName() + ".register((JrDeploymentUnitProcessorUtil) this);");

        CtMethod deployComponent = ctClass.getDeclaredMethod("deployComponent");

        // serv is a method-wide local, so the prologue, each replaced addService call and the
        // epilogue share one list.
        deployComponent.addLocalVariable("serv", cp.get(List.class.getName()));
        // $1 supplies the deployment unit; $2 provides the component's methods, interceptors and
        // description. IdentityHashMap keys the chains by Method reference. timerService stays
        // null unless the description is a JrEJBComponentDescription. timeoutInterceptors stays
        // null unless that description also requires a timer service, and then holds only the
        // timeout method and schedule methods. serv is created last, after both registrations.
        deployComponent.insertBefore("IdentityHashMap componentInterceptors = new IdentityHashMap();" +
                "Iterator it = $2.getDefinedComponentMethods().iterator();" +
                "while (it.hasNext()) {" +
                "  Method method = (Method) it.next();" +
                "  componentInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getComponentInterceptors(method)));" +
                "}" +
                "IdentityHashMap timeoutInterceptors = null;" +
                "Object timerService = null;" +
                "if ($2.getComponentDescription() instanceof JrEJBComponentDescription) {" +
                "  JrEJBComponentDescription ejbComponentDescription = (JrEJBComponentDescription)$2.getComponentDescription();" +
                "  timerService = ejbComponentDescription.getJrTimerService();" +
                "  if (ejbComponentDescription.isTimerServiceRequired()) {" +
                "    timeoutInterceptors = new IdentityHashMap();" +
                "    it = $2.getDefinedComponentMethods().iterator();" +
                "    while (it.hasNext()) {" +
                "      Method method = (Method) it.next();" +
                "      if (((ejbComponentDescription.getTimeoutMethod() != null) && " +
                "           (ejbComponentDescription.getTimeoutMethod().equals(method))) || " +
                "          (ejbComponentDescription.getScheduleMethods().containsKey(method)))" +
                "        timeoutInterceptors.put(method, Interceptors.getChainedInterceptorFactory($2.getAroundTimeoutInterceptors(method)));" +
                "    }" +
                "  }" +
                "}" +
                JBossReloader.class.getName() + ".registerComponent($1.getDeploymentUnit(), " +
                "                                                      $2.getComponentName(), $2.getComponentClass(), " +
                "                                                      Interceptors.getChainedInterceptorFactory($2.getPostConstructInterceptors()), " +
                "                                                      Interceptors.getChainedInterceptorFactory($2.getPreDestroyInterceptors()), " +
                "                                                      componentInterceptors, " +
                "                                                      timerService, " +
                "                                                      timeoutInterceptors);" +
                JaxrsReloader.class.getName() + ".onNewEjbComponent( " +
                " $1.getDeploymentUnit()," +
                " $2.getApplicationName()," +
                " $2.getModuleName()," +
                " $2.getComponentName()," +
                " $2.getComponentClass()" +
                ");" +
                "serv = new ArrayList();");

        // Each addService in deployComponent records its first argument in serv before proceeding;
        // a trace line is written only when trace is enabled.
        deployComponent.instrument(new ExprEditor() {

            public void edit(MethodCall m) throws CannotCompileException {
                if ("addService".equals(m.getMethodName())) {
                    m.replace("if(" + LOG + ".isTraceEnabled())  " + LOG + ".trace(\"{line} {} {}\", $1, org.zeroturnaround.javarebel.integration.util.MiscUtil.identityToString($2));" +
                            "serv.add($1);" +
                            "$_ = $proceed($$);");
                }
            }
        });
        // Runs only when deployComponent returns normally. For a reloadable component class, each
        // collected service name is looked up in the unit's service registry and registered as a
        // state cleaner for that class; for other classes nothing is registered.
        deployComponent.insertAfter("if (ReloaderFactory.getInstance().isReloadableClass($2.getComponentClass())) {  " +
                "  DeploymentUnit deploymentUnit = $1.getDeploymentUnit();" +
                "  for (int i = 0; i < serv.size(); i++) {" +
                "    " + JBossReloader.class.getName() + ".registerStateCleaner(deploymentUnit, $2.getComponentClass(), deploymentUnit.getServiceRegistry().getService((ServiceName)serv.get(i)));" +
                "  }" +
                "}");

        CtMethod processBindings = ctClass.getDeclaredMethod("processBindings");
        // One editor instance visits the calls in bytecode order, so nextEquals carries state from
        // one edit call to the next.
        processBindings.instrument(new ExprEditor() {

            // Set by getSource. It stays true through addService, install and flagged equals
            // calls, and is cleared by any other call, so several equals calls right after
            // getSource are all rewritten.
            boolean nextEquals = false;

            public void edit(MethodCall m) throws CannotCompileException {
                if ("addService".equals(m.getMethodName())) {
                    // $2, the second addService argument, gets setRegister(true) before the
                    // service is added when it is a JrReRegister.
                    m.replace("if ($2 instanceof JrReRegister) {" +
                        "  ((JrReRegister)$2).setRegister(true);" +
                        "}" +
                    "$_ = $proceed($$);");
                } else if ("install".equals(m.getMethodName())) {
                    // The returned $_ becomes a state cleaner only for reloadable component
                    // classes. configuration and phaseContext must be names visible inside
                    // processBindings.
                    m.replace("$_ = $proceed($$);" +
                        "if (ReloaderFactory.getInstance().isReloadableClass(configuration.getComponentClass())) {" +
                        "  " + JBossReloader.class.getName() + ".registerStateCleaner(phaseContext.getDeploymentUnit(), configuration.getComponentClass(), $_);" +
                        "}");
                // an equals call right after getSource is the conflicting binding check
                } else if ("getSource".equals(m.getMethodName())) {
                    nextEquals = true;
                } else if ("equals".equals(m.getMethodName()) && nextEquals) {
                    // While a reload of the deployment unit is in progress, a false equals result
                    // is forced to true and both operands are logged; outside a reload the
                    // original result stands.
                    m.replace("$_ = $proceed($$);" +
                        "if (!$_ && " + JBossReloader.class.getName() + ".isReloadInProgress(phaseContext.getDeploymentUnit())) {" +
                        "  $_ = true;" +
                        "  " + LOG + ".info(\"Superess conflictingBinding for {}\", service);" +
                        "  " + LOG + ".info(\"Params for equals where {} and {}\", $0, $1);" +
                        "}");
                } else {
                    nextEquals = false;
                }
            }
        });
    }
}
