/*
 * Rewrites the JBoss jar archive browser at load time so that, when rebel.xml sources exist for
 * the scanned jar, entries from those sources are returned before the jar's own entries. A new
 * three-argument constructor gathers the source entries into a list and then opens the jar. The
 * code added to the start of setNext, hasNext and next serves that list through the __files field
 * first, and only then falls through to the original jar enumeration. Jars opened for sources are
 * kept in jarsToClose and closed once the list is used up.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JarArchiveBrowserCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings name types from these packages without
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", ctClass));
    // Iterator over the collected source entries; it stays null when an original constructor is
    // used, so the injected checks do nothing.
    ctClass.addField(CtField.make("java.util.Iterator __files;", ctClass));
    ctClass.addField(CtField.make("UniqueFileFilter uniqueFilter;", ctClass));
    ctClass.addField(CtField.make("org.jboss.util.file.ArchiveBrowser$Filter originalFilter;", ctClass));
    ctClass.addField(CtField.make("java.util.List jarsToClose = new java.util.ArrayList();", ctClass));

    ctClass.addInterface(cp.get("org.jboss.util.file.ArchiveBrowser$Filter"));

    // An entry passes only if both the caller's filter and the duplicate-suppressing filter accept
    // it.
    ctClass.addMethod(CtNewMethod.make("public boolean accept(String filename) {" +
        "  return originalFilter.accept($1) && uniqueFilter.accept($1);" +
        "}",
        ctClass));

    CtField zipField = ctClass.getField("zip");
    // The injected constructor reads zip on the nested browsers it creates.
    zipField.setModifiers(zipField.getModifiers() | Modifier.PUBLIC);

    // Returns one File per rebel.xml classpath source, or null when the factory returns null, in
    // which case the constructor skips source scanning.
    ctClass.addMethod(CtNewMethod.make("" +
        "public java.io.File[] getRebelSourceFiles(java.io.File file) {" +
        "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($1);" +
        "  if (sources != null) {" +
        "    java.io.File[] files = new java.io.File[sources.length];" +
        "    for (int i=0; i < sources.length; i++) {" +
        "      files[i] = sources[i].getFile();" +
        "    }" +
        "    return files;" +
        "  }" +
        "  return null;" +
        "}",
        ctClass));

    // The filter is set to the caller's filter first, so it alone applies when there are no
    // sources. Source jars are scanned with an empty root name and directories with their own
    // root, then the root is reset to the scanned jar. Any failure, including opening the jar,
    // becomes a RuntimeException.
    CtConstructor jrConstructor = CtNewConstructor.make("" +
        "public JarArchiveBrowser(java.io.File file, org.jboss.util.file.ArchiveBrowser$Filter filter, boolean jrebel) {" +
        "  originalFilter = $2;" +
        "  $0.filter = $2;" +
        "  java.util.ArrayList files = new java.util.ArrayList();" +
        "  try {" +
        "    java.io.File[] rebelDirs = getRebelSourceFiles($1);" +
        "    if (rebelDirs != null) {" +
        "      jrLogger.log(\"Scanning '\" + $1 + \"', including rebel.xml sources:\");" +
        "      uniqueFilter = new UniqueFileFilter($1);" +
        "      $0.filter = $0;" +
        "      for (int i=0; i < rebelDirs.length; i++) {" +
        "        jrLogger.log(\" - \" + rebelDirs[i]);" +
        "        if (rebelDirs[i].isFile()) {" +
        "          jrLogger.log(\"Opening JAR file for scanning: \" + rebelDirs[i]);" +
        "          uniqueFilter.setRootFilename(\"\");" +
        "          org.jboss.util.file.JarArchiveBrowser jarIter = new org.jboss.util.file.JarArchiveBrowser(rebelDirs[i], $0);" +
        "          jarsToClose.add(jarIter.zip);" +
        "          while (jarIter.hasNext()) {" +
        "            files.add(jarIter.next());" +
        "          }" +
        "        } else {" +
        "          uniqueFilter.setRootFile(rebelDirs[i]);" +
        "          org.jboss.util.file.DirectoryArchiveBrowser.create(files, rebelDirs[i], $0.filter);" +
        "        }" +
        "      }" +
        "      uniqueFilter.setRootFile($1);" +
        "    }" +
        "    __files = files.iterator();" +
        "    zip = new java.util.jar.JarFile($1);" +
        "    entries = zip.entries();" +
        "  } catch (Exception e) {" +
        "    throw new RuntimeException(e);" +
        "  }" +
        "  setNext();" +
        "}",
        ctClass);
    ctClass.addConstructor(jrConstructor);

    // While source entries remain, lookahead into the jar is deferred; after next takes the last
    // one, setNext runs normally and finds the first jar entry.
    ctClass.getDeclaredMethod("setNext").insertBefore("" +
        "if (__files != null && __files.hasNext()) return;");

    // Once the list is used up, each opened source jar is closed and the list cleared, so later
    // calls find nothing to close.
    ctClass.getDeclaredMethod("hasNext").insertBefore("" +
        "if (__files != null && __files.hasNext()) return true;" +
        "java.util.Iterator jarIter = jarsToClose.iterator();" +
        "while (jarIter.hasNext()) {" +
        "  java.util.zip.ZipFile jarFile = (java.util.zip.ZipFile) jarIter.next();" +
        "  jrLogger.log(\"Closing JAR file: \" + jarFile.getName());" +
        "  jarFile.close();" +
        "}" +
        "jarsToClose.clear();" +
        "");

    // List items are InputStreams from nested jar browsers or Files from directory scanning; Files
    // are opened here, and a missing file becomes a RuntimeException.
    ctClass.getDeclaredMethod("next").insertBefore("" +
        "if (__files != null && __files.hasNext()) {" +
        "  Object file = __files.next();" +
        "  if (file instanceof java.io.InputStream) {" +
        "    setNext();" +
        "    return file;" +
        "  }" +
        "  java.io.File fp = (java.io.File) file;" +
        "  try {" +
        "    setNext();" +
        "    return new java.io.FileInputStream(fp);" +
        "  } catch (java.io.FileNotFoundException e) {" +
        "    throw new RuntimeException(e);" +
        "  }" +
        "}");
  }
}
