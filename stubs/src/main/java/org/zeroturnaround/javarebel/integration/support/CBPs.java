/*
 * Stand-in for the host SDK: shorthand for common Javassist edits.
 */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {

  public static Builder process(ClassPool cp, CtClass ctClass) {
    return new Builder(ctClass);
  }

  public static final class Builder {
    private final CtClass ctClass;

    Builder(CtClass ctClass) {
      this.ctClass = ctClass;
    }

    /**
     * Inserts the source at the end of every constructor that does not delegate to another
     * constructor of the same class, so it runs once per instance.
     */
    public Builder insertAfterLeafCtors(String src) throws CannotCompileException {
      for (CtConstructor ctor : ctClass.getDeclaredConstructors()) {
        if (ctor.callsSuper()) {
          ctor.insertAfter(src);
        }
      }
      return this;
    }
  }
}
