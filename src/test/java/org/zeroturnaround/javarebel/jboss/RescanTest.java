/*
 * Has two tests. The first copies the A and B class files into a classes directory and maps an
 * empty war root to it as a rebel.xml source. It then runs the patched AnnotationIndexProcessor
 * through a proxy context. During a reload it makes A look changed and adds C; after the root's
 * state cleaner runs, the index holds A and C. The second test fires a class event for A and
 * checks that a DeploymentReflectionIndex rebuilds only A's entry.
 */
package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.as.server.deployment.Attachments;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.annotation.AnnotationIndexProcessor;
import org.jboss.as.server.deployment.module.ResourceRoot;
import org.jboss.as.server.deployment.reflect.ClassReflectionIndex;
import org.jboss.as.server.deployment.reflect.DeploymentReflectionIndex;
import org.jboss.jandex.ClassInfo;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.vfs.VFS;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.reloader.DeployedApplication;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * The deployment class path is scanned from rebel.xml sources and re-indexed during a
 * reload; the deployment reflection index forgets reloaded classes.
 */
public class RescanTest {

  public static class A {
    public void run() { }
  }
  public static class B { }
  public static class C { }

  @TempDir
  Path tmp;

  /**
   * The path comes from the binary name, so a nested class such as RescanTest$A gets its own file;
   * Files.copy without options fails if the file already exists.
   */
  private File copyClass(File dir, Class<?> klass) throws Exception {
    String path = klass.getName().replace('.', '/') + ".class";
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    try (InputStream in = klass.getClassLoader().getResourceAsStream(path)) {
      Files.copy(in, file.toPath());
    }
    return file;
  }

  /** Runs the patched AnnotationIndexProcessor, which indexes the unit's root; returns the indexed classes. */
  private static Set<String> index(JrDeploymentUnit unit, ResourceRoot root) throws Exception {
    // The proxy answers getDeploymentUnit with the unit and every other context method with null,
    // so the processor can rely on nothing else from the context.
    DeploymentPhaseContext context = (DeploymentPhaseContext) Proxy.newProxyInstance(RescanTest.class.getClassLoader(),
        new Class<?>[] {DeploymentPhaseContext.class}, (proxy, method, args) -> method.getName().equals("getDeploymentUnit") ? unit : null);
    new AnnotationIndexProcessor().deploy(context);
    Set<String> names = new TreeSet<String>();
    // Simple names go into a TreeSet so the string form is sorted and comparable, e.g. "[A, B]".
    for (ClassInfo info : root.getAttachment(Attachments.ANNOTATION_INDEX).getKnownClasses()) {
      names.add(info.name().local());
    }
    return names;
  }

  @Test
  public void theRebelSourceIsIndexedAndOnlyChangedClassesAreReindexedDuringAReload() throws Exception {
    File war = tmp.resolve("app.war").toFile();
    File classes = tmp.resolve("classes").toFile();
    war.mkdirs();
    File a = copyClass(classes, A.class);
    copyClass(classes, B.class);
    // The war directory stays empty; its classes can only come from the rebel source registered
    // for the root's URL.
    ResourceRoot root = new ResourceRoot(VFS.getChild(war.toURI()), null);
    RebelXmlIntegrationFactory.getInstance().setRebelClassPathSources(root.getRoot().toURL(), new RebelSource(classes));
    JrDeploymentUnit unit = Deployments.start("rescan.war");
    ((DeploymentUnit) unit).putAttachment(Attachments.DEPLOYMENT_ROOT, root);
    try {
      assertEquals("[A, B]", index(unit, root).toString());

      DeployedApplication app = JBossReloader.getApplication(unit);
      app.setReloadInProgress(true);
      // Pushing the last-modified time ahead by 10000 ms marks A as changed without editing it;
      // with the new C that makes two changed files.
      a.setLastModified(a.lastModified() + 10000);
      copyClass(classes, C.class);
      // As the reload does: the watcher is updated and the state cleaners run
      assertEquals(2, app.getChangedClassFiles().size());
      ((JrStateCleaner) (Object) root).clean();
      assertEquals("[A, C]", index(unit, root).toString());
    }
    finally {
      // Undeploying in finally releases the unit even when an assertion fails.
      Deployments.undeploy(unit);
    }
  }

  @Test
  public void theDeploymentReflectionIndexForgetsAClassOnItsEvent() {
    DeploymentReflectionIndex index = DeploymentReflectionIndex.create();
    ClassReflectionIndex a = index.getClassIndex(A.class);
    ClassReflectionIndex b = index.getClassIndex(B.class);
    Method run = a.getMethod(void.class, "run");

    // Fires a class event for A only, so only A's cached entry is affected.
    ReloaderFactory.getInstance().fireClassEvent(1, A.class);
    ClassReflectionIndex rebuilt = index.getClassIndex(A.class);
    assertNotSame(a, rebuilt);
    // B's entry was not touched by A's event and is handed out unchanged.
    assertSame(b, index.getClassIndex(B.class));
    // The rebuilt entry hands out the Method instances of the first one
    assertSame(run, rebuilt.getMethod(void.class, "run"));
  }
}
