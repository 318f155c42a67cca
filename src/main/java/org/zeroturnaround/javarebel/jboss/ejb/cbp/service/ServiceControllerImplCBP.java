/*
 * Rewrites the bytecode of a JBoss MSC service controller class, which the processor receives as a
 * Javassist CtClass, so the reloader can track and clean up controllers. process first adds
 * deployment-unit lookup, which runs whenever the class is processed, and then returns early
 * unless EJB reloading is enabled. With reloading on, it adds generated methods and edits existing
 * ones to drop reloaded old instances from children, dependents and the container, to skip counter
 * callbacks that would underflow, and to build debug and boot-log output. Several generated bodies
 * call members added earlier in process, so the order of the add steps matters.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitService;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleanerProvider;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Picks its generated code by probing which fields and methods the loaded class declares, so one
 * processor handles several controller layouts.
 */
public class ServiceControllerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * Holds Java source text, not a logger: it is spliced into generated code so each log call
     * there fetches the "JBoss-Service" logger at run time.
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-Service" + "\")";

    /**
     * Runs once per processed class; a missing declared method such as doExecute,
     * dependentStopped, transition or getChildren throws NotFoundException and aborts processing.
     */
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The imports let the generated source strings use short names such as Service,
        // Dependency, ImmediateValue and MiscUtil.
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.jboss.msc.value");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage(JrDeploymentUnitService.class.getName());
        cp.importPackage(JrServiceController.class.getName());

        JBossVersionUtil.importEjbPluginPackages(cp);

        // Runs before the reloading check, so getDeploymentUnit and getJrDeploymentUnitService are
        // added even when EJB reloading is off.
        implementDeploymentUnitHolder(cp, ctClass);

        // The class must implement JrServiceController before findDeploymentUnit's cast to it can
        // succeed on its own instances.
        ctClass.addInterface(cp.get(JrServiceController.class.getName()));

        // Everything below is reloading support and is skipped entirely when the flag is off.
        if (!JbossPlugin.EJB_RELOADING_ENABLED) return;

        // Prefers the OptionalDependencyImpl name, falls back to OptionalDependency, and is null
        // when the pool has neither; with null the removal code below leaves out its instanceof
        // filter.
        final String optionalDepFQCN = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl") ? "org.jboss.msc.service.OptionalDependencyImpl" : (JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependency") ? "org.jboss.msc.service.OptionalDependency" : null);

        // The fallback is itself a string literal, so the jrDebug source that splices this value
        // in still compiles when neither counter field is declared.
        String unstartedDepsFieldName = "\"\"";
        if(JavassistUtil.hasDeclaredField(ctClass, "unstartedDependencies")){
            unstartedDepsFieldName = "unstartedDependencies";
        } else if(JavassistUtil.hasDeclaredField(ctClass, "upperCount")){
            unstartedDepsFieldName = "upperCount";
        }

        // field to hold the processor id
        ctClass.addField(CtField.make("private final String jrProcessorId;", ctClass));
        // The constructor code added next registers this controller with the reloader and stores
        // the initiator id; the service comes from the fourth constructor argument when a service
        // field exists, otherwise from the first argument's getValue(). The id is "processor: "
        // plus the reloader's current processor id, or "value: " plus the service's identity
        // string when there is none.
        ctClass.addMethod(CtNewMethod.make("private static String getInitiatorId(Object service) {" +
                "  String id = " + JBossReloader.class.getName() + ".getDeploymentUnitProcessorId();" +
                "  if (id == null) {" +
                "    id = \"value: \" + MiscUtil.identityToString(service);" +
                "  } else {" +
                "    id = \"processor: \" + id;" +
                "  }" +
                "  return id;" +
                "}", ctClass));

        // and setting the processor id
        CBPs.process(cp, ctClass).insertAfterLeafCtors(
                "{" +
                        "  " + JBossReloader.class.getName() + ".registerServiceController(getDeploymentUnit(), this);" +

                        (JavassistUtil.hasDeclaredField(ctClass, "service") ? "  Service jrService = $4;" : "  Service jrService = $1.getValue();") +

                        "  jrProcessorId = getInitiatorId(jrService);" +
                        "}"
        );

        // Wraps every call named execute inside doExecute with trace logging; a RuntimeException
        // is logged and rethrown unchanged, so the caller's error handling is not altered.
        ctClass.getDeclaredMethod("doExecute").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Matches by method name only, so any execute call in doExecute is wrapped,
                // whatever its receiver.
                if ("execute".equals(m.getMethodName()))
                    m.replace("try {" +
                            "  " + LOG + ".trace(\"{} is running {}\", MiscUtil.identityToString(this), MiscUtil.identityToString($1));" +
                            "  $_ = $proceed($$);" +
                            "} catch (RuntimeException e) {" +
                            "  " + LOG + ".trace(\"Execute failed with: \" + e, e);" +
                            "  throw e;" +
                            "}");
            }
        });

        // Needs the serviceValue or service field probing done inside, so it is a separate helper.
        implementJrGetService(ctClass);

        // skip if not dependent
        if(JavassistUtil.hasDeclaredMethod(ctClass, "immediateDependencyUp")){
            // Returning when stoppingDependencies is already 0 keeps a callback aimed at an old
            // controller from driving the counter below zero; only the first of the two method
            // names found is patched.
            ctClass.getDeclaredMethod("immediateDependencyUp").insertBefore(
                    "if (stoppingDependencies == 0) {" +
                            "  " + LOG + ".trace(\"skip immediateDependencyUp on '{}' probably an old service\", this);" +
                            "  return;" +
                            "}");
        } else if(JavassistUtil.hasDeclaredMethod(ctClass, "dependencyUp")){
            // Same guard for the layout whose method is named dependencyUp instead of
            // immediateDependencyUp.
            ctClass.getDeclaredMethod("dependencyUp").insertBefore(
                    "if (stoppingDependencies == 0) {" +
                            "  " + LOG + ".trace(\"skip dependencyUp on '{}' probably an old service\", this);" +
                            "  return;" +
                            "}");
        }

        // skip if not dependent
        ctClass.getDeclaredMethod("dependentStopped").insertBefore(
                "if (runningDependents == 0) {" +
                        "  " + LOG + ".warn(\"dependent stop skipped for '\" + this + \"'\", new RuntimeException());" +
                        "  return;" +
                        "}");


        // Replacing each read of $assertionsDisabled with true makes every assert statement in the
        // instrumented method a no-op, so state checks that old instances can fail do not throw.
        ExprEditor assertionExprEditor = new ExprEditor() {
            public void edit(FieldAccess f) throws CannotCompileException {
                // so the asserts are not checked
                if ("$assertionsDisabled".equals(f.getFieldName()))
                    f.replace("$_ = true;");
            }
        };
        // Only one of the two variants is instrumented, the immediate one taking precedence when
        // both exist.
        if(JavassistUtil.hasDeclaredMethod(ctClass, "immediateDependencyAvailable")){
            ctClass.getDeclaredMethod("immediateDependencyAvailable").instrument(assertionExprEditor);
        } else if(JavassistUtil.hasDeclaredMethod(ctClass, "dependencyAvailable")){
            ctClass.getDeclaredMethod("dependencyAvailable").instrument(assertionExprEditor);
        }

        // Guards the counter the same way: a zero transitiveUnavailableDepCount makes the call
        // return without changing state.
        if(JavassistUtil.hasDeclaredMethod(ctClass, "transitiveDependencyAvailable")){
            ctClass.getDeclaredMethod("transitiveDependencyAvailable").insertBefore(
                    "if (transitiveUnavailableDepCount == 0) {" +
                            "  " + LOG + ".trace(\"skip transitiveDependencyAvailable on '{}' probably an old service\", this);" +
                            "  return;" +
                            "}");
        }

        // children fix
        // Every read of children outside the three accessor methods is routed through
        // getChildren(), so old reloaded instances are filtered out.
        for (CtMethod m : ctClass.getDeclaredMethods()) {
            // The three accessors keep direct field access; rewriting getChildren's own read would
            // make it call itself forever.
            if ("getChildren".equals(m.getName()) || "addChild".equals(m.getName()) || "removeChild".equals(m.getName()))
                continue;
            // A new editor per method is harmless here because this editor keeps no state between
            // edits.
            m.instrument(new ExprEditor() {
                public void edit(FieldAccess f) throws CannotCompileException {
                    // Only reads are redirected; writes to children still hit the field directly,
                    // and $0 keeps the receiver, so reads of another controller's children go
                    // through that controller's getChildren.
                    if ("children".equals(f.getFieldName()) && f.isReader())
                        f.replace("$_ = $0.getChildren();");
                }
            });
        }


        // JrServiceRegistration compatibility stuff
        implementJrGetServiceRegistration(ctClass);

        // drop old instances from the returned children
        ctClass.getDeclaredMethod("getChildren").insertAfter(
                "synchronized (this) {" +
                        "  JrServiceRegistration serviceRegistration = jrGetServiceRegistration();" +
                        "  if (serviceRegistration != null) {" +
                        "    jrGetServiceRegistration().jrRemoveOldInstances($_);" +
                        "  }" +
                        "}"
        );

        // Service controller reload support
        ctClass.addMethod(CtMethod.make(
                "private Dependency[] jrGetDependenciesArray() {" +
                        (JavassistUtil.hasDeclaredField(ctClass, "dependencies") ? "return dependencies;" : "return requires.toArray(new Dependency[0]);") +
                        "}"
                , ctClass));

        // jrGetDependenciesArray, added just above, returns the dependencies field when declared,
        // else a new array copied from requires; it must exist before this body compiles, because
        // Javassist resolves the call when the method is made.
        ctClass.addMethod(CtMethod.make(
                "public Object jrGetDependencies() {" +
                        "  return jrGetDependenciesArray();" +
                        "}"
                , ctClass));

        // Service controller removal
        ctClass.getDeclaredMethod("transition").instrument(new ExprEditor() {

            // Set when a $RemoveTask construction is seen and cleared by the first following add
            // call, so only that one add per removal task gets the extra code.
            boolean doDependencyRemoval = false;

            // Edits arrive in the order the expressions occur in transition, which is what lets
            // the NewExpr flag select the add call that follows it.
            public void edit(MethodCall m) throws CannotCompileException {
                // After the normal removal, each non-null old instance recorded in the
                // registration is also removed from the monitor; with no registration nothing
                // extra happens.
                if ("removeControllerNoCallback".equals(m.getMethodName())) {
                    m.replace("$_ = $proceed($$);" +
                            "JrServiceRegistration serviceRegistration = jrGetServiceRegistration();" +
                            "if (serviceRegistration != null) {" +
                            "  for (Iterator i = serviceRegistration.jrOldInstances().iterator(); i.hasNext(); ) {" +
                            "    ServiceControllerImpl sc = (ServiceControllerImpl) i.next();" +
                            "    if (sc != null) {" +
                            "      monitor.removeControllerNoCallback(sc);" +
                            "    }" +
                            "  }" +
                            "}");
                } else if ("add".equals(m.getMethodName()) && doDependencyRemoval) {
                    // Resetting first keeps later add calls in transition untouched until another
                    // $RemoveTask is constructed.
                    doDependencyRemoval = false;
                    // Unhooks each old instance from every non-null dependency it holds, skipping
                    // optional dependencies when that type exists, so old controllers stop
                    // receiving dependency callbacks.
                    m.replace(
                            "$_ = $proceed($$);" +
                                    "JrServiceRegistration serviceRegistration = jrGetServiceRegistration();" +
                                    "if (serviceRegistration != null) {" +
                                    "  for (Iterator i = serviceRegistration.jrOldInstances().iterator(); i.hasNext(); ) {" +
                                    "    ServiceControllerImpl sc = (ServiceControllerImpl) i.next();" +
                                    "    if (sc != null) {" +
                                    "      Dependency[] dependencies = sc.jrGetDependenciesArray(); " +
                                    "      for (int j = 0; j < dependencies.length; j++) {" +
                                    "        Dependency dependency = dependencies[j];" +
                                    "        if (dependency != null " + (optionalDepFQCN != null ? ("&& !(dependency instanceof " + optionalDepFQCN + ")") : "") + ") {" +
                                    "          dependency.removeDependent(sc);" +
                                    "        }" +
                                    "      }" +
                                    "    }" +
                                    "  }" +
                                    "}");
                }
            }

            // endsWith matches the nested class by its binary name suffix, whatever its enclosing
            // class.
            public void edit(NewExpr e) throws CannotCompileException {
                if (e.getClassName().endsWith("$RemoveTask"))
                    doDependencyRemoval = true;
            }
        });

        // cleaning API
        ctClass.addInterface(cp.get(JrStateCleanerProvider.class.getName()));

        // Returns null when there is no registration, since casting null succeeds; otherwise the
        // registration object itself serves as the state cleaner.
        ctClass.addMethod(CtMethod.make(
                "public JrStateCleaner getJrStateCleaner() {" +
                        "  return (JrStateCleaner) jrGetServiceRegistration();" +
                        "}"
                , ctClass));

        // Passes the counter field name, or the literal fallback, that is spliced into the jrDebug
        // source.
        implementJrDebug(ctClass, unstartedDepsFieldName);

        // Some boot logging to make it easier to detect problems
        if (JbossPlugin.EJB_BOOT_LOG) implementBootLog(ctClass);

        // Decided once, when the class is transformed, not on each call; the same goes for the
        // boot-log flag above. The jrShouldStartDependency method added next returns false only
        // when this controller's registration is reloaded and the target's registration is a
        // JrServiceRegistration that is not reloaded; any Throwable is logged and yields true.
        if (LoggerFactory.getLogger("JBoss-EJB").isInfoEnabled())
            implementEJBTagging(ctClass);


        // dependent filtering
        ctClass.addMethod(CtMethod.make("public boolean jrShouldStartDependency(Object target) {" +
                "  try {" +
                "    Dependency jrDependency = null;" +
                "    if (target instanceof Dependency) {" +
                "      jrDependency = (Dependency)target;" +
                "    } else {" +
                "      jrDependency = (Dependency) ((ServiceControllerImpl) target).jrGetServiceRegistration();" +
                "    }" +
                "    if (jrGetServiceRegistration() != null && !jrGetServiceRegistration().isReloaded()) {" +
                "      return true;" +
                "    }" +
                "    if (!(jrDependency instanceof JrServiceRegistration)){" +
                "      return true;" +
                "    }" +
                "    if (!((JrServiceRegistration)jrDependency).isReloaded()) {" +
                "      if (jrDependency instanceof ServiceRegistrationImpl){" +
                ("        " + LOG + ".info(\"dependentStarted skipped for {} -> {}\", ((JrServiceRegistration)jrDependency).jrGetInstance(), $0);") +
                "      } else {" +
                ("        " + LOG + ".info(\"dependentStarted skipped for {} -> {}\", jrDependency, $0);") +
                "      }" +
                "      return false;" +
                "    }" +
                "    return true;" +
                "  } catch (Throwable t) {" +
                ("    " + LOG + ".error(\"Major issue in: \" + $0, t);") +
                "    return true;" +
                "  }" +
                "}"
                , ctClass));

        // Selects the overload taking two Mode arguments; a class without it throws
        // NotFoundException here.
        CtMethod internalSetMode = ctClass.getDeclaredMethod("internalSetMode",
                cp.get(new String[]{"org.jboss.msc.service.ServiceController$Mode",
                        "org.jboss.msc.service.ServiceController$Mode"}));
        // When the new mode ($2) is REMOVE, previous dependents are shut down first, starting from
        // an empty visited set.
        internalSetMode.insertBefore(
                "if ($2 == ServiceController.Mode.REMOVE) {" +
                        "  JrServiceRegistration serviceRegistration = jrGetServiceRegistration();" +
                        "  if (serviceRegistration != null) {" +
                        "    serviceRegistration.jrShutdownPreviousDependent(new HashSet());" +
                        "  }" +
                        "}");

    }

    /**
     * Must run before the getChildren, transition and state-cleaner code, whose generated sources
     * call jrGetServiceRegistration.
     */
    private void implementJrGetServiceRegistration(CtClass ctClass) throws CannotCompileException {
        // With a primaryRegistration field the cast field value is returned; otherwise the
        // registration is looked up in the container by serviceId, which requires the container to
        // implement JrServiceContainer.
        if (JavassistUtil.hasDeclaredField(ctClass, "primaryRegistration")) {
            ctClass.addMethod(CtNewMethod.make("public JrServiceRegistration jrGetServiceRegistration() { return (JrServiceRegistration) primaryRegistration;}", ctClass));
        } else {
            ctClass.addMethod(CtNewMethod.make("public JrServiceRegistration jrGetServiceRegistration() { return ((JrServiceContainer) container).jrGetRegistration(serviceId);}", ctClass));
        }
    }

    private void implementJrGetService(CtClass ctClass) throws CannotCompileException {
        // Unwraps one level of ImmediateValue so the service object itself, not its holder, is
        // returned.
        if (JavassistUtil.hasDeclaredField(ctClass, "serviceValue")) {  // value may be wrapped in an ImmediateValue
            ctClass.addMethod(CtNewMethod.make("private Object jrGetService() {" +
                    "  Object value = serviceValue;" +
                    "  if (value instanceof ImmediateValue){" +
                    "    value = ((ImmediateValue)value).getValue();" +
                    "  }" +
                    "  return value;" +
                    "}", ctClass));
        } else {
            // Layouts without serviceValue hold the service directly in the service field.
            ctClass.addMethod(CtNewMethod.make("private Object jrGetService() {  return service;}", ctClass));
        }
    }

    /**
     * Only called when the JBoss-EJB logger has info enabled.
     */
    private void implementEJBTagging(CtClass ctClass) throws NotFoundException, CannotCompileException {
        // primarily for debug logging
        CtMethod getValue = ctClass.getDeclaredMethod("getValue");
        // Copying before setBody keeps the original body as __getValue, which the new body
        // delegates to with the same arguments.
        ctClass.addMethod(CtNewMethod.copy(getValue, "__" + getValue.getName(), ctClass, null));
        // Only IllegalStateException is logged; it is rethrown, so callers see the same failure.
        getValue.setBody("{" +
                "  try {" +
                "    return __" + getValue.getName() + "($$);" +
                "  } catch(IllegalStateException e) {" +
                ("    " + LOG + ".error(\"Nothing to inject in: \" + this, e);") +
                "    throw e;" +
                "  }" +
                "}");
        // primarily for stuck list with updateStabilityState
        CtMethod updateStabilityState = ctClass.getDeclaredMethod("updateStabilityState");
        // The static map comes from the reloader's stuck monitor; a controller counted as unstable
        // is put in it and removed again when the count is decremented.
        ctClass.addField(CtField.make("private static Map jrStuck = " + JBossReloader.class.getName() + ".getStuckMonitor();", ctClass));
        updateStabilityState.instrument(new ExprEditor() {
            // Each flag lets only the first matching call in updateStabilityState be rewritten;
            // later increment or decrement calls stay as they were.
            boolean inc = true;
            boolean dec = true;

            public void edit(MethodCall m) throws CannotCompileException {
                if (inc && "incrementUnstableServices".equals(m.getMethodName())) {
                    inc = false;
                    // The put happens before the original increment, and the remove at the
                    // decrement likewise precedes the original call.
                    m.replace("{jrStuck.put(this, Boolean.TRUE);$_ = $proceed($$);}");
                } else if (dec && "decrementUnstableServices".equals(m.getMethodName())) {
                    dec = false;
                    m.replace("{jrStuck.remove(this);$_ = $proceed($$);}");
                }
            }
        });
    }

    /**
     * Adds info logging with stack traces at several controller steps; only called when EJB boot
     * logging is on.
     */
    private void implementBootLog(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // Only the first declared constructor gets the log line, not every constructor.
        ctClass.getDeclaredConstructors()[0].insertAfter(
                LOG + ".info(\"new ServiceControllerImpl '\" + this + \"'\", new RuntimeException());");

        CtMethod getTransition = ctClass.getDeclaredMethod("getTransition");
        // Logs the chosen transition ($_) with jrDebug's text, stripping each newline-plus-space
        // pair so the dump fits on one line, and logs startException when one is set.
        getTransition.insertAfter(
                LOG + ".info(\"getTransition for {} \" + $_, jrDebug().replace(\"\\n \", \"\"));" +
                        "if (startException != null) {" +
                        "  " + LOG + ".info(\"startException for '\" + this + \" is: \" + startException, startException);" +
                        "}");

        // This lookup yields null for a missing method, so layouts without postTransitionTasks
        // just skip this log.
        CtMethod postTransitionTasks = JavassistUtil.getDeclaredMethod(ctClass, "postTransitionTasks");
        if (postTransitionTasks != null) {
            // Logs only when the method returned true, with the size of its first argument.
            postTransitionTasks.insertAfter(
                    "if ($_) {" +
                            "  " + LOG + ".info(\"{} postTransitionTasks with \" + $1.size(), MiscUtil.identityToString(this));" +
                            "}");
        }

        // Logs but does not return, so transition still runs when asyncTasks is non-zero.
        ctClass.getDeclaredMethod("transition").insertBefore(
                "if (asyncTasks != 0) {" +
                        "  " + LOG + ".info(\"{} transition skip with asyncTasks \" + asyncTasks, MiscUtil.identityToString(this));" +
                        "}");
    }

    /**
     * jrDebug is picked by layout: the immediateUnavailableDependencies branch versus the
     * unavailableDependencies branch.
     */
    private void implementJrDebug(CtClass ctClass, String unstartedDepsFieldName) throws CannotCompileException, NotFoundException {
        // A short identity-plus-state tag used by the dependency and children dumps of other
        // controllers.
        ctClass.addMethod(CtMethod.make("public String jrDebugSimple() {" +
                "  return MiscUtil.identityToString(this) + \"-\" + state;" +
                "}"
                , ctClass));

        // The layout with immediateUnavailableDependencies also prints
        // transitiveUnavailableDepCount and ends with the raw set.
        if(JavassistUtil.hasDeclaredField(ctClass, "immediateUnavailableDependencies")){
            ctClass.addMethod(CtMethod.make(
                    "public String jrDebug() {" +
                            "  return \"Service by \" + jrProcessorId + \"\\n \" +" +
                            "    \" name: '\" + MiscUtil.identityToString(this) + \"'\\n \" +" +
                            "    \" toString: '\" + this + \"'\\n \" +" +
                            "    \" registration: \" + jrGetServiceRegistration() + \"\\n \" + " +
                            "    \" unstartedDependencies: \" + " + unstartedDepsFieldName + " + \"\\n \" + " +
                            "    \" stoppingDependencies: \" + stoppingDependencies + \"\\n \" + " +
                            "    \" runningDependents: \" + runningDependents + \"\\n \" +" +
                            "    \" dependencies: \" + Arrays.toString(jrGetDependenciesArray()) + \"\\n \" +" +
                            "    \" immediateUnavailableDependencies.isEmpty(): \" + immediateUnavailableDependencies.isEmpty() + \"\\n \" + " +
                            "    \" transitiveUnavailableDepCount: \" + transitiveUnavailableDepCount + \"\\n \" + " +
                            "    \" failCount: \" + failCount + \"\\n \" +" +
                            "    \" demandedByCount: \" + demandedByCount + \"\\n \" + " +
                            "    \" mode: \" + mode + \"\\n \" + " +
                            "    \" state: \" + state + \"\\n  \" + " +
                            "    immediateUnavailableDependencies;" +
                            "}"
                    , ctClass));
        } else {
            // When unavailableDependencies is an int it is printed as is; otherwise it is a
            // collection and its size() is printed.
            final boolean isWildfly13OrNewer = "int".equals(JavassistUtil.getDeclaredField(ctClass, "unavailableDependencies").getType().getName());

            // Yields the registration's own dump, or no text when there is no registration.
            ctClass.addMethod(CtMethod.make(
                    "private String jrDebugRegistration() { " +
                            " JrServiceRegistration serviceRegistration = jrGetServiceRegistration();" +
                            " if (serviceRegistration == null) {" +
                            "   return \"\";" +
                            " }" +
                            " return serviceRegistration.jrDebugRegistration();" +
                            "}"
                    , ctClass));

            // Null dependency slots add nothing; a dependency with a null controller still adds
            // its ", " separator.
            ctClass.addMethod(CtMethod.make(
                    "private String jrDebugDependencies() {" +
                            "  StringBuilder sb = new StringBuilder();" +
                            // do dependencies
                            "  Dependency[] dependencies = jrGetDependenciesArray(); " +
                            "  for (int j = 0; j < dependencies.length; j++) {" +
                            "    if (dependencies[j] != null) { " +
                            "       ServiceControllerImpl sc = dependencies[j].getDependencyController();" +
                            "      if (sc != null) {" +
                            "        sb.append(sc.jrDebugSimple());" +
                            "      }" +
                            "      sb.append(\", \");" +
                            "    }" +
                            "  }" +
                            "  return sb.toString();" +
                            "}"
                    , ctClass));

            // Added after the children rewrite loop ran, so this body reads the children field
            // directly instead of through getChildren, and old instances are listed too.
            ctClass.addMethod(CtMethod.make(
                    "private String jrDebugChildren() {" +
                            "  StringBuilder sb = new StringBuilder();" +
                            // do dependents
                            "  for (Iterator i = children.iterator(); i.hasNext(); ) {" +
                            "    ServiceControllerImpl sc = (ServiceControllerImpl) i.next();" +
                            "    sb.append(sc.jrDebugSimple());" +
                            "    sb.append(\", \");" +
                            "  }" +
                            "  return sb.toString();" +
                            "}"
                    , ctClass));

            // The service line appears only when a service field is declared.
            ctClass.addMethod(CtMethod.make("public String jrDebug() {" +
                    "  return \"Service by \" + jrProcessorId + \"\\n \" + " +
                    "    \" name: '\" + MiscUtil.identityToString(this) + \"'\\n \" + " +
                    "    \" toString: '\" + this + \"'\\n \" + " +
                    "    \" parent: '\" + MiscUtil.identityToString(parent) + \"'\\n \" + " +
                    "    \" registration: \" + jrGetServiceRegistration() + \"\\n \" +" +

                    (JavassistUtil.hasDeclaredField(ctClass, "service") ? "    \" service: \" + MiscUtil.identityToString(service) + \"\\n \" + " : "") +

                    "    \" unstartedDependencies: \" + " + unstartedDepsFieldName + " + \"\\n \" + " +
                    "    \" stoppingDependencies: \" + stoppingDependencies + \"\\n \" + " +
                    "    \" runningDependents: \" + runningDependents + \"\\n \" + " +
                    "    \" dependencies: \" + Arrays.toString(jrGetDependenciesArray()) + \"\\n \" + " +
                    "    \" dependencies from reg: [\" + jrDebugRegistration() + \"]\\n \" + " +
                    "    \" children: [\" + jrDebugChildren() + \"]\\n \" + " +
                    "    \" unavailableDependencies: \" + " + (isWildfly13OrNewer ? "unavailableDependencies" : "unavailableDependencies.size()") + " + \"\\n \" + " +
                    "    \" failCount: \" + failCount + \"\\n \" + " +
                    "    \" dependenciesDemanded: \" + dependenciesDemanded + \"\\n \" + " +
                    "    \" demandedByCount: \" + demandedByCount + \"\\n \" + " +
                    "    \" asyncTasks: \" + asyncTasks + \"\\n \" + " +
                    "    \" mode: \" + mode + \"\\n \" + " +
                    "    \" state: \" + state + \"\\n  \";" +
                    "}"
                    , ctClass));
        }
    }

    /**
     * Fills a final deploymentUnit field once per instance, after construction.
     */
    private void implementDeploymentUnitHolder(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        ctClass.addField(CtField.make("private final Object deploymentUnit;", ctClass));

        final boolean hasServiceField = JavassistUtil.hasDeclaredField(ctClass, "service");
        if (hasServiceField) {
            // Reads the service field directly; null is returned when the service is not a
            // JrDeploymentUnitService.
            ctClass.addMethod(CtMethod.make(
                    "public JrDeploymentUnitService getJrDeploymentUnitService() {" +
                            "  if (this.service instanceof JrDeploymentUnitService) {" +
                            "    return (JrDeploymentUnitService) this.service;" +
                            "  }" +
                            "  return null;" +
                            "}"
                    , ctClass));
        } else {
            // Without a service field, getService() supplies the value.
            ctClass.addMethod(CtMethod.make(
                    "public JrDeploymentUnitService getJrDeploymentUnitService() {" +
                            "  Object service = getService();" +
                            "  if (service instanceof JrDeploymentUnitService) {" +
                            "    return (JrDeploymentUnitService) service;" +
                            "  }" +
                            "  return null;" +
                            "}"
                    , ctClass));
        }

        // Walks from this controller up the parent chain and returns the first non-null value from
        // a deployment unit service; null when no ancestor has one. For example, a child whose own
        // service is not a deployment unit service yields its parent's value.
        ctClass.addMethod(CtMethod.make(
                "private Object findDeploymentUnit() {" +
                        "  ServiceControllerImpl ctl = this;" +
                        "  while (ctl != null) {" +
                        "    JrDeploymentUnitService jrDeploymentUnitService = ((JrServiceController) ctl).getJrDeploymentUnitService();" +
                        "    if (jrDeploymentUnitService != null) {" +
                        "      Object o = jrDeploymentUnitService.jrGetValue();" +
                        "      if (o != null) {" +
                        "        return o;" +
                        "      }" +
                        "    }" +
                        "    ctl = ctl.getParent();" +
                        "  }" +
                        "  return null;" +
                        "}"
                , ctClass));
        // Returns the value cached at construction; it is not recomputed when parents change.
        ctClass.addMethod(CtMethod.make(
                "public Object getDeploymentUnit() {" +
                        "  return deploymentUnit;" +
                        "}"
                , ctClass));

        // Runs after the constructor bodies so parent and service are already set when the lookup
        // walks them.
        CBPs.process(cp, ctClass).insertAfterLeafCtors(
                "this.deploymentUnit = findDeploymentUnit();"
        );
    }

    /**
     * Cached transformed bytes are reused only when all four flags match the current run, since
     * each flag changes what process generates.
     */
    @Override
    protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
        return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(new boolean[]{
                JbossPlugin.EJB_RELOADING_ENABLED,
                JbossPlugin.EJB_BOOT_LOG,
                JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl"),
                LoggerFactory.getLogger("JBoss-EJB").isTraceEnabled()
        });
    }
}
