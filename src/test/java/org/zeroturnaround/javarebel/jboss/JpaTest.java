/*
 * Tests two effects on jipijapa's JPA integration: the Hibernate bootstrap finds entity classes in
 * the rebel.xml source directory mapped to a persistence unit's root and watches the paths it
 * found, and PersistenceUnitServiceHandler does not read the persistence units of a deployment
 * whose reload is in progress. Persistence unit metadata is a proxy that answers a fixed set of
 * getters and records every method name in calls, so the second test can tell whether the handler
 * read the unit by looking for getProperties.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.spi.PersistenceUnitTransactionType;

import org.hibernate.jpa.boot.internal.EntityManagerFactoryBuilderImpl;
import org.jboss.as.jpa.config.PersistenceUnitMetadataHolder;
import org.jboss.as.jpa.hibernate.HibernateArchiveScanner;
import org.jboss.as.jpa.hibernate.TwoPhaseBootstrapImpl;
import org.jboss.as.jpa.processor.PersistenceUnitServiceHandler;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.JPADeploymentMarker;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.modules.ModuleFinder;
import org.jboss.modules.ModuleLoader;
import org.jboss.modules.ModuleSpec;
import org.jboss.vfs.VFS;
import org.jipijapa.plugin.spi.PersistenceUnitMetadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * The Hibernate 6 bootstrap of jipijapa scans the rebel.xml sources and watches what it
 * scanned; persistence units are not deployed again during a reload.
 */
public class JpaTest {

  @Entity
  public static class Item {
    @Id
    long id;
  }

  @TempDir
  Path tmp;

  private final List<String> calls = new ArrayList<String>();

  /** A persistence unit, not managed by the container, rooted at the given directory. */
  private PersistenceUnitMetadata unit(URL root) {
    Properties properties = new Properties();
    properties.setProperty("jboss.as.jpa.managed", "false");
    return (PersistenceUnitMetadata) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PersistenceUnitMetadata.class}, (proxy, method, args) -> {
          calls.add(method.getName());
          switch (method.getName()) {
            case "getPersistenceUnitName": return "pu";
            case "getPersistenceUnitRootUrl": return root;
            case "getClassLoader": return JpaTest.class.getClassLoader();
            case "getTransactionType": return PersistenceUnitTransactionType.RESOURCE_LOCAL;
            case "getProperties": return properties;
            case "excludeUnlistedClasses": return false;
            case "getManagedClassNames": case "getMappingFileNames": case "getJarFileUrls": return Collections.emptyList();
            // Any other method returns null; one with a primitive return type would then make the
            // proxy throw NullPointerException.
            default: return null;
          }
        });
  }

  @Test
  public void theBootstrapScansTheRebelSourcesAndWatchesWhatItScanned() throws Exception {
    // The root directory stays empty, so classes can reach the scan only through the rebel source.
    File root = tmp.resolve("app.jar").toFile();
    root.mkdirs();
    // Resource path of the class file, e.g. org/zeroturnaround/javarebel/jboss/JpaTest$Item.class
    // for the nested entity.
    String path = Item.class.getName().replace('.', '/') + ".class";
    File item = tmp.resolve("classes").resolve(path).toFile();
    item.getParentFile().mkdirs();
    // The compiled Item bytes are copied from the test class path to the same relative path under
    // classes.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
      Files.copy(in, item.toPath());
    }
    // The same VFS URL is mapped to the rebel source and given to the persistence unit, which lets
    // the two be matched.
    URL rootUrl = VFS.getChild(root.toURI()).toURL();
    RebelXmlIntegrationFactory.getInstance().setRebelClassPathSources(rootUrl, new RebelSource(tmp.resolve("classes").toFile()));

    // The scanner that jipijapa's adaptor gives Hibernate
    Map<String, Object> settings = new HashMap<String, Object>();
    settings.put("hibernate.archive.scanner", new HibernateArchiveScanner());
    // No other call follows, so the scan checked below happens while the bootstrap is constructed.
    TwoPhaseBootstrapImpl bootstrap = new TwoPhaseBootstrapImpl(unit(rootUrl), settings);

    Field builder = TwoPhaseBootstrapImpl.class.getDeclaredField("entityManagerFactoryBuilder");
    builder.setAccessible(true);
    // The only annotated class is Item, which exists only in the rebel source, not in the empty
    // root.
    assertEquals("[" + Item.class.getName() + "]",
        ((EntityManagerFactoryBuilderImpl) builder.get(bootstrap)).getManagedResources().getAnnotatedClassNames().toString());
    // The bootstrap is also a WatchableBuilder; its watcher holds the class file path relative to
    // the source, the same path as above.
    assertEquals("[" + path + "]", ((WatchableBuilder) bootstrap).getWatcher().getPaths().toString());
  }

  @Test
  public void thePersistenceUnitsAreHiddenDuringAReload() throws Exception {
    JrDeploymentUnit unit = Deployments.start("jpa.jar");
    DeploymentUnit du = (DeploymentUnit) unit;
    // The deployment root is the temp directory, carrying one unmanaged unit whose root URL is
    // null.
    ResourceRoot root = new ResourceRoot(VFS.getChild(tmp.toUri()), null);
    root.putAttachment(PersistenceUnitMetadataHolder.PERSISTENCE_UNITS,
        new PersistenceUnitMetadataHolder(Collections.singletonList(unit(null))));
    du.putAttachment(Attachments.DEPLOYMENT_ROOT, root);
    // A loader that builds an empty spec for any name gives the unit a module called
    // deployment.jpa.jar.
    du.putAttachment(Attachments.MODULE, new ModuleLoader(new ModuleFinder() {
      public ModuleSpec findModule(String name, ModuleLoader delegateLoader) {
        return ModuleSpec.build(name).create();
      }
    }).loadModule("deployment.jpa.jar"));
    JPADeploymentMarker.mark(du);
    // The phase context answers only getDeploymentUnit; every other call returns null.
    DeploymentPhaseContext context = (DeploymentPhaseContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {DeploymentPhaseContext.class}, (proxy, method, args) -> method.getName().equals("getDeploymentUnit") ? unit : null);
    try {
      PersistenceUnitServiceHandler.deploy(context, false, null);
      // A normal deploy reads the unit's properties, which the recorded getProperties call shows.
      assertTrue(calls.contains("getProperties"));

      // Cleared so the next check sees only calls made by the deploy during the reload.
      calls.clear();
      JBossReloader.getApplication(unit).setReloadInProgress(true);
      PersistenceUnitServiceHandler.deploy(context, false, null);
      // No getProperties call means the handler left the unit unread while the reload was in
      // progress.
      assertFalse(calls.contains("getProperties"));
    }
    finally {
      // In finally, so a failed assertion still undeploys the unit.
      Deployments.undeploy(unit);
    }
  }
}
