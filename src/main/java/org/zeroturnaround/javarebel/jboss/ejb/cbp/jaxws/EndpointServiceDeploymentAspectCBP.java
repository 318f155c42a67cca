/*
 * Extends a deployment aspect's start for units with JAX-WS endpoints. During a reload, the
 * WSFServlet servlet definitions in the unit's JBoss web metadata are copied into EndpointSpec
 * objects, holding name, URL patterns and init params, and passed to JaxwsReloader.addEndpoints.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.jaxws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class EndpointServiceDeploymentAspectCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.wsf.spi.deployment");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.reloader");
    cp.importPackage(JrDeploymentUnit.class.getName());

    // Keeps only servlets whose class name equals WSFServlet's; null metadata or a null servlet
    // list yields an empty list. URL patterns come from every mapping with the same servlet name
    // and go into a set. For example, two mappings of servlet "A" both listing "/a" give {"/a"}.
    // Init params go into a map, where a repeated name keeps its last value.
    ctClass.addMethod(CtMethod.make(
        "private static List copyEndpoints(JBossWebMetaData jbwebMD) {"
        + "  List specs = new ArrayList();"
        + "  if (jbwebMD != null && jbwebMD.getServlets() != null) {"
        + "    for (Iterator it = jbwebMD.getServlets().iterator(); it.hasNext(); ) {"
        + "      JBossServletMetaData smd = (JBossServletMetaData) it.next();"
        + "      if (WSFServlet.class.getName().equals(smd.getServletClass())) {"
        + "        Set mappings = new HashSet();"
        + "        if (jbwebMD.getServletMappings() != null) {"
        + "          for (Iterator it2 = jbwebMD.getServletMappings().iterator(); it2.hasNext(); ) {"
        + "            ServletMappingMetaData smmd = (ServletMappingMetaData) it2.next();"
        + "            if (smmd.getServletName().equals(smd.getServletName())) {"
        + "              mappings.addAll(smmd.getUrlPatterns());"
        + "            }"
        + "          }"
        + "        }"
        + "        Map params = new HashMap();"
        + "        if (smd.getInitParam() != null) {"
        + "          for (Iterator it2 = smd.getInitParam().iterator(); it2.hasNext(); ) {"
        + "            ParamValueMetaData param = (ParamValueMetaData) it2.next();"
        + "            params.put(param.getParamName(), param.getParamValue());"
        + "          }"
        + "        }"
        + "        specs.add(new EndpointSpec(smd.getServletName(), WSFServlet.class, mappings, params));"
        + "      }"
        + "    }"
        + "  }"
        + "  return specs;"
        + "}",
        ctClass));

    // Inserted after the body, so it runs only when start returns normally and both checks pass. A
    // missing JBossWebMetaData attachment reaches copyEndpoints as null and adds an empty list.
    ctClass.getDeclaredMethod("start").insertAfter(
        "JrDeploymentUnit unit = (JrDeploymentUnit) $1.getAttachment(DeploymentUnit.class);"
        + "if (JaxwsReloader.hasEndpoints(unit) && " + JBossReloader.class.getName() + ".isReloadInProgress(unit)) {"
        + "  JBossWebMetaData jbwebMD = (JBossWebMetaData) $1.getAttachment(JBossWebMetaData.class);"
        + "  JaxwsReloader.addEndpoints(unit, copyEndpoints(jbwebMD));"
        + "}");
  }
}
