/*
 * Makes a view configuration class replayable. jrAddConf records each configurator call as a
 * triple of configurator, phase context and view. The added reload method clears the view and
 * client interceptor maps and puts both ordered containers into reloading mode. It then runs every
 * recorded configurator again against this instance. While that replay runs, the four
 * add…Interceptor methods return at once because MonitorUtil reports active for this instance's
 * identity key, which reload entered.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewConfiguration;

public class ViewConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The list is synchronized, so each add and the copy taken in reload run under the list's
    // lock.
    ctClass.addField(CtField.make("private final List __confs = "
            + "Collections.synchronizedList(new ArrayList());", ctClass));

    // Entries are Object[3] in a fixed order (0 configurator, 1 phase context, 2 view), and reload
    // casts by the same indices. Duplicates are kept: recording the same triple twice makes reload
    // run it twice.
    ctClass.addMethod(CtNewMethod.make("public void jrAddConf(ViewConfigurator configurator, DeploymentPhaseContext dpc,"
            + " ViewDescription view) {"
            + "  Object[] arr = new Object[3];"
            + "  arr[0] = configurator;"
            + "  arr[1] = dpc;"
            + "  arr[2] = view;"
            + "  __confs.add(arr);"
            + "}", ctClass));

    ctClass.addInterface(cp.get(JrViewConfiguration.class.getName()));

    // The guards go only into methods the class already declares, before reload is added.
    shortCircuitMethodsDuringReconfiguration(ctClass);

    // The loop runs over a copy of __confs, so an add during the replay does not disturb the
    // iteration. A configurator that throws is logged and the next one still runs. The finally
    // block leaves the monitor and reloading mode even if the loop fails. The casts assume both
    // container fields hold JrOrderedItemContainer instances.
    ctClass.addMethod(CtNewMethod.make("public void reload() {"
            + "  Logger log = LoggerFactory.getLogger(\"JBoss\");"
            + "  log.info(\"Refresh view configuration '{}'.\", MiscUtil.identityToString(viewClass));"
            + "  viewInterceptors.clear();"
            + "  clientInterceptors.clear();"
            + "  org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer jrPostConstructInterceptors ="
            + "          (org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer) clientPostConstructInterceptors;"
            + "  org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer jrPreDestroyInterceptors ="
            + "          (org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer) clientPreDestroyInterceptors;"
            + "  jrPostConstructInterceptors.jrEnterReloading();"
            + "  jrPreDestroyInterceptors.jrEnterReloading();"
            + "  String key = MiscUtil.identityToString(this);"
            + "  MonitorUtil.enter(key);"
            + "  try {"
            + "    for (Iterator i = new ArrayList(__confs).iterator(); i.hasNext();) {"
            + "      Object[] arr = (Object[]) i.next();"
            + "      ViewConfigurator configurator = (ViewConfigurator) arr[0];"
            + "      DeploymentPhaseContext dpc = (DeploymentPhaseContext) arr[1];"
            + "      ViewDescription view = (ViewDescription) arr[2];"
            + "      try {"
            + "        configurator.configure(dpc, componentConfiguration, view, this);"
            + "      } catch(Exception e) {"
            + "        log.error(\"can't reconfigure\", e);"
            + "      }"
            + "    }"
            + "  } finally {"
            + "    MonitorUtil.exit(key);"
            + "    jrPostConstructInterceptors.jrExitReloading();"
            + "    jrPreDestroyInterceptors.jrExitReloading();"
            + "  }"
            + "}", ctClass));
  }

  private void shortCircuitMethodsDuringReconfiguration(CtClass ctClass) throws CannotCompileException, NotFoundException
  {
    // These are the four add methods a configurator may call during replay.
    List<String> methodNames = Arrays.asList(
            "addViewPostConstructInterceptor", "addClientPostConstructInterceptor",
            "addViewPreDestroyInterceptor", "addClientPreDestroyInterceptor");

    for (String methodName : methodNames) {
      shortCircuitMethodDuringReconfiguration(ctClass, methodName);
    }
  }

  private void shortCircuitMethodDuringReconfiguration(CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException
  {
    // A name the class does not declare is skipped, so getDeclaredMethod is never asked for it and
    // cannot throw.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, methodName))
      return;
    // The key is built the same way as in reload, so only calls on the instance being reloaded are
    // skipped, and only while its monitor is active.
    ctClass.getDeclaredMethod(methodName).insertBefore("{"
            + "  String key = MiscUtil.identityToString(this);"
            + "  if (MonitorUtil.isActive(key))"
            + "    return;"
            + "}");
  }
}
