/*
 * Patches a web deployment processor class so that a deployment being reloaded gets new servlets
 * and filters added to its existing deployment instead of a fresh install. processServletAdding
 * first compiles static helpers into the class: createServletInfos and createFilterInfos turn
 * merged web metadata into ServletInfo and FilterInfo objects, and jrAddServlets and jrAddFilters
 * register those not yet present, with jrAddFilterMappings adding each new filter's mappings. One
 * reload branch is then injected either at the start of processDeployment, when the class declares
 * it, or right after the hostNameOfDeployment call in deploy. In deploy, install calls are skipped
 * during a reload, and each new UndertowDeploymentService is given the deployment unit.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.web;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

public class UndertowDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Used only to report that the processDeployment changes could not be compiled.
   */
  private static final Logger LOG = LoggerFactory.getLogger("JBoss-EJB");
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // Runs before any snippet is compiled, so the short type names used in the snippets below can
    // resolve.
    JBossVersionUtil.importEjbPluginPackages(cp);

    // The helpers must exist before the snippets that call createServletInfos, jrAddServlets,
    // createFilterInfos and jrAddFilters are compiled, or those calls would not resolve.
    processServletAdding(cp, ctClass);

    // Chooses where the reload logic goes: when true it is put into processDeployment and the
    // matching edits in deploy are skipped; when false deploy carries both the service patch and
    // the reload branch.
    final boolean hasProcessDeployment = JavassistUtil.hasDeclaredMethod(ctClass, "processDeployment");

    if (hasProcessDeployment) {
      final CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
      // A compile failure here is only logged; hasProcessDeployment stays true, so deploy still
      // gets its install guard but not the hostNameOfDeployment branch or the service patch.
      try {
        processDeployment.instrument(new ExprEditor() {
          public void edit(NewExpr e) throws CannotCompileException {
            if ("org.wildfly.extension.undertow.deployment.UndertowDeploymentService".equals(e.getClassName())) {
              // The new service is cast to JrDeploymentUnitHolder and handed the deploymentUnit
              // variable, so this compiles only where a variable of that name is in scope.
              e.replace("$_ = $proceed($$);((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");
            }
          }
        });
  
        // Inserted at method entry, so deploymentUnit and warMetaData must resolve there. During a
        // reload it fetches the existing deployment, returns at once if there is none, otherwise
        // adds servlets and filters built from the merged metadata and returns, skipping the rest
        // of processDeployment.
        processDeployment.insertBefore("if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
        "  DeploymentImpl deployment = (DeploymentImpl) " + JBossReloader.class.getName() + ".getDeployment((JrDeploymentUnit) deploymentUnit);" +
        "  if (deployment == null) {" +
        "    return;" +
        "  }" +
        "  List servlets = createServletInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
        "  jrAddServlets(deployment, servlets);" +
        "  List filters = createFilterInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
        "  jrAddFilters(deployment, filters, warMetaData.getMergedJBossWebMetaData());" +
        "  return;" +
        "}");
      } catch (CannotCompileException e) {
        LOG.warn("Failed to resolve types for processDeployment: {}", e.getMessage());
      }
    }

    // Unlike processDeployment, deploy is looked up without a check, so a class lacking it makes
    // process throw.
    CtMethod deploy = ctClass.getDeclaredMethod("deploy");
    deploy.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // During a reload every install call in deploy is suppressed, so the existing deployment
        // is reused rather than a new one being installed.
        if ("install".equals(m.getMethodName())) {
          m.replace("if (!" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" + 
            "  $_ = $proceed($$);" +
          "}");
        } else if (!hasProcessDeployment && "hostNameOfDeployment".equals(m.getMethodName())) {
          // Same reload branch as in processDeployment, but it runs after hostNameOfDeployment
          // returns; its return leaves deploy there, so code after this call runs only when no
          // reload is in progress.
          m.replace("$_ = $proceed($$);" +
          "if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
          "  DeploymentImpl deployment = (DeploymentImpl) " + JBossReloader.class.getName() + ".getDeployment((JrDeploymentUnit) deploymentUnit);" +
          "  if (deployment == null) {" +
          "    return;" +
          "  }" +
          "  List servlets = createServletInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
          "  jrAddServlets(deployment, servlets);" +
          "  List filters = createFilterInfos(deploymentUnit, warMetaData.getMergedJBossWebMetaData());" +
          "  jrAddFilters(deployment, filters, warMetaData.getMergedJBossWebMetaData());" +
          "  return;" +
          "}");
        }
      }

      public void edit(NewExpr e) throws CannotCompileException {
        // When processDeployment exists the service creation is patched there instead, so it is
        // never patched in both places.
        if (hasProcessDeployment) return;

        if ("org.wildfly.extension.undertow.deployment.UndertowDeploymentService".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);((JrDeploymentUnitHolder) $_).setDeploymentUnit(deploymentUnit);");
        }
      }
    });

  }

  /**
   * Adds six static helpers to the target class; it must run before any snippet that calls them is
   * compiled. The pool has to supply DeploymentInfo with an addFilterUrlMapping method, or cp.get
   * or getDeclaredMethod throws before anything is added.
   */
  public void processServletAdding(ClassPool cp, final CtClass ctClass) throws Exception {
    CtClass di = cp.get("io.undertow.servlet.api.DeploymentInfo");
    JavassistUtil.importSignatureUsedPackage(cp, di.getDeclaredMethod("addFilterUrlMapping"));

    // Javassist's source compiler has no generics, which is why the helpers use raw List, Iterator
    // and explicit casts; these imports let them use short names.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.modules");
    cp.importPackage("io.undertow.servlet.api");
    cp.importPackage("io.undertow.servlet");
    cp.importPackage("io.undertow.servlet.core");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");

    // Maps the metadata transport guarantee to the Undertow enum by identity: null becomes NONE,
    // the three listed constants map by name, and any other value throws.
    ctClass.addMethod(CtMethod.make(
      "private static io.undertow.servlet.api.TransportGuaranteeType transportGuaranteeType(org.jboss.metadata.web.spec.TransportGuaranteeType type) {" +
      "  if (type == null)" +
      "    return io.undertow.servlet.api.TransportGuaranteeType.NONE;" +

      "  if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.CONFIDENTIAL)" +
      "    return io.undertow.servlet.api.TransportGuaranteeType.CONFIDENTIAL;" +
      "  if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.INTEGRAL)" +
      "    return io.undertow.servlet.api.TransportGuaranteeType.INTEGRAL;" +
      "  if (type == org.jboss.metadata.web.spec.TransportGuaranteeType.NONE)" +
      "    return io.undertow.servlet.api.TransportGuaranteeType.NONE;" +
      "  throw new RuntimeException(\"UNREACHABLE\");" +
      "}", ctClass
    ));

    // Builds one ServletInfo per servlet that has a class and no JSP file, loading the class
    // through the deployment module's class loader. A constructor failure logs and skips that
    // servlet, while a loadClass failure is not caught and propagates. URL patterns from every
    // mapping whose servlet name matches are merged into a HashSet, so mappings /a and /a,/b yield
    // two addMapping calls, for /a and /b. An empty-role semantic of DENY maps to DENY and
    // anything else, null included, to PERMIT, for the servlet and for each HTTP method
    // constraint.
    ctClass.addMethod(CtMethod.make(
      "private static List createServletInfos(DeploymentUnit deploymentUnit, JBossWebMetaData jbwebMD) {" +
      "  org.jboss.modules.Module module = (org.jboss.modules.Module)deploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
      "  List servletInfos = new ArrayList();" +
      "  for (Iterator it = jbwebMD.getServlets().iterator(); it.hasNext(); ) {" +
      "    JBossServletMetaData servlet = (JBossServletMetaData) it.next();" +
      "    if (servlet.getJspFile() == null && servlet.getServletClass() != null) {" +
      "      Class servletClass = module.getClassLoader().loadClass(servlet.getServletClass());" +
      "      ServletInfo s;" +
      "      try {" +
      "        s = new ServletInfo(servlet.getName(), servletClass);" +
      "      } catch (Exception e) {" +
      "        LoggerFactory.getLogger(\"JBoss7\").warn(\"Skip re-adding {} because of: {}\", MiscUtil.identityToString(servletClass), e.getMessage());" +
      "        continue;" +
      "      }" +
      "      s.setAsyncSupported(servlet.isAsyncSupported()).setEnabled(servlet.isEnabled());" +
      "      if (servlet.getRunAs() != null) {" +
      "        s.setRunAs(servlet.getRunAs().getRoleName());" +
      "      }" +
      "      Set mappings = new HashSet();" +
      "      if (jbwebMD.getServletMappings() != null) {" +
      "        for (Iterator it2 = jbwebMD.getServletMappings().iterator(); it2.hasNext(); ) {" +
      "          ServletMappingMetaData smmd = (ServletMappingMetaData) it2.next();" +
      "          if (smmd.getServletName().equals(servlet.getServletName())) {" +
      "            mappings.addAll(smmd.getUrlPatterns());" +
      "          }" +
      "        }" +
      "      }" +
      "      for (Iterator it2 = mappings.iterator(); it2.hasNext(); ) {" +
      "        s.addMapping((String) it2.next());" +
      "      }" +
      "      if (servlet.getInitParam() != null) {" +
      "        for (Iterator it2 = servlet.getInitParam().iterator(); it2.hasNext(); ) {" +
      "          ParamValueMetaData param = (ParamValueMetaData) it2.next();" +
      "          s.addInitParam(param.getParamName(), param.getParamValue());" +
      "        }" +
      "      }" +
      "      if (servlet.getServletSecurity() != null) {" +
      "        ServletSecurityInfo securityInfo = new ServletSecurityInfo();" +
      "        s.setServletSecurityInfo(securityInfo);" +
      "        ((ServletSecurityInfo)((ServletSecurityInfo)securityInfo" +
      "           .setEmptyRoleSemantic(servlet.getServletSecurity().getEmptyRoleSemantic() == EmptyRoleSemanticType.DENY" +
      "               ? SecurityInfo.EmptyRoleSemantic.DENY : SecurityInfo.EmptyRoleSemantic.PERMIT" +
      "           ))" +
      "           .setTransportGuaranteeType(transportGuaranteeType(servlet.getServletSecurity().getTransportGuarantee())))" +
      "           .addRolesAllowed(servlet.getServletSecurity().getRolesAllowed());" +
      "        if (servlet.getServletSecurity().getHttpMethodConstraints() != null) {" +
      "          for (Iterator it2 = servlet.getServletSecurity().getHttpMethodConstraints().iterator(); it2.hasNext(); ) {" +
      "            HttpMethodConstraintMetaData method = (HttpMethodConstraintMetaData) it2.next();" +
      "            securityInfo.addHttpMethodSecurityInfo(((HttpMethodSecurityInfo)((HttpMethodSecurityInfo)((HttpMethodSecurityInfo)new HttpMethodSecurityInfo()" +
      "               .setEmptyRoleSemantic(method.getEmptyRoleSemantic() == EmptyRoleSemanticType.DENY" +
      "                   ? SecurityInfo.EmptyRoleSemantic.DENY : SecurityInfo.EmptyRoleSemantic.PERMIT" +
      "                ))" +
      "                .setTransportGuaranteeType(transportGuaranteeType(method.getTransportGuarantee())))" +
      "                .addRolesAllowed(method.getRolesAllowed()))" +
      "                .setMethod(method.getMethod())" +
      "            );" +
      "          }" +
      "        }" +
      "      }" +
      "      if (servlet.getSecurityRoleRefs() != null) {" +
      "        for (Iterator it2 = servlet.getSecurityRoleRefs().iterator(); it2.hasNext(); ) {" +
      "          SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) it2.next();" +
      "          s.addSecurityRoleRef(ref.getRoleName(), ref.getRoleLink());" +
      "        }" +
      "      }" +
      "      if (servlet.getMultipartConfig() != null) {" +
      "        MultipartConfigMetaData mp = servlet.getMultipartConfig();" +
      "        s.setMultipartConfig(Servlets.multipartConfig(mp.getLocation(), mp.getMaxFileSize(), mp.getMaxRequestSize(), mp.getFileSizeThreshold()));" +
      "      }" +
      "      servletInfos.add(s);" +
      "    }" +
      "  }" +
      "  return servletInfos;" +
      "}", ctClass
    ));
    
    // Builds a FilterInfo for each filter that declares a class, loaded through the module class
    // loader, copying the async flag and init params; a null filter list gives an empty list, and
    // a loadClass failure propagates.
    ctClass.addMethod(CtMethod.make(
      "private static List createFilterInfos(DeploymentUnit deploymentUnit, JBossWebMetaData jbwebMD) {" +
      "  org.jboss.modules.Module module = (org.jboss.modules.Module)deploymentUnit.getAttachment(org.jboss.as.server.deployment.Attachments.MODULE);" +
      "  List filterInfos = new ArrayList();" +
      "  if (jbwebMD.getFilters() != null) {" +
      "    for (Iterator it = jbwebMD.getFilters().iterator(); it.hasNext(); ) {" +
      "      FilterMetaData filter = (FilterMetaData) it.next();" +
      "      if (filter.getFilterClass() != null) {" +
      "        Class filterClass = module.getClassLoader().loadClass(filter.getFilterClass());" +
      "        FilterInfo f = new FilterInfo(filter.getName(), filterClass);" +
      "        f.setAsyncSupported(filter.isAsyncSupported());" +
      "        if (filter.getInitParam() != null) {" +
      "          for (Iterator it2 = filter.getInitParam().iterator(); it2.hasNext(); ) {" +
      "            ParamValueMetaData param = (ParamValueMetaData) it2.next();" +
      "            f.addInitParam(param.getParamName(), param.getParamValue());" +
      "          }" +
      "        }" +
      "        filterInfos.add(f);" +
      "      }" +
      "    }" +
      "  }" +
      "  return filterInfos;" +
      "}", ctClass
    ));
   
    // Adds only servlets whose name the deployment does not manage yet, so existing servlets keep
    // their current setup; servletAdded is called once for each servlet actually added, before
    // registering it.
    ctClass.addMethod(CtMethod.make(
      "private static void jrAddServlets(DeploymentImpl deployment, List newServlets) {" +
      "  ManagedServlets servlets = deployment.getServlets();" +
      "  for (Iterator it = newServlets.iterator(); it.hasNext(); ) {" +
      "    ServletInfo info = (ServletInfo) it.next();" +
      "    if (servlets.getManagedServlet(info.getName()) == null) {" +
      "      LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new servlet '{}' - {}\", info.getName(), info.getServletClass());" +
      "      " + ServletAddingUtil.class.getName() + ".servletAdded();" +
      "      servlets.addServlet(info);" +
      "    }" +
      "  }" +
      "}", ctClass
    ));

    // For every mapping that names this filter, adds one mapping per URL pattern and per servlet
    // name for each listed dispatcher, or with REQUEST when none is listed. For example, patterns
    // /x and /y with FORWARD and INCLUDE give four URL mappings. Dispatchers convert by constant
    // name through valueOf, which throws for a name the Undertow enum lacks.
    ctClass.addMethod(CtMethod.make(
      "public static void jrAddFilterMappings(DeploymentImpl deployment, String filterName, JBossWebMetaData jbwebMD) {" +
      "  if (jbwebMD.getFilterMappings() != null) {" +
      "    for (Iterator it = jbwebMD.getFilterMappings().iterator(); it.hasNext(); ) {" +
      "      FilterMappingMetaData mapping = (FilterMappingMetaData) it.next();" +
      "      if (filterName.equals(mapping.getFilterName())) {" +
      "        if (mapping.getUrlPatterns() != null) {" +
      "          for (Iterator it2 = mapping.getUrlPatterns().iterator(); it2.hasNext(); ) {" +
      "            String url = (String) it2.next();" +
      "            if (mapping.getDispatchers() != null && !mapping.getDispatchers().isEmpty()) {" +
      "              for (Iterator it3 = mapping.getDispatchers().iterator(); it3.hasNext(); ) {" +
      "                org.jboss.metadata.web.spec.DispatcherType dispatcher = (org.jboss.metadata.web.spec.DispatcherType) it3.next();" +
      "                deployment.getDeploymentInfo().addFilterUrlMapping(mapping.getFilterName(), url, DispatcherType.valueOf(dispatcher.name()));" +
      "              }" +
      "            } else {" +
      "              deployment.getDeploymentInfo().addFilterUrlMapping(mapping.getFilterName(), url, DispatcherType.REQUEST);" +
      "            }" +
      "          }" +
      "        }" +
      "        if (mapping.getServletNames() != null) {" +
      "          for (Iterator it2 = mapping.getServletNames().iterator(); it2.hasNext(); ) {" +
      "            String servletName = (String) it2.next();" +
      "            if (mapping.getDispatchers() != null && !mapping.getDispatchers().isEmpty()) {" +
      "              for (Iterator it3 = mapping.getDispatchers().iterator(); it3.hasNext(); ) {" +
      "                org.jboss.metadata.web.spec.DispatcherType dispatcher = (org.jboss.metadata.web.spec.DispatcherType) it3.next();" +
      "                deployment.getDeploymentInfo().addFilterServletNameMapping(mapping.getFilterName(), servletName, DispatcherType.valueOf(dispatcher.name()));" +
      "              }" +
      "            } else {" +
      "              deployment.getDeploymentInfo().addFilterServletNameMapping(mapping.getFilterName(), servletName, DispatcherType.REQUEST);" +
      "            }" +
      "          }" +
      "        }" +
      "      }" +
      "    }" +
      "  }" +
      "}", ctClass
    ));

    // Mirrors jrAddServlets for filters and also calls servletAdded for each one added; mappings
    // are added only for newly added filters, so filters that already existed keep their current
    // mappings.
    ctClass.addMethod(CtMethod.make(
      "public static void jrAddFilters(DeploymentImpl deployment, List newFilters, JBossWebMetaData jbwebMD) {" +
      "  ManagedFilters filters = deployment.getFilters();" +
      "  for (Iterator it = newFilters.iterator(); it.hasNext(); ) {" +
      "    FilterInfo info = (FilterInfo) it.next();" +
      "    if (filters.getManagedFilter(info.getName()) == null) {" +
      "      LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new filter '{}' - {}\", info.getName(), info.getFilterClass());" +
      "      " + ServletAddingUtil.class.getName() + ".servletAdded();" +
      "      filters.addFilter(info);" +
      "      jrAddFilterMappings(deployment, info.getName(), jbwebMD);" +
      "    }" +
      "  }" +
      "}", ctClass
    ));
  }

}
