/*
 * Returns the value of the useAllCreds property, or null when it is unset, as a privileged action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the system property com.ibm.security.jgss.useAllCreds. */
class GetUseAllCredsAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("com.ibm.security.jgss.useAllCreds");
	}
}
