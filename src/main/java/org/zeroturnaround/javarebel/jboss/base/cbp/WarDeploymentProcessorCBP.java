/*
 * Uses Javassist to rewrite a JBoss WAR deployment processor so that, during a reload, servlets
 * and filters that are new in the merged web metadata are added to the running Tomcat context.
 * process first imports packages into the ClassPool so that injected source strings can use short
 * class names. It always hooks processManagement to register the web context, and it does the rest
 * only when EJB reloading is enabled: it adds stub methods to other classes, adds jr* helper
 * methods to the processed class and prepends a reload branch to processDeployment. During normal
 * deploys, the instrument hooks store the injection container and deployment with JBossReloader,
 * and the reload branch reads them back later.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ServletAddingUtil;
import org.zeroturnaround.javarebel.jboss.JbossPlugin;
import org.zeroturnaround.javarebel.jboss.base.JrDeploymentUnit;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * The cache key depends on the EJB reloading flag, because the rewritten bytecode differs with it:
 * when the flag is off, only the processManagement hook is applied.
 */
public class WarDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports must be set up before any CtMethod.make, insertBefore or replace below, because
    // Javassist resolves the short names in those source strings against the pool's imports at
    // compile time.
    JBossVersionUtil.importEjbPluginPackages(cp);

    // The injected code uses unqualified names such as Map, Iterator, ServiceName, WebAttachments,
    // Context and Mapper, and each of them resolves only through one of these imports.
    cp.importPackage("org.apache.catalina");
    cp.importPackage("org.apache.catalina.core");
    cp.importPackage("org.apache.tomcat.util.http.mapper");
    cp.importPackage("org.jboss.msc.service");
    cp.importPackage("org.jboss.metadata.web.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");
    cp.importPackage("org.jboss.metadata.web.spec");
    cp.importPackage("org.apache.catalina.deploy.Multipart");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.jboss.as.web.deployment");
    cp.importPackage("org.jboss.as.web.deployment.component");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Runs before the flag check, so the web context is registered even when EJB reloading is
    // disabled.
    registerWebContext(ctClass);

    // The order matters beyond this point: prepareDependencies and the helper methods must exist
    // before insertBefore compiles source that calls jrGetContext, jrAddServlets and the other
    // helpers, or compilation fails.
    if (!JbossPlugin.EJB_RELOADING_ENABLED) {
      return;
    }

    prepareDependencies(cp);

    processServletAdding(ctClass);
    processFilterAdding(ctClass);

    // getDeclaredMethod looks the method up by name only, and it throws NotFoundException if
    // processDeployment is not declared on this class.
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
    // The prepended branch runs only while a reload is in progress for this deployment unit. It
    // ends with return, so during a reload the original body never runs. Component instantiators
    // are added to the stored injection container unless one of their service names is in
    // FAILED_COMPONENTS; for example, an entry with services {A, B} is skipped when the failed set
    // holds B. If no deployment was registered, it returns before adding anything. Otherwise it
    // adds servlets, then their mappings, then the mapper entries, then filters and their
    // mappings. Finally it stores the added filter names under the key supplied by the context
    // config.
    processDeployment.insertBefore(
        "if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) { " +
            " Map components = (Map)deploymentUnit.getAttachment(WebAttachments.WEB_COMPONENT_INSTANTIATORS); " +
            " if (components != null) { " +
            "   WebInjectionContainer injectionContainer = (WebInjectionContainer)" + JBossReloader.class.getName() + ".getWebInjectionContainer(deploymentUnit); " +
            "   Set failed = (Set)deploymentUnit.getAttachment(org.jboss.as.ee.component.Attachments.FAILED_COMPONENTS); " +
            "   for (Iterator it = components.entrySet().iterator(); it.hasNext(); ) { " +
            "     Map$Entry entry = (Map$Entry)it.next(); " +
            "     boolean skip = false; " +
            "     for (Iterator it2 = ((ComponentInstantiator)entry.getValue()).getServiceNames().iterator(); it2.hasNext(); ) { " +
            "       ServiceName serviceName = (ServiceName)it2.next(); " +
            "       if (failed.contains(serviceName)) { " +
            "         skip = true; " +
            "         break; " +
            "       } " +
            "     } " +
            "     if (!skip) { " +
            "       injectionContainer.addInstantiator((String)entry.getKey(), (ComponentInstantiator)entry.getValue()); " +
            "     } " +
            "   } " +
            " } " +
            " JBossContextConfig contextConfig = (JBossContextConfig) " + JBossReloader.class.getName() + ".getDeployment((JrDeploymentUnit) deploymentUnit); " +
            " if (contextConfig == null) return; " +

            " List addedWrappers = jrAddServlets((Context) contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getServlets()); " +
            " List smappings = warMetaData.getMergedJBossWebMetaData().getServletMappings(); " +
            " jrAddServletMapping((Context) contextConfig.jrGetContext(), addedWrappers, smappings); " +
            " jrAddNewWrappersToMapper((Context) contextConfig.jrGetContext(), addedWrappers); " +

            " List addedFilterNames = jrAddFilters((Context) contextConfig.jrGetContext(), warMetaData.getMergedJBossWebMetaData().getFilters()); " +
            " jrAddFilterMappings((Context) contextConfig.jrGetContext(), addedFilterNames, warMetaData.getMergedJBossWebMetaData().getFilterMappings()); " +
            " deploymentUnit.putAttachment((AttachmentKey) contextConfig.jrGetAddedFilterAttachmentKey(), addedFilterNames); " +
            "return; " +
            "}");

    // These edits change the original body of processDeployment. The prepended branch contains no
    // constructor or addLifecycleListener call, so it is left untouched.
    processDeployment.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.jboss.as.web.deployment.WebInjectionContainer".equals(e.getClassName())) {
          // $_ = $proceed($$) keeps the newly built container as the expression's value, then
          // saves it so that getWebInjectionContainer can return it on a later reload.
          e.replace("$_ = $proceed($$); " + JBossReloader.class.getName() + ".setWebInjectionContainer(deploymentUnit, $_);");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if ("addLifecycleListener".equals(m.getMethodName())) {
          // Every addLifecycleListener call still runs, and its first argument is then registered
          // as the deployment. On reload, getDeployment returns that argument and the branch casts
          // it to JBossContextConfig.
          m.replace("$proceed($$); " + JBossReloader.class.getName() + ".registerDeployment((" + JrDeploymentUnit.class.getName() + ")" + " deploymentUnit, $1);");
        }
      }
    });
  }

  /**
   * Hooks every processManagement call in processDeployment so that, once the call returns, the
   * servlet context of webContext is registered with JBossReloader for this deployment unit.
   */
  private void registerWebContext(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod processDeployment = ctClass.getDeclaredMethod("processDeployment");
    processDeployment.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("processManagement".equals(m.getMethodName())) {
          // Assigning $_ from $proceed keeps the original return value of processManagement for
          // the surrounding code.
          m.replace("$_ = $proceed($$); " + JBossReloader.class.getName() + ".registerWebContext(webContext.getServletContext(), deploymentUnit);");
        }
      }
    });
  }


  /**
   * Adds two helpers to the processed class. jrAddFilters creates a FilterDef only for a filter
   * name the context has no definition for, and it returns the names it added. jrAddFilterMappings
   * then maps only those names. For example, with filters {a, b} where a already exists, only b is
   * defined and the result is [b], so a mapping for a is ignored. A null filters or mappings list
   * adds nothing.
   */
  private void processFilterAdding(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(
        "public List jrAddFilters(Context context, FiltersMetaData filters) { " +

        " List addedFilterNames = new ArrayList(); " +

            " if (filters != null) { " +
            "   for(Iterator it = filters.iterator(); it.hasNext(); ) { " +
            "      FilterMetaData value = (FilterMetaData) it.next(); " +
            "      if (context.findFilterDef(value.getName()) == null) { " +
            "         LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new filter '{}' - {}\", value.getName(), value.getFilterClass()); " +
            ServletAddingUtil.class.getName() + ".servletAdded(); " +
            "         addedFilterNames.add(value.getName());" +

            "         org.apache.catalina.deploy.FilterDef filterDef = new org.apache.catalina.deploy.FilterDef();" +
            "         filterDef.setFilterName(value.getName());" +
            "         filterDef.setFilterClass(value.getFilterClass());" +
            "         if (value.getInitParam() != null) {" +
            "             for (Iterator it2 = value.getInitParam().iterator(); it2.hasNext(); ) {" +
            "                 ParamValueMetaData param = (ParamValueMetaData) it2.next();" +
            "                 filterDef.addInitParameter(param.getParamName(), param.getParamValue());" +
            "             }" +
            "         }" +
            "         filterDef.setAsyncSupported(value.isAsyncSupported());" +

            "         context.addFilterDef(filterDef);" +

            "      }" +
            "   }" +
            "}" +

            " return addedFilterNames;" +

            "}", ctClass));

    // Each FilterMap collects all servlet names, URL patterns and dispatcher types of one mapping
    // entry. A dispatcher is passed by the enum constant's name(). addedFilterNames must be
    // non-null, and the list jrAddFilters returns always is.
    ctClass.addMethod(CtMethod.make(
        "public void jrAddFilterMappings(Context context, List addedFilterNames, List filtersMappings) {" +
            " if (filtersMappings != null) { " +
            "   for (Iterator it = filtersMappings.iterator(); it.hasNext(); ) { " +
            "     FilterMappingMetaData value = (FilterMappingMetaData) it.next(); " +

            "     if (addedFilterNames.contains(value.getFilterName())) { " +
            "       org.apache.catalina.deploy.FilterMap filterMap = new org.apache.catalina.deploy.FilterMap(); " +
            "       filterMap.setFilterName(value.getFilterName()); " +
            "       List servletNames = value.getServletNames(); " +
            "       if (servletNames != null) { " +
            "         for (Iterator it2 = servletNames.iterator(); it2.hasNext(); ) { " +
            "           String name = (String) it2.next();" +
            "           filterMap.addServletName(name);" +
            "         }" +
            "       }" +
            "       List urlPatterns = value.getUrlPatterns(); " +
            "       if (urlPatterns != null) { " +
            "         for (Iterator it3 = urlPatterns.iterator(); it3.hasNext(); ) { " +
            "           String pattern = (String) it3.next();" +
            "           filterMap.addURLPattern(pattern); " +
            "         }" +
            "       }" +
            "       List dispatchers = value.getDispatchers(); " +
            "       if (dispatchers != null) { " +
            "         for (Iterator it4 = dispatchers.iterator(); it4.hasNext(); ) { " +
            "           DispatcherType type = (DispatcherType) it4.next();" +
            "           filterMap.setDispatcher(type.name()); " +
            "         }" +
            "       }" +

            "       context.addFilterMap(filterMap);" +

            "     } " +
            "   }" +
            " }" +
            "}",
        ctClass));
  }

  /**
   * Adds helpers that create Tomcat wrappers for servlets the context does not yet have a child
   * for. They map only those new wrappers and register their mappings with the mapper, since
   * context mappings alone are not reached by request routing. A null servlets list adds nothing.
   */
  private void processServletAdding(CtClass ctClass) throws CannotCompileException {
    // jrAddServlets copies the JSP file, load-on-startup, run-as role, init params, security role
    // refs, async and enabled flags, and multipart settings onto each new wrapper. It calls
    // addChild before recording the wrapper in the returned list, and it calls
    // ServletAddingUtil.servletAdded once for each wrapper it creates.
    ctClass.addMethod(CtMethod.make(
        "public List jrAddServlets(Context context, JBossServletsMetaData servlets) { " +
            " List addedWrappers = new ArrayList(); " +

            " if (servlets != null) " +
            " for (Iterator it = servlets.iterator(); it.hasNext(); ) { " +
            "   JBossServletMetaData value = (JBossServletMetaData) it.next(); " +

            "   if (context.findChild(value.getName()) == null) { " +
            "       LoggerFactory.getLogger(\"JBoss7\").debug(\"Adding new servlet '{}' - {}\", value.getName(), value.getServletClass()); " +
            ServletAddingUtil.class.getName() + ".servletAdded(); "+
            "       org.apache.catalina.Wrapper wrapper = context.createWrapper();" +
            "       wrapper.setName(value.getName());" +
            "       wrapper.setServletClass(value.getServletClass());" +
            "       if (value.getJspFile() != null) {" +
            "           wrapper.setJspFile(value.getJspFile());" +
            "       }" +
            "       wrapper.setLoadOnStartup(value.getLoadOnStartupInt());" +
            "       if (value.getRunAs() != null) {" +
            "           wrapper.setRunAs(value.getRunAs().getRoleName()); " +
            "       }" +
            "       List params = value.getInitParam();" +
            "       if (params != null) {" +
            "           for (Iterator it2 = params.iterator(); it2.hasNext(); ) {" +
            "               ParamValueMetaData param = (ParamValueMetaData) it2.next();" +
            "               wrapper.addInitParameter(param.getParamName(), param.getParamValue());" +
            "           }" +
            "       }" +
            "       SecurityRoleRefsMetaData refs = value.getSecurityRoleRefs();" +
            "       if (refs != null) {" +
            "         for (Iterator it3 = refs.iterator(); it3.hasNext(); ) {" +
            "           SecurityRoleRefMetaData ref = (SecurityRoleRefMetaData) it3.next();" +
            "           wrapper.addSecurityReference(ref.getRoleName(), ref.getRoleLink());" +
            "          }" +
            "       }" +

            "       wrapper.setAsyncSupported(value.isAsyncSupported());" +
            "       wrapper.setEnabled(value.isEnabled());" +

            "       if (value.getMultipartConfig() != null) {" +
            "           MultipartConfigMetaData multipartConfigMetaData = value.getMultipartConfig();" +
            "           Multipart multipartConfig = new Multipart();" +
            "           multipartConfig.setLocation(multipartConfigMetaData.getLocation());" +
            "           multipartConfig.setMaxRequestSize(multipartConfigMetaData.getMaxRequestSize());" +
            "           multipartConfig.setMaxFileSize(multipartConfigMetaData.getMaxFileSize());" +
            "           multipartConfig.setFileSizeThreshold(multipartConfigMetaData.getFileSizeThreshold());" +
            "           wrapper.setMultipartConfig(multipartConfig);" +
            "       }" +

            "       context.addChild(wrapper); " +
            "       addedWrappers.add(wrapper); " +
            "   }" +
            " }" +
            " return addedWrappers; " +
            "}", ctClass));


    // Linear scan that compares wrapper names with equals. The name argument must be non-null,
    // because it is the receiver of the comparison.
    ctClass.addMethod(CtMethod.make(
        "public boolean jrContainsServletWithName(String name, List wrappers) { " +
            " for (Iterator it = wrappers.iterator(); it.hasNext();) { " +
            " org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next(); " +
            " if (name.equals(wrapper.getName())) return true; " +
            " } " +
            " return false; " +
            "} ", ctClass));

    // Only mappings whose servlet was created in this round are applied. For example, with added
    // wrappers [s2] and mappings for s1 and s2, only the URL patterns of s2 are added, so existing
    // servlets keep their current mappings.
    ctClass.addMethod(CtMethod.make(
        "public void jrAddServletMapping(Context context, List addedWrappers, List smappings) { " +
            " if (smappings != null) { " +
            "   for (Iterator it = smappings.iterator(); it.hasNext();) { " +
            "     ServletMappingMetaData value = (ServletMappingMetaData) it.next(); " +
            "     if (jrContainsServletWithName(value.getServletName(), addedWrappers)) { " +

            "       List urlPatterns = value.getUrlPatterns();" +
            "       if(urlPatterns != null) {" +
            "          for (Iterator it2 = urlPatterns.iterator(); it2.hasNext();) {" +
            "            String pattern = (String) it2.next();" +
            "            context.addServletMapping(pattern, value.getServletName());" +
            "          }" +
            "       }" +

            "     } " +
            "   } " +
            " } " +
            "}", ctClass));

    ctClass.addMethod(CtMethod.make(
        "public void jrAddNewWrappersToMapper(Context context, List addedWrappers) { " +
            " Mapper mapper = ((Engine) context.getParent().getParent()).getService().getMapper(); " +
            // register the mappings of the added wrappers with the host's mapper
            " for (Iterator it = addedWrappers.iterator(); it.hasNext();) { " +
            "   org.apache.catalina.Wrapper wrapper = (org.apache.catalina.Wrapper) it.next(); " +
            "   if (wrapper.getEnabled()) { " +
            "     String[] mappings = wrapper.findMappings(); "  +
            "       for (int i = 0; i < mappings.length; i++) { " +
            "         String mapping = mappings[i]; " +
            "         boolean jspWildCard = (\"jsp\".equals(wrapper.getName()) && mapping.endsWith(\"/*\")); " +
            "         mapper.addWrapper(context.getParent().getName(), context.getName(), mapping, wrapper, jspWildCard); " +
            "       } " +
            "  } " +
            " } " +
            "}", ctClass));
  }

  /**
   * The stubs are added to the CtClass instances held by this pool. jrGetContext and
   * jrGetAddedFilterAttachmentKey return null as written here, and jrStartAddedFilters has an
   * empty body.
   */
  private void prepareDependencies(ClassPool cp) throws NotFoundException, CannotCompileException {
    // stub methods so that the injected code compiles
    CtClass jContextConfig = cp.get("org.jboss.as.web.deployment.JBossContextConfig");
    jContextConfig.addMethod(CtMethod.make("public Object jrGetContext() { return null; }", jContextConfig));
    jContextConfig.addMethod(CtMethod.make("public Object jrGetAddedFilterAttachmentKey() { return null; }", jContextConfig));

    CtClass standardContext = cp.get("org.apache.catalina.core.StandardContext");
    standardContext.addMethod(CtMethod.make("public void jrStartAddedFilters(List addedFilterNames) {}", standardContext));
  }


  /**
   * Passes the current EJB reloading flag as the cache key, so bytecode processed with one flag
   * value is not reused under the other.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(JbossPlugin.EJB_RELOADING_ENABLED);
  }
}
