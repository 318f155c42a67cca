/*
 * Adds jrStartAddedFilters to a servlet context, but only when the FilterDef class is visible to
 * the pool. For each name in the list, the method builds an ApplicationFilterConfig from the
 * matching entry in filterDefs, calls getFilter, and stores the config in filterConfigs under that
 * name. getCachingPolicy keys caching on that same class, because its presence decides what
 * process does.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrStandardContext;

/**
 * Adds #jrStartAddedFilters to start filters added by name.
 */
public class StandardContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text for a logger lookup, spliced into the generated catch block, so it is evaluated
   * each time a failure is logged.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.apache.catalina.deploy");
    cp.importPackage("org.apache.catalina.core");

    // Without FilterDef the class is left untouched: no interface and no method are added.
    if (cp.getOrNull("org.apache.catalina.deploy.FilterDef") == null) {
      return; // nothing to do without FilterDef
    }
    ctClass.addInterface(cp.get(JrStandardContext.class.getName()));
    // One failure stops the loop and logs a single warning. Example: for names a, b, c where b
    // fails, a stays in filterConfigs and c is never started.
    ctClass.addMethod(CtMethod.make("public void jrStartAddedFilters(List addedFilterNames) { " +
        " try {" +
        "  for (Iterator it = addedFilterNames.iterator(); it.hasNext();) {" +
        "   String name = (String) it.next();" +
        "   ApplicationFilterConfig filterConfig = new ApplicationFilterConfig(this, (FilterDef) filterDefs.get(name));" +
        "   filterConfig.getFilter();" +
        "   filterConfigs.put(name, filterConfig);" +
        "  }" +
        " } catch (Exception e) {" +
        LOG + ".warn(\"Failed to start added filter(s)\", e);" +
        " }" +
        "}", ctClass));
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Caching keys on the one class whose presence changes the result of process.
    return CachingPolicy.keyOnClasses(cp, new String[]{"org.apache.catalina.deploy.FilterDef"});
  }
}
