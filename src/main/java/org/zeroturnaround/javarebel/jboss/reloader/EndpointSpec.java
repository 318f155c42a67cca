/*
 * Describes one servlet endpoint as a name, servlet class, set of URL mappings and init
 * parameters, all kept as final references exactly as passed to the constructor.
 */
package org.zeroturnaround.javarebel.jboss.reloader;

import java.util.Map;
import java.util.Set;

public class EndpointSpec {
  public final String servletName;
  public final Class<?> servletClass;
  public final Set<String> urlMappings;
  public final Map<String, String> initParams;

  public EndpointSpec(String servletName, Class<?> servletClass, Set<String> urlMappings, Map<String, String> initParams) {
    this.servletName = servletName;
    this.servletClass = servletClass;
    this.urlMappings = urlMappings;
    this.initParams = initParams;
  }

  /**
   * For logging; String.format's %s renders any null field as "null".
   */
  public String toString() {
    return String.format("EndpointSpec{servletName='%s', servletClass=%s, urlMappings=%s, initParams=%s}", servletName, servletClass, urlMappings, initParams);
  }

}
