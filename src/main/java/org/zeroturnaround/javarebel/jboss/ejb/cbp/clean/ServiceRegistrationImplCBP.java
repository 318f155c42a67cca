/*
 * Instruments the JBoss MSC service registration class so that a service controller replaced
 * during a reload is cleaned up rather than left wired in. A static set of old controllers, a
 * previous-controller field and a reloaded flag are added. The setter calls clean() to move the
 * current controller into that state, then stops dependencies the new controller no longer has;
 * jrShutdown and jrShutdownPreviousDependent later stop what the previous controller still held.
 * getDependents filters out old controllers, and getValue retries during a reload. MSC version
 * differences are handled by probing classes and methods before any code is generated.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceController;
import org.zeroturnaround.javarebel.jboss.ejb.JrServiceRegistration;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.ejb.OptionalDependencyContext;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class ServiceRegistrationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text, not a logger: it is spliced into the generated code, so each log call
   * there becomes LoggerFactory.getLogger("JBoss-EJB").info(...) or similar.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source below use short names such as Set, WeakUtil,
    // ServiceControllerImpl, Dependency and JBossReloader.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.naming.service");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
    cp.importPackage(JBossReloader.class.getName());
    cp.importPackage(JrServiceController.class.getName());
    // The set is static, so a controller recorded by any registration's clean() is filtered out of
    // every registration's getDependents result.
    ctClass.addField(CtField.make("private static Set jrOldInstances = WeakUtil.createWeakHashSet();", ctClass));
    // Holds the controller replaced by the last clean(); it is reset to null by the clear method
    // and by jrShutdown.
    ctClass.addField(CtField.make("private ServiceControllerImpl jrPreviousInstance = null;", ctClass));
    // Only clean() sets this, and nothing here sets it back, so once a registration is cleaned its
    // setter skips dependentsStarted calls from then on.
    ctClass.addField(CtField.make("private boolean isReloaded = false;", ctClass));
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    ctClass.addInterface(cp.get(JrServiceRegistration.class.getName()));
    // Returns false for any object that is not a JrServiceController, null included; otherwise it
    // asks JBossReloader about that controller's deployment unit.
    ctClass.addMethod(
        CtMethod.make("private static boolean isReloadInProgress(Object instance) {" +
                      "  return (instance instanceof JrServiceController) && JBossReloader.isReloadInProgress(((JrServiceController) instance).getDeploymentUnit());" +
                      "}", ctClass));
    boolean optionalDependencyImplAvailable = JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl");

    // the setter is named either "set" or "setInstance"
    CtMethod setServiceController = getSetterForServiceController(ctClass);

    // With OptionalDependencyImpl present or a setter named set, the reload handling below is
    // injected. Otherwise the setter is only changed so that reads of the instance field depend on
    // JrReRegister.
    if (optionalDependencyImplAvailable || setServiceController.getName().equals("set")) {
      // When the class declares no removed field, the generated jrTearDownRemoved has an empty
      // body.
      ctClass.addMethod(CtNewMethod.make("public void jrTearDownRemoved() {" +
                                         (JavassistUtil.hasDeclaredField(ctClass, "removed") ? "this.removed = false;" : "") +
                                         "}", ctClass));
      // This runs before the original setter body; instance is the current controller and $1 the
      // new one. For names with the view-method-security-attributes prefix, an existing controller
      // makes the setter return at once and skip its original body. During a reload, clean() runs
      // only when both controllers are non-null, which moves the old one into jrPreviousInstance
      // before the setter overwrites it.
      setServiceController.insertBefore(
          "{" +
          "  if (instance != null && this.name.getCanonicalName().startsWith(\"jboss.ejb.view-method-security-attributes.\"))" +
          "     return;" +
          "  if (isReloadInProgress(instance) || isReloadInProgress($1)) {" +
          "    if (this.instance != null && $1 != null) {" +  // clean up the old instance when a new one replaces it
          "      clean();" +
          "    }" +
          "    jrTearDownRemoved();" +
          "  }" +
          "}"
        );
      // skip dependentsStarted while this registration is reloaded or its deployment is reloading
      setServiceController.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("dependentsStarted".equals(m.getMethodName())) {
            m.replace("if (isReloaded() || isReloadInProgress(instance)) {" +
                      "  $_ = null;" +
                      "} else {" +
                      "  $_ = $proceed($$);" +
                      "}");
          }
        }
      });

      // While OptionalDependencyContext is active, each contains check in addDependent reports
      // false, so addDependent behaves as if the dependent were not yet present.
      ctClass.getDeclaredMethod("addDependent").instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("contains".equals(m.getMethodName())) {
            m.replace("if (" + OptionalDependencyContext.class.getName() + ".isActive()) {" +
                      "  $_ = false;" +
                      "} else {" +
                      "  $_ = $proceed($$);" +
                      "}");
          }
        }
      });
    }
    else {
      setServiceController.instrument(new ExprEditor() {
        public void edit(FieldAccess f) throws CannotCompileException {
          // Every read of instance in the setter yields null unless the current controller's
          // service is a JrReRegister whose shouldRegister returns true.
          if ("instance".equals(f.getFieldName()) && f.isReader()) {
            f.replace("if (instance != null && (instance.getService() instanceof JrReRegister) && ((JrReRegister)instance.getService()).shouldRegister()) {" +
                      "  $_ = $proceed($$);" +
                      "} else {" +
                      "  $_ = null;" +
                      "}");
          }
        }
      });
    }

    // stop dependencies of the previous instance that the new instance no longer has
    setServiceController.insertAfter(
        "if (instance != null && jrGetPreviousInstance() != null) {" +
        "  Set newDeps = new HashSet();" +
        "  Dependency[] deps = (Dependency[])((JrServiceController)instance).jrGetDependencies();" +
        "  for (int i = 0; i < deps.length; i++) {" +
        "    if (deps[i] != null) {" +
        "      newDeps.add(deps[i].getName());" +
        "    }" +
        "  }" +
        "  deps = (Dependency[])((JrServiceController)jrGetPreviousInstance()).jrGetDependencies();" +
        "  for (int i = 0; i < deps.length; i++) {" +
        "    if (deps[i] != null && !newDeps.contains(deps[i].getName())) {" +
                    LOG + ".info(\"ServiceRegistrationImpl.close old {}\", deps[i].getName());" +
        "      deps[i].dependentStopped();" +
        "    }" +
        "  }" +
        "}"
      );

    // Without a getInstance method, jrGetInstance reads instance under the registration's own
    // monitor; otherwise it delegates to getInstance.
    if (! JavassistUtil.hasDeclaredMethod(ctClass, "getInstance")) {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetInstance() {" +
                                         "  synchronized (this) {" +
                                         "    return instance;" +
                                         "  }" +
                                         "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("public Object jrGetInstance() {" +
                                         "  return getInstance();" +
                                         "}", ctClass));
    }

    // The clear method is named clear or clearInstance depending on the version. After it runs,
    // jrPreviousInstance is dropped, so a cleared registration keeps no previous controller for
    // jrShutdown to stop.
    CtMethod clearMethod = getClearMethod(ctClass);
    clearMethod.insertAfter("jrPreviousInstance = null;");

    // jrGetRegistrations covers all registrations of a controller. When getAliasRegistrations
    // exists it builds a list of the aliases plus the primary registration; otherwise it uses
    // getRegistrations().
    if (JavassistUtil.hasDeclaredMethod(cp, "org.jboss.msc.service.ServiceControllerImpl", "getAliasRegistrations")) {
      ctClass.addMethod(CtNewMethod.make(
          "private Iterator jrGetRegistrations(ServiceControllerImpl serviceController) {" +
          "  List registrations = new ArrayList(Arrays.asList(serviceController.getAliasRegistrations()));" +
          "  registrations.add(serviceController.getPrimaryRegistration());" +
          "  return registrations.iterator();" +
          "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private Iterator jrGetRegistrations(ServiceControllerImpl serviceController) {" +
                                         "  return serviceController.getRegistrations().iterator();" +
                                         "}", ctClass));
    }

    // Lockable is not present in every JBoss MSC version
    boolean lockableExists = JavassistUtil.hasClass(cp, "org.jboss.msc.service.Lockable");

    // clean() sets isReloaded before the null check, so even a registration with no controller
    // counts as reloaded. With a controller, it records it in the shared old set, then calls the
    // clear method, under the write lock where Lockable exists. Because clear now resets
    // jrPreviousInstance, the old controller must be stored after that call or it would be lost.
    // Finally every registration of the old controller is cleaned as well.
    ctClass.addMethod(
      CtMethod.make("public void clean() {" +
                    "  isReloaded = true;" +
                    "  ServiceControllerImpl old = instance;" +
                                    LOG + ".info(\"ServiceRegistrationImpl.clean {} {}\", $0, old); " +
                    "  if (old == null)" +
                    "    return;" +
                    "  synchronized (jrOldInstances) {" +
                    "    jrOldInstances.add(old);" +
                    "  }" + 
                    wrapInSyncIfLockable(clearMethod.getName() + "(old);", lockableExists) +
                    "  jrPreviousInstance = old;" +
                    "  for (Iterator it = jrGetRegistrations(old) ; it.hasNext(); ) {" +
                    "    ServiceRegistrationImpl serviceRegistration = (ServiceRegistrationImpl) it.next();" +
                    "    serviceRegistration.clean();" +
                    "  }" +
                    "}" , ctClass));

    // Acts only when a previous controller is kept. Each of its non-null dependencies gets
    // dependentStopped when this registration has no current controller or that dependency, seen
    // as a JrServiceRegistration, is reloaded. With no current controller, the dependency
    // controller's parent is stopped too. The previous controller's parent is stopped unless a
    // current controller exists and the parent's registration is reloaded. jrPreviousInstance is
    // then cleared, so a second call does nothing.
    ctClass.addMethod(
      CtMethod.make("public void jrShutdown() {" +
                    "  if (jrGetPreviousInstance() instanceof JrServiceController) {" +
                    "    JrServiceController prev = (JrServiceController)jrGetPreviousInstance();" +
                    "    Dependency[] deps = (Dependency[]) prev.jrGetDependencies();" +
                    "    for (int i = 0; i < deps.length; i++) {" +
                    "      if (deps[i] != null && (instance == null || ((JrServiceRegistration)deps[i]).isReloaded())) {" +
                    "        " + LOG + ".info(\"ServiceRegistrationImpl.jrShutdown {} for {}\", prev, deps[i].getDependencyController());" +
                    "        deps[i].dependentStopped();" +
                    "        if (deps[i].getDependencyController() != null && deps[i].getDependencyController().getParent() != null && instance == null) {" +
                    "          " + LOG + ".info(\"ServiceRegistrationImpl.jrShutdown {} for dep parent {}\", prev, deps[i].getDependencyController().getParent());" +
                    "          deps[i].getDependencyController().getParent().dependentStopped();" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "    ServiceControllerImpl parent = ((ServiceControllerImpl)prev).getParent();" +
                    "    if (parent != null && (instance == null || !((JrServiceController)parent).jrGetServiceRegistration().isReloaded())) {" +
                    "      parent.dependentStopped();" +
                    "    }" +
                    "    jrPreviousInstance = null;" +
                    "  }" +
                    "}", ctClass));

    // Dependent exposes its controller as getDependentController or getController depending on the version
    CtClass dependent = cp.get("org.jboss.msc.service.Dependent");
    // The accessor used on Dependent is chosen once, when the class is processed, by probing for
    // getDependentController.
    ctClass.addMethod(CtNewMethod.make(
      "private JrServiceController getServiceController(Dependent dependent) {" +
      (
      JavassistUtil.hasDeclaredMethod(dependent, "getDependentController") ?
      "  return (JrServiceController) dependent.getDependentController();" :
      "  return (JrServiceController) dependent.getController();"
      ) +
      "}", ctClass));

    // With getLock present, dependents are read under that lock object's monitor and its read
    // lock; otherwise the dependents set itself is the monitor.
    boolean hasLocking = JavassistUtil.hasDeclaredMethod(ctClass, "getLock");
    String dependentsLock = hasLocking ? "getLock()" : "this.dependents";

    // Walks the dependents depth first. When allRegistries is a set, add(this) returns false for a
    // registration already visited, which stops the walk; for example A, then B, then A again ends
    // at the second A. A registration with no previous controller also ends its branch. Dependents
    // are cloned under the lock and iterated after it is released, so the recursion neither holds
    // the lock nor iterates a set that is changing.
    ctClass.addMethod(
      CtMethod.make("public void jrShutdownPreviousDependent(Collection allRegistries) {" +
                    "  if (allRegistries.add(this) && jrGetPreviousInstance() != null) {" +
                                    LOG + ".info(\"Shutdown of previous dependent for {}\", this);" +
                    "    jrShutdown();" +
                    "    Collection dep;" +
                    "    synchronized (" + dependentsLock + ") {" +
                    (hasLocking ? "getLock().acquireRead();" + "try {" : "") +
                    "      dep = ((IdentityHashSet) dependents).clone();" +
                    (hasLocking ? "} finally {" + "  getLock().releaseRead();" + "}" : "") +
                    "    }" +
                    "    for (Iterator it = dep.iterator();it.hasNext();) {" +
                    "      Dependent d = (Dependent)it.next();" +
                    "      if (d == null) {" +
                    "        continue;" +
                    "      }" +
                    "      JrServiceController dependentController = getServiceController(d);" +
                    "      if (dependentController != null) {" +
                    "        JrServiceRegistration serviceRegistration = dependentController.jrGetServiceRegistration();" +
                    "        if (serviceRegistration != null) {" +
                    "          serviceRegistration.jrShutdownPreviousDependent(allRegistries);" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  }" +
                    "}", ctClass));

    // Removes old (already reloaded) instances from the returned dependents.
    ctClass.getDeclaredMethod("getDependents").insertAfter(
      "if (jrOldInstances.size() != 0) {" +
      "  synchronized (" + dependentsLock + ") {" +
        (hasLocking ? "getLock().acquireRead();" + "try {" : "") +
      "    jrRemoveOldInstances($_);" +
        (hasLocking ? "} finally {" + "  getLock().releaseRead();" + "}" : "") +
      "  }" +
      "}"
    );

    ctClass.addMethod(CtMethod.make("public Object jrGetPreviousInstance() {" +
                                    "  return jrPreviousInstance;" +
                                    "}", ctClass));

    ctClass.addMethod(CtMethod.make("public boolean isReloaded() {" +
                                    "  return isReloaded;" +
                                    "}", ctClass));

    // Returns a copy taken under the set's monitor, so callers can iterate it without holding that
    // monitor.
    ctClass.addMethod(CtMethod.make("public Collection jrOldInstances() {" +
                                    "  synchronized (jrOldInstances) {" +
                                    "    return new ArrayList(jrOldInstances);" +
                                    "  }" +
                                    "}", ctClass));

    // Removes every recorded old controller from the given collection. A
    // ConcurrentModificationException makes it try once more; if that also fails, the second
    // exception reaches the caller.
    ctClass.addMethod(CtMethod.make("public void jrRemoveOldInstances(Collection list) {" +
                                    "  synchronized (jrOldInstances) {" +
                                    "    try {" +
                                    "      list.removeAll(jrOldInstances);" +
                                    "    } catch (ConcurrentModificationException e) {" +
                                    "      list.removeAll(jrOldInstances);" +
                                    "    }" +
                                    "  }" +
                                    "}", ctClass));

    // while a reload is in progress, wait and retry getValue until the new instance has started
    CtMethod getValue = ctClass.getDeclaredMethod("getValue");
    // The original getValue is kept as a copy under the name prefixed with __, and getValue is
    // rewritten to call it. The wrapper itself is not synchronized; it takes the monitor only
    // around each wait.
    ctClass.addMethod(CtNewMethod.copy(getValue, "__" + getValue.getName(), ctClass, null));
    getValue.setModifiers(getValue.getModifiers() & ~AccessFlag.SYNCHRONIZED);
    // Only an IllegalStateException while the current controller's deployment is reloading leads
    // to retries: one after waiting up to 300 ms, then up to three more after waiting up to 900 ms
    // each, at most about 3000 ms in all. The first call that succeeds returns its value. Failures
    // during retries are discarded; if all of them fail, the first exception is logged and
    // rethrown. Outside a reload, the exception is rethrown at once.
    getValue.setBody(
      "{" +
      "  try {" +
      "    return __" + getValue.getName() + "($$);" +
      "  } catch(IllegalStateException e) {" +
      "    if (isReloadInProgress(instance)) {" +
                    LOG + ".trace(\"Register waiting component to start {}\", getName());" +
      "      synchronized (this) {" +
      "        wait(300L);" +
      "      }" +
      "      try {" +
      "        return __" + getValue.getName() + "($$);" +
      "      } catch(IllegalStateException e2) {}" +
      "      for (int i = 0; i < 3; i++) {" +
                    LOG + ".info(\"DUMP_STACK\");" +
      "        synchronized (this) {" +
      "          wait(900L);" +
      "        }" +
      "        try {" +
      "          return __" + getValue.getName() + "($$);" +
      "        } catch(IllegalStateException e2) {}" +
      "      }" +
                    LOG + ".error(\"Nothing to inject in: \" + this, e);" +
      "    }" +
      "    throw e;" +
      "  }" +
      "}"
    );

    // Copies dependents without a lock; if that copy throws a RuntimeException, its message is
    // returned instead. Each non-null dependent is shown by its controller's short debug text, or
    // by toString when it has no controller, followed by ", ".
    ctClass.addMethod(CtMethod.make("public String jrDebugRegistration() {" +
                                    "  ArrayList deps;" +
                                    "  try {" +
                                    "    deps = new ArrayList(dependents);" +
                                    "  } catch (RuntimeException e) {" +
                                    "    return e.getMessage();" +
                                    "  }" +
                                    "  StringBuilder sb = new StringBuilder();" +
                                    "  for (Iterator i = deps.iterator(); i.hasNext(); ) {" +
                                    "    Dependent d = (Dependent) i.next();" +
                                    "    if (d == null) {" +
                                    "      continue;" +
                                    "    }" +
                                    "    JrServiceController sc = getServiceController(d);" +
                                    "    if (sc != null) {" +
                                    "      sb.append(sc.jrDebugSimple());" +
                                    "    } else {" +
                                    "      sb.append(d);" +
                                    "    }" +
                                    "    sb.append(\", \");" +
                                    "  }" +
                                    "  return sb.toString();" +
                                    "}", ctClass));
  }

  /**
   * Prefers clear and falls back to clearInstance; getDeclaredMethod throws NotFoundException when
   * neither exists.
   */
  private CtMethod getClearMethod(CtClass ctClass) throws NotFoundException {
    return JavassistUtil.hasDeclaredMethod(ctClass, "clear") ?
           ctClass.getDeclaredMethod("clear") :
           ctClass.getDeclaredMethod("clearInstance");
  }

  /**
   * Prefers set and falls back to setInstance; the branch in process compares the returned
   * method's name with "set".
   */
  private CtMethod getSetterForServiceController(CtClass ctClass) throws NotFoundException {
    return JavassistUtil.hasDeclaredMethod(ctClass, "set") ?
           ctClass.getDeclaredMethod("set") :
           ctClass.getDeclaredMethod("setInstance");
  }

  /**
   * Puts the code inside the monitor and write lock of getLock(). The caller passes lockableExists
   * so that code naming Lockable is generated only when that class can be found.
   */
  private String wrapInSyncIfLockable(String wrappable, boolean lockableExists) {
    if (lockableExists) {
      return
          "Lockable lock = getLock();" +
          "synchronized (lock) {" +
          "  lock.acquireWrite();" +
          "  try {  " +
          wrappable +
          "  } finally {" +
          "    lock.releaseWrite();" +
          "  }" +
          "}";
    }
    return wrappable;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on the same two probes that pick branches in process, so a cached
    // result is reused only when both probes give the same answers.
    return CachingPolicy.keyOnFlags(new boolean[] {
        JavassistUtil.hasClass(cp, "org.jboss.msc.service.OptionalDependencyImpl"),
        JavassistUtil.hasDeclaredMethod(cp, "org.jboss.msc.service.ServiceControllerImpl", "getAliasRegistrations")
    });
  }


}
