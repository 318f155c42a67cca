/*
 * Makes a Jandex index mergeable. The constructor's wrapped maps become plain HashMaps that the
 * added private helpers then write into. The annotations, subclasses and implementors maps merge
 * list by list per key, while classes entries are simply overwritten by key.
 */
package org.zeroturnaround.javarebel.jboss.ejb.cbp.cpscanner;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
* Patches org.jboss.jandex.Index so that its maps are modifiable and adds
* updateIndex, which merges the contents of another index into this one.
*/
public class IndexCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.jandex");
    
    // Only the first declared constructor is edited, and every unmodifiableMap call in it becomes
    // a HashMap copy of the same argument, so later put and putAll calls succeed.
    ctClass.getDeclaredConstructors()[0].instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("unmodifiableMap".equals(m.getMethodName())) {
          m.replace("$_ = new HashMap($$);");
        }
      }
    });
    
    // For a key not yet present the new list is stored as is; otherwise both lists go through a
    // LinkedHashMap keyed by toString(), olds first, so a new annotation with equal text replaces
    // the old one in its first position. Example: olds [A,B], news [B2,C] where B2 prints like B
    // gives [A,B2,C]. The old list is refilled in place, so it must be mutable.
    ctClass.addMethod(CtMethod.make(
      "private void updateAnnotations(Map m) {" +
      "  for (Iterator it = m.keySet().iterator(); it.hasNext();) {" +
      "    Object key = it.next();" +
      "    List news = (List)m.get(key);" +
      "    List olds = (List)annotations.get(key);" +
      "    if (olds == null) {" +
      "      annotations.put(key, news);" +
      "    } else {" +
      "      Map oldsMap = new LinkedHashMap();" +
      "      for (Iterator it2 = olds.iterator(); it2.hasNext();) {" +
      "        AnnotationInstance ai = (AnnotationInstance) it2.next();" +
      "        oldsMap.put(ai.toString(), ai);" +
      "      }" +
      "      for (int i = 0; i < news.size(); i++) {" +
      "        AnnotationInstance ai = (AnnotationInstance) news.get(i);" +
      "        String desc = ai.toString();" +
      "        oldsMap.put(desc, ai);" +
      "      }" +
      "      olds.clear();" +
      "      olds.addAll(oldsMap.values());" +
      "    }" +
      "  }" +
      "}",
    ctClass));
    
    // Same merge as updateAnnotations, but over a target map passed in and keyed by
    // ClassInfo.name(), so a newer ClassInfo for a class name replaces the older one while
    // unrelated entries keep their order.
    ctClass.addMethod(CtMethod.make(
      "private void updateClassInfo(Map t, Map m) {" +
      "  for (Iterator it = m.keySet().iterator(); it.hasNext();) {" +
      "    Object key = it.next();" +
      "    List news = (List)m.get(key);" +
      "    List olds = (List)t.get(key);" +
      "    if (olds == null) {" +
      "      t.put(key, news);" +
      "    } else {" +
      "      Map oldsMap = new LinkedHashMap();" +
      "      for (Iterator it2 = olds.iterator(); it2.hasNext();) {" +
      "        ClassInfo ci = (ClassInfo) it2.next();" +
      "        oldsMap.put(ci.name(), ci);" +
      "      }" +
      "      for (int i = 0; i < news.size(); i++) {" +
      "        ClassInfo n = (ClassInfo)news.get(i);" +
      "        oldsMap.put(n.name(), n);" +
      "      }" +
      "      olds.clear();" +
      "      olds.addAll(oldsMap.values());" +
      "    }" +
      "  }" +
      "}",
    ctClass));
    
    // Runs annotations, then classes, then subclasses, then implementors. The parameter is Object
    // and is cast to Index, so any other argument throws ClassCastException before anything is
    // merged.
    ctClass.addMethod(CtMethod.make(
      "public void updateIndex(Object i) {" +
      "  updateAnnotations(((Index)i).annotations);" +
      "  classes.putAll(((Index)i).classes);" +
      "  updateClassInfo(subclasses, ((Index)i).subclasses);" +
      "  updateClassInfo(implementors, ((Index)i).implementors);" +
      "}",
    ctClass));
    
  }
  
}
