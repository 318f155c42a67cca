/*
 * Static helpers used while patching classes with Javassist: a probe that tells WildFly 8 or newer
 * apart from older servers, and a shared set of package imports for compiled source snippets.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;

public class JBossVersionUtil {

  /**
   * Reports WildFly 8 or newer when the pool can resolve a WildFly security manager class; any
   * exception from the lookup means false.
   */
  public static boolean isWildFly8orNewer(ClassPool cp) {
    try {
      cp.get("org.wildfly.security.manager.WildFlySecurityManager");
      return true;
    } catch (Exception e) {}

    return false;
  }

  /**
   * After this, source strings compiled against this pool can name plugin types by their simple
   * names.
   */
  public static void importEjbPluginPackages(ClassPool cp) {
    cp.importPackage("org.zeroturnaround.javarebel.jboss.base");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader.service");
  }

}
