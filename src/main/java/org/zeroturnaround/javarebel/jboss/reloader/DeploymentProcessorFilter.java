/*
 * Decides whether a deployment unit processor may be run again, judged only by the runtime class
 * name of the object passed in. A name passes when it is not in the exact-name blacklist and
 * either starts with one of the whitelisted prefixes or appears in the exact-name whitelist, so
 * the blacklist overrides both allow rules. The three collections are static constants, and
 * isRerunAllowed reads them through the match helper, logging each rejection at trace level.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class DeploymentProcessorFilter {

  private static final Logger log = LoggerFactory.getLogger("JBoss-EJB");

  /**
   * The argument must be non-null, since getClass on null throws NullPointerException; nested
   * classes are compared by their binary name, with '$' separators.
   */
  public static boolean isRerunAllowed(Object deploymentUnitProcessor) {
    String name = deploymentUnitProcessor.getClass().getName();
    // Example: org.jboss.as.ee.naming.ModuleContextProcessor starts with the org.jboss.as.ee
    // prefix but is blacklisted, so the result is false;
    // org.jboss.as.jpa.processor.JPAAnnotationProcessor matches no prefix but is in the whitelist,
    // so the result is true.
    boolean result = !blacklist.contains(name) && (match(whitelistPrefixes, name) || whitelist.contains(name));
    if (!result) {
      log.trace("Skip for re-run {}", name);
    }
    return result;
  }

  /**
   * Plain string prefix test, scanned in list order and returning at the first hit; an empty list
   * yields false.
   */
  private static boolean match(List<String> prefixes, String value) {
    for (String prefix : prefixes) {
      if (value.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Prefixes that admit every processor whose class name begins with them, unless that exact name
   * is blacklisted.
   */
  private static final List<String> whitelistPrefixes = Arrays.asList(
    // EE
    "org.jboss.as.ee",
    // EJB
    "org.jboss.as.ejb3",
    // JAX-WS
    "org.jboss.as.webservices.deployers",
    // Undertow
    "org.wildfly.extension.undertow.deployment"
  );

  /**
   * Exact class names admitted in addition to the prefix rule; a HashSet gives constant-time
   * lookup.
   */
  private static final Set<String> whitelist = new HashSet<String>(Arrays.asList(
    // JSF
    "org.jboss.as.jsf.deployment.JSFManagedBeanProcessor",
    "org.jboss.as.web.deployment.jsf.JsfManagedBeanProcessor",
    // Web
    "org.jboss.as.web.deployment.ServletContainerInitializerDeploymentProcessor",
    // JPA
    "org.jboss.as.jpa.processor.JPAInterceptorProcessor",
    "org.jboss.as.jpa.processor.JPAAnnotationProcessor",
    "org.jboss.as.jpa.processor.JPAAnnotationParseProcessor",
    "org.jboss.as.jpa.processor.PersistenceRefProcessor",
    "org.jboss.as.jpa.processor.PersistenceUnitDeploymentProcessor",
    "org.jboss.as.jpa.processor.PersistenceBeginInstallProcessor",
    "org.jboss.as.jpa.processor.PersistenceCompleteInstallProcessor",
    // CDI
    "org.jboss.as.weld.deployment.processors.BeanArchiveProcessor",
    "org.jboss.as.weld.deployment.processors.WeldComponentIntegrationProcessor",
    // annotation
    "org.jboss.as.server.deployment.annotation.CompositeIndexProcessor",
    "org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor",
    // web
    "org.jboss.as.web.deployment.component.WebComponentProcessor",
    "org.jboss.as.web.deployment.WarMetaDataProcessor",
    "org.jboss.as.web.deployment.WebParsingDeploymentProcessor",
    "org.jboss.as.web.deployment.WarAnnotationDeploymentProcessor",
    "org.jboss.as.web.deployment.WarDeploymentProcessor",
    // some other
    "org.jboss.as.connector.deployers.datasource.DefaultDataSourceBindingProcessor",
    "org.jboss.as.messaging.deployment.DefaultJMSConnectionFactoryBindingProcessor",
    "org.wildfly.extension.messaging.activemq.deployment.DefaultJMSConnectionFactoryBindingProcessor",
    // JSF and JAX-RS
    "org.jboss.as.jsf.deployment.JSFComponentProcessor",
    "org.jboss.as.jaxrs.deployment.JaxrsAnnotationProcessor",
    "org.jboss.as.jaxrs.deployment.JaxrsIntegrationProcessor",
    "org.jboss.as.jaxrs.deployment.JaxrsScanningProcessor"
  ));

  /**
   * Exact class names that are never rerun, even when they fall under a whitelisted prefix,
   * because isRerunAllowed tests this set first.
   */
  private static final Set<String> blacklist = new HashSet<String>(Arrays.asList(
    // EE
    "org.jboss.as.ee.component.deployers.ApplicationClassesAggregationProcessor",
    "org.jboss.as.ee.component.deployers.DefaultBindingsConfigurationProcessor",
    "org.jboss.as.ee.component.deployers.EEModuleInitialProcessor",
    // EJB
    "org.jboss.as.ejb3.deployment.processors.CacheDependenciesProcessor",
    "org.jboss.as.ejb3.deployment.processors.EJBClientDescriptorMetaDataProcessor",
    "org.jboss.as.ejb3.deployment.processors.EjbClientContextSetupProcessor",
    "org.jboss.as.ejb3.deployment.processors.security.JaccEjbDeploymentProcessor",
    "org.jboss.as.ee.naming.ModuleContextProcessor",
    "org.jboss.as.ee.naming.ApplicationContextProcessor",
    // concurrency
    "org.jboss.as.ee.concurrent.deployers.EEConcurrentContextProcessor",
    "org.jboss.as.ee.structure.EarStructureProcessor",
    // Undertow
    "org.wildfly.extension.undertow.deployment.ExternalTldParsingDeploymentProcessor",
    "org.wildfly.extension.undertow.deployment.SharedSessionManagerDeploymentProcessor",
    "org.wildfly.extension.undertow.deployment.UndertowDependencyProcessor",
    "org.wildfly.extension.undertow.deployment.UndertowJSRWebSocketDeploymentProcessor",
    "org.wildfly.extension.undertow.deployment.WarStructureDeploymentProcessor"
  ));
}
