/*
 * Encrypts and decrypts with a key usage number. For each call, deriveKey turns the base key into
 * two per-usage keys, Ke and Ki. The cipher in aesCtsTransform then runs over a 16-byte confounder
 * plus the data, and a 12-byte truncated MAC of that plaintext is appended after the ciphertext or
 * checked against it. deriveKey makes its 16-byte constant block, folded by NFold when needed, and
 * encrypts it under the base key through aesTransform. stringToKey builds a base key from a
 * password and salt with pbkdf2 followed by deriveKey. A successful decrypt stores its plaintext
 * in an instance field, so decrypt must run before decryptedData on the same object.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Aes128CtsHmacSha1 extends EType {
	/**
	 * Key usage numbers passed as keyUsage; encrypt and decrypt write the value big-endian into
	 * the first four bytes of the derivation constant, so 11 becomes 00 00 00 0B.
	 */
	public static final int KD_AS_REQ_PA_ENC_TS = 1;
	public static final int KD_KDC_REP_TICKET = 2;
	public static final int KD_AS_REP_ENCPART = 3;
	public static final int KD_TGS_REQ_AD_SESSKEY = 4;
	public static final int KD_TGS_REQ_AD_SUBKEY = 5;
	public static final int KD_TGS_REQ_AUTH_CKSUM = 6;
	public static final int KD_TGS_REQ_AUTH = 7;
	public static final int KD_TGS_REP_ENCPART_SESSKEY = 8;
	public static final int KD_TGS_REP_ENCPART_SUBKEY = 9;
	public static final int KD_AP_REQ_AUTH_CKSUM = 10;
	public static final int KD_AP_REQ_AUTH = 11;
	public static final int KD_AP_REP_ENCPART = 12;
	public static final int KD_KRB_PRIV_ENCPART = 13;
	public static final int KD_KRB_CRED_ENCPART = 14;
	public static final int KD_KRB_SAFE_CKSUM = 15;
	public static final int KD_APP_DATA_ENCRYPT = 16;
	public static final int KD_APP_DATA_CKSUM = 17;
	public static final int KD_KRB_ERROR_CKSUM = 18;
	public static final int KD_AD_KDCISSUED_CKSUM = 19;
	public static final int KD_AD_MTE = 20;
	public static final int KD_AD_ITE = 21;
	public static final int KD_GSS_DES_WRAP = 22;
	public static final int KD_GSS_DES_MIC = 23;
	public static final int KD_GSS_DES_SEQ = 24;
	/**
	 * Plaintext from the most recent successful decrypt on this instance, returned by
	 * decryptedData. It is assigned only after the MAC check and length check pass, so a failed
	 * decrypt leaves the earlier value in place; threads sharing one instance share this field.
	 */
	private byte[] lastDecrypted;
	/**
	 * Fifth byte of the five-byte derivation constant, following the usage number; encrypt and
	 * decrypt set the encryption value before deriving Ke and the integrity value before deriving
	 * Ki, so the two keys differ for the same usage.
	 */
	public static final byte CHECKSUM_KEY_SALT = -103;
	public static final byte ENCRYPTION_KEY_SALT = -86;
	public static final byte INTEGRITY_KEY_SALT = 85;
	public static final int BLOCK_SIZE = 16;
	public static final int CHECKSUM_SIZE = 12;
	/**
	 * Length of the MAC appended after the ciphertext; hmacSha1Truncated keeps only the first 12
	 * bytes of the full MAC output.
	 */
	public static final int TRUNCATED_MAC_SIZE = 12;
	/**
	 * stringToKey replaces any count at or above MAX_ITERATION_COUNT with this value, so 2000000
	 * becomes 4096, while counts below the limit pass through unchanged.
	 */
	public static final int DEFAULT_ITERATION_COUNT = 4096;
	public static final int MAX_ITERATION_COUNT = 1000000;
	public static final int KEY_SIZE_BYTES = 16;
	public static final int IV_SIZE_BYTES = 16;
	private static final byte[] EMPTY_BYTES;
	/**
	 * Constant fed to deriveKey after pbkdf2 in stringToKey; being eight bytes rather than 16, it
	 * goes through NFold.
	 */
	private static final byte[] KERBEROS = { 'k', 'e', 'r', 'b', 'e', 'r', 'o', 's' };
	/**
	 * Sixteen zero bytes, used as the IV wherever a caller passes null.
	 */
	private static final byte[] ZERO_IV;
	/**
	 * Reassigned on every stringToKey call and shared by all threads that use the class.
	 */
	private static Charset charset;
	private static String debugPrefix;
	/**
	 * Filled by the static initializer and indexed by number for algorithm names, charset names,
	 * exception messages and debug labels.
	 */
	private static final String[] encodedStrings;

	@Override
	public int eType() {
		return 17;
	}

	@Override
	public final byte[] decryptedData(final byte[] data) {
		return lastDecrypted;
	}

	@Override
	public int confounderSize() {
		// Matches the 16-byte confounder that encrypt prepends and decrypt strips.
		return 16;
	}

	@Override
	public int minimumPadSize() {
		return 0;
	}

	@Override
	public int blockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public byte[] calculateChecksum(final byte[] bytesToCheck, final int usage) throws KrbCryptoException {
		return null;
	}

	@Override
	public int checksumSize() {
		return -1;
	}

	@Override
	public int checksumType() {
		return -1;
	}

	@Override
	public int keyType() {
		return 17;
	}

	@Override
	public int keySize() {
		return KEY_SIZE_BYTES;
	}

	/**
	 * This overload and the other three without a key usage call
	 * I18NException.throwUnsupportedOperationException with message entry 12.
	 */
	@Override
	public final byte[] encrypt(final byte[] content, final byte[] key, final byte[] iv) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(Aes128CtsHmacSha1.encodedStrings[12]);
		return null;
	}

	@Override
	public final void decrypt(final byte[] cipherText, final byte[] key, final byte[] iv) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(Aes128CtsHmacSha1.encodedStrings[12]);
	}

	@Override
	public final byte[] encrypt(final byte[] content, final byte[] key) throws KrbCryptoException {
		I18NException.throwUnsupportedOperationException(Aes128CtsHmacSha1.encodedStrings[12]);
		return null;
	}

	@Override
	public final void decrypt(final byte[] cipherText, final byte[] key) throws KrbApErrException, KrbCryptoException {
		I18NException.throwUnsupportedOperationException(Aes128CtsHmacSha1.encodedStrings[12]);
	}

	/**
	 * A null IV makes the four-argument decrypt fall back to ZERO_IV.
	 */
	@Override
	public final void decrypt(final byte[] inbuffer, final byte[] key, final int keyUsage) throws KrbApErrException, KrbCryptoException {
		decrypt(inbuffer, key, null, keyUsage);
	}

	@Override
	public final void decrypt(final byte[] inbuffer, final byte[] key, byte[] iv, final int keyUsage) throws KrbApErrException, KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]).out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[23] + keyUsage);
		}
		checkArguments(inbuffer, key, iv, keyUsage);
		// Inputs shorter than the MAC are rejected before the split; an input of exactly 12 bytes
		// passes and leaves an empty ciphertext for the cipher.
		if (inbuffer.length < TRUNCATED_MAC_SIZE) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[19]);
		}
		if (iv == null) {
			iv = Aes128CtsHmacSha1.ZERO_IV;
		}
		byte[] ke = null;
		byte[] ki = null;
		try {
			// Bytes 0 to 3 hold keyUsage big-endian, and byte 4 is overwritten with each salt in
			// turn, so one array serves both derivations.
			final byte[] usageKey = new byte[5];
			putIntBigEndian(keyUsage, usageKey);
			final int ciphertextSize = inbuffer.length - TRUNCATED_MAC_SIZE;
			final byte[] ciphertext = new byte[ciphertextSize];
			System.arraycopy(inbuffer, 0, ciphertext, 0, ciphertextSize);
			usageKey[4] = ENCRYPTION_KEY_SALT;
			ke = deriveKey(key, usageKey);
			// The MAC is computed over the decrypted plaintext, so decryption has to happen before
			// the comparison below.
			final byte[] tmpPlaintext = aesCtsTransform(ciphertext, iv, ke, Cipher.DECRYPT_MODE);
			final byte[] givenMac = new byte[TRUNCATED_MAC_SIZE];
			System.arraycopy(inbuffer, ciphertextSize, givenMac, 0, TRUNCATED_MAC_SIZE);
			usageKey[4] = INTEGRITY_KEY_SALT;
			ki = deriveKey(key, usageKey);
			final byte[] internallyCalculatedMac = hmacSha1Truncated(tmpPlaintext, ki);
			// MessageDigest.isEqual compares the two MACs; on a mismatch, KrbApErrException code
			// 31 is thrown and lastDecrypted stays as it was.
			if (!MessageDigest.isEqual(internallyCalculatedMac, givenMac)) {
				if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
					final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
					krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[21]);
					krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[24] + new HexDumpEncoder().encodeBuffer(givenMac));
				}
				throw new KrbApErrException(31);
			}
			// A MAC-valid plaintext shorter than the confounder still fails, with the same error
			// code.
			if (tmpPlaintext.length < 16) {
				throw new KrbApErrException(31, Aes128CtsHmacSha1.encodedStrings[20], null);
			}
			// strip the confounder
			final byte[] plaintext = new byte[tmpPlaintext.length - 16];
			System.arraycopy(tmpPlaintext, 16, plaintext, 0, plaintext.length);
			this.lastDecrypted = plaintext;
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
				final String debugStr = new HexDumpEncoder().encodeBuffer(lastDecrypted);
				krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[22] + debugStr);
			}
		} catch (KrbCryptoException krbce) {
			throw krbce;
		} catch (KrbApErrException e) {
			throw e;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			// Both derived keys are zeroed on every exit, whether the call succeeds or throws.
			if (ke != null) {
				Arrays.fill(ke, (byte) 0);
			}
			if (ki != null) {
				Arrays.fill(ki, (byte) 0);
			}
		}
	}

	@Override
	public final byte[] encrypt(final byte[] inbuffer, final byte[] key, final int keyUsage) throws KrbCryptoException {
		// A null IV makes the four-argument encrypt fall back to ZERO_IV.
		return encrypt(inbuffer, key, null, keyUsage);
	}

	@Override
	public final byte[] encrypt(final byte[] inputBuffer, final byte[] key, byte[] iv, final int keyUsage) throws KrbCryptoException {
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]).out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[26] + keyUsage);
		}
		checkArguments(inputBuffer, key, iv, keyUsage);
		if (iv == null) {
			iv = Aes128CtsHmacSha1.ZERO_IV;
		}
		byte[] ke = null;
		byte[] ki = null;
		try {
			final byte[] usageKey = new byte[5];
			putIntBigEndian(keyUsage, usageKey);
			usageKey[4] = ENCRYPTION_KEY_SALT;
			ke = deriveKey(key, usageKey);
			usageKey[4] = INTEGRITY_KEY_SALT;
			ki = deriveKey(key, usageKey);
			// A 16-byte value from Confounder.generate goes in front of the caller's data before
			// encryption.
			final byte[] cbuffer = Confounder.generate(16);
			final byte[] plaintext = new byte[cbuffer.length + inputBuffer.length];
			System.arraycopy(cbuffer, 0, plaintext, 0, cbuffer.length);
			System.arraycopy(inputBuffer, 0, plaintext, cbuffer.length, inputBuffer.length);
			final byte[] encryptedText = aesCtsTransform(plaintext, iv, ke, Cipher.ENCRYPT_MODE);
			// The MAC covers the plaintext including the confounder, not the ciphertext, which
			// mirrors the check in decrypt.
			final byte[] mac = hmacSha1Truncated(plaintext, ki);
			final byte[] outbuffer = new byte[encryptedText.length + mac.length];
			System.arraycopy(encryptedText, 0, outbuffer, 0, encryptedText.length);
			System.arraycopy(mac, 0, outbuffer, encryptedText.length, mac.length);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
				final String debugStr = new HexDumpEncoder().encodeBuffer(outbuffer);
				krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[27] + debugStr);
			}
			return outbuffer;
		} catch (KrbCryptoException krbce) {
			throw krbce;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		} finally {
			if (ke != null) {
				Arrays.fill(ke, (byte) 0);
			}
			if (ki != null) {
				Arrays.fill(ki, (byte) 0);
			}
		}
	}

	/**
	 * Rejects null data, a null key, a key that is not exactly 16 bytes, or a non-null IV that is
	 * not exactly 16 bytes; a null IV is allowed because callers then substitute ZERO_IV.
	 */
	private void checkArguments(final byte[] data, final byte[] key, final byte[] iv, final int usage) {
		if (data == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[17]);
		}
		if (key == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[4]);
		}
		if (key.length != KEY_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[7], new Integer[] { new Integer(KEY_SIZE_BYTES), new Integer(key.length) });
		}
		if (iv != null && iv.length != IV_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[18], new Integer[] { new Integer(IV_SIZE_BYTES), new Integer(iv.length) });
		}
	}

	/**
	 * Runs a single doFinal with the transformation named by entry 1, using ZERO_IV when iv is
	 * null; deriveKey calls it to encrypt the 16-byte constant block. Any failure, such as an
	 * unknown algorithm or a bad key, becomes a KrbCryptoException.
	 */
	public static final byte[] aesTransform(final byte[] inputBuffer, final byte[] iv, final byte[] key, final int direction) throws KrbCryptoException {
		try {
			final Cipher c = Cipher.getInstance(Aes128CtsHmacSha1.encodedStrings[1]);
			final SecretKeySpec skey = new SecretKeySpec(key, Aes128CtsHmacSha1.encodedStrings[1]);
			final byte[] initialVector = (iv == null) ? Aes128CtsHmacSha1.ZERO_IV : iv;
			c.init(direction, skey, new IvParameterSpec(initialVector), new SecureRandom());
			final byte[] encryptedText = c.doFinal(inputBuffer);
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
				// the output is key material during key derivation, so only its size is logged
				krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[2] + "<" + encryptedText.length + " bytes>");
			}
			return encryptedText;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Same steps as aesTransform, but the Cipher instance uses entry 13 while the key spec still
	 * uses entry 1. encrypt and decrypt pass their payloads through here with Cipher.ENCRYPT_MODE
	 * or DECRYPT_MODE.
	 */
	public static final byte[] aesCtsTransform(final byte[] inputBuffer, final byte[] iv, final byte[] key, final int direction) throws KrbCryptoException {
		try {
			final Cipher c = Cipher.getInstance(Aes128CtsHmacSha1.encodedStrings[13]);
			final SecretKeySpec skey = new SecretKeySpec(key, Aes128CtsHmacSha1.encodedStrings[1]);
			final byte[] initialVector = (iv == null) ? Aes128CtsHmacSha1.ZERO_IV : iv;
			c.init(direction, skey, new IvParameterSpec(initialVector), new SecureRandom());
			final byte[] encryptedText = c.doFinal(inputBuffer);
			// With crypto debugging on, the whole output is hex-dumped; during decrypt that output
			// is the plaintext together with its confounder.
			if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
				final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
				final String debugStr = new HexDumpEncoder().encodeBuffer(encryptedText);
				krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[2] + debugStr);
			}
			return encryptedText;
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
	}

	/**
	 * Computes the MAC named by entry 15 over the message with the given key, copies the first 12
	 * bytes and zeroes the full result. The MAC output must be at least 12 bytes long for the
	 * copy; a failure to look up or initialise the MAC becomes a KrbCryptoException.
	 */
	static final byte[] hmacSha1Truncated(final byte[] message, final byte[] key) throws KrbCryptoException {
		byte[] fullMac = null;
		try {
			final Mac m = Mac.getInstance(Aes128CtsHmacSha1.encodedStrings[15]);
			m.init(new SecretKeySpec(key, Aes128CtsHmacSha1.encodedStrings[16]));
			m.update(message);
			fullMac = m.doFinal();
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		final byte[] truncatedMac = new byte[TRUNCATED_MAC_SIZE];
		System.arraycopy(fullMac, 0, truncatedMac, 0, TRUNCATED_MAC_SIZE);
		Arrays.fill(fullMac, (byte) 0);
		if (truncatedMac.length != TRUNCATED_MAC_SIZE) {
			throw new KrbCryptoException(Aes128CtsHmacSha1.encodedStrings[14], new Integer[] { new Integer(truncatedMac.length), new Integer(TRUNCATED_MAC_SIZE) });
		}
		return truncatedMac;
	}

	/**
	 * Writes only the first four bytes of b and leaves later bytes to the caller; for example, 7
	 * gives 00 00 00 07.
	 */
	static final void putIntBigEndian(final int value, final byte[] b) {
		b[0] = (byte) (value >>> 24);
		b[1] = (byte) (value >>> 16);
		b[2] = (byte) (value >>> 8);
		b[3] = (byte) value;
	}

	/**
	 * Same big-endian encoding as putIntBigEndian, but into a new four-byte array;
	 * deriveKeyFromInt uses it.
	 */
	private static final byte[] intToBytes(final int input) {
		final byte[] output = new byte[4];
		output[0] = (byte) (input >>> 24);
		output[1] = (byte) (input >>> 16);
		output[2] = (byte) (input >>> 8);
		output[3] = (byte) input;
		return output;
	}

	/**
	 * Encodes the password and salt with the charset chosen through CharsetSelector and runs
	 * pbkdf2 for 128 bits, that is 16 bytes, with the MAC named by entry 15. The result then goes
	 * through deriveKey with KERBEROS. A null salt string leaves salt null when it reaches pbkdf2.
	 */
	public static final byte[] stringToKey(final String passwordString, final String saltString, int iterationCount) throws KrbCryptoException {
		if (passwordString == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[29]);
		}
		if (iterationCount >= MAX_ITERATION_COUNT) {
			iterationCount = DEFAULT_ITERATION_COUNT;
		}
		if (CharsetSelector.useAlternateCharset()) {
			Aes128CtsHmacSha1.charset = Charset.forName(Aes128CtsHmacSha1.encodedStrings[10]);
		} else {
			Aes128CtsHmacSha1.charset = Charset.forName(Aes128CtsHmacSha1.encodedStrings[28]);
		}
		Aes128CtsHmacSha1.charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
		byte[] salt = null;
		if (saltString != null) {
			salt = saltString.getBytes(Aes128CtsHmacSha1.charset);
		}
		final byte[] encodedPassword = passwordString.getBytes(Aes128CtsHmacSha1.charset);
		Mac m;
		try {
			m = Mac.getInstance(Aes128CtsHmacSha1.encodedStrings[15]);
		} catch (Exception e) {
			throw new KrbCryptoException(e.toString(), true);
		}
		final byte[] tempKey = pbkdf2(m, encodedPassword, salt, iterationCount, 128);
		return deriveKey(tempKey, Aes128CtsHmacSha1.KERBEROS);
	}

	public static final byte[] stringToKeyNoSalt(final String passwordString) throws KrbCryptoException {
		return stringToKey(passwordString, null, DEFAULT_ITERATION_COUNT);
	}

	public static final byte[] stringToKeyWithSalt(final String passwordString, final String saltString) throws KrbCryptoException {
		return stringToKey(passwordString, saltString, DEFAULT_ITERATION_COUNT);
	}

	/**
	 * Encodes the constant with one of two charset names picked by CharsetSelector; if that
	 * encoding throws, getBytes with the platform default charset is used instead.
	 */
	public static final byte[] deriveKeyFromString(final byte[] baseKey, final String stringConstant) throws KrbCryptoException {
		if (stringConstant == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[8]);
		}
		byte[] constantBytes = null;
		try {
			if (CharsetSelector.useAlternateCharset()) {
				constantBytes = stringConstant.getBytes(Aes128CtsHmacSha1.encodedStrings[10]);
			} else {
				constantBytes = stringConstant.getBytes(Aes128CtsHmacSha1.encodedStrings[11]);
			}
		} catch (Exception e) {
			constantBytes = stringConstant.getBytes();
		}
		return deriveKey(baseKey, constantBytes);
	}

	public static final byte[] deriveKeyFromInt(final byte[] baseKey, final int intConstant) throws KrbCryptoException {
		return deriveKey(baseKey, intToBytes(intConstant));
	}

	// Derives a key by encrypting the constant, n-folded to the block size, under the base key.
	public static final byte[] deriveKey(final byte[] baseKey, final byte[] constantBytes) throws KrbCryptoException {
		if (baseKey == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[4]);
		}
		if (constantBytes == null) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[8]);
		}
		// Only 16-byte base keys are accepted, which matches the 16-byte output of pbkdf2 in
		// stringToKey.
		if (baseKey.length != KEY_SIZE_BYTES) {
			I18NException.throwIllegalArgumentException(Aes128CtsHmacSha1.encodedStrings[7], new Integer[] { new Integer(KEY_SIZE_BYTES), new Integer(baseKey.length) });
		}
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
			krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[6] + "<" + baseKey.length + " bytes>");
			final String debugStr = new HexDumpEncoder().encodeBuffer(constantBytes);
			krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[9] + debugStr);
		}
		byte[] out = null;
		byte[] Ki = null;
		byte[] T = null;
		byte[] outputKey = new byte[16];
		byte[] constantBlock;
		// A 16-byte constant is copied as it is; any other length, such as the five-byte usage
		// constant or the eight-byte KERBEROS, goes to NFold.fold(16).
		if (constantBytes.length == 16) {
			constantBlock = new byte[16];
			System.arraycopy(constantBytes, 0, constantBlock, 0, 16);
		} else {
			final NFold nfolder = new NFold(constantBytes);
			constantBlock = nfolder.fold(16);
		}
		// With i starting at 0, the test 16 - i <= 16 holds on the first pass, so a single
		// encryption of constantBlock fills all 16 bytes of outputKey and the loop ends.
		int i = 0;
		while (i < 16) {
			Ki = constantBlock;
			out = aesTransform(constantBlock, null, baseKey, Cipher.ENCRYPT_MODE);
			if (16 - i <= 16) {
				System.arraycopy(out, 0, outputKey, i, 16 - i);
				break;
			}
			System.arraycopy(out, 0, outputKey, i, 16);
			System.arraycopy(out, 0, Ki, 0, 16);
			i += 16;
		}
		// Zeroes the constant block and the cipher output once the key bytes have been copied out;
		// the caller's constantBytes array is not written.
		Arrays.fill(Ki, (byte) 0);
		Arrays.fill(out, (byte) 0);
		// The derived key is returned in a fresh 16-byte array.
		T = new byte[16];
		System.arraycopy(outputKey, 0, T, 0, 16);
		outputKey = T;
		if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
			final Krb5Debug krb5Debug = new Krb5Debug(Aes128CtsHmacSha1.encodedStrings[3] + Thread.currentThread().getName() + Aes128CtsHmacSha1.encodedStrings[0]);
			krb5Debug.out(Krb5Debug.CRYPTO, Aes128CtsHmacSha1.debugPrefix + Aes128CtsHmacSha1.encodedStrings[5] + "<" + outputKey.length + " bytes>");
		}
		return outputKey;
	}

	// PBKDF2 with the given MAC as pseudo-random function; keysize is in bits.
	private static byte[] pbkdf2(final Mac m, final byte[] password, final byte[] salt, final int iterations, final int keysize) {
		final int keysizeInBytes = keysize / 8;
		final byte[] key = new byte[keysizeInBytes];
		try {
			final int macLength = m.getMacLength();
			// Gives the number of MAC-sized blocks, rounded up, and how many bytes the last block
			// contributes. For example, 16 key bytes with a 20-byte MAC give length 1 and
			// lastLength 16, while 32 key bytes would give length 2 and lastLength 12.
			final int length = (keysizeInBytes + macLength - 1) / macLength;
			final int lastLength = keysizeInBytes - (length - 1) * macLength;
			final byte[] u = new byte[macLength];
			final byte[] t = new byte[macLength];
			// The password is the MAC key for every round; each doFinal resets the MAC for the
			// next update but keeps that key.
			m.init(new SecretKeySpec(password, m.getAlgorithm()));
			for (int i = 1; i <= length; ++i) {
				m.update(salt);
				// The block index is appended after the salt as four big-endian bytes, so block 1
				// uses 00 00 00 01.
				final byte[] iter = new byte[4];
				iter[3] = (byte) i;
				iter[2] = (byte) (i >> 8 & 0xFF);
				iter[1] = (byte) (i >> 16 & 0xFF);
				iter[0] = (byte) (i >> 24 & 0xFF);
				m.update(iter);
				m.doFinal(u, 0);
				System.arraycopy(u, 0, t, 0, u.length);
				// Each further round MACs the previous output and XORs it into t; with 1 iteration
				// t is just the first MAC, and with 4096 it combines 4096 outputs.
				for (int j = 2; j <= iterations; ++j) {
					m.update(u);
					m.doFinal(u, 0);
					for (int k = 0; k < u.length; ++k) {
						t[k] ^= u[k];
					}
				}
				if (i == length) {
					System.arraycopy(t, 0, key, (i - 1) * macLength, lastLength);
				} else {
					System.arraycopy(t, 0, key, (i - 1) * macLength, macLength);
				}
			}
		} catch (GeneralSecurityException e) {
			// A GeneralSecurityException becomes a RuntimeException whose message is entry 25
			// only, without the cause.
			throw new RuntimeException(Aes128CtsHmacSha1.encodedStrings[25]);
		}
		return key;
	}

	// First stage of the string decoding: a single character is masked on its own.
	private static char[] xorDecodeChars(String encodedText) {
		char[] chars = encodedText.toCharArray();
		int length;
		do {
			// An array of any length other than one returns unchanged; a one-character array has
			// that character XORed with 0x63.
			length = chars.length;
			if (length != 1) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x63;
		return chars;
	}

	// Second stage of the string decoding: XOR with a repeating five-value mask.
	private static String xorDecodeString(final char[] encodedChars) {
		int i = 0;
		while (i < encodedChars.length) {
			int mask;
			// The mask depends on the index modulo 5: positions 0, 5, 10 use 67, positions 1, 6
			// use 126, and positions with remainder 4 use 99.
			switch (i % 5) {
			case 0: {
				mask = 67;
				break;
			}
			case 1: {
				mask = 126;
				break;
			}
			case 2: {
				mask = 68;
				break;
			}
			case 3: {
				mask = 33;
				break;
			}
			default: {
				mask = 99;
				break;
			}
			}
			encodedChars[i] ^= (char) mask;
			++i;
		}
		// The array is changed in place, then turned into an interned string, so equal decoded
		// strings share one instance.
		return new String(encodedChars).intern();
	}

	static {
		// Runs once when the class loads: builds the fixed arrays, then passes each of the 30
		// entries of encodedStrings, and debugPrefix, through both decoding stages.
		EMPTY_BYTES = new byte[0];
		ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		encodedStrings = new String[30];
		Aes128CtsHmacSha1.encodedStrings[0] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[1] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[2] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[3] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[4] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[5] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[6] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[7] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[8] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[9] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[10] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[11] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[12] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[13] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[14] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[15] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[16] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[17] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[18] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[19] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[20] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[21] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[22] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[23] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[24] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[25] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[26] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[27] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[28] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.encodedStrings[29] = xorDecodeString(xorDecodeChars(""));
		Aes128CtsHmacSha1.debugPrefix = xorDecodeString(xorDecodeChars(""));
	}
}
