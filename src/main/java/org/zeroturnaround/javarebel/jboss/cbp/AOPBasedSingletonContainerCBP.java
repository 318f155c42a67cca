/*
 * Rewrites a singleton EJB container class so it implements JrReinitialize and gains a
 * jrReinitialize method that re-injects the current singleton bean instance and reruns its
 * post-construct callbacks. process first checks whether JndiEnvironmentProcessor is visible in
 * the class pool, and getCachingPolicy keys the cached output on the same class. When it is
 * visible, a field is added to EJBContainer. The generated method then reruns the metadata
 * deployers on the parent deployment unit, rebuilds ENC bindings through the switchboard and sets
 * up injectors again before the common re-injection step.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;
import org.zeroturnaround.javarebel.jboss.JrSingletonContainerDeployer;

/**
 * Lets the singleton container reinitialize its bean instance: re-injects it and invokes its post-construct callbacks.
 */
public class AOPBasedSingletonContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the generated source below use short names such as Map, HashMap,
    // BeanContext, JBossMetaData and SingletonEJBInstanceManager, because Javassist compiles that
    // source against this pool.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.ejb3.singleton.spi");
    cp.importPackage("org.jboss.ejb3");
    cp.importPackage("org.jboss.metadata.ejb.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");

    // Other code can then call jrReinitialize through the interface; the method itself is added at
    // the end of process.
    ctClass.addInterface(cp.get(JrReinitialize.class.getName()));
    // Add a field to hold the processor (JBoss 6)
    boolean isJboss6 = false;
    try {
      // Finding this class is the JBoss 6 test; a NotFoundException leaves the flag false and
      // skips every JBoss 6 step below.
      cp.get("org.jboss.switchboard.mc.JndiEnvironmentProcessor"); // Only present in JBoss 6
      isJboss6 = true;
    } catch (NotFoundException e) {
      // not JBoss 6
    }

    if (isJboss6) {
      CtClass ejbcont = cp.get("org.jboss.ejb3.EJBContainer");
      // The field goes onto EJBContainer, not onto the class being processed, so the generated
      // code can read __jndiEnvironmentProcessor; this processor never assigns it, and the
      // generated code dereferences it when the bean has annotated EJB references.
      ejbcont.addField(CtField.make("public org.jboss.switchboard.mc.JndiEnvironmentProcessor __jndiEnvironmentProcessor;", ejbcont));
    }
    String methodBody = "public void jrReinitialize() {";

    // Clears the bean's previously collected annotated EJB references so the annotation deployer,
    // run again next, rebuilds them. The merged deployer then attaches fresh JBossMetaData, whose
    // references are copied into this container's XML metadata, turned into ENC resources by the
    // processor and bound through the switchboard after its own jrReinitialize; that cast requires
    // SwitchBoardImpl to implement JrReinitialize.
    if (isJboss6) {
      methodBody += "  " + //
          "org.jboss.deployers.structure.spi.DeploymentUnit parentUnit = deploymentUnit.getParent();" //
          + "  JBossMetaData origMetaData = (JBossMetaData)parentUnit.getAttachment(JBossMetaData.class);" //
          + "  if (origMetaData != null) {" //
          + "    JBossEnterpriseBeanMetaData ebmd = origMetaData.getEnterpriseBean(getEjbName());" //
          + "    if (ebmd != null) {" //
          + "      AnnotatedEJBReferencesMetaData amd = ebmd.getAnnotatedEjbReferences();" //
          + "      if (amd != null) {" //
          + "        amd.clear();" //
          + "      }" //
          + "    }" //
          + "  }" //
          + "  org.jboss.deployment.OptAnnotationMetaDataDeployer d1 = new org.jboss.deployment.OptAnnotationMetaDataDeployer();" //
          + "  d1.deploy(parentUnit);" //
          + "  org.jboss.ejb.deployers.MergedJBossMetaDataDeployer d2 = new org.jboss.ejb.deployers.MergedJBossMetaDataDeployer();" //
          + "  d2.deploy(parentUnit);" //
          + "  JBossMetaData currentMetaData = (JBossMetaData)parentUnit.getAttachment(JBossMetaData.class);" //
          + "  if (currentMetaData != null && getXml() != null && getXml().getJndiEnvironmentRefsGroup() != null) {" //
          + "    JBossEnterpriseBeanMetaData ebmd = currentMetaData.getEnterpriseBean(getEjbName());" //
          + "    if (ebmd != null && ebmd.getAnnotatedEjbReferences() != null) {" //
          + "      ((JBossEnvironmentRefsGroupMetaData)getXml().getJndiEnvironmentRefsGroup()).setAnnotatedEjbReferences(ebmd.getAnnotatedEjbReferences());" //
          + "      org.jboss.switchboard.spi.JndiEnvironment jndiEnv = new org.jboss.switchboard.jbmeta.javaee.environment.JndiEnvironmentMetadata(ebmd);" //
          + "      Map resources = new HashMap();" //
          + "      resources.putAll(__jndiEnvironmentProcessor.process(this.deploymentUnit, jndiEnv));" //
          + "      org.jboss.switchboard.mc.SwitchBoardImpl sb = (org.jboss.switchboard.mc.SwitchBoardImpl)this.deploymentUnit.getAttachment(org.jboss.switchboard.spi.Barrier.class);" //
          + "      ((" + JrReinitialize.class.getName() + ")sb).jrReinitialize();" //
          + "      sb.addENCBinding(resources);" //
          + "      sb.start();" //
          + "    }" //
          + "  }" //
          + "  org.jboss.ejb3.singleton.deployer.SingletonContainerDeployer d3 = new org.jboss.ejb3.singleton.deployer.SingletonContainerDeployer();" //
          + "  ((" + JrSingletonContainerDeployer.class.getName() + ")d3).jrSetupInjectors(this, this.deploymentUnit);";
    }

    // Shared by all versions: gets the singleton instance from the bean instance manager and
    // pushes the ENC and bean context, so injection sees this container's environment. Interceptor
    // post-construct runs only for SPI BeanContext instances. The pops run in reverse order of the
    // pushes inside finally, so both stacks stay balanced even if injection throws.
    methodBody += "  BeanContext beanContext = (BeanContext)((SingletonEJBInstanceManager)getBeanInstanceManager()).get();" //
        + "  pushEnc();"//
        + "  pushContext(beanContext);" //
        + "  try {"//
        + "    injectBeanContext(beanContext);" //
        + "    invokePostConstruct(beanContext);"//
        + "    if (beanContext instanceof org.jboss.ejb3.container.spi.BeanContext) "//
        + "       delegate.getInterceptorRegistry().invokePostConstruct((org.jboss.ejb3.container.spi.BeanContext)beanContext);" //
        + "  } finally {"//
        + "    popContext();"//
        + "    popEnc();"//
        + "  }"//
        + "}";
    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on whether this class is present, matching the JBoss 6 branch in
    // process, so output built with and without it is never mixed.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.jboss.switchboard.mc.JndiEnvironmentProcessor"});
  }

}
