/*
 * Adds the JrEndpoint interface to the endpoint class without adding methods, so the class must
 * already provide whatever JrEndpoint declares.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrEndpoint;

/**
 * Add interface JrEndpoint to Endpoint implementation.
 */
public class EndpointCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEndpoint.class.getName()));
  }
}
