/*
 * Accepts the install listener calls register, setEnabled and await and does nothing for each.
 */
package org.zeroturnaround.javarebel.jboss.reloader.service;

import org.jboss.msc.service.ServiceController;

public class NopServiceInstallListener {

  public void register(ServiceController<?> serviceControllerImpl) {
  }

  public void setEnabled(boolean enabled) {
  }

  public void await() {
  }

}
