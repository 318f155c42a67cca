/*
 * Rewrites an interceptor-chain class so that its interceptors field can be read and replaced at
 * runtime through JrChainedInterceptor. The field loses its final modifier so that the generated
 * setter can assign it. The accessors are generated as Javassist source, with raw List types
 * because generics are not used in that source. Their body depends on whether the field is an
 * array or a List.
 */
package org.zeroturnaround.javarebel.jboss.base.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.base.JrChainedInterceptor;

public class ChainedInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Lets the generated source name List and Arrays without package prefixes.
        cp.importPackage("java.util");
        
        ctClass.addInterface(cp.get(JrChainedInterceptor.class.getName()));
        
        CtField interceptorsField = ctClass.getDeclaredField("interceptors");
        interceptorsField.setModifiers(interceptorsField.getModifiers() & (~Modifier.FINAL));
        
        // An array field is exposed as a fixed-size list view over the array. The setter builds a
        // new array of the field's component type, e.g. new Interceptor[n] for an Interceptor[]
        // field, and casts it to the field type.
        if (interceptorsField.getSignature().startsWith("[")) {
            ctClass.addMethod(CtMethod.make(""
              + "public List jrGetInterceptors() {"
              + "  return Arrays.asList(interceptors);"
              + "}", ctClass));
            ctClass.addMethod(CtMethod.make(""
              + "public void jrSetInterceptors(List newInterceptors) {"
              + "  this.interceptors = (" + interceptorsField.getType().getName() + ") newInterceptors.toArray(new " + interceptorsField.getType().getComponentType().getName() + "[newInterceptors.size()]);"
              + "}", ctClass));
        } else {
            ctClass.addMethod(CtMethod.make(""
              + "public List jrGetInterceptors() {"
              + "  return interceptors;"
              + "}", ctClass));
            ctClass.addMethod(CtMethod.make(""
              + "public void jrSetInterceptors(List newInterceptors) {"
              + "  this.interceptors = newInterceptors;"
              + "}", ctClass));
        }
        
    }
}
