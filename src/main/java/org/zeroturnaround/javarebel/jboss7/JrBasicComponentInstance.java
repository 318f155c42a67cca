/*
 * Gives implementing instances one method for receiving an initial context object.
 */
package org.zeroturnaround.javarebel.jboss7;

public interface JrBasicComponentInstance {
    
    void jrSetInitialContext(Object initialContext);

}
