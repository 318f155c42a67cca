package org.zeroturnaround.javarebel.jboss.base;

import java.util.List;

/**
 * A JRebel EJB interceptor.
 * 
 * <p>
 * Class files of classes implementing this interface are transformed in the following way:
 * 
 * <ul>
 * <li>Add 'jrGetInterceptors' method that returns the interceptors field.
 * <li>Add 'jrSetInterceptors' method to set the interceptors field.
 * <li>Make the interceptors field non-final, if neccessary.
 * </ul>
 * <p>
 * Used for runtime updates of EJB interceptors. 
 */
public interface JrChainedInterceptor {

    /**
     * Returns the current chain; for array-backed fields the list is a fixed-size view over the
     * array, so callers must not add or remove through it.
     */
    public List<Object> jrGetInterceptors();
    
    /**
     * Replaces the whole chain; callers pass a new list rather than mutating the one from
     * jrGetInterceptors.
     */
    public void jrSetInterceptors(List<Object> newInterceptors);
    
}
