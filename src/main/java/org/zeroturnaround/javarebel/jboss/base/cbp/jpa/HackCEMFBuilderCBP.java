/*
 * Injects code at the start of getScanner that reads the current configuration from
 * MonitoredResourceManager, casts it to JrEjb3ConfigurationBuilder and, if that is not null,
 * passes the instance's tl field to setupHackTL.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.jpa;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HackCEMFBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate");
    cp.importPackage("org.hibernate.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");

    // If the snippet does not compile against this class, for example when it has no tl field, the
    // exception is swallowed and getScanner is left unpatched.
    try {
      ctClass.getDeclaredMethod("getScanner").insertBefore(
          "JrEjb3ConfigurationBuilder b = (JrEjb3ConfigurationBuilder) MonitoredResourceManager.getConf();" +
              "if (b != null) {" +
              "  b.setupHackTL(tl);" +
              "}");
    }
    catch (CannotCompileException e) {
      // Ignore
    }
  }
}
