/*
 * Rewrites a JBoss EJB3 deployment class so it can discover session beans added after deployment
 * and avoid double registration during redeploy. The version is detected from the pool:
 * Ejb3JBoss5Deployment means JBoss 5, where 5.0 is left untouched and 5.1+ gets a virtual-file
 * filter, and otherwise Ejb3JmxDeployment marks 4.2, which gets an archive-browser filter. Each of
 * those two branches adds jrScanForNewEjbs, which reads class files modified after
 * jrLastScanEndTime, keeps those with a runtime-visible Stateless or Stateful annotation whose
 * name matches no existing container's bean class, and passes them to jrAddNewEjb. Every processed
 * class also records registered containers and weakly keeps the first context class loader seen at
 * registration.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment;
import org.zeroturnaround.javarebel.jboss.util.JbossVersionUtil;
import org.zeroturnaround.javarebel.jboss.util.RedeployMonitor;

public class Ejb3DeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    boolean is42 = false;
    boolean is5 = false;
    boolean is51 = false;
    // Version checks rely only on whether the marker class loads from the pool; a missing class
    // leaves the flag false.
    try {
      cp.get("org.jboss.ejb3.deployers.Ejb3JBoss5Deployment");
      is5 = true;
    } catch (NotFoundException e) {
    }
    if (is5) {
      is51 = JbossVersionUtil.isJBoss51orNewer(cp);
      // Returning here happens before any field, interface or method is added.
      if (!is51) {
        // JBoss 5.0 is left uninstrumented
        return;
      }
    } else {
      // The 4.2 marker is checked only when the JBoss 5 class is absent.
      try {
        cp.get("org.jboss.ejb3.Ejb3JmxDeployment");
        is42 = true;
      } catch (NotFoundException e) {
      }
    }

    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.metadata.ejb.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");

    // One static logger with the JBoss prefix serves all generated methods.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", ctClass));
    // Starting at 0 means a file with any positive modification time passes the filters until a
    // scan or deployUrl sets a real time.
    ctClass.addField(CtField.make("long jrLastScanEndTime = 0L;", ctClass));

    ctClass.addInterface(cp.get(JrJbossEjb3Deployment.class.getName()));

    if (is42) {
      processJBoss42(cp, cl, ctClass);
    } else if (is51) {
      processJBoss5(cp, cl, ctClass);
    }

    // A synchronized set because registrations and stop may run on different threads.
    ctClass.addField(CtField.make("private Collection registeredContainers = Collections.synchronizedSet(new HashSet());", ctClass));
    // Held weakly so the deployment does not keep a discarded class loader reachable.
    ctClass.addField(CtField.make("private WeakReference conextClassLoader = null;", ctClass));

    // Returns null both when no loader was captured and when the captured one has been collected.
    ctClass.addMethod(CtNewMethod.make("public ClassLoader jrGetInitialClassLoader() {" +
                                       "  return (conextClassLoader != null) ? (ClassLoader) conextClassLoader.get() : null;" +
                                       "}", ctClass));

    // While a redeploy is active, registering a container already recorded returns before the
    // original body runs; the loader is captured only when none is held or the old one was
    // collected.
    ctClass.getDeclaredMethod("registerEJBContainer").insertBefore(
        "if (" + RedeployMonitor.class.getName() + ".isActive() && registeredContainers.contains($1)) {" +
        "  return;" +
        "}" +
        "if (conextClassLoader == null || conextClassLoader.get() == null) {" +
        "  conextClassLoader = new WeakReference(MiscUtil.getContextClassLoader());" +
        "}" +
        "");

    // Added only after a normal return, so a registration that throws is not recorded and a later
    // attempt runs in full.
    ctClass.getDeclaredMethod("registerEJBContainer").insertAfter("registeredContainers.add($1);");
    // Clearing on stop lets the next start register every container afresh.
    ctClass.getDeclaredMethod("stop").insertAfter("registeredContainers.clear();");


  }

  /**
   * Class names are resolved per JBoss version; a non-null wrapper class means the SPI variant,
   * where the modification time must be read from the wrapped file.
   */
  public void processJBoss5(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String virtualFileClass = JbossVersionUtil.getDeploymentUnitVirtualFileClass(cp);
    String virtualFileFilterClass = JbossVersionUtil.getVirtualFileFilterClass(cp);
    String virtualFileWrapperClass = JbossVersionUtil.getVirtualFileWrapperClass(cp);
    boolean isVirtualFileSPI = virtualFileWrapperClass != null;

    // The deployment becomes its own filter and is passed as $0 to __getRebelResources in
    // jrScanForNewEjbs.
    ctClass.addInterface(cp.get(virtualFileFilterClass));

    // Accepts leaf .class files modified after the last scan, e.g. a file modified at 1500 ms
    // passes when jrLastScanEndTime is 1200; an IOException is rethrown as a RuntimeException.
    ctClass.addMethod(CtNewMethod.make("public boolean accepts(" + virtualFileClass + " file) {" +
                                       "  try {" +
                                       (isVirtualFileSPI
                                       ? "    if (file.isLeaf() && file.getName().endsWith(\".class\")) {" +
                                         "      return ((" + virtualFileWrapperClass + ") file).getWrapped().getLastModified() > jrLastScanEndTime;" +
                                         "    }" +
                                         "    return false;"
                                       : "    return file.isLeaf() && file.getName().endsWith(\".class\") && file.getLastModified() > jrLastScanEndTime;") +
                                       "  } catch (IOException e) {" +
                                       "    throw new RuntimeException(e);" +
                                       "  }" +
                                       "}", ctClass));

    // Synchronized on the deployment so concurrent scans cannot interleave; the timestamp is set
    // after all files are read but before beans are added, so a failing jrAddNewEjb is only
    // printed and the remaining beans are still tried. An exception while reading a file leaves
    // the timestamp unchanged, so the same files are examined again next time.
    ctClass.addMethod(CtNewMethod.make("public void jrScanForNewEjbs() {" +
                                       "  synchronized(this) {" +
                                       "    jrLogger.log(\"Scanning for new EJBs in deployment unit: \" + unit.getUrl());" +
                                       "    List newEjbs = new ArrayList();" +
                                       "    List classes = ((org.zeroturnaround.javarebel.jboss.JrJBoss5DeploymentUnit)unit).__getRebelResources($0);" +
                                       "    Iterator it = classes.iterator();" +
                                       "    while (it.hasNext()) {" +
                                       "      " + virtualFileClass + " classFile = (" + virtualFileClass + ") it.next();" +
                                       "      InputStream stream = classFile.openStream();" +
                                       "      try {" +
                                       "        javassist.bytecode.ClassFile cf = new javassist.bytecode.ClassFile(new DataInputStream(new BufferedInputStream(stream)));" +
                                       "        javassist.bytecode.AnnotationsAttribute annots = (javassist.bytecode.AnnotationsAttribute) cf.getAttribute(javassist.bytecode.AnnotationsAttribute.visibleTag);" +
                                       "        if (annots != null && (" +
                                       "          annots.getAnnotation(\"javax.ejb.Stateless\") != null || " +
                                       "          annots.getAnnotation(\"javax.ejb.Stateful\") != null" +
                                       "        ))" +
                                       "        {" +
                                       "          boolean found = false;" +
                                       "          Iterator iter = ejbContainers.values().iterator();" +
                                       "          while (iter.hasNext()) {" +
                                       "            org.jboss.ejb3.Container con = (org.jboss.ejb3.Container) iter.next();" +
                                       "            if (cf.getName().equals(con.getBeanClass().getName())) {" +
                                       "              found = true;" +
                                       "              break;" +
                                       "            }" +
                                       "          }" +
                                       "          if (!found) {" +
                                       "            jrLogger.echo(\"Found new session EJB: \" + cf.getName());" +
                                       "            newEjbs.add(cf);" +
                                       "          }" +
                                       "        }" +
                                       "      } finally {" +
                                       "        if (stream != null) {" +
                                       "          try { stream.close(); } catch (Exception e) {}" +
                                       "        }" +
                                       "      }" +
                                       "    }" +
                                       "    jrLastScanEndTime = System.currentTimeMillis();" +
                                       "    jrLogger.log(\"Found \" + newEjbs.size() + \" new EJBs in deployment unit: \" + unit.getUrl());" +
                                       "    Iterator newEjbIter = newEjbs.iterator();" +
                                       "    while (newEjbIter.hasNext()) {" +
                                       "      try {" +
                                       "        jrAddNewEjb((javassist.bytecode.ClassFile) newEjbIter.next());" +
                                       "      } catch (Exception e) {" +
                                       "        e.printStackTrace();" +
                                       "      }" +
                                       "    }" +
                                       "  }" +
                                       "}", ctClass));
  }

  /**
   * The JBoss 4.2 variant filters file names from the archive browser and keeps its own timestamp
   * current from deployUrl.
   */
  public void processJBoss42(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.util.file.ArchiveBrowser$Filter"));

    // Relative names are always accepted; only absolute files are checked against the last scan
    // time, e.g. an absolute file modified at 900 ms is rejected when jrLastScanEndTime is 1000.
    ctClass.addMethod(CtNewMethod.make("public boolean accept(String filename) {" +
                                       "  if (filename.endsWith(\".class\")) {" +
                                       "    java.io.File file = new File(filename);" +
                                       "    return !file.isAbsolute() || (file.lastModified() > jrLastScanEndTime);" +
                                       "  }" +
                                       "  return false;" +
                                       "}", ctClass));

    CtMethod deployUrl = ctClass.getDeclaredMethod("deployUrl");
    // Stamping the time after the initial deploy means the first rescan only sees classes changed
    // since deployment.
    deployUrl.insertAfter("jrLastScanEndTime = System.currentTimeMillis();");
    // the deployment unit field is named either "unit" or "di"
    String deploymentUnit = "unit";
    try {
      // getDeclaredField throws when "unit" is absent, which switches the generated code to "di".
      ctClass.getDeclaredField("unit");
    } catch (NotFoundException e) {
      deploymentUnit = "di";
    }
    // getJrBrowser is looked up reflectively by name with URL and Filter parameters and invoked
    // statically with this deployment as filter; its iterator yields class-file input streams,
    // each closed in the finally block.
    ctClass.addMethod(CtNewMethod.make("public void jrScanForNewEjbs() {" +
                                       "  synchronized(this) {" +
                                       "    jrLogger.log(\"Scanning for new EJBs in deployment unit: \" + " + deploymentUnit + ".getUrl());" +
                                       "    List newEjbs = new ArrayList();" +
                                       "    java.lang.reflect.Method getBrowserMethod = org.jboss.util.file.ArchiveBrowser.class.getDeclaredMethod(\"getJrBrowser\", new Class[] {java.net.URL.class, org.jboss.util.file.ArchiveBrowser.Filter.class});" +
                                       "    Iterator it = (java.util.Iterator) getBrowserMethod.invoke(null, new Object[] {" + deploymentUnit + ".getUrl(), $0});" +
                                       "    while (it.hasNext()) {" +
                                       "      InputStream stream = (InputStream) it.next();" +
                                       "      try {" +
                                       "        javassist.bytecode.ClassFile cf = new javassist.bytecode.ClassFile(new DataInputStream(new BufferedInputStream(stream)));" +
                                       "        javassist.bytecode.AnnotationsAttribute annots = (javassist.bytecode.AnnotationsAttribute) cf.getAttribute(javassist.bytecode.AnnotationsAttribute.visibleTag);" +
                                       "        if (annots != null && (" +
                                       "          annots.getAnnotation(\"javax.ejb.Stateless\") != null || " +
                                       "          annots.getAnnotation(\"javax.ejb.Stateful\") != null" +
                                       "        ))" +
                                       "        {" +
                                       "          boolean found = false;" +
                                       "          Iterator iter = ejbContainers.values().iterator();" +
                                       "          while (iter.hasNext()) {" +
                                       "            org.jboss.ejb3.Container con = (org.jboss.ejb3.Container) iter.next();" +
                                       "            if (cf.getName().equals(con.getBeanClass().getName())) {" +
                                       "              found = true;" +
                                       "              break;" +
                                       "            }" +
                                       "          }" +
                                       "          if (!found) {" +
                                       "            jrLogger.echo(\"Found new session EJB: \" + cf.getName());" +
                                       "            newEjbs.add(cf);" +
                                       "          }" +
                                       "        }" +
                                       "      } finally {" +
                                       "        if (stream != null) {" +
                                       "          try { stream.close(); } catch (Exception e) {}" +
                                       "        }" +
                                       "      }" +
                                       "    }" +
                                       "    jrLastScanEndTime = System.currentTimeMillis();" +
                                       "    jrLogger.log(\"Found \" + newEjbs.size() + \" new EJBs in deployment unit: \" + " + deploymentUnit + ".getUrl());" +
                                       "    Iterator newEjbIter = newEjbs.iterator();" +
                                       "    while (newEjbIter.hasNext()) {" +
                                       "      try {" +
                                       "        jrAddNewEjb((javassist.bytecode.ClassFile) newEjbIter.next());" +
                                       "      } catch (Exception e) {" +
                                       "        e.printStackTrace();" +
                                       "      }" +
                                       "    }" +
                                       "  }" +
                                       "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both marker classes decide which branch runs, so cached output is keyed on the presence of
    // each.
    return CachingPolicy.keyOnClasses(cp, new String[] {"org.jboss.ejb3.Ejb3JmxDeployment", "org.jboss.ejb3.deployers.Ejb3JBoss5Deployment"});
  }
}
