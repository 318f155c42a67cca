/*
 * Rewrites configure of a session bean home configuration step. While ViewServiceReloader reports
 * a reload, newly created SessionBeanHomeInterceptorFactory and EjbMetadataInterceptorFactory
 * objects get an existing view service's value injected straight away. Each new expression is
 * replaced by one that creates the object and, if the service is found in the registry, injects
 * its value into the factory's view injector. The captured ejbObjectView is copied into a local
 * first so the first replacement can name that service.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.ViewServiceReloader;

public class SessionBeanHomeProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.jboss.msc.service");

    CtMethod m = ctClass.getDeclaredMethod("configure");

    // Copy the captured outer variable into a local usable by the replacements below
    m.addLocalVariable("__ejbObjectView", cp.get("org.jboss.as.ejb3.component.EJBViewDescription"));
    // val$ejbObjectView is the field through which the class holds the captured variable. The
    // insertBefore code runs before any replaced expression, so the local is set when they read
    // it.
    m.insertBefore("__ejbObjectView = val$ejbObjectView;");

    m.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr e) throws CannotCompileException {
        // Matching uses endsWith on the class name, so any class whose name ends this way is
        // matched too. The null check skips injection when no service is registered under that
        // name.
        if (e.getClassName().endsWith("SessionBeanHomeInterceptorFactory")) {
          e.replace(
            "$_ = $proceed($$);" +
            "if (" + ViewServiceReloader.class.getName() + ".isReloading()) {" +
            "  ServiceController sc = context.getServiceRegistry().getService(__ejbObjectView.getServiceName());" +
            "  if (sc != null) {" +
            "    Object o = sc.getService().getValue();" +
            "    $_.getViewToCreate().inject(o);" +
            "  }" +
            "}"
          );
        } else if (e.getClassName().endsWith("EjbMetadataInterceptorFactory")) {
          // This branch uses configuration.getViewServiceName() rather than the captured view and
          // injects into getHomeView(). It relies on configuration and context being visible in
          // configure.
          e.replace(
            "$_ = $proceed($$);" +
            "if (" + ViewServiceReloader.class.getName() + ".isReloading()) {" +
            "  ServiceController sc = context.getServiceRegistry().getService(configuration.getViewServiceName());" +
            "  if (sc != null) {" +
            "    Object o = sc.getService().getValue();" +
            "    $_.getHomeView().inject(o);" +
            "  }" +
            "}"
          );
        }
      }
    });
  }

}
