/*
 * Makes an Undertow deployment implement JrJaxwsDeployment and adds jrAddEndpoints. That method
 * turns each EndpointSpec into a ServletInfo and adds it to the deployment's managed servlets,
 * unless a servlet with that name is already managed.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JrJaxwsDeployment;

public class DeploymentImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("io.undertow.servlet.api");
    cp.importPackage("io.undertow.servlet.core");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");

    ctClass.addInterface(cp.get(JrJaxwsDeployment.class.getName()));

    // Copies every init parameter and URL mapping from the spec; the casts mean a non-String key
    // or value throws ClassCastException. Load-on-startup 1 asks the container to create the
    // servlet when the deployment starts rather than on its first request.
    ctClass.addMethod(CtMethod.make(
        "private static ServletInfo buildServletInfo(EndpointSpec spec) {"
        + "  ServletInfo si = new ServletInfo(spec.servletName, spec.servletClass);"
        + "  for (Iterator it = spec.initParams.entrySet().iterator(); it.hasNext(); ) {"
        + "    Map$Entry param = (Map$Entry) it.next();"
        + "    si.addInitParam((String) param.getKey(), (String) param.getValue());"
        + "  }"
        + "  for (Iterator it = spec.urlMappings.iterator(); it.hasNext(); ) {"
        + "    String urlMapping = (String) it.next();"
        + "    si.addMapping(urlMapping);"
        + "  }"
        + "  si.setLoadOnStartup(Integer.valueOf(1));"
        + "  return si;"
        + "}",
        ctClass));


    // Specs whose servlet name is already managed are skipped, so calling this again with the same
    // specs does not replace existing servlets.
    ctClass.addMethod(CtMethod.make(
        "public void jrAddEndpoints(List endpoints) {"
        + "  ManagedServlets servlets = this.getServlets();"
        + "  for (Iterator it = endpoints.iterator(); it.hasNext(); ) {"
        + "    EndpointSpec spec = (EndpointSpec) it.next();"
        + "    if (servlets.getManagedServlet(spec.servletName) == null) {"
        + "      servlets.addServlet(buildServletInfo(spec));"
        + "    }"
        + "  }"
        + "}",
        ctClass));
  }
}
