package org.zeroturnaround.javarebel.jboss.base.cbp;

/**
 * EEModuleClassConfiguration is the AS 7.0 predecessor of ClassIndex, with the same moduleClass,
 * classMethods and getClassMethods, so its cached method set is dropped the same way.
 */
public class EEModuleClassConfigurationCBP extends ClassIndexCBP {
}
