/*
 * Turns off Javassist's proxy class cache inside the target's createProxy(Class[],
 * InvocationHandler). It inspects javassist.util.proxy.ProxyFactory in the pool. If
 * setUseCache(boolean) exists, each setSuperclass call in createProxy is preceded by
 * setUseCache(false) on the receiving factory; otherwise a static useCache field, if present, is
 * set to false. With neither, the class is left unchanged. getCachingPolicy repeats both probes as
 * cache keys and returns NEVER when ProxyFactory is not in the pool.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class JavassistProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtClass ctProxyFactory = cp.get("javassist.util.proxy.ProxyFactory");

    boolean hasSetUseCache = JavassistUtil.hasMethod(ctProxyFactory, "setUseCache", "(Z)V");
    // The field counts only when static, because the replacement assigns it through the class
    // name.
    boolean hasUseCacheField = JavassistUtil.hasDeclaredField(ctProxyFactory, "useCache") && Modifier.isStatic(ctProxyFactory.getDeclaredField("useCache").getModifiers());

    if ( hasSetUseCache || hasUseCacheField ) {
      CtMethod createProxy = ctClass.getDeclaredMethod("createProxy", new CtClass[] {
          cp.get(Class[].class.getName()),
          cp.get(InvocationHandler.class.getName())
      });
  
      createProxy.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("setSuperclass".equals(m.getMethodName())) {
            // When both probes succeed, the setter is used. $_ = $proceed($$) keeps the original
            // setSuperclass call and its result, so the cache is switched off right before it.
            m.replace((hasSetUseCache ? "$0.setUseCache(false);" : "javassist.util.proxy.ProxyFactory.useCache = false;") + "$_ = $proceed($$);");
          }
        }
      });
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
    try {
      CtClass ctProxyFactory = cp.get("javassist.util.proxy.ProxyFactory");
      
      boolean hasSetUseCache = JavassistUtil.hasMethod(ctProxyFactory, "setUseCache", "(Z)V");
      boolean hasUseCacheField = JavassistUtil.hasDeclaredField(ctProxyFactory, "useCache") && Modifier.isStatic(ctProxyFactory.getDeclaredField("useCache").getModifiers());
  
      return CachingPolicy.keyOnFlags(hasSetUseCache, hasUseCacheField);
    } catch (NotFoundException e) {
      return CachingPolicy.NEVER;
    }
  }

}
