/*
 * Deploys a unit that already holds one component, "other", and gives it an annotation index that
 * contains the managed bean Greeter. Two changes of Greeter then each run a reload. After each one
 * the application description must hold exactly one "greeter" entry and no "other" entry, while
 * the module description ends with both components.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import jakarta.annotation.ManagedBean;

import org.jboss.as.ee.component.Attachments;
import org.jboss.as.ee.component.ComponentDescription;
import org.jboss.as.ee.component.EEApplicationDescription;
import org.jboss.as.ee.component.EEModuleDescription;
import org.jboss.as.ee.component.deployers.EEResourceReferenceProcessorRegistry;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.as.server.deployment.annotation.CompositeIndex;
import org.jboss.jandex.Index;
import org.jboss.vfs.VirtualFile;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * During a reload the re-run ManagedBeanAnnotationProcessor adds a new component to the
 * patched EEModuleDescription, and the re-run ComponentAggregationProcessor hands only that one on to
 * the patched EEApplicationDescription, replacing its entry of the last reload.
 */
public class EjbNewComponentsTest {

  @ManagedBean("greeter")
  public static class Greeter {
  }

  @Test
  public void aReloadAddsANewComponentAndReplacesItsEntryOnTheNextReload() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-new.war").getDeploymentUnit();
    EEModuleDescription module = unit.getAttachment(Attachments.EE_MODULE_DESCRIPTION);
    EEApplicationDescription application = unit.getAttachment(Attachments.EE_APPLICATION_DESCRIPTION);
    VirtualFile root = unit.getAttachment(org.jboss.as.server.deployment.Attachments.DEPLOYMENT_ROOT).getRoot();
    // Added before the reload; it must stay in the module but never be handed on to the
    // application.
    module.addComponent(new ComponentDescription("other", Object.class.getName(), module, unit.getServiceName()));
    unit.putAttachment(Attachments.RESOURCE_REFERENCE_PROCESSOR_REGISTRY, new EEResourceReferenceProcessorRegistry());
    // The class path rescan has indexed the new managed bean
    unit.putAttachment(org.jboss.as.server.deployment.Attachments.COMPOSITE_ANNOTATION_INDEX,
        new CompositeIndex(Collections.singleton(Index.of(Greeter.class))));
    // An empty cleaner for Greeter ties it to the application so that changing it reloads the
    // application.
    JBossReloader.registerStateCleaner(unit, Greeter.class, (JrStateCleaner) () -> { });

    EjbDeployments.change(Greeter.class);
    // First reload: the new bean is handed on once, and the component that existed beforehand is
    // not handed on.
    assertEquals(1, application.getComponents("greeter", root).size());
    assertTrue(application.getComponents("other", root).isEmpty());
    EjbDeployments.change(Greeter.class);
    // Second reload: the entry is replaced instead of added again, and the module holds "other"
    // plus one "greeter", 2 in all.
    assertEquals(1, application.getComponents("greeter", root).size());
    assertEquals(2, module.getComponentDescriptions().size());
  }
}
