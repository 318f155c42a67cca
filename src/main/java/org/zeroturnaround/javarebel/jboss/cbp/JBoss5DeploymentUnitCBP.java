/*
 * For JBoss 5.1 and newer, adds to a deployment unit class a JBoss-prefixed logger, the
 * JrJBoss5DeploymentUnit interface and a generated __getRebelResources(Object filter). That method
 * finds rebel.xml sources for the unit, turns each path ending in .class under a source directory
 * into a virtual file, keeps those the filter accepts and returns them; with no sources it returns
 * getResources(filter). JbossVersionUtil probes of the pool pick the code text: JBoss 6 uses
 * org.jboss.vfs and every classpath root, older versions use org.jboss.virtual and the root file
 * only. getCachingPolicy keys on the same two version flags.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrJBoss5DeploymentUnit;
import org.zeroturnaround.javarebel.jboss.util.JbossVersionUtil;

public class JBoss5DeploymentUnitCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This processor's own logger, used only when the virtual file class lacks toURL. It is separate
   * from the jrLogger added to the target.
   */
  private static final Logger LOG = LoggerFactory.getInstance();

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Below 5.1, the method returns before any import, field, interface or method is added.
    if (!JbossVersionUtil.isJBoss51orNewer(cp)) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.util");

    // The generated method logs through this static field, so it is added before the method is
    // compiled.
    CtField field = CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", ctClass);
    ctClass.addField(field);

    ctClass.addInterface(cp.getCtClass(JrJBoss5DeploymentUnit.class.getName()));
    //the reason why we check both toURL in virtualFileClass and VirtualFileWrapper,
    //sometimes virtualFileClass class does have method toURL(). But not always.
    String virtualFileClass = JbossVersionUtil.getDeploymentUnitVirtualFileClass(cp);
    String virtualFileFilterClass = JbossVersionUtil.getVirtualFileFilterClass(cp);
    String virtualFileWrapperClass = JbossVersionUtil.getVirtualFileWrapperClass(cp);

    // A non-null wrapper class name marks the VirtualFile SPI case, where candidates are wrapped
    // before accepts. For example, wrapper W gives the text "new W(newVF)".
    boolean isVirtualFileSPI = (virtualFileWrapperClass != null);
    String fileToAccept = isVirtualFileSPI ? "new " + virtualFileWrapperClass + "(newVF)" : "newVF";
    String methodName = "toURL";
    String getRootFileUrlStr;
    String addVirtualFileToRebelClassPathStr;
    // If toURL is declared, the root URL comes from getRootFile().toURL() and the raw newVF is
    // stored. If getDeclaredMethod throws NotFoundException, the root file is cast to the wrapper
    // and unwrapped, and wrapped files are stored instead. Both fallback strings embed
    // virtualFileWrapperClass.
    try {
      cp.get(virtualFileClass).getDeclaredMethod(methodName);
      getRootFileUrlStr = "getRootFile().toURL()";
      addVirtualFileToRebelClassPathStr = "rebelClassPath.add(newVF);";
    } catch (NotFoundException e) {
      LOG.trace(virtualFileClass + " does not have method " + methodName + ", exception message: " + e.getMessage());
      getRootFileUrlStr = "((" + virtualFileWrapperClass + ") getRootFile()).getWrapped().toURL()";
      addVirtualFileToRebelClassPathStr = "rebelClassPath.add(new " + virtualFileWrapperClass + "(newVF));";
    }

    // In both variants a non-empty sources array returns rebelClassPath even when no file passed
    // the filter. For example, source dir /x with paths {a/B.class, c.txt} yields only
    // /x/a/B.class as a candidate; if the filter rejects it, an empty list is returned rather than
    // getResources.
    String src = null;
    // The JBoss 6 text reads unit.getClassPath(), gathers sources from each root's URL and builds
    // files with VFS.getChild; getRootFileUrlStr is unused there. The older text looks up only the
    // root file URL and gives each file its own FileSystemContext and FileHandler.
    if (JbossVersionUtil.isJBoss6orNewer(cp)) {
      //if unit contains rebel.xml - we load all .class files from rebel.xml -- no matter if they exist or not
      //jBoss 6 way to load file unit.getClassPath()

      src = "public java.util.List __getRebelResources(Object filter) {" +
        "jrLogger.log(\"Getting JRebel resources for deployment unit: \" + unit);" +
          " java.util.List rebelClassPath = new java.util.ArrayList();" +
          " java.util.List rebelSources = new java.util.ArrayList();" +
          " java.util.List unitClassPath = this.unit.getClassPath();" +
          " if (unitClassPath != null){ " +
          //allow multiple roots here....
          "   for (java.util.Iterator i = unitClassPath.iterator(); i.hasNext();) {" +
          "     org.jboss.vfs.VirtualFile root = (org.jboss.vfs.VirtualFile)i.next();" +
          "     jrLogger.log(\"Found root: \" + root);" +
          "     RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root.toURL());" +
          "     if (sources != null) {" +
          "       rebelSources.addAll(java.util.Arrays.asList(sources));" +
          "    }  " +
          "   }" +
          " }" +
          " RebelSource[] sources = rebelSources.toArray(new RebelSource[0]);" +
          " if (sources != null && sources.length > 0){" +
          //Loop through rebel sources
          "   for(int i = 0; i < sources.length;i++){" +
          "     RebelSource source = sources[i];" +
          "     jrLogger.log(\"Found rebel.xml source '\" + source + \"'\");" +
          "     java.io.File rebelDir = source.getDir();" +
          "     Set rebelPaths = source.getAllPaths();" +
          "     for(java.util.Iterator iter = rebelPaths.iterator(); iter.hasNext(); ) {" +
          "       String filePath = (String) iter.next();" +
          "       if(filePath.endsWith(\".class\")) {" +
          "         java.io.File rebelFile = new java.io.File(rebelDir, filePath);" +
          "         org.jboss.vfs.VirtualFile newVF = org.jboss.vfs.VFS.getChild(rebelFile.getPath());" +
          "         if(((" + virtualFileFilterClass + ") filter).accepts(" + fileToAccept + ")) {" +
          addVirtualFileToRebelClassPathStr +
          "         }" +
          "       }" +
          "     }" +
          "   }" +
          //       If anything was loaded from rebel.xml return it immediately.
          "    return rebelClassPath;" +
          " } else {" +
          "   return getResources((" + virtualFileFilterClass + ") filter);" +
          " }" +
          "}";
    } else {
      // As above, a null or empty sources array falls back to getResources.
      src = "public java.util.List __getRebelResources(Object filter) {" +
        "jrLogger.log(\"Getting JRebel resources for deployment unit: \" + unit);" +
          " java.util.List rebelClassPath = new java.util.ArrayList();" +
          " RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(" + getRootFileUrlStr + ");" +
          " if (sources != null && sources.length > 0) {" +
          //Loop through rebel sources
          "   for(int i = 0; i < sources.length;i++){" +
          "     RebelSource source = sources[i];" +
          "     jrLogger.log(\"Found rebel.xml source '\" + source + \"'\");" +
          "     java.io.File rebelDir = source.getDir();" +
          "     Set rebelPaths = source.getAllPaths();" +
          "     for(java.util.Iterator iter = rebelPaths.iterator(); iter.hasNext(); ) {" +
          "       String filePath = (String) iter.next();" +
          "       if(filePath.endsWith(\".class\")) {" +
          "         java.io.File rebelFile = new java.io.File(rebelDir, filePath);" +
          "         org.jboss.virtual.plugins.context.file.FileHandler rebelHandler = new org.jboss.virtual.plugins.context.file.FileHandler(" +
          "           new org.jboss.virtual.plugins.context.file.FileSystemContext(rebelFile), null, " +
          "           rebelFile, rebelFile.toURI().toURL());" +
          "         org.jboss.virtual.VirtualFile newVF = new org.jboss.virtual.VirtualFile(rebelHandler);" +
          "         if(((" + virtualFileFilterClass + ") filter).accepts(" + fileToAccept + ")) {" +
          addVirtualFileToRebelClassPathStr +
          "         }" +
          "       }" +
          "     }" +
          "   }" +
          //       If anything was loaded from rebel.xml return it immediately.
          "    return rebelClassPath;" +
          " } else {" +
          "   return getResources((" + virtualFileFilterClass + ") filter);" +
          " }" +
          "}";
    }
    // The source is compiled against ctClass, so unit, getRootFile, getResources and RebelSource
    // must resolve in the target or the imported packages; otherwise process throws.
    ctClass.addMethod(CtNewMethod.make(src, ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // These are the two flags that decide whether process changes the class and which code text it
    // generates.
    return CachingPolicy.keyOnFlags(JbossVersionUtil.isJBoss51orNewer(pool), JbossVersionUtil.isJBoss6orNewer(pool));
  }
}
