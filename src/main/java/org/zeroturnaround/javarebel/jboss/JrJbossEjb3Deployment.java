package org.zeroturnaround.javarebel.jboss;

/**
 * Warning do not change the signatures!
 *
 */
public interface JrJbossEjb3Deployment {

	public void jrScanForNewEjbs();

	/**
	 * The metadata is typed Object, so no JBoss type is needed.
	 */
	public void jrAddNewEjb(Object ejbMetaData);

}
