/*
 * Stand-in for the host SDK: a processor whose output the host may cache, keyed as its caching
 * policy says. The stand-in host patches every class afresh, so the policy is never consulted.
 */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** What the patched bytes depend on besides the original class. */
  public static final class CachingPolicy {

    /** The output must not be cached. */
    public static final CachingPolicy NEVER = new CachingPolicy();

    private CachingPolicy() {
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy();
    }

    /** The output depends on which of the classes the pool holds. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      return new CachingPolicy();
    }
  }
}
