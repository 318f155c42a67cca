/*
 * Lets the module description take changed components during a reload while keeping the others. It
 * implements the deployment-unit holder and JrStateCleaner and adds a changedComponents map and a
 * cleanedClassDescrSet set, both of which clean empties. During a reload of the unit, addComponent
 * puts the component into the by-name map, changedComponents and the by-class list. In the same
 * reload, getComponentDescriptions returns only changedComponents, and
 * addOrGetLocalClassDescription drops each class description once. hasComponent reports a
 * component as absent when the reloader marks its class as changed and it has not been re-added.
 * Without clean between reloads, cleanedClassDescrSet keeps its names, and later reloads would not
 * drop those class descriptions again.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnitHolder;
import org.zeroturnaround.javarebel.jboss.ejb.JrStateCleaner;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EEModuleDescriptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    JrDeploymentUnitHolder.IMPLEMENT.process(cp, cl, ctClass);

    ctClass.addInterface(cp.get(JrStateCleaner.class.getName()));
    ctClass.addField(CtField.make("private final Map changedComponents = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private final Set cleanedClassDescrSet = new HashSet();", ctClass));
    // startupBeansCount is reset only when the class declares that field; otherwise the statement
    // is left out so the method still compiles.
    ctClass.addMethod(CtMethod.make(
      "public void clean() {" +
      "  changedComponents.clear();" +
      "  cleanedClassDescrSet.clear();" +
      "  " + ((JavassistUtil.hasDeclaredField(ctClass, "startupBeansCount"))?"startupBeansCount = 0;":"") +
      "}", ctClass
    ));

    // redefine on-the-fly during reload and re-register ejb beans with MODULES information
    CtMethod addComponent = ctClass.getDeclaredMethod("addComponent");
    // During a reload the original body is always skipped by return, and for the listed servlet,
    // tag-library-validator and Faces class names nothing else is done. For any other class, its
    // interceptor overrides, resource injections and (when the field exists)
    // interceptorEnvironment entries are dropped. The component is then stored by name. In
    // componentsByClassName's list, any entry whose name matches is replaced by description, and
    // otherwise description is appended. For example, list [A, B] with B re-added gives [A, B'],
    // while a new C gives [A, B, C].
    addComponent.insertBefore(
      "if (" + JBossReloader.class.getName() + ".isReloadInProgress(getDeploymentUnit())) {" +
      "  String componentName = $1.getComponentName();" +
      "  String componentClassName = $1.getComponentClassName();" +
      "if (componentClassName.equals(\"jakarta.servlet.jsp.jstl.tlv.ScriptFreeTLV\") " +
      " || componentClassName.equals(\"javax.servlet.jsp.jstl.tlv.ScriptFreeTLV\") " +
      " || componentClassName.equals(\"com.sun.faces.config.ConfigureListener\") " +
      " || componentClassName.equals(\"jakarta.faces.webapp.FacetTag\") " +
      " || componentClassName.equals(\"javax.faces.webapp.FacetTag\") " +
      " || componentClassName.equals(\"org.apache.catalina.servlets.DefaultServlet\") " +
      " || componentClassName.equals(\"jakarta.servlet.jsp.jstl.tlv.PermittedTaglibsTLV\") " +
      " || componentClassName.equals(\"javax.servlet.jsp.jstl.tlv.PermittedTaglibsTLV\")) {" +
      "  return;" +
      "}" +
      "  " +
      "  interceptorClassOverrides.remove(componentClassName);" +
      "  resourceInjections.remove(componentClassName);" +
      "  " + ((JavassistUtil.hasDeclaredField(ctClass, "interceptorEnvironment"))?"interceptorEnvironment.remove(componentClassName);":"") +
      // re-register EJB deployment
      "  componentsByName.put(componentName, $1);" +
      "  changedComponents.put(componentName, $1);" +
      "  List list = componentsByClassName.get(componentClassName);" +
      "  if (list == null) {" +
      "    componentsByClassName.put(componentClassName, list = new ArrayList(1));" +
      "    list.add(description);" +
      "  } else {" +
      "    boolean found = false;" +
      "    for (int i = 0; i < list.size(); i++) {" +
      "      ComponentDescription cd = (ComponentDescription)list.get(i);" +
      "      String listComponentName = cd.getComponentName();" +
      "      if (componentName.equals(listComponentName)) {" +
      "        list.set(i, description);" +
      "        found = true;" +
      "      }" +
      "    }" +
      "    if (!found) {" +
      "      list.add(description);" +
      "    }" +
      "  }" +
      "  return;" +
      "}");
    CtMethod getComponentDescriptions = ctClass.getDeclaredMethod("getComponentDescriptions");
    // During a reload, only components added in this reload are returned, not the full set.
    getComponentDescriptions.insertBefore(
        "if (" + JBossReloader.class.getName() + ".isReloadInProgress(getDeploymentUnit())) {" +
            "  return changedComponents.values(); " +
        "}");
    // drop each class description once per reload so it is rebuilt
    ctClass.getDeclaredMethod("addOrGetLocalClassDescription").insertBefore(
        "if ($1 != null && " + JBossReloader.class.getName() + ".isReloadInProgress(getDeploymentUnit()) && !cleanedClassDescrSet.contains($1)) {" +
        "  cleanedClassDescrSet.add($1);" +
        "  classDescriptions.remove($1);" +
        "}");

    // Exposes membership in changedComponents by component name.
    ctClass.addMethod(CtNewMethod.make(
        "public boolean isChangedComponent(String name) {" +
        "  return changedComponents.containsKey(name);" +
        "}", ctClass));
    
    CtMethod hasComponent = ctClass.getDeclaredMethod("hasComponent");
    // This runs only when the original result is true. For example, an existing component whose
    // class the reloader marks as changed yields false until addComponent puts it into
    // changedComponents, and true after that; components with unchanged classes stay true.
    hasComponent.insertAfter(
        "if ($_) {" +
        "  $_ = !" + JBossReloader.class.getName() + ".isComponentChanged(getDeploymentUnit(), getComponentByName($1).getComponentClassName()) || changedComponents.containsKey($1);" +
        "}");

  }
}
