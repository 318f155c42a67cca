/*
 * Adds diagnostic logging to a class that declares pause(). Each construction, pause call and
 * doClose call is logged together with a fresh RuntimeException, so the stack trace shows the
 * calling path. The logging is added through a new static logger field.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServerWebSocketContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // only instrument classes that declare pause()
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "pause")) {
      return;
    }
    // These imports let the injected source use Logger, LoggerFactory and MiscUtil by their simple
    // names.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Widfly\");", ctClass));
    
    for (CtConstructor c : ctClass.getDeclaredConstructors( )) {
      // Skipping constructors that delegate with this(...) logs each construction once instead of
      // once per constructor in the chain.
      if (c.callsSuper()) {
        c.insertAfter("jrLogger.info(\"ServerWebSocketContainer.new \" + MiscUtil.identityToString(this), new RuntimeException());");
      }
    }
    ctClass.getDeclaredMethod("pause").insertBefore("jrLogger.info(\"ServerWebSocketContainer.pause \" + MiscUtil.identityToString(this), new RuntimeException());");
    // doClose must also be declared, since getDeclaredMethod fails when it is absent and only
    // pause is checked above.
    ctClass.getDeclaredMethod("doClose").insertBefore("jrLogger.info(\"ServerWebSocketContainer.doClose \" + MiscUtil.identityToString(this), new RuntimeException());");
  }
  
}
