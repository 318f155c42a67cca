/*
 * Adds a static isReadOnly(VirtualFile) to VFSUtils that finds the VFS mount holding the file and
 * reports whether that mount's file system is read-only. The resource-root isReloadable code calls
 * it.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VFSUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.vfs");
    ctClass.addMethod(CtNewMethod.make(
      "public static boolean isReadOnly(VirtualFile file)" +
      "  {" +
      "  return VFS.getMount(file).getFileSystem().isReadOnly();" +
      "}",
    ctClass));
  }
  
}
