/*
 * Turns a web component instantiator class into a class-event listener and servlet reinjector.
 * When getInstance finds a BasicComponentInstance, it subscribes a listener to reloads of the
 * component class hierarchy. It also registers the instantiator with JBossReloader under the
 * component's deployment unit. Class events that change more than method bodies raise __isChanged.
 * A later reinject() clears the flag and calls reinject on the component instance, and does
 * nothing while the flag is down.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrServletReinjector;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class WebComponentInstantiator1CBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Holds Java source text, not a logger, so each piece of injected code that splices it in looks
   * the logger up when it runs.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);

    cp.importPackage("java.util");
    cp.importPackage("org.apache.tomcat");
    cp.importPackage("org.apache.catalina.Context");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Implementing both interfaces lets the instantiator be passed both as a reload listener and
    // to registerServletInstance.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrServletReinjector.class.getName()));

    ctClass.addField(CtField.make("private volatile boolean __isChanged = false;", ctClass));
    // Built once per instantiator, and this same wrapped listener is the one handed to the
    // reloader in getInstance.
    ctClass.addField(CtField.make("private volatile ClassEventListener __listener = WeakUtil.weakCEL(this);", ctClass));

    CtMethod getInstance = ctClass.getDeclaredMethod("getInstance");
    // Inserted at the start of getInstance and runs on every call, so the listener and the servlet
    // registration are passed again each time an instance is requested.
    getInstance.insertBefore(
        "if (instance instanceof BasicComponentInstance) {"
            + "  BasicComponentInstance bci = (BasicComponentInstance) instance;"
            + "  ReloaderFactory.getInstance().addHierarchyReloadListener(bci.getComponent().getComponentClass(), __listener);"
            + "  DeploymentUnit du = ((JrDeploymentUnitHolder) bci.getComponent()).getDeploymentUnit();"
            + JBossReloader.class.getName() + ".registerServletInstance(du, this);"
            + "}");

    ctClass.addMethod(CtNewMethod.make("public int priority() {"
        + "  return 0;"
        + "}", ctClass));
    // For example, a change set of only ONLY_BODY leaves the flag down, while a set that lacks
    // ONLY_BODY, such as a changed field or annotation, raises it.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {"
        + "  if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {"
        + "    __isChanged = true;"
        + "  }"
        + "}", ctClass));

    // Gives the pool's BasicComponentInstance an empty reinject() so the bci.reinject() call in
    // the injected method below compiles against it.
    CtClass basicComponentInstanceClass = cp.get("org.jboss.as.ee.component.BasicComponentInstance");
    basicComponentInstanceClass.addMethod(CtNewMethod.make("public void reinject() {}", basicComponentInstanceClass));

    // The flag is cleared before bci.reinject, so a class event that arrives during reinjection
    // marks the instance changed again.
    ctClass.addMethod(CtNewMethod.make("public void reinject() {"
        + "  if (!__isChanged) {"
        + "    return;"
        + "  }"

        + "  __isChanged = false;"
        + LOG + ".debug(\"reinjecting components to {}\", instance.getComponent());"
        + "  BasicComponentInstance bci = (BasicComponentInstance) instance;"
        + "  bci.reinject();"
        + "}", ctClass));
  }

}
