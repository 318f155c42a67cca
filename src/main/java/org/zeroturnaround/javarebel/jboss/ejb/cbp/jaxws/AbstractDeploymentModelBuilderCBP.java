/*
 * Rewrites a deployment model builder so newHttpEndpoint returns a matching endpoint already in
 * the service instead of building another. An added lookup scans the service's endpoints, and code
 * inserted at the start of newHttpEndpoint calls it with the first three arguments and the
 * builder's endpoint type, resetting a found endpoint's state to UNDEFINED before returning it.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Reuses an already existing matching Endpoint instead of creating a duplicate one.
 */
public class AbstractDeploymentModelBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.wsf.spi.deployment");

    // A match needs a non-null name and target bean equal to the endpoint's short name and target
    // bean name, and the identical type; the first match wins, otherwise null.
    ctClass.addMethod(CtMethod.make(
      "private Endpoint jrFindExistingEndpoint(Service svc, String targetBean, String name, EndpointType type) {"
      + "  for (Iterator it = svc.getEndpoints().iterator(); it.hasNext(); ) {"
      + "    Endpoint e = (Endpoint) it.next();"
      + "    if (name != null && name.equals(e.getShortName()) &&"
      + "         targetBean != null && targetBean.equals(e.getTargetBeanName()) &&"
      + "         e.getType() == type) {"
      + "      return e;"
      + "    }"
      + "  }"
      + "  return null;"
      + "}",
      ctClass));

    ctClass.getDeclaredMethod("newHttpEndpoint")
      .insertBefore("Endpoint existing = jrFindExistingEndpoint($3.getService(), $1, $2, this.endpointType);"
      + "if (existing != null) {"
      + "  existing.setState(EndpointState.UNDEFINED);"
      + "  return existing;"
      + "}");
  }
}
