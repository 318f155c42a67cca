/*
 * Flag pair that BinderServiceCBP adds to binder services to mark an instance for registration.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrReRegister {

  public void setRegister(boolean register);

  public boolean shouldRegister();
}
