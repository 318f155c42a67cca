/*
 * Keeps one ModuleDeployment per deployment unit across redeployments. The first instance built is
 * stored under an attachment key added to the class. On later passes, the new EJB entries are
 * merged into that stored instance instead of constructing a new one. The no-op cleanup and
 * setReloaded methods it adds to ModuleDeployment let the injected calls compile. Each result of
 * an install call in deploy is registered as a state cleaner for the unit. The injected code
 * relies on deploy locals named deploymentUnit, deploymentInformationMap and phaseContext.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.reloader.JBossReloader;

/**
 * Preserves the ModuleDeployment attached to the deployment unit across reloads.
 */
public class DeploymentRepositoryProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
    /**
     * This holds a Java source expression, not a logger. It is spliced into the injected code, so
     * the logger is fetched when that code runs.
     */
    private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "-DeploymentRepositoryProcessorCBP\")";

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.jboss.as.ejb3.deployment");
        cp.importPackage("org.jboss.as.server.deployment");
        cp.importPackage("java.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.jboss.msc.service");
        cp.importPackage("org.zeroturnaround.javarebel.jboss.ejb");

        // The key is a static field on the instrumented class, so every deploy call on it shares
        // the same attachment slot.
        ctClass.addField(CtField.make("public static final AttachmentKey JR_MODULE_DEPLOYMENT = AttachmentKey.create(ModuleDeployment.class);", ctClass));

        CtClass moduleDeploymentClass = cp.get("org.jboss.as.ejb3.deployment.ModuleDeployment");
        // Empty bodies mean these calls have no effect unless ModuleDeployment itself defines
        // them.
        moduleDeploymentClass.addMethod(CtMethod.make("public void cleanup() {}", moduleDeploymentClass));
        moduleDeploymentClass.addMethod(CtMethod.make("public void setReloaded() {}", moduleDeploymentClass));

        ctClass.getDeclaredMethod("deploy").instrument(
                new ExprEditor() {
                    public void edit(NewExpr e) throws CannotCompileException {
                        if ("org.jboss.as.ejb3.deployment.ModuleDeployment".equals(e.getClassName())) {
                            // Worked example of the merge: the map holds keys A and B, and the
                            // stored deployment holds A and C. Afterwards it holds the new A, plus
                            // B, plus C, so entries are overwritten or added but never removed.
                            // During a reload, cleanup runs only when the map is non-empty, while
                            // setReloaded always runs. The stored instance is then used as the
                            // constructor's result.
                            e.replace(
                                "ModuleDeployment oldDepl = (ModuleDeployment) deploymentUnit.getAttachment(JR_MODULE_DEPLOYMENT);" +
                                "if (oldDepl == null) {  $_ = $proceed($$);" +
                                "  deploymentUnit.putAttachment(JR_MODULE_DEPLOYMENT, $_);} else {  " +
                                "Iterator it = deploymentInformationMap.keySet().iterator();" +
                                "  while (it.hasNext()) {" +
                                "    String key = (String) it.next();" +
                                "    EjbDeploymentInformation value = (EjbDeploymentInformation) deploymentInformationMap.get(key);" +
                                "    oldDepl.getEjbs().put(key, value);" +
                                "  }" +
                                "  if (" + JBossReloader.class.getName() + ".isReloadInProgress(deploymentUnit)) {" +
                                "    if (deploymentInformationMap.size() > 0) oldDepl.cleanup();" +
                                "    oldDepl.setReloaded();" +
                                "  }  $_ = oldDepl;  " +
                                DeploymentRepositoryProcessorCBP.LOG + ".trace(\"replaced ModuleDeployment {}\", MiscUtil.identityToString(oldDepl));" +
                                "}"
                            );  
                        }
                    }
                    public void edit(MethodCall m) throws CannotCompileException {
                        if ("install".equals(m.getMethodName())) {
                            // The install proceeds first and its return value is passed on, so the
                            // caller's result is unchanged.
                            m.replace("$_ = $proceed($$);" +
                                    JBossReloader.class.getName() + ".registerStateCleaner(phaseContext.getDeploymentUnit(), $_);");
                        }
                    }
                });
    }
}
