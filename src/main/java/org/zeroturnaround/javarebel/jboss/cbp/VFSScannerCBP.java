/*
 * Patches the scanned class's getRoot() with Javassist so that a null result falls back to a new
 * VFS root made from the url's file path, climbed parentDepth directories up. The method prologue
 * copies parentDepth into an added local, and the epilogue reads that local only when the original
 * result ($_) is null. If the VFS class is not on the pool, the patch is skipped after logging.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Instruments getRoot() so that, when no root is found, a new VFS root is
 * created from the directory found by walking up parentDepth levels from the url.
 */
public class VFSScannerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the inserted source strings use short names such as File, URL and VFS.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("org.jboss.virtual");
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // Without VFS on the pool the inserted code could not compile, so the class is left
      // untouched.
      cp.get("org.jboss.virtual.VFS");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().productPrefix("JBoss").log(e.getMessage());
      return;
    }

    // The added local carries a value from the insertBefore code to the insertAfter code.
    ctClass.getDeclaredMethod("getRoot").addLocalVariable("_parentDepth", CtClass.intType);
    ctClass.getDeclaredMethod("getRoot").insertBefore("_parentDepth = parentDepth;");
    // For url "file:/a/b/c/d.jar" and parentDepth 2, file becomes "/a/b/c/d.jar", two steps up
    // give fp "/a/b", and the root is created from that directory's URL; a missing directory or
    // too few parents yields null.
    ctClass.getDeclaredMethod("getRoot")
            .insertAfter("if ($_ == null) {" +
                    "  String urlString = url.toExternalForm();" +
                    "  int p = urlString.indexOf(\":\");" +
                    "  String file = urlString.substring(p + 1);" +
                    "  File fp = new File(file);" +
                    "  int depth = _parentDepth;" +
                    "  String relative = \"\";" +
                    "  while (fp != null && depth > 0) {" +
                    "    relative = relative.length() == 0 ? fp.getName() : fp.getName() + \"/\" + relative;" +
                    "    fp = fp.getParentFile();" +
                    "    --depth;" +
                    "  }" +
                    "  if (fp == null || !fp.exists()) {" +
                    "    return null;" +
                    "  }" +
                    "  URL vfsurl = fp.toURI().toURL();" +
                    "  return VFS.createNewRoot(vfsurl);" +
                    "}");
  }

}
