/*
 * Starts filters that were added, identified by a list of keys.
 */
package org.zeroturnaround.javarebel.jboss.ejb;

import java.util.List;

public interface JrStandardContext {

  public void jrStartAddedFilters(List<String> addedFilterKeys);

}
