import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.mech.krb5.Krb5MechFactory;

import java.io.File;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KeyTab;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Names and acceptor credentials of the Kerberos mechanism.
 *
 * mvn -q compile && javac -cp target/classes -d target/example example/Example.java
 * java -cp target/classes:target/example -Djava.security.krb5.conf=example/krb5.conf Example KEYTAB
 *
 * KEYTAB holds the keys of HTTP/localhost@EXAMPLE.COM. No KDC is asked.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: Example KEYTAB");
			System.exit(2);
		}
		GSSManager manager = new GSSManagerImpl();
		Oid krb5 = Krb5MechFactory.getKrb5MechOid();
		for (Oid mech : manager.getMechs()) {
			System.out.println("mechanism " + mech);
			for (Oid type : manager.getNamesForMech(mech)) {
				System.out.println("  name type " + type);
			}
		}

		GSSName service = manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE, krb5);
		GSSName principal = manager.createName("HTTP/localhost@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5);
		GSSName alice = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME, krb5);
		System.out.println("service " + service.canonicalize(krb5) + " equals " + principal + ": "
				+ service.equals(principal));
		System.out.println("service equals " + alice + ": " + service.equals(alice));

		// the acceptor's keys: a Subject that holds the keytab
		Subject subject = new Subject();
		subject.getPrivateCredentials().add(KeyTab.getInstance(new File(args[0])));
		GSSCredential cred = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () -> manager
				.createCredential(service, GSSCredential.DEFAULT_LIFETIME, krb5, GSSCredential.ACCEPT_ONLY));
		System.out.println("acceptor credential of " + cred.getName() + ", lifetime "
				+ (cred.getRemainingAcceptLifetime(krb5) == GSSCredential.INDEFINITE_LIFETIME ? "indefinite"
						: cred.getRemainingAcceptLifetime(krb5) + " s"));
		cred.dispose();
	}
}
