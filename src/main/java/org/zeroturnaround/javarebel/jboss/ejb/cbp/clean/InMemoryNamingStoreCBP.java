/*
 * Adds a jrRemove helper to the naming store and splices a call to it into bind, just before
 * bind's call named accept. jrRemove starts at root and follows every component of the name except
 * the last. It returns quietly when a component is missing or does not lead to a ContextNode, and
 * otherwise removes the last component through childrenUpdater.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.clean;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes bind remove any node already stored under the name, in the context that the name's other
 * components lead to, before the new binding is accepted, so a rebind does not fail on a leftover
 * node; a context left empty is removed from its parent.
 */
public class InMemoryNamingStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text for a logger lookup, pasted into generated code so that the trace call resolves
   * without an import.
   */
  private static final String LOG_EJB = LoggerFactory.class.getName() + ".getLogger(\"" + "JBoss-EJB" + "\")";

  @SuppressWarnings("deprecation")
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.as.naming");
    cp.importPackage("org.jboss.as.naming.util");

    // Selects the bind overload taking a Name, an Object and a Class, and its first parameter type
    // is reused as the parameter type of jrRemove.
    CtMethod bind = ctClass.getDeclaredMethod("bind", new CtClass[]{ cp.get("javax.naming.Name"), cp.get(Object.class.getName()), cp.get(Class.class.getName()) });
    // Example: for a name a/b/c, the loop follows a and then b from root, and c is removed from b.
    // If b is then empty and has a parent, b itself is removed from a. A one-component name skips
    // the loop and removes the entry directly from root, and the parentNode check keeps root from
    // being removed.
    ctClass.addMethod(CtMethod.make(
      "public void jrRemove(" + bind.getParameterTypes()[0].getName() + " sName) {" +
        "  " + LOG_EJB + ".trace(\"JR-3816 : removing previosly registered component {}\", sName);" +
        "  String childName = NamingUtils.getLastComponent(sName);" +
        "  org.jboss.as.naming.InMemoryNamingStore.ContextNode parent = root;" +
        "  for (int i = 0; parent != null && i < sName.size() - 1; i++) {" +
        "    Object node = parent.children.get(sName.get(i));" +
        "    parent = node instanceof org.jboss.as.naming.InMemoryNamingStore.ContextNode ? (org.jboss.as.naming.InMemoryNamingStore.ContextNode) node : null;" +
        "  }" +
        "  if (parent == null) {" +
        "    return;" +
        "  }" +
        "  org.jboss.as.naming.InMemoryNamingStore.TreeNode old = childrenUpdater.remove(parent, childName);" +
        "  if (old != null && parent.parentNode != null && parent.children.isEmpty()) {" +
        "      childrenUpdater.remove(parent.parentNode, parent.name);" +
        "  }" +
        "}", ctClass));

    // The removal runs before accept, and $_ keeps the original call's value, so the rest of bind
    // sees the tree without the old entry.
    bind.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("accept".equals(m.getMethodName())) {
          m.replace("jrRemove(name);$_ = $proceed($$);");
        }
      }
    });
  }
}
