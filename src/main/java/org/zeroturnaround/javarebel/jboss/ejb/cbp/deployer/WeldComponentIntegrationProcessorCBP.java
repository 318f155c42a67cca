/*
 * Patches the Weld component integration processor for reloads. It adds a thread-local and a
 * logger, and, when BeanManagerProxy exists, a helper that asks the bean manager to rescan during
 * a reload. In deploy, install calls are skipped during a reload, null class introspectors are not
 * set, and the helper runs once a bean manager service name is obtained. In addWeldIntegration,
 * and in addWeldInterceptorBindingService if present, each install result is registered as a state
 * cleaner for the deployment unit that the component configurator processor places in the
 * thread-local.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * {@link org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor} javassist integration.
 */
public class WeldComponentIntegrationProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as WeakReference, ServiceName and
    // JrWeldBeanManager.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.jboss.as.weld");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.as.weld.services");
    cp.importPackage("org.jboss.weld.bean.builtin");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.weld");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    final CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    // The install rewrites below cast this thread-local's value to WeakReference, so it must hold
    // one whenever those calls run.
    ctClass.addField(CtField.make("public static final ThreadLocal jrDeploymentUnit = new ThreadLocal();", ctClass));
    ctClass.addField(CtField.make("public static final Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    deploy.addLocalVariable("jrBeanManagerServiceName", cp.get("org.jboss.msc.service.ServiceName"));
    deploy.insertBefore("jrBeanManagerServiceName = null;");

    // These flags choose which rewrites apply, so the generated bytecode depends on which Weld
    // integration classes the server has.
    boolean serviceNamesClassExists = cp.getOrNull("org.jboss.as.weld.ServiceNames") != null;
    CtClass beanManagerProxy = cp.getOrNull("org.jboss.weld.bean.builtin.BeanManagerProxy");
    boolean beanManagerProxyExists = beanManagerProxy != null;
    if (beanManagerProxyExists) {
      final CtMethod unwrap = beanManagerProxy.getDeclaredMethod("unwrap");
      // The helper acts only during a reload with a non-null registry. It takes the bean manager
      // service's value, unwraps it through BeanManagerProxy, and calls jrRescan when the result
      // is a JrWeldBeanManager. The cast type is read from unwrap's first parameter, so the source
      // compiles whatever type that parameter has.
      ctClass.addMethod(CtNewMethod.make("public void jrTriggerWeldRescan(ServiceName jrBeanManagerServiceName, DeploymentPhaseContext phaseContext, DeploymentUnit deploymentUnit) {" +
          "  if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
          "    ServiceRegistry registry = phaseContext.getServiceRegistry();" +
          "    if (registry != null) {" +
          "      ServiceController controller = registry.getService(jrBeanManagerServiceName);" +
          "      BeanManagerImpl beanManager = BeanManagerProxy.unwrap((" + unwrap.getParameterTypes()[0].getName() + ")controller.getValue());" +
          "      if (beanManager instanceof JrWeldBeanManager) {" +
          "        jrLog.info(\"Launching weld2 rescan from WeldComponentIntegrationProcessor#deploy beanManager: {}\", beanManager.getId());" +
          "        ((JrWeldBeanManager)beanManager).jrRescan();" +
          "      }" +
          "    }" +
          "  }" +
          "}", ctClass));
    }


    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // $_ is set to null first so that it is assigned on both paths. The call's first argument
        // is passed to the reload check, and during a reload install is not called and yields
        // null.
        if ("install".equals(m.getMethodName())) {
          // skip if reload in progress
          m.replace("$_ = null;if (!" + JBossReloader.class.getName() + ".isReloadInProgress($1)) {" +
              "  $_ = $proceed($$);" +
              "}");
        } else if ("setClassIntrospector".equals(m.getMethodName())) {
          // skip when the class introspector is null
          m.replace("if ($1 != null) {" +
              "  $_ = $proceed($$);" +
              "}");
        } else if (!serviceNamesClassExists && beanManagerProxyExists && "isWeldDeployment".equals(m.getMethodName())) {
          // no ServiceNames class: derive the bean manager service name from the deployment unit
          m.replace("$_ = $proceed($$);" +
              "if ($_) {" +
              "  jrTriggerWeldRescan(BeanManagerService.serviceName($1), phaseContext, deploymentUnit);" +
              "}");
        } else if (beanManagerProxyExists && "beanManagerServiceName".equals(m.getMethodName())) {
          // The original call runs first, and its returned name is passed to the helper, so the
          // result seen by deploy is unchanged.
          m.replace("$_ = $proceed($$);" +
              "jrTriggerWeldRescan($_, phaseContext, deploymentUnit);");
        }
      }
    });


    // componentClass must be in scope at the call. The deployment unit is read through the
    // thread-local's weak reference, so this runs correctly only while configure has set it.
    ctClass.getDeclaredMethod("addWeldIntegration").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("install".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);" +
              JBossReloader.class.getName() + ".registerStateCleaner(((WeakReference) jrDeploymentUnit.get()).get(), componentClass, $_);");
        }
      }
    });

    // NotFoundException from this lookup is swallowed, so classes without this method are still
    // patched.
    try {
      CtMethod addWeldInterceptorBindingService = ctClass.getDeclaredMethod("addWeldInterceptorBindingService");
      addWeldInterceptorBindingService.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("install".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);" +
                JBossReloader.class.getName() + ".registerStateCleaner(((WeakReference) jrDeploymentUnit.get()).get(), componentClass, $_);");
          }
        }
      });
    } catch (NotFoundException e) {
      // method is not present in every version, ignore
    }
  }

  /**
   * The two classes checked in process form the cache key, because whether each exists changes the
   * bytecode produced.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.jboss.as.weld.ServiceNames", "org.jboss.weld.bean.builtin.BeanManagerProxy"});
  }
}
