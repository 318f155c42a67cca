/*
 * Stand-in for the host SDK: the host's view of the class loaders it integrates with.
 */
package org.zeroturnaround.javarebel;

public class IntegrationFactory {

  private static final Integration instance = new Integration();

  public static Integration getInstance() {
    return instance;
  }

  public static class Integration {

    /** Forgets a class loader that is gone: its classes' listeners are dropped. */
    public void unregisterClassLoader(ClassLoader loader) {
      ReloaderFactory.getInstance().removeListenersOf(loader);
    }
  }
}
