/*
 * Rewrites indexResourceRoot so annotation indexing of a resource root includes classes from the
 * rebel paths. On entry it reads the deployment unit stored in the root, its first argument, asks
 * JBossReloader whether a reload is in progress, and outside a reload registers the root as a
 * state cleaner. getChildren results are rebuilt from the normal children and the scanned rebel
 * files. Path lookups for those rebel files after openStream return their own path name.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class ResourceRootIndexerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    JBossVersionUtil.importEjbPluginPackages(cp);
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.vfs.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.server.deployment.module");
    cp.importPackage("org.jboss.jandex");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");
    
    // getDeclaredMethod throws NotFoundException when indexResourceRoot is absent, and nothing
    // here catches it.
    CtMethod ctMethod = ctClass.getDeclaredMethod("indexResourceRoot");
    
    // The locals are added to the method itself because the insertBefore code sets them and the
    // later call replacements read them.
    ctMethod.addLocalVariable("deploymentUnit", cp.get(JrDeploymentUnit.class.getName()));
    ctMethod.addLocalVariable("isReload", cp.get(boolean.class.getName()));
    ctMethod.addLocalVariable("rebelFiles", cp.get(Set.class.getName()));
    // The cast assumes a holder was set up on the root; a null unit skips cleaner registration.
    // rebelFiles starts empty so the path rewrite matches nothing when getChildren found no rebel
    // map.
    ctMethod.insertBefore(
        "deploymentUnit = (JrDeploymentUnit) ((JrDeploymentUnitHolder) $1).getDeploymentUnit();" +
        "isReload = " + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit);" +
        "rebelFiles = new HashSet();" +
        "if (!isReload && deploymentUnit != null) {" +
        "  " + JBossReloader.class.getName() + ".registerStateCleaner(deploymentUnit, $1);" +
        "}"
    );
    
    // Stubs so that the instrumented source compiles against these methods
    CtClass stub = cp.get("org.jboss.vfs.VFSUtils");
    stub.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) { return true; }", stub));
    
    CtClass resourceRootStub = cp.get("org.jboss.as.server.deployment.module.ResourceRoot");
    resourceRootStub.addMethod(CtNewMethod.make("public boolean isReloadable() { return true; }", resourceRootStub));
    
    ctMethod.instrument(new ExprEditor() {
      // Belongs to this editor instance; calls are visited in bytecode order, so it turns true at
      // the first openStream and stays true, and only getPathNameRelativeTo calls after that point
      // are rewritten.
      boolean openStreamFound = false;
      public void edit(MethodCall m) throws CannotCompileException {
        
        // getChildren example: with children [a/X.class, a/Y.class] and a rebel map {a/X.class ->
        // /src/X.class}, a first pass yields [a/Y.class, /src/X.class] and a reload yields only
        // [/src/X.class]. A null map leaves the plain children, or an empty list on reload, and
        // the replacement needs a virtualFile variable in the method.
        if ("exists".equals(m.getMethodName())) {
          // Every exists() check in the indexer is treated as false.
          m.replace("$_ = false;");
        } else if ("getChildren".equals(m.getMethodName())) {
          // Replace the children with the files found in the rebel paths;
          // on reload only the rebel files are indexed.
          m.replace(
                "Map rebelFilesMap = " + JBossReloader.class.getName() + ".scanRebelPaths(deploymentUnit, virtualFile.toURL());" +
                "$_ = new ArrayList();" +
                "if (!isReload) {" +
                "  $_.addAll($proceed($$));" +
                "}" +
                "if (rebelFilesMap != null) {" +
                "  for (Iterator classesIter = $_.iterator(); classesIter.hasNext();) {" +
                "    VirtualFile classFile = (VirtualFile) classesIter.next();" +
                "    String classFilePathName = classFile.getPathNameRelativeTo($0);" +
                "    if(rebelFilesMap.get(classFilePathName) != null) {" +
                "      classesIter.remove();" +
                "    }" +
                "  }" +
                "  rebelFiles = new HashSet(rebelFilesMap.size());" +
                "  for (Iterator classesIter = rebelFilesMap.values().iterator(); classesIter.hasNext();) {" +
                "    String classFile = (String) classesIter.next();" +
                "    VirtualFile newVF = VFS.getChild(classFile);" +
                "    rebelFiles.add(newVF);" +
                "    $_.add(newVF);" +
                "  }" +
                "}"
          );
        } else if ("openStream".equals(m.getMethodName())) {
          // Only path lookups after the stream is opened are rewritten.
          openStreamFound = true;
        } else if (openStreamFound && "getPathNameRelativeTo".equals(m.getMethodName()) && "(Lorg/jboss/vfs/VirtualFile;)Ljava/lang/String;".equals(m.getSignature())) {
          // The rebel files are new VFS.getChild() instances, so for them
          // getPathName is returned rather than getPathNameRelativeTo.
          m.replace(
            "if (rebelFiles.contains($0)) {" +
            "  $_ = $0.getPathName();" +
            "}" +
            "else {" +
            "  $_ = $proceed($$);" +
            "}"
          );
        }
        
      }
    });

  }

}
