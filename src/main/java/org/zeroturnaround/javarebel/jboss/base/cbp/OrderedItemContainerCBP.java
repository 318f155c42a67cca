/*
 * Adds a reloading mode to an ordered item container. jrEnterReloading and jrExitReloading enter
 * and exit a monitor keyed by this instance's identity string, and add checks whether that monitor
 * is active. While it is active, add drops the cached sortedItems and ignores items whose priority
 * is already taken. add and getSortedItems are made synchronized on the instance, so resetting and
 * rebuilding sortedItems cannot interleave. Each enter needs a matching exit.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrOrderedItemContainer;

public class OrderedItemContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(cp.get(JrOrderedItemContainer.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void jrEnterReloading() { " +
        " MonitorUtil.enter(MiscUtil.identityToString(this));" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrExitReloading() { " +
        " MonitorUtil.exit(MiscUtil.identityToString(this));" +
        "}", ctClass));

    CtMethod add = ctClass.getDeclaredMethod("add");
    // Example: while reloading, with priority 5 already in items, add at priority 5 clears
    // sortedItems and returns without storing, while add at priority 7 clears it and then runs the
    // original body; outside reloading the original body runs unchanged.
    add.insertBefore(""
        + "if (MonitorUtil.isActive(MiscUtil.identityToString(this))) {"
        + "  this.sortedItems = null;"
        + "  if (this.items.get(Integer.valueOf(priority)) != null) {"
        + "    return;" // while reloading, skip items that are already present
        + "  }"
        + "}");
    // make add and getSortedItems synchronized
    add.setModifiers(add.getModifiers() | Modifier.SYNCHRONIZED);

    CtMethod getSortedItems = ctClass.getDeclaredMethod("getSortedItems");
    getSortedItems.setModifiers(getSortedItems.getModifiers() | Modifier.SYNCHRONIZED);
  }

}
