/*
 * Patches a component managed reference so that a structural change to its component class leads
 * to re-injection of the component instance. The constructor subscribes the object to class events
 * for the component class hierarchy and registers it with JBossReloader. onClassEvent only records
 * a change in a flag. reinject does the work later, and only once per recorded change.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class ComponentRegistryComponentManagedReferenceCBP
    extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is Java source text, not a logger. It is spliced into the generated reinject body, so the
   * "JBoss-EJB" logger is looked up when that code runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("java.util");
    cp.importPackage("org.apache.tomcat");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrServletReinjector.class.getName()));
    // The flag is volatile so that a value set in onClassEvent is visible to whichever thread
    // later calls reinject.
    ctClass.addField(CtField.make("private volatile boolean __isChanged = false;", ctClass));
    // The field keeps the wrapper from WeakUtil.weakCEL referenced for this object's lifetime.
    // That wrapper, not this, is what the constructor hands to the reloader.
    ctClass.addField(CtField.make("private volatile ClassEventListener __listener = WeakUtil.weakCEL(this);", ctClass));
    // Only the first declared constructor gets the registration code. insertAfter places it after
    // that constructor's body, so the instance field it reads is already assigned.
    CtConstructor constructor = ctClass.getDeclaredConstructors()[0];
    // For instances that are not BasicComponentInstance, nothing is registered, so this object
    // receives no class events from the reloader.
    constructor.insertAfter(
        "if (instance instanceof BasicComponentInstance) {"
            + " BasicComponentInstance bci = (BasicComponentInstance) instance;"
            + " ReloaderFactory.getInstance().addHierarchyReloadListener(bci.getComponent().getComponentClass(), __listener);"
            + " DeploymentUnit du = ((JrDeploymentUnitHolder) bci.getComponent()).getDeploymentUnit(); "
            + JBossReloader.class.getName() + ".registerServletInstance(du, this);"
            + "}"
    );
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        " return 0;" +
        "}", ctClass));
    // Body-only edits are ignored. For example, a change set of just ONLY_BODY leaves the flag
    // alone, while any set without ONLY_BODY marks the reference for re-injection.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" +
        " if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {" +
        "   __isChanged = true;" +
        " }" +
        "}", ctClass));

    // The empty reinject is added to BasicComponentInstance in this pool so that the
    // bci.reinject() call generated below has a method to compile against.
    CtClass basicComponentInstanceClass = cp.get("org.jboss.as.ee.component.BasicComponentInstance");
    basicComponentInstanceClass.addMethod(CtNewMethod.make("public void reinject() {}", basicComponentInstanceClass));

    // The flag is cleared before re-injecting, so one change causes one re-injection. An event
    // arriving during re-injection sets the flag again for the next call.
    ctClass.addMethod(CtNewMethod.make("public void reinject() {" +
        " if(!__isChanged) {" +
        "   return;" +
        " }" +
        " __isChanged = false;" +
        " BasicComponentInstance bci = (BasicComponentInstance) instance;" +
        LOG + ".debug(\"reinjecting components to {}\", bci.getComponent());" +
        " bci.reinject();" +
        "}", ctClass));
  }
}
