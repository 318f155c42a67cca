/*
 * Gives access to a context object and the attachment key used for added filters.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrJBossContextConfig {

  public Object jrGetContext();

  public Object jrGetAddedFilterAttachmentKey();
}
