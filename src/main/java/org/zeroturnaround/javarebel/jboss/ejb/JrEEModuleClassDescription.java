/*
 * Lets a class description drop the recorded information for one annotation name.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

public interface JrEEModuleClassDescription {

  public void removeAnnotationInformation(String annotation);
}
