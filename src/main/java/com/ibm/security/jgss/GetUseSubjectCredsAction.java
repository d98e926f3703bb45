/*
 * Returns the value of the useSubjectCredsOnly property, or null when it is unset, as a privileged
 * action.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/** Reads the system property javax.security.auth.useSubjectCredsOnly. */
class GetUseSubjectCredsAction implements PrivilegedAction<String> {
	public String run() {
		return System.getProperty("javax.security.auth.useSubjectCredsOnly");
	}
}
