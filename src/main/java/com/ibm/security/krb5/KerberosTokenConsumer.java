package com.ibm.security.krb5;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.ReplayCache;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Validates a Kerberos V5 AP-REQ token and places the resulting keys into a
 * map.
 */
public class KerberosTokenConsumer {

    private byte[] encodedTokenBytes;
    private byte[] rawTokenBytes;
    private String base64Token;
    private boolean gssWrapped = false;
    private String realm;
    private String serverName;
    private EncryptionKey sessionKey;
    private EncryptionKey subKey;
    private byte[] subKeyBytes;
    private EncryptionKey serviceKey;
    private byte sessionKeyBytes[];
    private byte checksumExtension[];

    private String keytabPath;
    private String clientName;
    private String password;
    private String clientRealm;
    private Subject subject;
    private String loginContextName;
    private boolean useSubjectCreds;
    private Authenticator authenticator = null;
    private Credentials credentials = null;

    private String charsetName;

    private Debug debug = new Debug();

    private static final String SPARE_STRING = decodeString(decodeChars(""));

    // Key usage numbers.
    private static final int TICKET_KEY_USAGE = 2;
    private static final int ONE = 1;
    private static final int ZERO = 0;
    public static final int CB_SIZE = 16;
    public static final int CKSUMTYPE_KRB = 0x8003;
    public static final int CKSUM_SIZE_MIN = 24;
    private static final int CHECKSUM_KEY_USAGE = 2;
    private static final int APREQ_KEY_USAGE = 2;
    private static final int SUBKEY_KEY_USAGE = 2;
    private static final int WRAP_KEY_USAGE = 2;
    private static final int AUTHENTICATOR_KEY_USAGE = 11;
    private static final int AUTHENTICATOR_KEY_USAGE_ALT = 11;
    private static final int AUTHENTICATOR_KEY_USAGE_SUB = 11;
    private static final int AUTHENTICATOR_KEY_USAGE_CKSUM = 11;
    private static final int KEY_USAGE_FALLBACK = 8;

    /**
     * The Kerberos V5 mechanism Oid.
     **/
    public static Oid MECH_TYPE_KRB5;

