/*
 * Rewrites the endpoint service that installs and starts web service endpoints so it works with
 * class reloading. During a reload, install returns at once when the target bean's component is
 * unchanged. Otherwise, each nested install call gets a state cleaner registered when the bean
 * class is reloadable. start first unregisters the endpoint's MBean and its record processor
 * MBeans from the server returned by the added jrMbeanServer getter, so registering them again
 * does not collide.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EndpointServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.msc.value");
    cp.importPackage("org.jboss.ws.api.monitoring");
    cp.importPackage("org.jboss.ws.common");
    cp.importPackage("org.jboss.ws.common.management");
    cp.importPackage("org.jboss.wsf.spi.deployment");
    JavassistUtil.importUsedPackage(cp, ctClass);

    cp.importPackage(ReloaderFactory.class.getName());

    // add mbean server getter
    addMbeanServerGetter(ctClass);

    // remove previous beans (and metrics that depend on them) from mbean server on start
    unregisterMbeansOnStart(ctClass);

    // disable unnecessary endpoint reinstall
    CtMethod install = ctClass.getDeclaredMethod("install");
    // The third argument goes to the reloader as the unit, and the second argument's target bean
    // name as the component. An unchanged component during a reload skips the whole install.
    install.insertBefore("if (" + JBossReloader.class.getName() + ".isReloadInProgress($3)"
        + " && !" + JBossReloader.class.getName() + ".isComponentChanged($3, $2.getTargetBeanName())) {"
        + "  return;"
        + "}");

    // register cleaner for re-installed endpoint
    install.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $proceed($$) keeps the original call and stores its result in $_. A cleaner for that
        // result is registered, using unit and endpoint from the processed class, only when the
        // target bean class is reloadable.
        if ("install".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);"
              + "if (ReloaderFactory.getInstance().isReloadableClass(endpoint.getTargetBeanClass())) {"
              + "  " + JBossReloader.class.getName() + ".registerStateCleaner("
              + "unit, endpoint.getTargetBeanClass(), $_);"
              + "}");
        }
      }
    });
  }

  /**
   * Any JMException, such as for a name not yet registered on first start, ends the whole
   * unregister step, so record processor names after it are not tried. A null server skips the
   * step entirely.
   */
  private void unregisterMbeansOnStart(CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.getDeclaredMethod("start")
      .insertBefore("MBeanServer mbeanServer = jrMbeanServer();"
          + "if (mbeanServer != null) {"
          + "  try {"
          + "    mbeanServer.unregisterMBean(endpoint.getName());"
          + "    for (Iterator it = endpoint.getRecordProcessors().iterator(); it.hasNext(); ) {"
          + "      mbeanServer.unregisterMBean(ObjectNameFactory.create("
          + "        endpoint.getName() + \",recordProcessor=\" + ((RecordProcessor) it.next()).getName()));"
          + "    }"
          + "  } catch (JMException ignored) {"
          + "  }"
          + "}");
  }

  /**
   * The body depends on which field the class declares: serverConfigService via get(), else
   * mBeanServerValue, else serverConfigServiceValue via getValue(). The last branch assumes that
   * field exists and fails to compile otherwise.
   */
  private void addMbeanServerGetter(CtClass ctClass) throws CannotCompileException {
    if (JavassistUtil.hasDeclaredField(ctClass, "serverConfigService")) {
      ctClass.addMethod(CtMethod.make(
        "private MBeanServer jrMbeanServer() {"
        + "  return ((AbstractServerConfig)this.serverConfigService.get()).getMbeanServer();"
        + "}",
        ctClass));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "mBeanServerValue")) {
      ctClass.addMethod(CtMethod.make(
        "private MBeanServer jrMbeanServer() {"
        + "  return mBeanServerValue.getValue();"
        + "}",
        ctClass));
    } else {
      ctClass.addMethod(CtMethod.make(
        "private MBeanServer jrMbeanServer() {"
        + "  return ((AbstractServerConfig)this.serverConfigServiceValue.getValue()).getMbeanServer();"
        + "}",
        ctClass));
    }
  }
}
