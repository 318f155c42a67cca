/*
 * Instruments a web context configuration class. It adds the JrJBossContextConfig interface, a
 * static attachment key for a list of added filters, and accessors for the context and that key.
 * It also adds a hook that calls JBossReloader.onDeploy after processWebMetaData returns. The
 * package imports come first because short names such as AttachmentKey and List are resolved when
 * each snippet is compiled.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrJBossContextConfig;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Adds #jrGetContext and #jrGetAddedFilterAttachmentKey and notifies
 * JBossReloader after the web metadata has been processed.
 */
public class JBossContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.apache.catalina");

    ctClass.addInterface(cp.get(JrJBossContextConfig.class.getName()));

    // Created once at class initialization; jrGetAddedFilterAttachmentKey returns this same key,
    // so every caller stores and reads the list under one attachment.
    ctClass.addField(CtField.make("public static final AttachmentKey ADDED_FILTERS = " +
        "AttachmentKey.create(List.class);", ctClass));

    // The call reads deploymentUnitContext, context and metaData by name, so the target must have
    // those members; it runs only when processWebMetaData returns normally, not when it throws.
    ctClass.getDeclaredMethod("processWebMetaData").insertAfter("" +
        JBossReloader.class.getName() + ".onDeploy(deploymentUnitContext, context, metaData);");

    ctClass.addMethod(CtMethod.make("public Object jrGetContext() { " +
        " return context;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public Object jrGetAddedFilterAttachmentKey() { " +
        " return ADDED_FILTERS;" +
        "}", ctClass));
  }

}
