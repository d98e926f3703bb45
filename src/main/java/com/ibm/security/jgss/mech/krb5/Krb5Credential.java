/*
 * Gathers the Kerberos material for one GSS credential. getInstance fills the initiator part with
 * a ticket-granting ticket from the current Subject, or from the file credentials cache when
 * Subject-only use is off. It fills the acceptor part with service keys from the Subject's
 * KerberosKeys and KeyTabs, or else from a keytab lookup by name. A null name is resolved along
 * the way: from the TGT's client for an initiator, or from the first Subject key's principal for
 * an acceptor. Krb5Context reads the name, TGT and keys, and dispose drops the TGT and keys.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * The Kerberos credential element. An initiator holds a ticket-granting ticket,
 * from the current Subject or, when useSubjectCredsOnly is false, the credentials
 * cache; an acceptor holds service keys, from the Subject or a keytab.
 */
final class Krb5Credential implements GSSCredentialSpi {
	private static final Debug debug = new Debug();

	private KerberosName name;
	private Credentials tgt;
	private EncryptionKey[] keys;

	private Krb5Credential(KerberosName name) {
		this.name = name;
	}

	/** The credentials of name (null: the default principal) for usage, or NO_CRED. */
	static Krb5Credential getInstance(KerberosName name, int usage) throws GSSException {
		Krb5Credential cred = new Krb5Credential(name);
		// Anything but ACCEPT_ONLY needs a TGT, and the name is settled from it before keys are
		// searched, so an initiate-and-accept credential looks for keys of the TGT's client.
		if (usage != GSSCredential.ACCEPT_ONLY) {
			cred.tgt = subjectTgt(name);
			if (cred.tgt == null && !GSSManagerImpl.useSubjectCredsOnly()) {
				cred.tgt = cacheTgt(name);
			}
			// No TGT from either source gives NO_CRED; errors from the cache itself are only
			// logged.
			if (cred.tgt == null) {
				throw new GSSException(GSSException.NO_CRED, 0, "no ticket-granting ticket for " + who(name));
			}
			cred.name = name != null ? name : new KerberosName(cred.tgt.getClient());
		}
		if (usage != GSSCredential.INITIATE_ONLY) {
			cred.keys = cred.subjectKeys();
			// When the Subject has no keys, the keytab lookup is used, and it needs a name.
			if (cred.keys == null) {
				cred.keys = keytabKeys(cred.name);
			}
		}
		return cred;
	}

	private static Credentials subjectTgt(KerberosName name) throws GSSException {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		for (KerberosTicket t : subject.getPrivateCredentials(KerberosTicket.class)) {
			String client = t.getClient().getName();
			String realm = t.getClient().getRealm();
			// Only a live krbtgt ticket of the client's own realm counts; when a name is given,
			// the client must match it exactly.
			if (t.isDestroyed() || !t.isCurrent() || !t.getServer().getName().equals("krbtgt/" + realm + "@" + realm)
					|| (name != null && !name.toString().equals(client))) {
				continue;
			}
			try {
				return new Credentials(t.getEncoded(), client, t.getServer().getName(),
						t.getSessionKey().getEncoded(), t.getSessionKeyType(), t.getFlags(), t.getAuthTime(),
						t.getStartTime(), t.getEndTime(), t.getRenewTill(), t.getClientAddresses());
			} catch (KrbException e) {
				throw gssException(GSSException.DEFECTIVE_CREDENTIAL, e);
			}
		}
		return null;
	}

	private static Credentials cacheTgt(KerberosName name) {
		try {
			return FileCredentialsCache.getTGT(name == null ? null : name.toString());
		} catch (Exception e) {
			debug.out(Debug.OPTS_CAT_CREDENTIAL, "credentials cache: " + e);
			return null;
		}
	}

