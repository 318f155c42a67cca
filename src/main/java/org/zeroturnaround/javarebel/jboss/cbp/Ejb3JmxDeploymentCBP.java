/*
 * Rewrites a deployment class in a Javassist pool so it implements JrJbossEjb3Deployment, gains a
 * static JBoss-prefixed logger, and gains jrAddNewEjb, which deploys one more bean class at
 * runtime. The package imports come first because the field and method sources use short names
 * such as Logger and Iterator that resolve only through them. The field is added before the method
 * because the method body reads jrLogger.
 */
package org.zeroturnaround.javarebel.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.jboss.JrJbossEjb3Deployment;

public class Ejb3JmxDeploymentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.metadata.ejb.jboss");
    cp.importPackage("org.jboss.metadata.javaee.spec");

    ctClass.addInterface(cp.getCtClass(JrJbossEjb3Deployment.class.getName()));

    CtField field = CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"JBoss\");", ctClass);
    ctClass.addField(field);

    // The generated body runs deployElement on the class file. Then every container in
    // ejbContainers whose bean class name equals the class file's name is processed and
    // registered. An exception for one container is printed, and the loop goes on with the next;
    // $0 is this and $1 the classFile argument.
    String src = "public void jrAddNewEjb(Object classFile) { " +
        " jrLogger.log(\"Starting deployment of new EJB: \" + ((javassist.bytecode.ClassFile)$1).getName()); " +
        " org.jboss.ejb3.Ejb3HandlerFactory factory = org.jboss.ejb3.Ejb3HandlerFactory.getInstance($0); " +
        " deployElement(factory, (javassist.bytecode.ClassFile)$1, initialContext);" +
        " Iterator iter = ejbContainers.values().iterator(); " +
        " while(iter.hasNext()) { " +
        "   org.jboss.ejb3.Container con = (org.jboss.ejb3.Container)iter.next(); " +
        "   if(((javassist.bytecode.ClassFile)$1).getName().equals(con.getBeanClass().getName())) { " +
        "     try { " +
        "       processEJBContainerMetadata(con); " +
        "       registerEJBContainer(con); " +
        "       jrLogger.echo(\"Deployed new EJB: \" + con.getObjectName()); " +
        "     } catch(Exception e) { " +
        "       e.printStackTrace(); " +
        "     } " +
        "   } " +
        " } " +
        "}";
    ctClass.addMethod(CtNewMethod.make(src, ctClass));
  }

}
