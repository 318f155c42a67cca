/*
 * Makes the bootstrap class implement WatchableBuilder. The constructor saves its
 * PersistenceUnitInfo and Map and captures a Watcher, and it runs inside a
 * MonitoredResourceManager configuration scope, as build does. The new __buildTarget method uses
 * the saved arguments to build a fresh factory on demand, and getWatcher returns the captured
 * watcher.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp.jpa;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.hibernate.WatchableBuilder;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class TwoPhaseBootstrapImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.hibernate.jpa");
    cp.importPackage("org.hibernate.jpa.boot.spi");
    cp.importPackage("org.zeroturnaround.javarebel.hibernate");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(WatchableBuilder.class.getName()));

    // The jakarta signature is tried first. When JavassistUtil returns null, the javax one is
    // looked up instead, and getDeclaredConstructor throws NotFoundException if neither exists.
    CtConstructor ctor = JavassistUtil.getDeclaredConstructor(ctClass, new String[] {"jakarta.persistence.spi.PersistenceUnitInfo", "java.util.Map"});
    if (ctor == null) {
      ctor = ctClass.getDeclaredConstructor(cp.get(new String[] {"javax.persistence.spi.PersistenceUnitInfo", "java.util.Map"}));
    }

    // The field source below names PersistenceUnitInfo and Map without a package, so it must come
    // after these imports for whichever API the constructor uses.
    JavassistUtil.importSignatureUsedPackage(cp, ctor);
    ctClass.addField(CtField.make("private PersistenceUnitInfo _info;", ctClass));
    ctClass.addField(CtField.make("private Map _map;", ctClass));
    ctClass.addField(CtField.make("private " + Watcher.class.getName() + " _watcher;", ctClass));
    // $1 and $2 are the constructor's own arguments, kept so that __buildTarget can call Bootstrap
    // again later.
    ctor.insertAfter("_info = $1;_map = $2;");
    ctor.insertBeforeBody("MonitoredResourceManager.beginConf(this);");
    // The true flag runs this as a finally block, so endConf balances the beginConf above even
    // when the constructor body throws.
    ctor.insertAfter("_watcher = HibernateScanContext.complete();MonitoredResourceManager.endConf();", true);

    CtMethod m = ctClass.getDeclaredMethod("build");
    // The original body survives as __build, and build now brackets it with beginConf and endConf.
    ctClass.addMethod(CtNewMethod.copy(m, "__build", ctClass, null));
    m.setBody("{" +
        "  MonitoredResourceManager.beginConf($0);" +
        "  try {" +
        "    return __build();" +
        "  }" +
        "  finally {" +
        "    MonitoredResourceManager.endConf();" +
        "  }" +
        "}");

    // If the built factory is already a SessionFactory it is returned as is; otherwise its
    // sessionFactory field is read reflectively.
    ctClass.addMethod(CtMethod.make("public Object __buildTarget() {" +
        "  MonitoredResourceManager.beginConf($0);" +
        "  try {" +
        "    Object entityManagerFactory = Bootstrap.getEntityManagerFactoryBuilder(_info, _map).build();" +
        "    if (entityManagerFactory instanceof org.hibernate.SessionFactory) {" +
        "      return entityManagerFactory;" +
        "    }" +
        "    return ReflectionUtil.getFieldValue(entityManagerFactory, \"sessionFactory\");" +
        "  }" +
        "  finally {" +
        "    MonitoredResourceManager.endConf();" +
        "  }" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public " + Watcher.class.getName() + " getWatcher() {" +
        "  return _watcher;" +
        "}", ctClass));
  }
}