	/**
	 * Keys of name in the Subject, its KerberosKeys or KeyTab; with no name, those of the
	 * first principal there (which names this credential), or of all when useAllCreds is on.
	 */
	private EncryptionKey[] subjectKeys() throws GSSException {
		Subject subject = Subject.getSubject(AccessController.getContext());
		if (subject == null) {
			return null;
		}
		boolean all = name == null && GSSManagerImpl.useAllCreds();
		String owner = name == null ? null : name.toString();
		List<KerberosKey> found = new ArrayList<KerberosKey>(subject.getPrivateCredentials(KerberosKey.class));
		for (KeyTab keytab : subject.getPrivateCredentials(KeyTab.class)) {
			// With an owner, the keytab is asked for that principal's keys; otherwise for its
			// bound principal, and a keytab with a null principal adds nothing.
			KerberosPrincipal p = owner != null ? new KerberosPrincipal(owner) : keytab.getPrincipal();
			if (p != null) {
				found.addAll(Arrays.asList(keytab.getKeys(p)));
			}
		}
		List<EncryptionKey> keys = new ArrayList<EncryptionKey>();
		for (KerberosKey k : found) {
			String p = k.getPrincipal().getName();
			// Unnamed and without useAllCreds, the first key's principal becomes the owner and
			// only its keys are kept: keys for a and b yield only a's, and the name becomes a.
			if (owner == null && !all) {
				owner = p;
			}
			if (!k.isDestroyed() && (all || p.equals(owner))) {
				keys.add(new EncryptionKey(k.getEncoded(), k.getKeyType(), k.getVersionNumber()));
			}
		}
		// Null rather than an empty array, so getInstance falls back to the keytab.
		if (keys.isEmpty()) {
			return null;
		}
		if (name == null && !all) {
			try {
				name = new KerberosName(new PrincipalName(owner));
			} catch (KrbException e) {
				throw gssException(GSSException.BAD_NAME, e);
			}
		}
		return keys.toArray(new EncryptionKey[keys.size()]);
	}

	private static EncryptionKey[] keytabKeys(KerberosName name) throws GSSException {
		if (name == null) {
			throw new GSSException(GSSException.NO_CRED, 0, "no acceptor name and no keys in the Subject");
		}
		try {
			return Credentials.getServiceCreds(name.toString(), null).getServiceKeys();
		} catch (KrbException e) {
			throw gssException(GSSException.NO_CRED, e);
		}
	}

	KerberosName getKerberosName() {
		return name;
	}

	/** The initiator's ticket-granting ticket; null for an acceptor-only credential. */
	Credentials getKrbCredentials() {
		return tgt;
	}

	/** The acceptor's keys; null when none. */
	EncryptionKey[] getServiceKeys() {
		return keys;
	}

	public GSSNameSpi getName() {
		return name;
	}

	public int getInitLifetime() {
		if (tgt == null) {
			return 0;
		}
		// Seconds until the TGT ends, clamped to 0..Integer.MAX_VALUE.
		long left = (tgt.getEndTime().getTime() - System.currentTimeMillis()) / 1000;
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, left));
	}

	public int getAcceptLifetime() {
		// Service keys carry no end time, so an acceptor credential reports an indefinite
		// lifetime.
		return keys == null ? 0 : GSSCredential.INDEFINITE_LIFETIME;
	}

	public boolean isInitiatorCredential() {
		return tgt != null;
	}

	public boolean isAcceptorCredential() {
		return keys != null;
	}

	public Oid getMechanism() {
		return Krb5MechFactory.getKrb5MechOid();
	}

	public void dispose() {
		// After dispose, both isInitiatorCredential and isAcceptorCredential return false.
		tgt = null;
		keys = null;
	}

	private static String who(KerberosName name) {
		return name == null ? "the default principal" : name.toString();
	}

	private static GSSException gssException(int major, KrbException e) {
		GSSException g = new GSSException(major, e.returnCode(), e.getMessage());
		g.initCause(e);
		return g;
	}
}
