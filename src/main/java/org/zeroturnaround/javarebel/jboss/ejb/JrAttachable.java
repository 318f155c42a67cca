/*
 * Exposes removeAttachment on patched classes; AttachableCBP adds this interface.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrAttachable {

  public Object removeAttachment(Object key);
}
