package org.zeroturnaround.javarebel.jboss.reloader.service;

import org.jboss.msc.service.ServiceController;

/**
 * Used where no service waiting is needed; every method does nothing.
 */
public class NopServiceInstallListener implements ServiceInstallListener {

  @Override
  public void register(ServiceController<?> serviceControllerImpl) {
  }

  @Override
  public void setEnabled(boolean enabled) {
  }

  @Override
  public void await() {
  }

}
