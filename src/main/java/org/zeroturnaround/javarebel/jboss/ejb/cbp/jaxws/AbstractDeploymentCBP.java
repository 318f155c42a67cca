package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Removes already registered AbstractEndpoint instances from AbstractDeployment lists before they are added again.
 */
public class AbstractDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Fully qualified names used to look up the addEndpoint overloads by parameter type; they must
   * match the classes in the instrumented class's pool.
   */
  private static final String POJOEndpoint = "org.jboss.as.webservices.metadata.model.POJOEndpoint";
  private static final String EJBEndpoint = "org.jboss.as.webservices.metadata.model.EJBEndpoint";

  /**
   * Imports let the injected source use Collection, Iterator and AbstractEndpoint unqualified.
   * removeByName must be added before the insertBefore calls, because their code is compiled
   * against it.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.webservices.metadata.model");

    // add utility method - removes abstract endpoint from list by class name
    ctClass.addMethod(CtMethod.make(
        "private void removeByName(Collection c, String name) {"
            + "  Iterator items = c.iterator();"
            + "  while (items.hasNext()) {"
            + "    AbstractEndpoint next = (AbstractEndpoint) items.next();"
            + "    if (next.getClassName().equals(name)) {"
            + "      items.remove();"
            + "    }"
            + "  }"
            + "}",
        ctClass));

    // remove ejb endpoint if already added
    ctClass.getDeclaredMethod("addEndpoint", new CtClass[] { cp.get(EJBEndpoint) })
      .insertBefore("removeByName(ejbEndpoints, $1.getClassName());");

    // remove pojo endpoint if its url pattern is already mapped to the same class
    ctClass.getDeclaredMethod("addEndpoint", new CtClass[] { cp.get(POJOEndpoint) })
        .insertBefore(
            "String mapped = (String) urlPatternToClassMapping.get($1.getUrlPattern());"
            + "if (mapped != null && mapped.equals($1.getClassName())) {"
            + "  removeByName(pojoEndpoints, $1.getClassName());"
            + "  urlPatternToClassMapping.remove($1.getUrlPattern());"
            + "}"
        );
  }
}
