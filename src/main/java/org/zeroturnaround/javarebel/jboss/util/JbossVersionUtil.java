/*
 * Probes a Javassist ClassPool for marker classes to pick the JBoss version and the
 * VirtualFile-related class names to use; each method treats a failed lookup as absence and
 * returns a fallback instead of throwing.
 */
package org.zeroturnaround.javarebel.jboss.util;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;

public class JbossVersionUtil {
  public static boolean isJBoss6orNewer(ClassPool cp) {
    try {
      cp.get("org.jboss.vfs.VirtualFile");      
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Both classes must resolve; if either lookup fails, false is returned.
   */
  public static boolean isJBoss51orNewer(ClassPool cp) {
    try {
      cp.get("org.jboss.ejb3.common.metadata.MetadataUtil");
      cp.get("org.jboss.ejb3.endpoint.deployers.EJB3EndpointDeployer");
      return true;
    } catch (Exception e) {
      // older than 5.1
    }
    
    return false;
  }

  /**
   * Returns the ejb3 SPI name when that class resolves, otherwise the org.jboss.virtual name.
   */
  public static String getDeploymentUnitVirtualFileClass(ClassPool cp) {
    try {
      CtClass clazz = cp.get("org.jboss.ejb3.vfs.spi.VirtualFile");
      return clazz.getName();
    } catch (Exception e) {
      return "org.jboss.virtual.VirtualFile";
    }
  }

  public static String getVirtualFileFilterClass(ClassPool cp) {
    try {
      CtClass clazz = cp.get("org.jboss.ejb3.vfs.spi.VirtualFileFilter");
      return clazz.getName();
    } catch (Exception e) {
      return "org.jboss.virtual.VirtualFileFilter";
    }
  }
  
  /**
   * The vfs2 wrapper is tried first, so its name wins when both resolve.
   */
  public static String getVirtualFileWrapperClass(ClassPool cp) {
    try {
      CtClass clazz = cp.get("org.jboss.ejb3.vfs.impl.vfs2.VirtualFileWrapper");
      return clazz.getName();
    } catch (Exception e) {
      // ignore
    }
    try {
      CtClass clazz = cp.get("org.jboss.ejb3.vfs.impl.vfs3.VirtualFileWrapper");
      return clazz.getName();
    } catch (Exception e) {
      // ignore
    }
    // Null when neither wrapper resolves.
    return null; 
  }
}
