/*
 * When rebel.enable_test_hacks is true, StartupRequestListener.enable runs at the end of each
 * constructor that calls super, and disable runs at the end of boot(BootContext), so the listener
 * is active during startup. When the flag is false, empty code is inserted.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.StartupRequestListener;

/**
 * Tracks startup phase in the test mode
 */
public class ServerServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once, when this class initializes, so the choice of snippets is fixed for every class
   * processed afterwards.
   */
  private static final boolean TEST_MODE = ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so enable runs once per object even
      // when constructors chain.
      if (ctConstructor.callsSuper()) {
        ctConstructor.insertAfter("" + (TEST_MODE ?  StartupRequestListener.class.getName() + ".enable();" : ""));
      }
    }

    // Selects the overload that takes exactly one BootContext; getDeclaredMethod throws
    // NotFoundException if there is none.
    CtMethod bootMethod = ctClass.getDeclaredMethod("boot", cp.get(new String[]{"org.jboss.as.controller.BootContext"}));
    bootMethod.insertAfter("" + (TEST_MODE ? StartupRequestListener.class.getName() + ".disable();" : ""));
  }
}
