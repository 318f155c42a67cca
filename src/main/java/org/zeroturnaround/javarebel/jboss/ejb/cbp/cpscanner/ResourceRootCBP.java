/*
 * Extends the processed resource-root class so the reload code can use it as a deployment-unit
 * holder and as a state cleaner. clean() drops the root's annotation-index attachment and logs
 * what was removed. isReloadable() answers true when RebelXmlIntegrationFactory reports class path
 * sources for the root's URL or when the root's VFS mount is not read-only.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;

public class ResourceRootCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Java source for a logger lookup, spliced into the generated bodies below; the full class name
   * means the generated code needs no import for LoggerFactory.
   */
  private final static String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Stub so that the isReloadable source below compiles against VFSUtils.isReadOnly
    CtClass stub = cp.get("org.jboss.vfs.VFSUtils");
    stub.addMethod(CtNewMethod.make("public static boolean isReadOnly(VirtualFile file) { return true; }", stub));
    
    // Makes the class a JrDeploymentUnitHolder, which the parser and manifest patches cast the
    // resource root to before calling indexResourceRoot.
    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);
    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    
    // Removes the annotation index attached to this resource root
    ctClass.addMethod(CtMethod.make(
      "public void clean() {" +
      "  Object index = $0.removeAttachment(org.jboss.as.server.deployment.Attachments.ANNOTATION_INDEX);" +
      "  " + LOG + ".trace(\"cleaned class index '\" + index + \"' '\" + root + \"'\");"
      + "}",
    ctClass));
    
    // Any exception, such as from forming the root's URL, is logged with the root and reported as
    // not reloadable rather than thrown.
    ctClass.addMethod(CtMethod.make(
      "public boolean isReloadable() {" +
      "  try {" +
      "    return RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(getRoot().toURL()) != null || !VFSUtils.isReadOnly(getRoot());" +
      "  } catch (Exception e) {" +
      "    " + LOG + ".error(\"isReloadable \" + root.toString(), e);" +
      "    return false;" +
      "  }" +
      "}",
    
    ctClass));
  }
  
}
