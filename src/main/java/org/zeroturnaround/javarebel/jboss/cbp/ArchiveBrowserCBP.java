package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Adds a static getJrBrowser next to the existing getBrowser. Only file URLs get the replacement
 * browsers.
 */
public class ArchiveBrowserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass clazz) throws Exception {

    classPool.importPackage("org.zeroturnaround.javarebel");

    clazz.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", clazz));

    // A file URL naming a directory gets DirectoryArchiveBrowser, and anything else gets
    // JarArchiveBrowser. Both are built through a (File, Filter, boolean) constructor, and
    // getDeclaredConstructor throws if it is absent. The percent escapes of url.getFile() are
    // decoded ("+" stays as it is), so "%20" becomes a space. Other protocols are logged and passed
    // to getBrowser.
    String methodBody = "public static java.util.Iterator getJrBrowser(java.net.URL url, org.jboss.util.file.ArchiveBrowser.Filter filter) {" +
      "  if (url.getProtocol().equals(\"file\")) {" +
      "    java.io.File f = new java.io.File(java.net.URLDecoder.decode(url.getFile().replace(\"+\", \"%2B\"), \"UTF-8\"));" +
      "    Class browserClass;" +
      "    if (f.isDirectory()) {" +
      "      browserClass = org.jboss.util.file.DirectoryArchiveBrowser.class;" +
      "    } else {" +
      "      browserClass = org.jboss.util.file.JarArchiveBrowser.class;" +
      "    }" +
      "    java.lang.reflect.Constructor constructor = browserClass.getDeclaredConstructor(new Class[] { java.io.File.class, org.jboss.util.file.ArchiveBrowser.Filter.class, Boolean.TYPE });" +
      "    return (java.util.Iterator) constructor.newInstance(new Object[] {f, filter, Boolean.TRUE});" +
      "  }" +
      "  jrLogger.log(\"Warning: rebel.xml sources scanning not implemented for URL: \" + url + \" . Falling back to original.\");" +
      "  return getBrowser(url, filter);" +
      "}";

    clazz.addMethod(CtNewMethod.make(methodBody, clazz));
  }
}
