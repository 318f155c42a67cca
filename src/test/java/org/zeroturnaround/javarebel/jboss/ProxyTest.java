package org.zeroturnaround.javarebel.jboss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.ClassDefinition;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.host.Agent;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;

/**
 * jboss-invocation proxy factories, patched by ProxyFactoryCBP and its three siblings, are
 * refreshable bytecode factories that rebuild the proxy class.
 */
public class ProxyTest {

  public static class Greeter {
    public String greet(String name) {
      return "Hello " + name;
    }
  }

  private static Class<?> define(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain pd) {
    try {
      return MethodHandles.lookup().defineClass(Arrays.copyOfRange(b, off, off + len));
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void theProxyOfAReloadableClassIsRebuiltAndStillDispatches() throws Exception {
    // As the server builds view proxies: with a class factory of its own and the class's protection domain
    ProxyFactory<Greeter> factory = new ProxyFactory<Greeter>(new ProxyConfiguration<Greeter>()
        .setProxyName(ProxyTest.class.getPackage(), "GreeterProxy").setSuperClass(Greeter.class)
        .setClassLoader(ProxyTest.class.getClassLoader()).setClassFactory(ProxyTest::define)
        .setProtectionDomain(Greeter.class.getProtectionDomain()));
    Class<?> proxy = factory.defineClass();
    RefreshableBytecodeFactory refreshable = (RefreshableBytecodeFactory) factory;
    assertTrue(refreshable.jrReloadable());
    assertEquals(Arrays.asList(Greeter.class), Arrays.asList(refreshable.jrFindDependentClasses()));

    byte[] bytes = refreshable.jrGetNewBytes(proxy.getName());
    // The JVM takes the new bytes only if they declare the same members as the defined proxy
    Agent.getInstrumentation().redefineClasses(new ClassDefinition(proxy, bytes));

    InvocationHandler handler = (p, method, args) -> method.getName() + " " + args[0];
    assertEquals("greet Ann", factory.newInstance(handler).greet("Ann"));
  }
}
