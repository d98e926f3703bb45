/*
 * Loads each listed class with initialization, so a failing static initializer fails the test,
 * which must finish within ten seconds.
 */
package com.ibm.security.jgss;

import org.junit.Test;

/** Every class of the first commit loads, its blank strings included. */
public class ClassesLoadTest {

	@Test(timeout = 10000)
	public void firstCommitClassesLoad() throws Exception {
		String[] names = { "com.ibm.security.jgss.GSSManagerImpl", "com.ibm.security.jgss.Debug",
				"com.ibm.security.jgss.mech.krb5.InputStreamWrapToken", "com.ibm.security.jgss.mech.krb5.KerberosName",
				"com.ibm.security.krb5.KerberosTokenConsumer", "com.ibm.security.krb5.KdcSender",
				"com.ibm.security.krb5.KdcSendAction", "com.ibm.security.krb5.Krb5Debug",
				"com.ibm.security.krb5.internal.crypto.KrbCryptoException",
				"com.ibm.security.krb5.internal.crypto.Des3EType",
				"com.ibm.security.krb5.internal.crypto.Aes128CtsHmacSha1",
				"com.ibm.security.krb5.internal.ccache.PropertyGetterOne",
				"com.ibm.security.krb5.internal.ccache.PropertyGetterTwo" };
		for (String name : names) {
			// Passing true runs static initializers; a missing class throws
			// ClassNotFoundException, and a failing initializer throws
			// ExceptionInInitializerError.
			Class.forName(name, true, getClass().getClassLoader());
		}
	}
}
