/*
 * Adds a jrWaitFor method to the listener class and makes it implement ServiceAwait, so callers
 * can block until a service controller is UP. jrWaitFor registers a fresh listener on the
 * controller and checks the state in a loop. It waits on the listener's monitor between checks. It
 * removes the listener before returning or throwing.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.service;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.ejb.JBossVersionUtil;
import org.zeroturnaround.javarebel.jboss.reloader.service.ServiceAwait;

// Here we add a jrWaitFor method to AbstractRuntimeOnlyHandler$ServiceWaitListener
// that allows us to pass in a ServiceController instance and wait until it has entered the UP state.
public class ServiceWaitListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // These imports must be in place before CtMethod.make, because the source string below
        // uses unqualified ServiceController, ServiceListener and AbstractRuntimeOnlyHandler names
        // that are resolved when it compiles.
        JBossVersionUtil.importEjbPluginPackages(cp);
        cp.importPackage("org.jboss.as.controller");
        cp.importPackage("org.jboss.msc.service");

        makePublic(ctClass);
        // The parameter of jrWaitFor is typed Object and cast inside, so callers can use it
        // through ServiceAwait without referencing JBoss MSC types.
        ctClass.addInterface(cp.get(ServiceAwait.class.getName()));
        // Loop trace: the deadline is 3000 ms ahead, and each pass waits at most 100 ms, so a
        // controller that never reaches UP gets about 30 checks. It then gets an
        // IllegalStateException naming the service and its last state. The finally block detaches
        // the listener on success, timeout or any exception.
        ctClass
                .addMethod(CtMethod
                        .make("public void jrWaitFor(Object controllerObj) throws Exception { " +
                                " ServiceController controller = (ServiceController) controllerObj; " +
                                " ServiceListener listener = new AbstractRuntimeOnlyHandler$ServiceWaitListener(); " +
                                " try { " +
                                "   controller.addListener(listener); " +
                                "   long deadline = System.currentTimeMillis() + 3000; " +
                                "   while (System.currentTimeMillis() < deadline) { " +
                                "     if (controller.getState() == ServiceController.State.UP) { " +
                                "       return; " +
                                "     } " +
                                "     synchronized (listener) { " +
                                "       listener.wait(100L); " +
                                "     } " +
                                "   } " +
                                "   throw new IllegalStateException(controller.getName().getCanonicalName() +\" failed to start: \" + controller.getState()); " +
                                " } finally { " +
                                "   controller.removeListener(listener); " +
                                " } " +
                                "}", ctClass));
    }

    /**
     * Sets the public flag on the class and on every constructor it declares, leaving the other
     * modifier bits unchanged.
     */
    public static void makePublic(CtClass ctClass) {
        ctClass.setModifiers(Modifier.setPublic(ctClass.getModifiers()));
        for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
            ctConstructor.setModifiers(Modifier.setPublic(ctConstructor.getModifiers()));
        }
    }
}