    private static final String[] strings = new String[] {
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ), decodeString( decodeChars( "") ),
        decodeString( decodeChars( "") ), decodeString( decodeChars( "") )
    };

    /*************************************************************
     * Token ID of a Kerberos AP-REQ inside a GSS wrapper.
     *************************************************************/
    private static final byte TOK_ID[] = { (byte) 0x01, (byte) 0x00 };

    static {
        try {
            MECH_TYPE_KRB5 = new Oid(strings[67]);
        } catch (Exception e) {
            new Debug().out(Debug.OPTS_CAT_CREDENTIAL, decodeString(decodeChars("")) + e);
        }
    }

    /**
     * Initializes the KerberosToken..
     * 
     * @param map
     *            the map.
     * @throws Exception
     *             when initialization fails.
     */
    public void init(Map map) throws Exception {

        // 0. Get the configuration parameters.
        keytabPath = (String) map.get(strings[0]);

        // 1. The Subject can be passed in. Otherwise a LoginContext may be
        // used to establish the Subject.
        subject = (Subject) map.get(strings[8]);
        charsetName = (String) map.get(strings[5]);

        // 2. Get all the required info/data for this consumer.
        // Either the encoded token is passed in or the raw bytes of the GSS
        // token.
        encodedTokenBytes = (byte[]) map.get(strings[2]);

        rawTokenBytes = null;
        if (encodedTokenBytes == null)
            rawTokenBytes = (byte[]) map.get(strings[9]);
        base64Token = null;

        if (rawTokenBytes == null) {
            base64Token = (String) map.get(strings[6]);
        }

        if (encodedTokenBytes == null && rawTokenBytes == null
                && base64Token == null) {
            throw new RuntimeException(strings[3]);
        }

        // 3. Client's name/password/realm used for a login.
        clientName = (String) map.get(strings[10]);
        password = (String) map.get(strings[7]);
        clientRealm = (String) map.get(strings[4]);

        // 4. Retrieve the service's JAAS login context configuration name.
        loginContextName = (String) map.get(strings[1]);
    }

    /**
     * Processes the token and places the results into the map.
     * 
     * @param map
     *            the map receiving the results.
     */
    public void invoke(Map<String,Object> map) throws Exception {

        if (map == null) {
            throw new RuntimeException(strings[52]);
        }

        String clientPrincipalName = null;

        if (clientName != null && clientRealm != null) {
            clientPrincipalName = clientName + "@" + clientRealm;

        }

        if (subject != null) {
            // Use the subject that was passed in.
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[48]);
            setUseSubjectCreds(true);
        }
        else if (loginContextName != null && clientPrincipalName != null
                && password != null) {
            // Attempt to create a login with the username/password. If this
            // fails the credentials are looked up elsewhere.
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[64] + clientPrincipalName);
            try {

                // Attempt a LoginContext
                LoginContext lc = new LoginContext(loginContextName,
                        new LoginCallbackHandler(this, clientPrincipalName, password.toCharArray()));
                lc.login();

                // Take the subject from the LC
                subject = lc.getSubject();
                setUseSubjectCreds(true);
            } catch (Exception e) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[56] + clientPrincipalName);
                setUseSubjectCreds(false);
            }

        }

        try {

            // Get the encoded GSS token.
            byte[] tokenBytes = null;

            // Deserialize GSS token if it was obtained as encoded bytes or
            // as an encoded string.
            if (encodedTokenBytes != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[41]);

                String tok = null;

                if (charsetName != null) {
                    tok = new String(encodedTokenBytes, charsetName);
                } else {
                    tok = new String(encodedTokenBytes, strings[60]);
                }
                // Decode/deserialize the base 64 token.
                tokenBytes = (new BASE64Decoder()).decodeBuffer(tok);
            } else if (rawTokenBytes != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[51]);
                tokenBytes = rawTokenBytes;
            } else if (base64Token != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[44]);
                tokenBytes = (new BASE64Decoder()).decodeBuffer(base64Token);
            }

            // Display for logging purposes. Display in hex buffer form for
            // readability (*not* base64).
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[63] + (new HexDumpEncoder()).encodeBuffer(tokenBytes));

            // Reset what a previous token left.
            gssWrapped = false;
            checksumExtension = null;

            // Check if it is 'wrapped' with GSS header or not
            APReq apReq = null;
            // Unwrapped AP-REQ starts with tag 0x6e.
            if (tokenBytes[0] == 0x6e) {
                // APReq token is not wrapped in a GSS header.
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[55]);
                apReq = new APReq(tokenBytes);
            }
            // Check if it is wrapped in a GSS header
            else if (tokenBytes[0] == 0x60) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[47]);
                // this is a GSS token.
                gssWrapped = true;

                // Strip GSS header. Prepare to check Oid for type of token.
                ByteArrayInputStream bais = new ByteArrayInputStream(tokenBytes);

                // Read the mechanism type from the GSS header
                TokenHeader tokenH = new TokenHeader(bais);
                Oid mech = tokenH.getMechanism();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[40] + mech.toString());
                if (!mech.equals(MECH_TYPE_KRB5)) {
                    {
                        I18NException.throwGSSException(
                                GSSException.BAD_MECH,
                                ZERO,
                                strings[59],
                                new String[] {
                                        mech.toString(),
                                        MECH_TYPE_KRB5.toString() });
                    }
                }

                // Read payload buffer into byte array. This is the inner
                // token.
                int len = tokenH.getMechTokenLen();
                int remaining = bais.available();
                if (len < 0 || len > remaining) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                            0, strings[39], new Integer[] {
                                    new Integer(len), new Integer(remaining) });
                }
                byte[] buf = readFully(bais, len);

                // Strip out the 2 byte token ID (01 00 for an AP-REQ).
                byte[] tokenID = new byte[2];
                System.arraycopy(buf, ZERO, tokenID, ZERO, 2); // must be 01
                int apReqLength = buf.length - 2;
                byte[] krbAPReq = new byte[apReqLength];
                System.arraycopy(buf, 2, krbAPReq, ZERO, apReqLength);

                // Ensure we have a Kerberos based APPReq.
                if (!Arrays.equals(tokenID, TOK_ID)) {
                    throw new RuntimeException(strings[50]);
                }
                apReq = new APReq(krbAPReq);
            } else {
                throw new RuntimeException(strings[43]);
            }

            Ticket ticket = apReq.getTicket();
            APOptions recvOptions = apReq.getOptions();
            EncryptedData encPart = ticket.getEncryptedPart();

            // Note: Always assume the realm in the ticket is correct.
            realm = ticket.getRealm().toString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[62] + realm);
            
            PrincipalName ticketPName = ticket.getServer();

            // The server/service name from the ticket.
            serverName = ticketPName.getNameString();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[54] + serverName);

            String fullServerPrincipal = serverName + "@" + realm;

            // Retrieve the Credentials for this server, first from the
            // subject if allowed.
            try {
                if (isUseSubjectCreds()) {
                    credentials = lookupCredentials(fullServerPrincipal);
                    if (credentials != null) {
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[46]
                                + fullServerPrincipal);
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[66]);
                credentials = null;
            }

            if (credentials == null && keytabPath != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[58]);
                credentials = Credentials.getServiceCreds(
                        fullServerPrincipal, new File(keytabPath));

            } else if (credentials == null) {

                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[49]);
                // Get the Credentials for the service without a keytab file.
                credentials = Credentials.getServiceCreds(
                        fullServerPrincipal, null);
            }

            // Get the service key matching the ticket's encryption type.
            serviceKey = credentials.getServiceKey(encPart.getEType());

            // Decrypt the enc. part of the ticket with the service key.
            byte[] enc_ticket = null;

            if (encPart.isDesEncType()) {
                enc_ticket = encPart.reset(encPart.decrypt(serviceKey,
                        TICKET_KEY_USAGE), true);
            } else if (encPart.isAES128EncType()) {
                enc_ticket = encPart.reset(encPart.decrypt(serviceKey,
                        TICKET_KEY_USAGE), true);
            } else if (encPart.isAES256EncType()) {
                enc_ticket = encPart.reset(encPart.decrypt(serviceKey,
                        TICKET_KEY_USAGE), true);
            } else {

                try {
                    enc_ticket = encPart.decrypt(serviceKey, TICKET_KEY_USAGE);

                } catch (KrbException ke) {
                    enc_ticket = encPart.decrypt(serviceKey,
                            KEY_USAGE_FALLBACK);
                }
            }

            EncTicketPart ticketPart = new EncTicketPart(enc_ticket);
            sessionKey = ticketPart.getEncryptionKey();

            // Use-session-key option.
            if (recvOptions.get(1)) {
                sessionKey = credentials.getSessionKey();
            }

            // Note that the session key is established (key material is not
            // logged).
            debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[42]);

            // Decrypt the enc. part of the incoming authenticator using the
            // session key from the ticket.
            EncryptedData encAuthen = apReq.getEncryptedAuthenticator();

            // Reset the subkey.
            subKey = null;

            byte[] plainBytes = null;
            if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                plainBytes = encAuthen.reset(encAuthen.decrypt(sessionKey,
                        AUTHENTICATOR_KEY_USAGE), true);
            } else if (EncryptedData.isAES128EncType(sessionKey.getEType())) {
                plainBytes = encAuthen.reset(encAuthen.decrypt(sessionKey,
                        AUTHENTICATOR_KEY_USAGE), true);
            } else if (EncryptedData.isAES256EncType(sessionKey.getEType())) {
                plainBytes = encAuthen.reset(encAuthen.decrypt(sessionKey,
                        AUTHENTICATOR_KEY_USAGE), true);
            } else {
                plainBytes = encAuthen.decrypt(sessionKey,
                        AUTHENTICATOR_KEY_USAGE);
            }

            authenticator = new Authenticator(plainBytes);
            subKey = authenticator.getSubKey();

            // Verify the authenticator against the ticket.
            verifyAuthenticator(authenticator, ticketPart);

            if (authenticator.getChecksum() != null) {

                // Authenticator checksum layout:
                // 4 bytes  - length of the channel binding (must be 16)
                // 16 bytes - channel binding
                // 4 bytes  - further data
                // optional: 2 filler bytes, 2 byte extension length, and
                // the extension data.

                int index = 0;
                byte[] channelBinding = null;

                try {
                    // 1. Read the length of the cb array.
                    byte[] checksumBytes = authenticator.getChecksum().getBytes();
                    int len = readInt32LE(checksumBytes);

                    if (len != CB_SIZE) {
                        throw new RuntimeException(strings[61]
                                + len + strings[53] + CB_SIZE);
                    }

                    // 2. Fetch the array associated with the integer length.
                    index += 4;
                    channelBinding = new byte[len];
                    System.arraycopy(checksumBytes, index, channelBinding, ZERO, len);

                    // 3. Length can be ignored here. Format is assumed for rest
                    // of checksum.
                    index += len;

                    // 4. Read the next 4 bytes.
                    byte[] flags = new byte[4]; // integer
                    System.arraycopy(checksumBytes, index, flags, ZERO, flags.length);
                    index += 4;

                    if (checksumBytes.length == CKSUM_SIZE_MIN) {
                        // No GSS checksum data to process.
                    } else if (checksumBytes.length < 28) {
                        throw new RuntimeException(strings[45]);
                    } else {

                        index += 2; // skip over filler bytes.
                        byte[] lenArray = new byte[2]; // Integer
                        System.arraycopy(checksumBytes, index, lenArray, ZERO,
                                lenArray.length);

                        // Get the extension length.
                        int exLen = readIntLE(lenArray, 2);
                        index += 2; // Array storing length of extension

                        if (exLen != (checksumBytes.length - CKSUM_SIZE_MIN - 4)) {
                            throw new RuntimeException(strings[65]);
                        }

                        checksumExtension = new byte[exLen];
                        System.arraycopy(checksumBytes, index, checksumExtension, ZERO,
                                checksumExtension.length);

                    }

                } catch (Exception e) {
                    throw e;
                }
            }

            // Save the results: the session key and subkey bytes.
            sessionKeyBytes = sessionKey.getBytes();
            subKeyBytes = null;

            if (subKey != null) {
                // Get the bytes for this subkey.
                subKeyBytes = subKey.getBytes();

                // Note the subkey (key material is not logged).
                debug.out(Debug.OPTS_CAT_CREDENTIAL, strings[57]);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        putAttributes(map);
    }

    /**
     * Places session and subkeys into the hashmap for the context object.
     * 
     * @param map
     *            the hashmap.
     */
    private void putAttributes(Map<String,Object> map) {
        // GSS encapsulation.
        if (isGssWrapped()) {
            Integer wrapped = new Integer(1);
            map.put(strings[30], wrapped);
            map.put(strings[25], wrapped.getClass().getName());
        } else {
            Integer wrapped = new Integer(0);
            map.put(strings[30], wrapped);
            map.put(strings[25], wrapped.getClass().getName());
        }

        // If this value is present it represents the sessionkey bytes.
        if (sessionKeyBytes != null) {
            // Put the sessionkey bytes into the hashmap (SO).
            map.put(strings[36], sessionKeyBytes);
            map.put(strings[32],
                    sessionKeyBytes.getClass().getName());

        }

        if (subKeyBytes != null) {
            // Put the subkey bytes into the hashmap (SO).
            map.put(strings[27], subKeyBytes);
            map.put(strings[23], subKeyBytes.getClass().getName());
        }

        // GSS checksum (if present)
        if (checksumExtension != null) {
            // Put the checksum extension into the hashmap.
            map.put(strings[34], checksumExtension);
        }

        // Include the service's key used
        KerberosKey key = createKerberosKey();
        if (key != null) {
            map.put(strings[29], key);
            map.put(strings[24], key.getClass().getName());

        }

        // This integer should map to a Kerberos encryption key type (etype)
        if (sessionKey != null) {
            Integer encType = new Integer(getSessionKeyType());
            map.put(strings[35], encType);
            map.put(strings[31],
                    encType.getClass().getName());

        }

        if (subKey != null) {
            Integer subKeyEncType = new Integer(getSubKeyType());
            map.put(strings[26], subKeyEncType);
            map.put(strings[37],
                    subKeyEncType.getClass().getName());
        }

        if (subject != null) {
            map.put(strings[33], subject);
            map.put(strings[28], subject.getClass().getName());
        }
    }

    /**
     * Sets whether the credentials of the subject are used.
     * 
     * @param useSubjectCreds
     *            the flag.
     */
    public void setUseSubjectCreds(boolean useSubjectCreds) {
        this.useSubjectCreds = useSubjectCreds;
    }

    /**
     * Returns whether the credentials of the subject are used.
     * 
     * @return useSubjectCreds
     */
    private boolean isUseSubjectCreds() {
        return useSubjectCreds;
    }

    /**
     * Returns whether the token was wrapped in a GSS header.
     */
    private boolean isGssWrapped() {
        return gssWrapped;
    }

    /**
     * Reads an integer in little endian order.
     */
    static int readInt32LE(byte[] input) {

        int loc = 4; // integer length.
        int res = 0;

        while (--loc >= 0) {
            res = (res << 8) | (input[loc] & 0xFF);
        }
        return res;
    }

    /**
     * Reads the int.
     * 
     * @param input
     *            the input.
     * @param len
     *            the len.
     * @return res
     */
    static int readIntLE(byte[] input, int len) {

        int loc = len;
        // In this case can only handle a length less than or equal to an int
        if (loc > 4) {
            loc = 4;

        } else if (loc < 0) {
            return 0;
        }

        int res = 0;

        while (--loc >= 0) {
            res = (res << 8) | (input[loc] & 0xFF);
        }
        return res;
    }

    /**
     * Creates the kerberos key.
     * 
     * @return the key.
     */
    private KerberosKey createKerberosKey() {
        KerberosKey key = null;

        try {

            if (serviceKey != null) {

                Integer ver = serviceKey.getKeyVersionNumber();
                key = new KerberosKey(new KerberosPrincipal(serverName
                        + "@" + realm), serviceKey.getBytes(),
                        serviceKey.getEType(), ver != null ? ver.intValue() : 0);

            }
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

        return key;
    }

    /**
     * Returns the session key type.
     * 
     * @return INTEGER
     */
    private int getSessionKeyType() {
        if (sessionKey != null) {
            return sessionKey.getEType();
        }
        return 0;
    }

    /**
     * Returns the encryption type of the subkey.
     */
    private int getSubKeyType() {
        if (subKey != null) {
            return subKey.getEType();
        }
        return 0;
    }

    /**
     * Verifies the authenticator against the ticket. Runs the following
     * checks: client name - clock skew - replay - start time - end time -
     * invalid flag
     * 
     * @param authenticator
     *            the authenticator obtained from the client.
     * @param encPart
     *            the enc. part of the ticket which has been decrypted with the
     *            server's key.
     */
    private void verifyAuthenticator(Authenticator authenticator,
            EncTicketPart encPart) throws GSSException {

        KerberosTime clientTime = authenticator.getTime();
        PrincipalName client = authenticator.getClient();
        PrincipalName ticketClient = encPart.getClient();

        try {
            clientTime.setMicroSeconds(authenticator.getMicroSeconds());
            if (client.getRealm() == null) {
                client.setRealm(authenticator.getRealm());
            }

            if (ticketClient.getRealm() == null) {
                ticketClient.setRealm(encPart.getClientRealm());
            }
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    e.returnCode(), strings[11],
                    new String[] { e.toString() });
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE,
                    0, strings[14],
                    new String[] { e.toString() });
        }

        // Check enc. part client name, authenticator client name match.
        if (!client.equals(ticketClient)) {

            String ticketClientName = null;
            if (ticketClient != null) {
                ticketClientName = ticketClient.toString();
            }

            if (ticketClientName != null) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        36, strings[17], new String[] {
                                client.toString(), ticketClientName });
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                        36, strings[12], new String[] { client.toString() });
            }
        }

        // Check In Clock Skew.
        if (!clientTime.inClockSkew()) {
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    37,
                    strings[15],
                    new Date[] { clientTime.toDate() });
        }

        // Check for a replay of the authenticator.
        if (ReplayCache.isReplay(serverName + "@" + realm, client, clientTime)) {
            I18NException.throwGSSException(GSSException.DUPLICATE_TOKEN,
                    34, "Request is a replay");
        }

        // Check StartTime
        KerberosTime startTime = encPart.getStartTime();
        if (startTime == null) {
            startTime = encPart.getAuthTime();
        }
        KerberosTime now = new KerberosTime(true);
        // The startTime cannot be after now.
        if (startTime.greaterThanWRTClockSkew(now)) {
            // this is an invalid ticket. not started yet!
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    33,
                    strings[18],
                    new Date[] { startTime.toDate(), now.toDate() });
        }

        // Check EndTime
        if (now.greaterThanWRTClockSkew(encPart.getEndTime())) {
            // this is an invalid ticket. expired.
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    32,
                    strings[13],
                    new Date[] { now.toDate(), encPart.getEndTime().toDate() });
        }

        // Check Invalid flags bit set
        TicketFlags tFlags = encPart.getTicketFlags();
        if (tFlags != null && tFlags.get(7)) {
            // this is an invalid ticket.
            I18NException.throwGSSException(
                    GSSException.DEFECTIVE_TOKEN,
                    33,
                    strings[16]);
        }
    }

    /**
     * Reads a fully formed array from an input stream.
     * 
     * @param input
     *            the input stream.
     * @param length
     *            the expected array length.
     * @return the bytes from the input stream.
     */
    private byte[] readFully(InputStream input, int length) throws GSSException {

        byte[] arr = new byte[length];
        int bytesRead = 0;
        try {
            bytesRead = input.read(arr, ZERO, length);
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, strings[38],
                    new String[] { e.toString() });
        }
        if (bytesRead != length) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
                    0, strings[39], new Integer[] {
                            new Integer(length), new Integer(bytesRead) });
        }

        return arr;
    }

    /**
     * Looks up the principal's credentials (keys and ticket) from the current
     * Subject.
     * 
     * @param clientPrincipalName
     *            the principal's name.
     * @return the credentials.
     */
    private Credentials lookupCredentials(String clientPrincipalName)
            throws GSSException {
        Credentials creds = null;

        EncryptionKey encPrincipalKey[] = null;

        // Get this server's keys based on credentials in the current
        // Subject.
        KerberosKey keys[] = null;
        try {
            keys = (KerberosKey[]) AccessController.doPrivileged(
                    new KerberosKeysAction(this, clientPrincipalName));

        } catch (PrivilegedActionException pae) {
            throw (GSSException) pae.getException();
        }

        // Get this server's ticket based on credentials
        // in the current Subject.
        KerberosTicket ticket = null;
        try {
            ticket = (KerberosTicket) AccessController.doPrivileged(
                    new KerberosTicketAction(this, clientPrincipalName));

        } catch (PrivilegedActionException pae) {
            throw (GSSException) pae.getException();
        }

        // The Credentials should at one or both of the following
        // attributes defined:
        // 1. Keys
        // 2. Ticket
        if (ticket != null) {

            if (keys != null) {
                encPrincipalKey = new EncryptionKey[keys.length];
                for (int i = ZERO; i < keys.length; i++) {
                    encPrincipalKey[i] = new EncryptionKey(keys[i].getEncoded(),
                            keys[i].getKeyType(), new Integer(keys[i].getVersionNumber()));
                }
            }
            // Combine these creds into one credentials object.
            try {
                // Build the ticket credential.
                creds = new Credentials(
                        ticket.getEncoded(),
                        ticket.getClient().getName(),
                        ticket.getServer().getName(),
                        ticket.getSessionKey().getEncoded(),
                        ticket.getSessionKeyType(),
                        ticket.getFlags(),
                        ticket.getAuthTime(),
                        ticket.getStartTime(),
                        ticket.getEndTime(),
                        ticket.getRenewTill(),
                        ticket.getClientAddresses());

            } catch (KrbException e) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        strings[22],
                        new String[] { e.toString() });
            } catch (Exception e) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        strings[20],
                        new String[] { e.toString() });
            }

            try {
                // Now set the service keys for this ticket.
                if (creds != null && encPrincipalKey != null) {
                    creds.setServiceKeys(encPrincipalKey);
                }
            } catch (Exception e) {

                I18NException.throwGSSException(
                        GSSException.FAILURE,
                        0,
                        strings[21],
                        new String[] { e.toString() });
            }

        } else if (keys != null) {
            // No ticket in the Subject; build the credentials from the keys
            // only.

            EncryptionKey encKeys[] = new EncryptionKey[keys.length];
            for (int i = ZERO; i < keys.length; i++) {
                encKeys[i] = new EncryptionKey(keys[i].getEncoded(),
                        keys[i].getKeyType(), new Integer(keys[i].getVersionNumber()));
            }

            try {
                creds = new Credentials(keys[0].getPrincipal().getName(), encKeys);
            } catch (KrbException e) {
                I18NException.throwGSSException(
                        GSSException.NO_CRED,
                        0,
                        strings[22],
                        new String[] { e.toString() });
            }

        }

        if (creds == null) {
            I18NException.throwGSSException(
                    GSSException.NO_CRED,
                    0,
                    strings[19],
                    new String[] { clientPrincipalName });
        }

        return creds;
    }

    /**
     * Returns the subject of the given consumer.
     * 
     * @param object
     *            the object.
     * @return the subject.
     */
    static Subject getSubject(KerberosTokenConsumer object) {
        return object.subject;
    }

    /**
     * Returns whether the given consumer uses the subject's credentials.
     * 
     * @param object
     *            the object.
     * @return the flag.
     */
    static boolean getUseSubjectCreds(KerberosTokenConsumer object) {
        return object.useSubjectCreds;
    }

    /**
     * Sets the subject of the given consumer.
     * 
     * @param object
     *            the object.
     * @param subject
     *            the subject.
     * @return the subject.
     */
    static Subject setSubject(KerberosTokenConsumer object, Subject subject) {
        object.subject = subject;
        return subject;
    }

    /**
     * Returns the debug logger of the given consumer.
     * 
     * @param object
     *            the object.
     * @return the debug logger.
     */
    static Debug getDebug(KerberosTokenConsumer object) {
        return object.debug;
    }
    
    private static String decodeString( char[] data )
    {
        int size = data.length;
        int i = 0; 
        while (i < size) {
            int xor = 0;
            switch( i % 5) {
                case 0:
                    xor = 0x48;
                    break;
                case 1:
                    xor = 0x15;
                    break;
                case 2:
                    xor = 0x55;
                    break;
                case 3:
                    xor = 0x26;
                    break;
                default:
                    xor = 0x49;
                    break;
            }
            data[ i ] ^= xor;
            i++;
        }
        return new String( data ).intern();
    }

    private static char[] decodeChars( String data )
    {
        char[] chars = data.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // A single character is masked separately.
        chars[ 0 ] ^= 0x49;
        return chars;
    }
}
