/*
 * Refreshes the interceptor chains of an EJB view so that security interceptors from the current
 * deployment replace the ones held by the live view. updateInterceptors reads the view's private
 * viewInterceptors map by reflection. For each method in it, the matching factory from the
 * service's view-interceptor-factory map supplies its interceptorFactories array. From that array
 * it keeps the interceptor instances held by ImmediateInterceptorFactory entries.
 * mergeImmediateInterceptors then swaps the RolesAllowed/Authorization run in the existing chain
 * for the new ones. The result is written back through the JrChainedInterceptor accessors that
 * ChainedInterceptorCBP adds.
 */
package org.zeroturnaround.javarebel.jboss.base;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.jboss.ejb.JrViewService;

public class ViewUtils {

  private static final Logger log = LoggerFactory.getLogger("JBoss-EJB");

  /**
   * Does nothing to the chains unless service is a JrViewService; any reflection or cast failure
   * is logged once and stops the remaining methods from being updated.
   */
  public static void updateInterceptors(Object viewInstance, Object service) {
    if (service instanceof JrViewService) {
      try {
        JrViewService jrService = (JrViewService) service;
        // Copies the factory map so the lookups below work on a snapshot of the service's map.
        Map<Method, Object> viewInterceptorFactories = new HashMap<Method, Object>(jrService.getViewInterceptorFactories());
        Map<Method, JrChainedInterceptor> viewInterceptors = (Map<Method, JrChainedInterceptor>) ReflectionUtil.getFieldValue(viewInstance, "viewInterceptors");
        for (Map.Entry<Method, JrChainedInterceptor> entry : viewInterceptors.entrySet()) {
          Method m = entry.getKey();
          Object chainedInterceptorFactories = viewInterceptorFactories.get(m);
          // A method with no factory keeps its current chain untouched.
          if (chainedInterceptorFactories == null) {
            log.warn("Viw interceptor factory not found for {}.", m);
            continue;
          }
          // The factories are held as an array, which is read element by element through
          // java.lang.reflect.Array.
          Object interceptorFactoriesArray = ReflectionUtil.getFieldValue(chainedInterceptorFactories, "interceptorFactories");
          ArrayList<Object> interceptorFactories = toArrayList(interceptorFactoriesArray);
          ArrayList<Object> immediateInterceptors = extractImmediateInterceptors(interceptorFactories);
          entry.getValue().jrSetInterceptors(mergeImmediateInterceptors(entry.getValue().jrGetInterceptors(), immediateInterceptors));
        }
      } catch (Exception e) {
        log.warn("Failed to update view interceptors.", e);
      }
    }
    viewInstance.toString();
  }
  
  /**
   * Example: base [A, SecurityContextInterceptor, RolesAllowedInterceptor,
   * AuthorizationInterceptor, B] sets the location to 2 at index 1, then removes indices 2 and 3,
   * giving [A, SecurityContextInterceptor, B]. New list [X, RolesAllowed', Authorization', Y]
   * skips X, then inserts at 2 and 3, giving [A, SecurityContextInterceptor, RolesAllowed',
   * Authorization', B]; Y stops the run. Removed entries leave newImmediateInterceptors, which is
   * always a fresh list here.
   */
  private static List<Object> mergeImmediateInterceptors(List<Object> baseInterceptors, List<Object> newImmediateInterceptors) {
    List<Object> result = new ArrayList(baseInterceptors);
    // defaults to the end of the chain
    int securityLocation = result.size();
    // find security handlers location - RolesAllowedInterceptor and AuthorizationInterceptor sequence.
    for (int i = 0; i < result.size(); i++) {
      String name = result.get(i).getClass().getName();
      // These names are checked before doReplace for the same index, so the insertion point
      // follows the last such interceptor seen before the first replaceable one.
      if ("org.jboss.as.ejb3.component.interceptors.ShutDownInterceptorFactory$1".equals(name)
              || "org.jboss.as.ejb3.security.SecurityDomainInterceptor".equals(name)
              || "org.jboss.as.ejb3.security.SecurityContextInterceptor".equals(name)
              ) {
        // security interceptors go right after this one
        securityLocation = i + 1;
      }
      // some of security handlers found
      if (doReplace(name)) {
        // some of replaceable security interceptors has been found!
        securityLocation = i;
        // remove all security interceptors
        for (; securityLocation < result.size(); ) {
          String sec = result.get(securityLocation).getClass().getName();
          if (doReplace(sec)) {
            result.remove(securityLocation);
          } else {
            break;
          }
        }
        // all security interceptors removed
        break;
      }
    }
    // Only the first contiguous run of replaceable interceptors in the new list is inserted; later
    // ones are ignored.
    for (int i = 0; i < newImmediateInterceptors.size();) {
      String name = newImmediateInterceptors.get(i).getClass().getName();
      if (doReplace(name)) {
        // found new security interceptor to replace in chain.
        // add all security handlers that are new to the chain.
        for (; i < newImmediateInterceptors.size();) {
          String sec = newImmediateInterceptors.get(i).getClass().getName();
          if (doReplace(sec)) {
            // found new security handler - add it to the chain
            result.add(securityLocation++, newImmediateInterceptors.remove(i));
          } else {
            // found next interceptor in chain - added all security interceptors.
            break;
          }
        }
        // all security interceptors fixed
        break;
      } else {
        // not a security interceptor
        // skip to next interceptor
        i++;
      }
    }
    return result;
  }

  private static boolean doReplace(String s) {
    return "org.jboss.as.ejb3.security.RolesAllowedInterceptor".equals(s)
            || "org.jboss.as.ejb3.security.AuthorizationInterceptor".equals(s);
  }

  /**
   * Factories of any other class are skipped, so the result can be empty, and then the merge only
   * strips the old security run.
   */
  private static ArrayList<Object> extractImmediateInterceptors(Iterable<Object> interceptorFactories) throws Exception {
    ArrayList<Object> result = new ArrayList<Object>();
    for (Object o : interceptorFactories) {
      if ("org.jboss.invocation.ImmediateInterceptorFactory".equals(o.getClass().getName())) {
        result.add(ReflectionUtil.getFieldValue(o, "interceptor"));
      }
    }
    return result;
  }

  private static ArrayList<Object> toArrayList(Object array) {
    int len = Array.getLength(array);
    ArrayList<Object> list = new ArrayList<Object>(len);
    for (int i = 0; i < len; i++) {
      list.add(Array.get(array, i));
    }
    return list;
  }

}
