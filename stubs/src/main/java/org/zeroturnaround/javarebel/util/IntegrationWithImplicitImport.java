/*
 * Stand-in for the host SDK: registers class-bytecode processors with the host, and the classes
 * whose simple names their Javassist source may use.
 */
package org.zeroturnaround.javarebel.util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.host.Agent;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IntegrationWithImplicitImport {

  private final List<String> implicitImports = new CopyOnWriteArrayList<String>();

  public void addImplicidImports(String[] classNames) {
    implicitImports.addAll(Arrays.asList(classNames));
  }

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    Agent.register(className, new Agent.Registration(processor, implicitImports));
  }

  public void addIntegrationProcessor(String[] classNames, JavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(className, processor);
    }
  }
}
