/*
 * Checks that a reload re-applies a view's recorded configurator, so a method the configurator now
 * selects becomes callable. The test builds a ViewConfiguration with a proxy factory for Greeter,
 * runs a configurator whose choice of methods reads a mutable set, records it with jrAddConf and
 * starts a ViewService on it. It then adds "bye" to the set, fires a class event for GreeterBean
 * and reloads the view. The set captured by the lambda is the state that links the first
 * configuration pass with the reload pass.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jboss.as.ee.component.ComponentConfiguration;
import org.jboss.as.ee.component.ViewConfiguration;
import org.jboss.as.ee.component.ViewConfigurator;
import org.jboss.as.ee.component.ViewDescription;
import org.jboss.as.ee.component.ViewService;
import org.jboss.as.ee.component.interceptors.InterceptorOrder;
import org.jboss.as.server.deployment.DeploymentPhaseContext;
import org.jboss.as.server.deployment.DeploymentUnit;
import org.jboss.invocation.ImmediateInterceptorFactory;
import org.jboss.invocation.Interceptors;
import org.jboss.invocation.proxy.ProxyConfiguration;
import org.jboss.invocation.proxy.ProxyFactory;
import org.jboss.msc.service.ServiceName;
import org.junit.jupiter.api.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.jboss.EjbDeployments;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;

/**
 * After a class change of its component, a view rebuilds its interceptors from its
 * configurators, and its instances get entry points for a business method the bean has gained.
 */
public class EjbViewsTest {

  /**
   * hello is wired from the start; bye only after the reload.
   */
  public interface Greeter {
    String hello();

    String bye();
  }

  /**
   * Has no members; only its class is used, as the component class and as the changed class.
   */
  public static class GreeterBean {
  }

  /** Defines the proxy class beside the view class, as the server's module class factory does. */
  static Class<?> define(ClassLoader loader, String name, byte[] b, int off, int len, ProtectionDomain domain) {
    // The loader, name and domain arguments are ignored.
    try {
      // The lookup defines the class in EjbViewsTest's loader and package; copyOfRange takes bytes
      // off to off+len, for example the whole array when off is 0 and len is b.length.
      return MethodHandles.lookup().defineClass(Arrays.copyOfRange(b, off, off + len));
    }
    catch (IllegalAccessException e) {
      // Rethrown unchecked.
      throw new IllegalStateException(e);
    }
  }

  @Test
  public void aReloadedViewDispatchesANewBusinessMethod() throws Exception {
    DeploymentUnit unit = EjbDeployments.deploy("ejb-views.war").getDeploymentUnit();
    ComponentConfiguration component = EjbDeployments.configure(unit, GreeterBean.class);
    // A proxy class named Greeter$$$view, extending Object and implementing Greeter.
    ViewConfiguration view = new ViewConfiguration(Greeter.class, component, ServiceName.of("ejb-views", "greeter"),
        new ProxyFactory<Object>(new ProxyConfiguration<Object>().setProxyName(Greeter.class.getName() + "$$$view")
            .setClassLoader(Greeter.class.getClassLoader()).setClassFactory(EjbViewsTest::define)
            .setSuperClass(Object.class).addAdditionalInterface(Greeter.class)));
    // Stands for the server's view configurators: the business methods go to the view, which answers their name
    Set<String> businessMethods = new HashSet<String>();
    // At first only hello counts as a business method.
    businessMethods.add("hello");
    ViewConfigurator configurator = (context, componentConfiguration, description, configuration) -> {
      // Walks every method of the proxy class and picks business methods by name alone.
      for (Method method : configuration.getProxyFactory().getCachedMethods()) {
        if (businessMethods.contains(method.getName())) {
          // The client dispatcher passes the call on to the view's chain.
          configuration.addClientInterceptor(method, ViewDescription.CLIENT_DISPATCHER_INTERCEPTOR_FACTORY, InterceptorOrder.Client.CLIENT_DISPATCHER);
          // Answers with the invoked method's name, so hello() returns "hello".
          configuration.addViewInterceptor(method, new ImmediateInterceptorFactory(c -> c.getMethod().getName()), InterceptorOrder.View.COMPONENT_DISPATCHER);
        }
      }
    };
    // The lambda uses neither the context nor the description, so null is given for both.
    configurator.configure(null, component, null, view);
    // A terminal interceptor gives the client post-construct chain an end.
    view.addClientPostConstructInterceptor(Interceptors.getTerminalInterceptorFactory(), InterceptorOrder.ClientPostConstruct.TERMINAL_INTERCEPTOR);
    // as the patched DefaultComponentViewConfigurator records it
    ViewConfiguration.class.getMethod("jrAddConf", ViewConfigurator.class, DeploymentPhaseContext.class, ViewDescription.class)
        .invoke(view, configurator, null, null);
    ViewService service = new ViewService(view);
    // The component must be started before the view service starts.
    service.getComponentInjector().inject(EjbDeployments.start(component));
    service.start(null);
    Greeter greeter = (Greeter) service.getValue().createInstance().getInstance();
    assertEquals("hello", greeter.hello());
    // bye got no interceptors in the first pass, so calling it fails.
    assertThrows(Exception.class, greeter::bye);

    // Added only after the service started, so only a second run of the configurator can see it.
    businessMethods.add("bye");
    // Marks the component's class as changed before the view is reloaded.
    ReloaderFactory.getInstance().fireClassEvent(0, GreeterBean.class);
    ((JrViewService) (Object) service).getViewServiceReloader().reloadView();
    // Passes only if the reload re-ran the recorded configurator, which now selects bye; the
    // instance created before the reload is reused.
    assertEquals("bye", greeter.bye());
    // The rebuild keeps hello working too.
    assertEquals("hello", greeter.hello());
  }
}
