/*
 * Sets up a module naming store for application "app", module "web". The unit's first processor
 * attaches a matching EE module description, empty component JNDI dependencies and the WAR type.
 * The server's InApplicationClientBindingProcessor with false then installs a binder for
 * "InAppClientContainer". Reloads run the processor with true. While the first binder is
 * registered, it is kept and the lookup still gives false; once its state cleaner has removed it,
 * the reload's new binder binds true.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import javax.naming.CompositeName;

import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.naming.InApplicationClientBindingProcessor;
import org.jboss.as.ee.structure.DeploymentType;
import org.jboss.as.ee.structure.DeploymentTypeMarker;
import org.jboss.as.naming.ServiceBasedNamingStore;
import org.jboss.as.naming.deployment.ContextNames;
import org.jboss.as.naming.service.NamingStoreService;
import org.jboss.as.server.deployment.Attachments;
import org.jboss.msc.service.ServiceContainer;
import org.jboss.msc.service.ServiceController;
import org.jboss.msc.service.ServiceName;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.ejb.JrReRegister;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleanerProvider;

/**
 * During a reload the server's binding processor skips the binder services that exist, and
 * a binder that replaces one set aside binds its name again.
 */
public class NamingRebindTest {

  @Test
  public void aReloadedBindingProcessorSkipsLiveBindersAndRebindsReplacedOnes() throws Exception {
    ServiceContainer container = ServiceContainer.Factory.create("naming");
    // The names match the EEModuleDescription below, so the binding processor binds into this
    // context; the NamingStoreService gives the binder a store to write to.
    ServiceName module = ContextNames.contextServiceNameOfModule("app", "web");
    container.addService(module, new NamingStoreService()).install();
    MscDeployment deployment = new MscDeployment(container, "naming", context -> {
      context.getDeploymentUnit().putAttachment(org.jboss.as.ee.component.Attachments.EE_MODULE_DESCRIPTION,
          new EEModuleDescription("app", "web", "app", false));
      context.getDeploymentUnit().putAttachment(Attachments.COMPONENT_JNDI_DEPENDENCIES, new HashMap<>());
      DeploymentTypeMarker.setType(DeploymentType.WAR, context.getDeploymentUnit());
    }, new InApplicationClientBindingProcessor(false));
    // The module service's value is the naming store that lookups below read from.
    ServiceBasedNamingStore store = (ServiceBasedNamingStore) container.getService(module).getValue();
    CompositeName name = new CompositeName("InAppClientContainer");
    ServiceController<?> binder = container.getService(module.append("InAppClientContainer"));
    // The patched server wraps the binder service so that it is a JrReRegister.
    assertTrue(binder.getService() instanceof JrReRegister);
    assertEquals(false, store.lookup(name));

    deployment.reload(new InApplicationClientBindingProcessor(true));
    // The same controller is still registered, so the reload skipped the live binder instead of
    // installing another.
    assertSame(binder, container.getService(module.append("InAppClientContainer")));
    assertEquals(false, store.lookup(name));

    // Once its state cleaner has set the binder aside, the new binder binds the name still bound
    ((JrStateCleanerProvider) binder).getJrStateCleaner().clean();
    deployment.reload(new InApplicationClientBindingProcessor(true));
    assertEquals(true, store.lookup(name));
  }
}
