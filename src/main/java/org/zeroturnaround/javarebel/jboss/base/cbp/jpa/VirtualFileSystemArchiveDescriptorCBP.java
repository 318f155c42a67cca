/*
 * Replaces processVirtualFile so that class files from the rebel class path sources mapped to the
 * scanned URL are processed in place of the archive's own copies. The new body registers the URL
 * and each source with HibernateScanContext and sends each distinct rebel file through
 * __processVirtualFileRebel. It then calls __processVirtualFile with the set of relative paths
 * already handled, which drops those paths from the archive's children. Both helpers are copies of
 * the original method with one added Collection parameter.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.jpa;

import java.util.Collection;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.hibernate.HibernateScanContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class VirtualFileSystemArchiveDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.watcher");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.vfs.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WidflyJPA\");", ctClass));

    CtMethod m = ctClass.getDeclaredMethod("processVirtualFile");

    // The added fourth parameter is stored in a named local because, inside the replaced call
    // sites below, $-variables refer to the call's arguments, not the method's.
    CtMethod copyMethod = CtNewMethod.copy(m, "__processVirtualFile", ctClass, null);
    copyMethod.addParameter(cp.get(Collection.class.getName()));
    copyMethod.addLocalVariable("__rebelPaths", cp.get(Collection.class.getName()));
    copyMethod.insertBefore("__rebelPaths = $4;");
    ctClass.addMethod(copyMethod);

    copyMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("processVirtualFile".equals(m.getMethodName())) {
          // Nested entries whose path ends in .jar or .war go to the original method without
          // skipping. Other entries recurse into this copy, so that nested directories also skip
          // rebel paths.
          m.replace("if ($2.endsWith(\".jar\") || $2.endsWith(\".war\")) {" +
              "  $proceed($$);" +
              "}" +
              "else {" +
              "  __processVirtualFile($$, __rebelPaths);" +
              "}");
        }
        else if ("getChildren".equals(m.getMethodName())) {
          // Children are copied into a new ArrayList so they can be removed while iterating. The
          // key is path plus the child's name relative to the call target, so for example "a/"
          // plus "B.class" gives "a/B.class", and any key found in __rebelPaths is dropped.
          m.replace("$_ = new ArrayList();" +
              "$_.addAll($proceed($$));" +
              "for (Iterator classesIter = $_.iterator(); classesIter.hasNext();) {" +
              "  VirtualFile classFile = (VirtualFile) classesIter.next();" +
              "  String classFilePathName = path + classFile.getPathNameRelativeTo($0);" +
              "  if (__rebelPaths.contains(classFilePathName)) {" +
              "    classesIter.remove();" +
              "  }" +
              "  jrLogger.trace(\"Found original '\" + classFilePathName + \"' ignore=\" + __rebelPaths.contains(classFilePathName));" +
              "}");
        }
      }
    });

    // In this copy every getChildren call returns only the supplied files, so the original
    // processing runs on one rebel file at a time.
    CtMethod rebelCopyMethod = CtNewMethod.copy(m, "__processVirtualFileRebel", ctClass, null);
    rebelCopyMethod.addParameter(cp.get(Collection.class.getName()));
    rebelCopyMethod.addLocalVariable("__rebelFiles", cp.get(Collection.class.getName()));
    rebelCopyMethod.insertBefore("__rebelFiles = $4;");
    ctClass.addMethod(rebelCopyMethod);

    rebelCopyMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getChildren".equals(m.getMethodName())) {
          m.replace("$_ = new ArrayList();" +
              "$_.addAll(__rebelFiles);");
        }
      }
    });

    // When sources is null, only the archive scan runs, with an empty skip set. Paths with no dot
    // and directories are skipped. Keys are shared across sources, so the first source holding a
    // path wins and later duplicates only increase similarNum, which resets for each source.
    // basePath is the part before the last slash, for example "a/b/C.class" gives "a/b" and
    // "C.class" gives "". The skip set is a HashSet copy of the map's keys.
    m.setBody("{" +
        "  Map __rebelFilesMap = new HashMap();" +
        "  URL u = $1.toURL();" +
        "  " + HibernateScanContext.class.getName() + ".addScanned(u);" +
        "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);" +
        "  jrLogger.info(\"Scanning classes from '{}'\", u);" +
        "  if (sources != null) {" +
        "    StopWatch sw = jrLogger.createStopWatch(\"WidflyJPA#VHS#processVirtualFileRebel\");" +
        "    try {" +
        "      for (int i = 0; i < sources.length; i++) {" +
        "        DirWatcher dw = " + HibernateScanContext.class.getName() + ".addScanned(sources[i]);" +
        "        Set rebelPaths = dw.getPaths();" +
        "        int similarNum = 0;" +
        "        for (Iterator iter = rebelPaths.iterator(); iter.hasNext();) {" +
        "          String filePath = (String) iter.next();" +
        "          if (!filePath.contains(\".\")) continue;" +
        "          File rebelFile = new File(dw.getRoot(), filePath);" +
        "          if (!rebelFile.isDirectory()) {" +
        "            if (!__rebelFilesMap.containsKey(filePath)) {" +
        "              VirtualFile newVF = VFS.getChild(rebelFile.getPath());" +
        "              __rebelFilesMap.put(filePath, newVF);" +
        "              int idx = filePath.lastIndexOf('/');" +
        "              String basePath = \"\";" +
        "              if (idx != -1) {" +
        "                basePath = filePath.substring(0, idx);" +
        "              }" +
        "              List files = new ArrayList();" +
        "              files.add(newVF);" +
        "              jrLogger.trace(\"Found rebel '{}' base='{}'\", rebelFile, basePath);" +
        "              __processVirtualFileRebel($1, basePath, $3, files);" +
        "            }" +
        "            else {" +
        "              similarNum++;" +
        "            }" +
        "          }" +
        "        }" +
        "        if (similarNum > 0) jrLogger.warn(similarNum + \" similar class file path names found!\");" +
        "      }" +
        "    }" +
        "    finally {" +
        "      sw.stop();" +
        "    }" +
        "  }" +
        "  __processVirtualFile($$, new HashSet(__rebelFilesMap.keySet()));" +
        "}");
  }
}
