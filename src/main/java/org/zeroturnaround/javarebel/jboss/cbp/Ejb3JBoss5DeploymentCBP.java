/*
 * A class bytecode processor that, while a JBoss EJB3 deployment class is being loaded, compiles
 * Java source into it with the bundled Javassist. It adds a shared static logger and, depending on
 * the JBoss version found in the ClassPool, a jrAddNewEjb method that deploys one newly added bean
 * class into the deployment that is already running. When switchboard classes are present, it also
 * adds methods that re-resolve a bean's metadata and register its container again. process drives
 * these steps in a fixed order, and getCachingPolicy keys cached results on the same checks that
 * choose the branches.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.JrEjb3Deployment;
import org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment;
import org.zeroturnaround.javarebel.jboss.JrReinitialize;
import org.zeroturnaround.javarebel.jboss.util.JNDIEnvironmentProcessorUtil;
import org.zeroturnaround.javarebel.jboss.util.JbossVersionUtil;
import org.zeroturnaround.javarebel.jboss.util.RedeployMonitor;

/**
 * Adds the {@code jrAddNewEjb} method and the metadata reinitialization hooks to the JBoss EJB3 deployment
 *
 */
public class Ejb3JBoss5DeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * The package imports must come first, because CtField.make and CtNewMethod.make resolve short
   * names in the source strings through them: Logger, List, Iterator, LinkedList, Map, HashMap,
   * JBossMetaData and MiscUtil all appear unqualified. The jrLogger field is added next, because
   * every method compiled afterwards refers to it. processNewEjb runs before processInjection, but
   * each one adds its own methods and reads nothing the other adds.
   */
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.metadata.ejb.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    // The field is static and final, so one logger with the JBoss prefix is shared by all
    // instances of the processed class. Logger and LoggerFactory are written with short names
    // here, which works only because the javarebel package was imported just above.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", ctClass));
    processNewEjb(cp, ctClass);
    processInjection(cp, ctClass);
  }

  /**
   * The JBoss 6 check is tested first, so a server that passes both checks gets the JBoss 6 body.
   * A server that passes neither check gets no jrAddNewEjb method, and this path does not add
   * JrJbossEjb3Deployment to the class.
   */
  private void processNewEjb(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    if (JbossVersionUtil.isJBoss6orNewer(cp)) {
      processNewEjbJBoss6(cp, ctClass);
    } else if (JbossVersionUtil.isJBoss51orNewer(cp)) {
      processNewEjbJBoss5(cp, ctClass);
    }
  }

  /**
   * Builds jrAddNewEjb for JBoss 5.1. Inside the source, $0 is the deployment instance and $1 is
   * the single Object argument, which is cast to a Javassist ClassFile each time it is used, so
   * callers must pass a ClassFile. The method reads the private metaData and deploymentUnit fields
   * of the superclass through reflection. It then rebuilds and merges annotation metadata,
   * recreates the endpoint maps, creates the container and deploys that container's endpoint and
   * kernel beans.
   */
  private void processNewEjbJBoss5(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Marks the deployment as a JrJbossEjb3Deployment. The same interface is added in the JBoss 6
    // branch and, when switchboard classes are present, to the superclass in processInjection.
    ctClass.addInterface(cp.get(JrJbossEjb3Deployment.class.getName()));
    // The class list holds the bean class of every existing container and then the new class,
    // loaded by name through unit's class loader. For example, three containers give a list of
    // capacity 4 with the new class last. JBoss50Creator builds metadata for all of these classes.
    // If the stored metadata is a JBossMetaDataWrapper, its private primary field is merged
    // instead. The value of the metaData field is then attached again to the top-level unit. Only
    // the container whose bean class name equals the ClassFile name is registered and deployed.
    // Exceptions in several steps are printed and execution continues.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrAddNewEjb(Object classFile) { " +
      " jrLogger.log(\"Starting deployment of new EJB: \" + ((javassist.bytecode.ClassFile) $1).getName()); " +
      " java.lang.reflect.Field metaDataF = getClass().getSuperclass().getDeclaredField(\"metaData\"); " +
      " metaDataF.setAccessible(true); " +
      " java.lang.reflect.Field deploymentUnitF = getClass().getSuperclass().getDeclaredField(\"deploymentUnit\"); " +
      " deploymentUnitF.setAccessible(true); " +
      " org.jboss.deployers.structure.spi.DeploymentUnit deployUnit = (org.jboss.deployers.structure.spi.DeploymentUnit) deploymentUnitF.get($0); " +
      " List classes = new ArrayList(ejbContainers.size() + 1); " +
      " Iterator it = ejbContainers.values().iterator(); " +
      " for (; it.hasNext(); ) { " +
      "   classes.add(((org.jboss.ejb3.Container) it.next()).getBeanClass()); " +
      " } " +
      " classes.add(unit.getClassLoader().loadClass(((javassist.bytecode.ClassFile) $1).getName())); " +
      " org.jboss.deployers.structure.spi.DeploymentUnit top = deployUnit.getTopLevel(); " +
      // add meta data
      " org.jboss.metadata.annotation.finder.DefaultAnnotationFinder annotFinder = new org.jboss.metadata.annotation.finder.DefaultAnnotationFinder(); " +
      " org.jboss.metadata.ejb.spec.EjbJarMetaData ejbJarMetaData = (org.jboss.metadata.ejb.spec.EjbJarMetaData) unit.getAttachment(org.jboss.metadata.ejb.spec.EjbJarMetaData.class.getName()); " +
      " org.jboss.metadata.ejb.jboss.JBoss50MetaData newMetaData = new org.jboss.metadata.annotation.creator.ejb.jboss.JBoss50Creator(ejbJarMetaData, deployUnit.getClassLoader(), annotFinder).create(classes); " +
      " org.jboss.metadata.ejb.jboss.JBossMetaData oldMetaData = (org.jboss.metadata.ejb.jboss.JBossMetaData) metaDataF.get($0); " +
      " if (oldMetaData instanceof org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper) { " +
      "   org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper wr = (org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper) oldMetaData;" +
      "   try { " +
      "    java.lang.reflect.Field f = org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper.class.getDeclaredField(\"primary\"); " +
      "    f.setAccessible(true); " +
      "    oldMetaData = (org.jboss.metadata.ejb.jboss.JBossMetaData) f.get(wr); " +
      "   } catch (Exception e) { e.printStackTrace(); } " +
      " } " +
      " oldMetaData.merge(newMetaData, oldMetaData); " +
      " top.removeAttachment(org.jboss.metadata.ejb.jboss.JBossMetaData.class); " +
      " top.addAttachment(org.jboss.metadata.ejb.jboss.JBossMetaData.class, ((org.jboss.metadata.ejb.jboss.JBossMetaData) metaDataF.get($0))); " +
      " org.jboss.ejb3.common.metadata.MetadataUtil.decorateEjbsWithJndiPolicy((org.jboss.metadata.ejb.jboss.JBossMetaData) metaDataF.get($0), deployUnit.getClassLoader()); " +
      // endpoint registration
      " org.jboss.deployment.MappedReferenceMetaDataResolverDeployer mrmdrd = new org.jboss.deployment.MappedReferenceMetaDataResolverDeployer(); " +
      " try { " +
      "   top.removeAttachment(\"MappedReferenceMetaDataResolverDeployer.endpointMap\"); " +
      "   top.removeAttachment(\"MappedReferenceMetaDataResolverDeployer.endpointAlternateMap\"); " +
      "   top.removeAttachment(org.jboss.deployment.spi.DeploymentEndpointResolver.class); " +
      "   mrmdrd.internalDeploy(deployUnit); " +
      "   java.lang.reflect.Field f = org.jboss.ejb3.deployers.JBoss5DeploymentScope.class.getDeclaredField(\"endpointResolver\"); " +
      "   f.setAccessible(true); " +
      "   f.set(deploymentScope, top.getAttachment(org.jboss.deployment.spi.DeploymentEndpointResolver.class)); " +
      "   endpoints = top.getAttachment(org.jboss.deployment.MappedReferenceMetaDataResolverDeployer.ENDPOINT_MAP_KEY); " +
      " } catch (Exception e) { e.printStackTrace(); } " +
      // create the container for the new bean class
      " org.jboss.ejb3.Ejb3HandlerFactory factory = org.jboss.ejb3.Ejb3HandlerFactory.getInstance($0); "+
      " deployElement(factory, (javassist.bytecode.ClassFile) $1, initialContext); " +
      " Iterator conIter = ejbContainers.values().iterator(); " +
      " while (conIter.hasNext()) {" +
      "   org.jboss.ejb3.Container con = (org.jboss.ejb3.Container) conIter.next(); " +
      "   if (((javassist.bytecode.ClassFile)$1).getName().equals(con.getBeanClass().getName())) { " +
      "    try { " +
      "     processEJBContainerMetadata(con); " +
      "     registerEJBContainer(con); " +
      "    } catch (Exception e) { e.printStackTrace(); } " +
      // deploy endpoint
      "    org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer eed = new org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer(); " +
      "    org.jboss.ejb3.endpoint.deployers.DefaultEJBIdentifier epi = new org.jboss.ejb3.endpoint.deployers.DefaultEJBIdentifier(); " +
      "    org.jboss.ejb3.endpoint.deployers.DefaultEndpointResolver epr = new org.jboss.ejb3.endpoint.deployers.DefaultEndpointResolver(); " +
      "    epr.setEJBIdentifier(epi); " +
      "    eed.setEJBIdentifier(epi); " +
      "    eed.setEndpointResolver(epr); " +
      "    Iterator bmdIter = getMetaData().getEnterpriseBeans().iterator(); "+
      "    String endpointName = epr.resolve(deployUnit, con.getEjbName()); " +
      "    String endpointMDName = org.jboss.beans.metadata.spi.BeanMetaData.class + \":\" + endpointName; " +
      "    while (bmdIter.hasNext()) { " +
      "      Object  beanMD = bmdIter.next(); " +
      "      if (beanMD instanceof org.jboss.metadata.ejb.jboss.JBossSessionBeanMetaData) { " +
      "       if (((org.jboss.metadata.ejb.jboss.JBossSessionBeanMetaData)beanMD).getName().equals(con.getEjbName()) ) { " +
      "         java.lang.reflect.Method m = org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer.class.getDeclaredMethod(\"deploy\", new Class[] { org.jboss.deployers.structure.spi.DeploymentUnit.class, org.jboss.metadata.ejb.jboss.JBossSessionBeanMetaData.class }); " +
      "         m.setAccessible(true); " +
      "         m.invoke(eed, new Object[] {deployUnit, (org.jboss.metadata.ejb.jboss.JBossSessionBeanMetaData) beanMD}); " +
      "       } " +
      "      } " +
      "    } " +
      // deploy bean metadata from kernel deployments
      "    org.jboss.deployers.vfs.deployer.kernel.KernelDeploymentDeployer$BeanMetaDataVisitor bmdv = new org.jboss.deployers.vfs.deployer.kernel.KernelDeploymentDeployer$BeanMetaDataVisitor(); " +
      "    org.jboss.kernel.spi.deployment.KernelDeployment kd = (org.jboss.kernel.spi.deployment.KernelDeployment) deployUnit.getAttachment(org.jboss.kernel.spi.deployment.KernelDeployment.class);  " +
      "    Iterator beanIt = kd.getBeans().iterator(); " +
      "    while(beanIt.hasNext()) { " +
      "      org.jboss.beans.metadata.spi.BeanMetaData bmd = (org.jboss.beans.metadata.spi.BeanMetaData) beanIt.next(); " +
      "      org.jboss.beans.metadata.spi.BeanMetaData bmdEndpoint = deployUnit.getAttachment(endpointMDName); " +
      "      if (con.getObjectName().toString().equals(bmd.getName())) { " +
      "       try { bmdv.deploy(deployUnit, bmd); bmdv.deploy(deployUnit, bmdEndpoint); } catch (Exception e) {e.printStackTrace();} " +
      "      }" +
      "    }  " +
      // deploy bean metadata internally
      "    org.jboss.ejb3.deployers.JBossASKernel ka = (org.jboss.ejb3.deployers.JBossASKernel) kernelAbstraction; " +
      "    java.lang.reflect.Field kernelF = org.jboss.ejb3.deployers.JBossASKernel.class.getDeclaredField(\"kernel\"); " +
      "    kernelF.setAccessible(true); " +
      "    org.jboss.kernel.Kernel k = (org.jboss.kernel.Kernel) kernelF.get(ka); " +
      "    org.jboss.deployers.vfs.deployer.kernel.BeanMetaDataDeployer bmdd = new org.jboss.deployers.vfs.deployer.kernel.BeanMetaDataDeployer(k); " +
      "    if (con instanceof org.jboss.ejb3.stateless.StatelessContainer) { " +
      "     ((org.jboss.ejb3.stateless.StatelessContainer) con).setTimerServiceFactory(new org.jboss.as.ejb3.timerservice.JBossTimerServiceFactory()); " +
      "    } " +
      "    Iterator beanIt2 = kd.getBeans().iterator(); " +
      "    while(beanIt2.hasNext()) { " +
      "      org.jboss.beans.metadata.spi.BeanMetaData bmd = (org.jboss.beans.metadata.spi.BeanMetaData) beanIt2.next(); " +
      "      org.jboss.beans.metadata.spi.BeanMetaData bmdEndpoint = deployUnit.getAttachment(endpointMDName); " +
      "      if (con.getObjectName().toString().equals(bmd.getName())) { " +
      "       try { bmdd.deploy(deployUnit, bmd); bmdd.deploy(deployUnit, bmdEndpoint); } catch (Exception e) {e.printStackTrace();} " +
      "      }" +
      "    }  " +
      "   jrLogger.echo(\"Deployed new EJB: \" + con.getObjectName());  "+
      "  }" +
      " }" +
      "}",
    ctClass));
}
  
  /**
   * Builds jrAddNewEjb for JBoss 6. It starts like the JBoss 5.1 body, but takes the unit from
   * jbossUnit and also merges the new metadata into the unit's JBossMetaData attachment. It then
   * runs EJBsDeployer and creates the container, and finds the component unit named after
   * JBossEnterpriseBeanMetaData plus the EJB name. For example, an EJB named OrderBean gives
   * "org.jboss.metadata.ejb.jboss.JBossEnterpriseBeanMetaData.OrderBean". A fixed chain of
   * deployers then runs on that component or on the whole unit.
   */
  private void processNewEjbJBoss6(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrJbossEjb3Deployment.class.getName()));
    // Four steps are bracketed by RedeployMonitor.enter and exit in try/finally, so exit runs even
    // when a deploy call throws: the switchboard deployer, Ejb3DeploymentDeployer, the bean
    // instantiator deployer and the final bean metadata pass. The two early returns, taken when no
    // component is found or when JNDIEnvironmentProcessorUtil returns null, happen after earlier
    // deployers have already run. The last loop is breadth-first: a unit with components A and B,
    // where A has A1, is deployed in the order unit, A, B, A1.
    String methodBody =
      "public void jrAddNewEjb(Object classFile) { " +
      " jrLogger.log(\"Starting deployment of new EJB: \" + ((javassist.bytecode.ClassFile) $1).getName()); " +
      " java.lang.reflect.Field metaDataF = getClass().getSuperclass().getDeclaredField(\"metaData\"); " +
      " metaDataF.setAccessible(true); " +
      " org.jboss.deployers.structure.spi.DeploymentUnit deployUnit = jbossUnit; " +
      " List classes = new ArrayList(ejbContainers.size() + 1); " +
      " Iterator it = ejbContainers.values().iterator(); " +
      " for (; it.hasNext(); ) { " +
      "   classes.add(((org.jboss.ejb3.Container) it.next()).getBeanClass()); " +
      " } " +
      " classes.add(unit.getClassLoader().loadClass(((javassist.bytecode.ClassFile) $1).getName())); " +
      " org.jboss.deployers.structure.spi.DeploymentUnit top = deployUnit.getTopLevel(); " +
      // add meta data
      " org.jboss.metadata.annotation.finder.DefaultAnnotationFinder annotFinder = new org.jboss.metadata.annotation.finder.DefaultAnnotationFinder(); " +
      " org.jboss.metadata.ejb.spec.EjbJarMetaData ejbJarMetaData = (org.jboss.metadata.ejb.spec.EjbJarMetaData) unit.getAttachment(org.jboss.metadata.ejb.spec.EjbJarMetaData.class.getName()); " +
      " org.jboss.metadata.ejb.jboss.JBoss50MetaData newMetaData = new org.jboss.metadata.annotation.creator.ejb.jboss.JBoss50Creator(ejbJarMetaData, deployUnit.getClassLoader(), annotFinder).create(classes); " +
      " org.jboss.metadata.ejb.jboss.JBossMetaData oldMetaData = (org.jboss.metadata.ejb.jboss.JBossMetaData) metaDataF.get($0); " +
      " if (oldMetaData instanceof org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper) { " +
      "   org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper wr = (org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper) oldMetaData;" +
      "   try { " +
      "    java.lang.reflect.Field f = org.jboss.metadata.ejb.jboss.JBossMetaDataWrapper.class.getDeclaredField(\"primary\"); " +
      "    f.setAccessible(true); " +
      "    oldMetaData = (org.jboss.metadata.ejb.jboss.JBossMetaData) f.get(wr); " +
      "   } catch (Exception e) { e.printStackTrace(); } " +
      " } " +
      " oldMetaData.merge(newMetaData, oldMetaData); " +
      " org.jboss.metadata.ejb.jboss.JBossMetaData ejbMetaData = (org.jboss.metadata.ejb.jboss.JBossMetaData)deployUnit.getAttachment(JBossMetaData.class); "+
      " ejbMetaData.merge(newMetaData, ejbMetaData); " +
      // endpoint registration
      " org.jboss.deployment.MappedReferenceMetaDataResolverDeployer mrmdrd = new org.jboss.deployment.MappedReferenceMetaDataResolverDeployer(); " +
      " try { " +
      "   top.removeAttachment(\"MappedReferenceMetaDataResolverDeployer.endpointMap\"); " +
      "   top.removeAttachment(\"MappedReferenceMetaDataResolverDeployer.endpointAlternateMap\"); " +
      "   top.removeAttachment(org.jboss.deployment.spi.DeploymentEndpointResolver.class); " +
      "   mrmdrd.internalDeploy(deployUnit); " +
      "   java.lang.reflect.Field f = org.jboss.ejb3.deployers.JBoss5DeploymentScope.class.getDeclaredField(\"endpointResolver\"); " +
      "   f.setAccessible(true); " +
      "   f.set(deploymentScope, top.getAttachment(org.jboss.deployment.spi.DeploymentEndpointResolver.class)); " +
      "   endpoints = top.getAttachment(org.jboss.deployment.MappedReferenceMetaDataResolverDeployer.ENDPOINT_MAP_KEY); " +
      " } catch (Exception e) { e.printStackTrace(); } " +
      // deploy session beans
      " (new org.jboss.ejb3.deployers.EJBsDeployer()).deploy(deployUnit); " +
      " org.jboss.deployers.structure.spi.DeploymentUnit compDU = null; " +
      " String newEjbName = null; " +
      // create the container for the new bean class and find its component unit
      " org.jboss.ejb3.Ejb3HandlerFactory factory = org.jboss.ejb3.Ejb3HandlerFactory.getInstance($0); "+
      " deployElement(factory, (javassist.bytecode.ClassFile) $1, initialContext); " +
      " Iterator conIter = ejbContainers.values().iterator(); " +
      " while (conIter.hasNext()) {" +
      "   org.jboss.ejb3.Container con = (org.jboss.ejb3.Container) conIter.next(); " +
      "   if (((javassist.bytecode.ClassFile)$1).getName().equals(con.getBeanClass().getName())) { " +
      "    newEjbName = con.getObjectName().toString(); " +
      "    String compName = org.jboss.metadata.ejb.jboss.JBossEnterpriseBeanMetaData.class.getName() + \".\" + con.getEjbName(); " +
      "    compDU = deployUnit.getComponent(compName); " +
      "    break; " +
      "   } " +
      " } " +
      " if (compDU == null) { " +
      "  jrLogger.log(\"Failed to deploy new EJB (no component).\"); " +
      "  return; " +
      " } " +
      " (new org.jboss.ejb3.metadata.deployers.JBossMetaDataResolvedJNDINameDeployer()).deploy(compDU); " +
      // deploy endpoint
      " { " +
      "   org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer eed = new org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer(); " +
      "   org.jboss.ejb3.endpoint.deployers.DefaultEJBIdentifier epi = new org.jboss.ejb3.endpoint.deployers.DefaultEJBIdentifier(); " +
      "   org.jboss.ejb3.endpoint.deployers.DefaultEndpointResolver epr = new org.jboss.ejb3.endpoint.deployers.DefaultEndpointResolver(); " +
      "   epr.setEJBIdentifier(epi); " +
      "   eed.setEJBIdentifier(epi); " +
      "   eed.setEndpointResolver(epr); " +
      "   eed.deploy(deployUnit); " +
      " } " +
      " (new org.jboss.ejb3.nointerface.impl.deployers.EJB3NoInterfaceDeployer()).deploy(compDU); " +
      " (new org.jboss.injection.mc.deployer.InjectionManagerDeployer()).deploy(compDU); " +
      " org.jboss.as.naming.javaee.NamingJavaEEComponentInformer informer = new org.jboss.as.naming.javaee.NamingJavaEEComponentInformer(); " +
      " org.jboss.switchboard.mc.JndiEnvironmentProcessor jndiEnvProcessor = " +
      "   (org.jboss.switchboard.mc.JndiEnvironmentProcessor)(" + JNDIEnvironmentProcessorUtil.class.getName() + ".getInstance()); " +
      " if (jndiEnvProcessor == null) { " +
      "  jrLogger.log(\"Failed to deploy new EJB (no jndi environment processor).\"); " +
      "  return; " +
      " } " +
      " " + RedeployMonitor.class.getName() + ".enter(); " +
      " try { " +
      " org.jboss.switchboard.mc.deployer.EJBEnvironmentSwitchBoardDeployer esbd = new org.jboss.switchboard.mc.deployer.EJBEnvironmentSwitchBoardDeployer(informer); " +
      " esbd.setJNDIEnvironmentProcessor(jndiEnvProcessor); " +
      " esbd.deploy(compDU); " +
      " } " +
      " finally { " +
      " " + RedeployMonitor.class.getName() + ".exit(); " +
      " } " +
      " " + RedeployMonitor.class.getName() + ".enter(); " +
      " try { " +
      " (new org.jboss.ejb3.deployers.Ejb3DeploymentDeployer()).deploy(deployUnit); " +
      " } " +
      " finally { " +
      " " + RedeployMonitor.class.getName() + ".exit(); " +
      " } " +
      " (new org.jboss.ejb3.jndi.deployers.EJBBinderDeployer(informer)).deploy(compDU); " +
      " (new org.jboss.reloaded.naming.deployers.ComponentNamingDeployer(informer)).deploy(compDU); " +
      " org.jboss.ejb3.deployers.JBossASKernel ka = (org.jboss.ejb3.deployers.JBossASKernel) kernelAbstraction; " +
      " java.lang.reflect.Field kernelF = org.jboss.ejb3.deployers.JBossASKernel.class.getDeclaredField(\"kernel\"); " +
      " kernelF.setAccessible(true); " +
      " org.jboss.kernel.Kernel k = (org.jboss.kernel.Kernel) kernelF.get(ka); " +
      " org.jboss.deployers.vfs.deployer.kernel.BeanMetaDataDeployer bmdd = new org.jboss.deployers.vfs.deployer.kernel.BeanMetaDataDeployer(k); " +
      " org.jboss.ejb3.instantiator.impl.Ejb31SpecBeanInstantiator instantiator = new org.jboss.ejb3.instantiator.impl.Ejb31SpecBeanInstantiator(); " +
      " " + RedeployMonitor.class.getName() + ".enter(); " +
      " try { " +
      " (new org.jboss.weld.integration.instantiator.RedirectingBeanInstantiatorDeployer(instantiator, k, informer)).deploy(deployUnit); " +
      " } " +
      " finally { " +
      " " + RedeployMonitor.class.getName() + ".exit(); " +
      " } " +
      " (new org.jboss.deployers.vfs.deployer.kernel.KernelDeploymentDeployer()).deploy(deployUnit); " +
      " " + RedeployMonitor.class.getName() + ".enter(); " +
      " try { " +
      " LinkedList list = new LinkedList(); " +
      " list.add(deployUnit); " +
      " while (!list.isEmpty()) { " +
      "  org.jboss.deployers.structure.spi.DeploymentUnit du = (org.jboss.deployers.structure.spi.DeploymentUnit) list.removeFirst(); " +
      "  list.addAll(du.getComponents()); " +
      "  bmdd.deploy(du); " +
      " } " +
      " } " +
      " finally { " +
      " " + RedeployMonitor.class.getName() + ".exit(); " +
      " } " +
      " jrLogger.echo(\"Deployed new EJB: \" + newEjbName); " +
      "} ";
    // Compilation happens here against ctClass, so any name in the source that cannot be resolved
    // raises CannotCompileException out of process. The reference to jrLogger compiles only
    // because process added that field earlier.
    ctClass.addMethod(CtNewMethod.make(methodBody, ctClass));
}
  
  /**
   * Runs only when the ClassPool can see the switchboard JndiEnvironmentProcessor; otherwise the
   * class is left without these hooks. When it runs, it adds a trimmed copy of
   * registerEJBContainer, the jrFixMetadata method and the jrReinitialize method, which calls that
   * copy. It also puts JrJbossEjb3Deployment on the superclass.
   */
  private void processInjection(ClassPool cp, CtClass ctClass) throws NotFoundException,
                                                                          CannotCompileException {
    try {
      // The lookup only tests whether the class is present, and its result is discarded.
      // getCachingPolicy checks the same class name, so the cache key matches the outcome of this
      // test.
      cp.get("org.jboss.switchboard.mc.JndiEnvironmentProcessor");
    } catch (NotFoundException e) {
      return; // no switchboard support available
    }
    ctClass.addInterface(cp.get(JrEjb3Deployment.class.getName()));
    // getDeclaredMethod throws NotFoundException when the processed class does not declare
    // registerEJBContainer itself, and that exception propagates out of process.
    CtMethod m = ctClass.getDeclaredMethod("registerEJBContainer");
    // The copy is made with no class map and under a new name, so the original
    // registerEJBContainer stays untouched and normal deployment still goes through it.
    CtMethod copyMethod = CtNewMethod.copy(m, "__registerEJBContainer", ctClass, null);
    // The ExprEditor visits every method call in the copied body before the copy is added to the
    // class.
    copyMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Calls are matched only by method name. Every call named registerEJBContainer in the
        // copy, whatever its receiver or overload, becomes an empty statement, while calls to all
        // other methods still run.
        if ("registerEJBContainer".equals(m.getMethodName())) {
          m.replace("{}");
        }
      }
    });
    // The copy has to be in the class before jrReinitialize is compiled below, because that source
    // calls __registerEJBContainer by name.
    ctClass.addMethod(copyMethod);
    // Both parameters are Object and are cast inside, so callers must pass an EJBContainer and a
    // switchboard JndiEnvironmentProcessor. The method first clears the bean's annotated EJB
    // references in jbossUnit's JBossMetaData, then reruns the annotation and merge deployers,
    // which may attach a new JBossMetaData. From that fresh attachment it copies the references
    // into the container's environment group and computes the ENC bindings. It then resets the
    // container's switchboard, adds the bindings and starts it again. A missing metadata, bean or
    // refs group skips only the step that needs it.
    ctClass.addMethod(CtNewMethod.make("public void jrFixMetadata(Object container, Object jndiEnvironmentProcessor) {" +
    " org.jboss.ejb3.EJBContainer c = (org.jboss.ejb3.EJBContainer)container;" +
    " org.jboss.switchboard.mc.JndiEnvironmentProcessor jep = (org.jboss.switchboard.mc.JndiEnvironmentProcessor)jndiEnvironmentProcessor;" +
    " JBossMetaData origMetaData = (JBossMetaData)this.jbossUnit.getAttachment(JBossMetaData.class);" +
    " if (origMetaData != null) { " +
    "  JBossEnterpriseBeanMetaData ebmd = origMetaData.getEnterpriseBean(c.getEjbName());" +
    "  if (ebmd != null) { " +
    "   AnnotatedEJBReferencesMetaData amd = ebmd.getAnnotatedEjbReferences();" +
    "   if (amd != null) { " +
    "    amd.clear();" +
    "   } " +
    "  }" +
    " }" +
    " org.jboss.deployment.OptAnnotationMetaDataDeployer d1 = new org.jboss.deployment.OptAnnotationMetaDataDeployer();" +
    " d1.deploy(this.jbossUnit); " +
    " org.jboss.ejb.deployers.MergedJBossMetaDataDeployer d2 = new org.jboss.ejb.deployers.MergedJBossMetaDataDeployer();" +
    " d2.deploy(this.jbossUnit); " +
    " JBossMetaData currentMetaData = (JBossMetaData)this.jbossUnit.getAttachment(JBossMetaData.class);" +
    " if (currentMetaData != null && c.getXml() != null && c.getXml().getJndiEnvironmentRefsGroup() != null) { " +
    "  JBossEnterpriseBeanMetaData ebmd = currentMetaData.getEnterpriseBean(c.getEjbName());" +
    "  if (ebmd != null && ebmd.getAnnotatedEjbReferences() != null) { " +
    "   ((JBossEnvironmentRefsGroupMetaData)c.getXml().getJndiEnvironmentRefsGroup()).setAnnotatedEjbReferences(ebmd.getAnnotatedEjbReferences());" +
    "   org.jboss.switchboard.spi.JndiEnvironment jndiEnv = new org.jboss.switchboard.jbmeta.javaee.environment.JndiEnvironmentMetadata(ebmd);" +
    "   Map resources = new HashMap();" +
    "   resources.putAll(jep.process(this.jbossUnit, jndiEnv));" +
    "   org.jboss.switchboard.mc.SwitchBoardImpl sb = (org.jboss.switchboard.mc.SwitchBoardImpl)getSwitchBoardBarrier(c);" +
    "   (("+ JrReinitialize.class.getName() +")sb).jrReinitialize();" +
    "   sb.addENCBinding(resources);" +
    "   sb.start(); " +
    "  }" +
    " }" +
    "}",
    ctClass));
    // Here the superclass gains the interface, while jrReinitialize below is added to ctClass.
    // jrGetInitialClassLoader must be resolvable from ctClass when this source compiles, or
    // CannotCompileException is thrown.
    ctClass.getSuperclass().addInterface(cp.get(JrJbossEjb3Deployment.class.getName()));
    // When jrGetInitialClassLoader returns a loader, it becomes the thread's context class loader
    // while the trimmed registration copy runs, and the previous loader is restored in finally,
    // even if registration throws. When it returns null, the current context loader is used and
    // nothing is restored. MiscUtil is resolved through the packages imported in process.
    ctClass.addMethod(CtNewMethod.make("public void jrReinitialize(Object container) {" +
      "ClassLoader cl = jrGetInitialClassLoader();" +
      "boolean hasCl = cl != null;" +
      "ClassLoader old = hasCl ? MiscUtil.setContextClassLoader(cl) : null;" +
      "try {" +
      "__registerEJBContainer((org.jboss.ejb3.Container)container);" +
      "} finally {" +
      "if (hasCl) {" +
      "MiscUtil.setContextClassLoader(old);" +
      "}" +
      "}" +
      "}", ctClass));
  }

  /**
   * Builds the cache key from the same three checks that steer process: JBoss 6, JBoss 5.1 and
   * switchboard presence. For example, a 5.1 server without switchboard gives false, true, false,
   * which matches the branch that adds only the JBoss 5.1 jrAddNewEjb and skips the injection
   * hooks.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] {
      JbossVersionUtil.isJBoss6orNewer(cp),
      JbossVersionUtil.isJBoss51orNewer(cp),
      JavassistUtil.hasClass(cp, "org.jboss.switchboard.mc.JndiEnvironmentProcessor")
    });
  }
}
