/*
 * Rewrites a JBoss directory archive browser class with Javassist so that it also scans rebel.xml
 * class path sources. The new constructor gathers the entries of each rebel source into one list,
 * then those of the original directory. JAR sources go through JarArchiveBrowser and directory
 * sources through create. The class becomes its own filter, combining the caller's filter with a
 * UniqueFileFilter whose root is switched per source. Opened JARs are kept until the patched
 * hasNext finds the iterator empty, and the patched next turns File entries into streams.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DirectoryArchiveBrowserCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Fields and the interface are added before the methods and constructor because their source
   * strings refer to them and are compiled against ctClass at once.
   */
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use short names such as Logger, RebelSource and
    // UniqueFileFilter.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.jboss.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"JBoss\");", ctClass));
    // Stays null unless rebel sources were found; the constructor installs this instance as the
    // filter only after creating it.
    ctClass.addField(CtField.make("UniqueFileFilter uniqueFilter;", ctClass));
    ctClass.addField(CtField.make("org.jboss.util.file.ArchiveBrowser$Filter originalFilter;", ctClass));
    // Holds the zip of each JarArchiveBrowser opened by the constructor, so that hasNext can close
    // them later.
    ctClass.addField(CtField.make("java.util.List jarsToClose = new java.util.ArrayList();", ctClass));

    // Implementing Filter lets the constructor pass this instance ($0) where the original filter
    // was expected.
    ctClass.addInterface(classPool.get("org.jboss.util.file.ArchiveBrowser$Filter"));

    // Every entry must pass both the caller's filter and the uniqueness check.
    ctClass.addMethod(CtNewMethod.make("public boolean accept(String filename) {" +
            "  return originalFilter.accept($1) && uniqueFilter.accept($1);" +
            "}", ctClass));

    // Returns null when the integration reports no sources. An empty array is still non-null, so
    // the constructor then installs uniqueFilter anyway.
    ctClass.addMethod(CtNewMethod.make("public java.io.File[] getRebelSourceFiles(java.io.File file) {" +
        "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1);" +
        "  if (sources != null) {" +
        "    java.io.File[] files = new java.io.File[sources.length];" +
        "    for (int i=0; i < sources.length; i++) {" +
        "      files[i] = sources[i].getFile();" +
        "    }" +
        "    return files;" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    // Scans the rebel.xml class path sources before the original directory, filtering out duplicate entries
    final CtConstructor jrConstructor = CtNewConstructor.make("public DirectoryArchiveBrowser(java.io.File file, org.jboss.util.file.ArchiveBrowser$Filter filter, boolean jrebel) {" +
        "  originalFilter = $2;"+
        "  java.util.ArrayList list = new java.util.ArrayList();" +
        "  try {" +
        "    java.io.File[] rebelDirs = getRebelSourceFiles($1);" +
        "    if (rebelDirs != null) {" +
        "      jrLogger.log(\"Scanning \'\" + $1 + \"\', including rebel.xml sources:\");" +
        "      uniqueFilter = new UniqueFileFilter($1);" +
        "      $2 = $0;" +
        "      for (int i=0; i < rebelDirs.length; i++) {" +
        "        jrLogger.log(\" - \" + rebelDirs[i]);" +
        "        if (rebelDirs[i].isFile()) {" +
        "          jrLogger.log(\"Opening JAR file for scanning: \" + rebelDirs[i]);" +
        "          uniqueFilter.setRootFilename(\"\");" +
        "          org.jboss.util.file.JarArchiveBrowser jarIter = new org.jboss.util.file.JarArchiveBrowser(rebelDirs[i], $0);" +
        "          jarsToClose.add(jarIter.zip);" +
        "          while (jarIter.hasNext()) {" +
        "            list.add(jarIter.next());" +
        "          }" +
        "        } else {" +
        "          uniqueFilter.setRootFile(rebelDirs[i]);" +
        "          create(list, rebelDirs[i], $2);" +
        "        }" +
        "      }" +
        "      uniqueFilter.setRootFile($1);" +
        "    }" +
        "    create(list, $1, $2);" +
        "  } catch (Exception e) {" +
        "    throw new RuntimeException(e);" +
        "  }" +
        "  this.files = list.iterator();" +
        "}", ctClass);

    // Example: for sources a.jar and directory d, the list gets a.jar entries, then d entries,
    // then those of $1. Any exception during scanning is rethrown as a RuntimeException.
    ctClass.addConstructor(jrConstructor);

    CtMethod hasNextCtMethod = ctClass.getDeclaredMethod("hasNext");
    // Runs before the original body. Once files is exhausted it closes every opened JAR, and
    // clearing the list stops later hasNext calls from closing them again.
    hasNextCtMethod.insertBefore("if (!files.hasNext()) {" +
        "  java.util.Iterator jarIter = jarsToClose.iterator();" +
        "  while (jarIter.hasNext()) {" +
        "    java.util.jar.JarFile jarFile = (java.util.jar.JarFile) jarIter.next();"+
        "    jrLogger.log(\"Closing JAR file: \" + jarFile.getName());" +
        "    jarFile.close();" +
        "  }" +
        "  jarsToClose.clear();" +
        "}");

    CtMethod nextCtMethod = ctClass.getDeclaredMethod("next");
    // JAR entries are already InputStreams and are returned as they are. Other entries are cast to
    // File and opened, and a missing file is rethrown as a RuntimeException.
    nextCtMethod.setBody("{" +
        "  Object file = files.next();" +
        "  if (file instanceof java.io.InputStream) {" +
        "    return file;" +
        "  }" +
        "  java.io.File fp = (java.io.File) file;" +
        "  try {" +
        "    return new java.io.FileInputStream(fp);" +
        "  } catch (java.io.FileNotFoundException e) {" +
        "    throw new RuntimeException(e);" +
        "  }" +
        "}");
  }
}
