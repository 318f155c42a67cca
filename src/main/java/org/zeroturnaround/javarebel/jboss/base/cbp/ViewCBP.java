/*
 * Rewrites a component view class with Javassist so that its interceptors can be rebuilt while it
 * stays in service, but only when the class pool can resolve InterceptorContext. It implements
 * JrComponentView by delegating updateInterceptors to ViewUtils. invoke works on a copy of
 * viewInterceptors taken at its start. A new reload method clears viewInterceptors and methods and
 * reruns initializeInterceptors. The per-instance JR_LOCK is the state these parts share:
 * updateInterceptors, the copy at the start of invoke and the whole of reload each run while
 * holding it.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.ViewUtils;
import org.zeroturnaround.javarebel.jboss.ejb.JrComponentView;

public class ViewCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    // Without InterceptorContext the class is left as it is; getCachingPolicy keys the cache on
    // this same check, so a cached result matches the branch taken.
    if (cp.getOrNull("org.jboss.invocation.InterceptorContext") == null)
      return;

    // These imports let the source strings compiled below use short names such as IdentityHashMap,
    // Logger, LoggerFactory and MiscUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb.helpers.ejb");

    ctClass.addField(CtField.make("private final static Logger jrLog = LoggerFactory.getLogger(\"JBoss-EJB\");", ctClass));
    // One lock object per view instance, so reloading one view never blocks invocations on
    // another.
    ctClass.addField(CtField.make("private final Object JR_LOCK = new Object();", ctClass));
    // Add "updateInterceptors" method from JrComponentView
    ctClass.addInterface(cp.get(JrComponentView.class.getName()));
    ctClass.addMethod(CtMethod.make("public void updateInterceptors(Object service) {" +
            "  synchronized (JR_LOCK) {" +
            "    " + ViewUtils.class.getName() + ".updateInterceptors(this, service);" +
            "  }" +
            "}", ctClass));

    final CtMethod invoke = ctClass.getDeclaredMethod("invoke");
    //  We need to read viewInterceptors map under some lock because
    //  it may be modified in reload() callback (see below).
    invoke.addLocalVariable("_interceptors", cp.get(Map.class.getName()));
    // The lock is held only while the map is copied, not for the rest of invoke, so a long call
    // does not hold up reload, and reload's clear-and-rebuild cannot be seen half done.
    invoke.insertBefore("synchronized (JR_LOCK) {" +
            "  _interceptors = new IdentityHashMap(viewInterceptors);" +
            "}");
    invoke.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException
      {
        // Each call named get in invoke is replaced by a lookup in the snapshot, with the call's
        // first argument as the key and the result cast to Interceptor.
        if (m.getMethodName().equals("get"))
          m.replace("$_ = (org.jboss.invocation.Interceptor)_interceptors.get($1);");
      }
    });


    final CtMethod m = ctClass.getDeclaredMethod("initializeInterceptors");
    m.addLocalVariable("_factoryContext", cp.get("org.jboss.invocation.SimpleInterceptorFactoryContext"));
    m.addLocalVariable("_interceptors", cp.get("java.util.Map"));
    // The editor captures the factory context and the viewInterceptors map that
    // initializeInterceptors uses, storing them in the two added locals.
    m.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr e) throws CannotCompileException
      {
        // $proceed still builds the context as before; the result is also stored in the local.
        if ("org.jboss.invocation.SimpleInterceptorFactoryContext".equals(e.getClassName())) {
          e.replace("{" +
                  "  $_ = $proceed($$);" +
                  "  _factoryContext = $_;" +
                  "}");
        }
      }

      @Override
      public void edit(FieldAccess f) throws CannotCompileException
      {
        // Only reads of the field are matched; writes to viewInterceptors are left as they are.
        if ("viewInterceptors".equals(f.getFieldName()) && f.isReader()) {
          f.replace("{" +
                  "  $_ = $proceed($$);" +
                  "  _interceptors = $_;" +
                  "}");
        }
      }
    });

    // Both maps are cleared before initializeInterceptors refills them, and everything runs under
    // JR_LOCK, so invoke copies either the old map or the fully rebuilt one.
    ctClass.addMethod(CtNewMethod.make("public void reload() {" +
            "  synchronized (JR_LOCK) {" +
            "    jrLog.info(\"Refresh view '{}'.\", MiscUtil.identityToString(getViewClass()));" +
            "    viewInterceptors.clear();" +
            "    methods.clear();" +
            "    initializeInterceptors();" +
            "  }" +
            "}", ctClass));
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl)
  {
    // The cache key combines the EJB reloading flag with the availability of InterceptorContext,
    // so a change in either one gives a separate cached result.
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(
            new boolean[]{JbossPlugin.EJB_RELOADING_ENABLED, cp.getOrNull("org.jboss.invocation.InterceptorContext") != null});
  }
}
