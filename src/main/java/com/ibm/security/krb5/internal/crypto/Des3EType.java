/*
 * Implements Kerberos triple-DES encryption with HMAC-SHA1 integrity, where each operation uses
 * keys derived from a 24-byte base key and a key usage number. encrypt prepends an 8-byte
 * confounder, zero-pads to 8-byte blocks, encrypts with a derived encryption key and appends an
 * HMAC-SHA1 of the padded plaintext made with a derived integrity key. decrypt reverses this,
 * checks the HMAC and stores the plaintext in an instance field that decryptedData then returns,
 * so decrypt must run first. Key derivation n-folds a constant to 8 bytes, chains triple-DES
 * encryptions of it to 21 bytes and expands them to 24 with makeKey; stringToKey runs the same
 * steps on a password.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.CharsetSelector;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EType
{
  /**
   * Key usage numbers; the usage argument of encrypt and decrypt is written big-endian into the
   * first four bytes of a five-byte derivation constant, so usage 3 gives 00 00 00 03.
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
   * Fifth byte of the derivation constant, choosing which key is derived: KD_ENCRYPTION (0xAA) for
   * the cipher key and KD_INTEGRITY (0x55) for the HMAC key, so usage 3 for encryption gives 00 00
   * 00 03 AA.
   */
  public static final byte KD_CHECKSUM = -103;
  public static final byte KD_ENCRYPTION = -86;
  public static final byte KD_INTEGRITY = 85;
  /**
   * A triple-DES key is three 8-byte DES keys; NFOLD_SIZE is the 21 bytes (3 × 7) that makeKey
   * spreads over those 24 bytes.
   */
  public static final int KEY_SIZE = 24;
  public static final int NFOLD_SIZE = 21;
  public static final int BLOCK_SIZE = 8;
  public static final int SHA1_DIGEST_SIZE = 20;
  /**
   * Exactly 8 bytes long, so deriveKey uses it as the input block directly without n-folding.
   */
  private static final byte[] KERBEROS = { 'k', 'e', 'r', 'b', 'e', 'r', 'o', 's' };
  /**
   * Used whenever a caller passes a null IV, and for every block encrypted during key derivation.
   */
  private static final byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0 };
  /**
   * Prefix for debug output, decoded during class initialization like the table below.
   */
  private static String DES3 = decodeString(toXorChars(""));
  /**
   * Plaintext of the latest successful decrypt on this instance; a failed decrypt leaves the
   * previous value in place.
   */
  private byte[] decrypted = null;

  /**
   * Message keys and algorithm names, each XOR-decoded by decodeString during static
   * initialization; code refers to entries only by index, so reordering or removing entries
   * changes which text each use site gets.
   */
  private static final String[] encodedStrings = { decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")),
      decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")) };

  @Override
  public int eType()
  {
    return 16;
  }

  @Override
  public final byte[] decryptedData(byte[] data)
  {
    // Ignores its argument and returns the plaintext kept by the last successful decrypt, or null
    // before any.
    return decrypted;
  }

  @Override
  public int confounderSize()
  {
    // Matches the 8-byte confounder that encrypt prepends and decrypt strips.
    return 8;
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
  public byte[] calculateChecksum(byte[] data, int length) throws KrbCryptoException
  {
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
    return 16;
  }

  @Override
  public int keySize() {
    return KEY_SIZE;
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws KrbCryptoException
  {
    // Without a usage number no encryption or integrity key can be derived, so the usage-less
    // forms are routed to the unsupported-operation helper.
    I18NException.throwUnsupportedOperationException(encodedStrings[12]);

    return null;
  }

  @Override
  public final void decrypt(byte[] data, byte[] key, byte[] iv) throws KrbApErrException, KrbCryptoException {
    I18NException.throwUnsupportedOperationException(encodedStrings[12]);
  }

  @Override
  public final byte[] encrypt(byte[] data, byte[] key) throws KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[12]);

    return null;
  }

  @Override
  public final void decrypt(byte[] data, byte[] key)
    throws KrbApErrException, KrbCryptoException
  {
    I18NException.throwUnsupportedOperationException(encodedStrings[12]);
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key, int usage)
    throws KrbApErrException, KrbCryptoException
  {
    // A null IV becomes ZERO_IV in the four-argument form.
    decrypt(cipherText, key, null, usage);
  }

  @Override
  public final void decrypt(byte[] cipherText, byte[] key, byte[] iv, int usage)
    throws KrbApErrException, KrbCryptoException {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]).out(Krb5Debug.CRYPTO, DES3 + encodedStrings[20] + usage);
    // The key must be exactly 24 bytes and the IV, when given, exactly 8.
    checkInputs(cipherText, key, iv, usage);

    // The last 20 bytes are the HMAC-SHA1 checksum, so anything shorter cannot hold one.
    if (cipherText.length < SHA1_DIGEST_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[22]);
    }

    if (iv == null)
    {
      iv = ZERO_IV;
    }
    byte[] encryptionKey = null;
    byte[] integrityKey = null;

    try {
      // Derivation constant of four big-endian usage bytes plus a tag byte; the same array serves
      // both keys by changing only byte 4.
      byte[] usageKey = new byte[5];
      intToBytesMSBF(usage, usageKey);

      // Example: a 36-byte input splits into 16 bytes of triple-DES ciphertext and a 20-byte
      // checksum.
      int cipherLength = cipherText.length - SHA1_DIGEST_SIZE;
      byte[] content = new byte[cipherLength];
      System.arraycopy(cipherText, 0, content, 0, cipherLength);
      usageKey[4] = KD_ENCRYPTION;
      encryptionKey = deriveKey(key, usageKey);

      // Content is decrypted before the checksum step because the HMAC was computed over the
      // plaintext (confounder, data and zero padding), not over the ciphertext.
      content = des3encrypt(content, iv, encryptionKey, Cipher.DECRYPT_MODE);

      byte[] receivedChecksum = new byte[SHA1_DIGEST_SIZE];
      System.arraycopy(cipherText, cipherLength, receivedChecksum, 0, SHA1_DIGEST_SIZE);
      usageKey[4] = KD_INTEGRITY;
      integrityKey = deriveKey(key, usageKey);
      byte[] computedChecksum = hmacSha1(content, integrityKey);

      if (MessageDigest.isEqual(computedChecksum, receivedChecksum))
      {
        // Guards a checksum that matches but covers less than a full 8-byte confounder.
        if (content.length < 8) {
          throw new KrbApErrException(31, encodedStrings[23], null);
        }

        // Strip the confounder
        byte[] plainData = new byte[content.length - 8];
        // Zero padding added by encrypt stays at the end of the result, since its length is not
        // recorded in the message; 16 decrypted bytes give 8 bytes of data.
        System.arraycopy(content, 8, plainData, 0, plainData.length);

        // Set only after the checksum matched; decryptedData returns this field.
        decrypted = plainData;

        if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
          Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
          debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[19]);
        }

        return;
      }

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
        debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[18]);
        debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[21] + new HexDumpEncoder().encodeBuffer(receivedChecksum));
      }

      // Checksum mismatch, reported with the same error code as too-short content.
      throw new KrbApErrException(31);
    }
    catch (KrbCryptoException e)
    {
      // Kerberos exceptions pass through unchanged; any other failure, such as a cipher or
      // provider error, is wrapped as a KrbCryptoException carrying its text.
      throw e;
    } catch (KrbApErrException e) {
      throw e;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      // Derived keys are zeroed on every exit path, success or failure; the base key belongs to
      // the caller and is left as is.
      if (encryptionKey != null) {
        Arrays.fill(encryptionKey, (byte)0);
      }

      if (integrityKey != null)
        Arrays.fill(integrityKey, (byte)0);
    }
  }

  @Override
  public final byte[] encrypt(byte[] plainText, byte[] key, int usage)
    throws KrbCryptoException
  {
    return encrypt(plainText, key, null, usage);
  }

  @Override
  public final byte[] encrypt(byte[] plainText, byte[] key, byte[] iv, int usage)
    throws KrbCryptoException
  {
    if (Krb5Debug.on(Krb5Debug.CRYPTO)) new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]).out(Krb5Debug.CRYPTO, DES3 + encodedStrings[11] + usage);
    checkInputs(plainText, key, iv, usage);

    if (iv == null)
    {
      iv = ZERO_IV;
    }
    byte[] encryptionKey = null;
    byte[] integrityKey = null;
    try {
      byte[] usageKey = new byte[5];

      intToBytesMSBF(usage, usageKey);

      // Both keys come from the same usage bytes, with tag 0xAA for the cipher key and 0x55 for
      // the HMAC key, before any data is touched.
      usageKey[4] = KD_ENCRYPTION;

      encryptionKey = deriveKey(key, usageKey);

      usageKey[4] = KD_INTEGRITY;

      integrityKey = deriveKey(key, usageKey);

      // Pads by plaintext length alone, since the 8-byte confounder is itself one block. Example:
      // 13 bytes give remainder 5, pad 3, padded length 8 + 13 + 3 = 24; an empty plaintext gives
      // just the 8-byte confounder.
      int padLength = 0;
      int remainder = plainText.length % 8;
      if (remainder != 0) {
        padLength = 8 - remainder;
      }
      // A new 8-byte confounder is generated on each call and encrypted ahead of the data.
      byte[] confounder = Confounder.generate(8);
      byte[] paddedData = new byte[confounder.length + plainText.length + padLength];

      System.arraycopy(confounder, 0, paddedData, 0, confounder.length);
      System.arraycopy(plainText, 0, paddedData, confounder.length, plainText.length);

      if (padLength != 0) {
        Arrays.fill(paddedData, confounder.length + plainText.length, paddedData.length, (byte)0);
      }

      byte[] cipherText = des3encrypt(paddedData, iv, encryptionKey, Cipher.ENCRYPT_MODE);
      // The HMAC covers the padded plaintext, matching what decrypt recomputes after decrypting;
      // output length is padded length plus 20, so 24 becomes 44.
      byte[] checksum = hmacSha1(paddedData, integrityKey);

      byte[] result = new byte[cipherText.length + checksum.length];
      System.arraycopy(cipherText, 0, result, 0, cipherText.length);
      System.arraycopy(checksum, 0, result, cipherText.length, checksum.length);

      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
        debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[10]);
        debug.out(Krb5Debug.CRYPTO, result);
      }

      return result;
    }
    catch (KrbCryptoException e)
    {
      throw e;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    } finally {
      if (encryptionKey != null) {
        Arrays.fill(encryptionKey, (byte)0);
      }

      if (integrityKey != null)
        Arrays.fill(integrityKey, (byte)0);
    }
  }

  /**
   * Checks shared by encrypt and decrypt: data and key must be non-null, the key exactly 24 bytes,
   * and the IV either null (meaning ZERO_IV later) or exactly one 8-byte block.
   */
  private void checkInputs(byte[] data, byte[] key, byte[] iv, int usage)
  {
    if (data == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[27]);
    }

    if (key == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[4]);
    }

    if (key.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[2], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
    }

    if ((iv != null) && (iv.length != BLOCK_SIZE))
      I18NException.throwIllegalArgumentException(encodedStrings[28], new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length) });
  }

  /**
   * Runs one triple-DES pass in the given Cipher mode over the whole input, with the
   * transformation and key algorithm named in the string table; a null IV becomes ZERO_IV. Used
   * both for message data and, one 8-byte block at a time, for key derivation; every failure is
   * rethrown as a KrbCryptoException.
   */
  public static final byte[] des3encrypt(byte[] input, byte[] iv, byte[] key, int mode)
    throws KrbCryptoException
  {
    try
    {
      Cipher cipher = Cipher.getInstance(encodedStrings[17]);

      SecretKeySpec keySpec = new SecretKeySpec(key, encodedStrings[15]);

      if (iv == null)
      {
        iv = ZERO_IV;
      }
      cipher.init(mode, keySpec, new IvParameterSpec(iv), new SecureRandom());

      byte[] output = cipher.doFinal(input);
      if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
        Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
        debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[16]);
      }

      return output;
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }
  }

  /**
   * Computes an HMAC over data with the given key through javax.crypto.Mac, using algorithm names
   * from the string table, and rejects any result that is not 20 bytes, since decrypt splits
   * exactly 20 trailing bytes off as the checksum.
   */
  static final byte[] hmacSha1(byte[] data, byte[] key) throws KrbCryptoException
  {
    byte[] digest = null;
    try {
      Mac mac = Mac.getInstance(encodedStrings[6]);
      mac.init(new SecretKeySpec(key, encodedStrings[8]));
      mac.update(data);
      digest = mac.doFinal();
    } catch (Exception e) {
      throw new KrbCryptoException(e.toString(), true);
    }

    if (digest.length != SHA1_DIGEST_SIZE) {
      throw new KrbCryptoException(encodedStrings[9], new Integer[] { new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE) });
    }

    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
      debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[7]);
      debug.out(Krb5Debug.CRYPTO, digest);
    }

    return digest;
  }

  static final void intToBytesMSBF(int value, byte[] out)
  {
    // Writes the big-endian bytes of value into out[0..3] only and leaves later bytes alone, so
    // callers can set out[4] as a tag; out needs at least four elements. Example: 258 gives 00 00
    // 01 02.
    out[0] = ((byte)(value >>> 24 & 0xFF));
    out[1] = ((byte)(value >>> 16 & 0xFF));
    out[2] = ((byte)(value >>> 8 & 0xFF));
    out[3] = ((byte)(value & 0xFF));
  }

  private static final byte[] intToBytesMSBF(int value)
  {
    // Same encoding into a new 4-byte array, used by deriveKey(byte[], int).
    byte[] bytes = new byte[4];

    bytes[0] = ((byte)(value >>> 24 & 0xFF));
    bytes[1] = ((byte)(value >>> 16 & 0xFF));
    bytes[2] = ((byte)(value >>> 8 & 0xFF));
    bytes[3] = ((byte)(value & 0xFF));

    return bytes;
  }

  public static final byte[] stringToKey(String password)
    throws KrbCryptoException
  {
    // Password to key: n-fold the password to 21 bytes, spread them into a 24-byte key with
    // makeKey, then derive from that key with the 8-byte constant KERBEROS.
    if (password == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[24]);
    }

    NFold nfold = new NFold(password);
    byte[] key = nfold.fold(NFOLD_SIZE);

    key = makeKey(key);

    key = deriveKey(key, KERBEROS);

    return key;
  }

  public static final byte[] stringToKey(String password, String salt)
    throws KrbCryptoException
  {
    byte[] key = null;
    // The salt is appended to the password text before folding; a null salt gives the unsalted
    // key.
    if (salt != null)
      key = stringToKey(password + salt);
    else {
      key = stringToKey(password);
    }
    return key;
  }

  public static final byte[] deriveKey(byte[] baseKey, String constant)
    throws KrbCryptoException
  {
    if (constant == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[0]);
    }

    byte[] bytes = null;
    try {
      // Encodes the constant with the charset CharsetSelector picks; if that encoding fails, the
      // platform default charset is used instead.
      if (CharsetSelector.useAlternateCharset()) {
        bytes = constant.getBytes(encodedStrings[13]);
      }
      else
        bytes = constant.getBytes(encodedStrings[14]);
    }
    catch (Exception e) {
      bytes = constant.getBytes();
    }

    return deriveKey(baseKey, bytes);
  }

  public static final byte[] deriveKey(byte[] baseKey, int usage)
    throws KrbCryptoException
  {
    // The usage becomes a 4-byte constant, which deriveKey n-folds to 8 bytes because it is not
    // already 8.
    return deriveKey(baseKey, intToBytesMSBF(usage));
  }

  public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
    throws KrbCryptoException
  {
    // Derives a 24-byte key from a 24-byte base key and a non-null constant of any length. The
    // constant is used as is when it is 8 bytes and n-folded to 8 otherwise, so the five-byte
    // usage constants from encrypt and decrypt are always folded.
    if (baseKey == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[4]);
    }

    if (constant == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[0]);
    }

    if (baseKey.length != KEY_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[2], new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length) });
    }

    byte[] block = null;

    byte[] randomBits = new byte[NFOLD_SIZE];
    byte[] input;
    if (constant.length == 8)
    {
      // The 8-byte constant is copied so the chaining below, which overwrites input, never changes
      // the caller's array.
      input = new byte[8];

      System.arraycopy(constant, 0, input, 0, 8);
    }
    else
    {
      NFold nfold = new NFold(constant);
      input = nfold.fold(8);
    }

    // Chain encryptions of the folded constant until 21 bytes are produced
    for (int i = 0; i < 21; i += 8) {
      // Each pass encrypts the previous output block with a zero IV. Trace: i = 0 and i = 8 copy 8
      // bytes each and feed the block back; at i = 16 only 21 - 16 = 5 bytes remain, so 5 are
      // copied and the loop stops with all 21 filled.
      block = des3encrypt(input, null, baseKey, Cipher.ENCRYPT_MODE);
      if (21 - i <= 8) {
        System.arraycopy(block, 0, randomBits, i, 21 - i);
        break;
      }

      System.arraycopy(block, 0, randomBits, i, 8);
      System.arraycopy(block, 0, input, 0, 8);
    }

    // Clears the intermediate blocks before the method returns.
    Arrays.fill(input, (byte)0);
    Arrays.fill(block, (byte)0);

    // randomBits is exactly 21 bytes here, as makeKey requires.
    byte[] derivedKey = makeKey(randomBits);

    if (Krb5Debug.on(Krb5Debug.CRYPTO)) {
      Krb5Debug debug = new Krb5Debug(encodedStrings[3] + Thread.currentThread().getName() + encodedStrings[5]);
      debug.out(Krb5Debug.CRYPTO, DES3 + encodedStrings[1]);
    }

    return derivedKey;
  }

  private static final byte[] makeKey(byte[] randomBits)
  {
    // Builds a 24-byte key from 21 bytes: each 7-byte group fills bytes 0 to 6 of an 8-byte key
    // and byte 7 collects the lowest bit of those seven bytes.
    if (randomBits == null) {
      I18NException.throwIllegalArgumentException(encodedStrings[25]);
    }

    if (randomBits.length != NFOLD_SIZE) {
      I18NException.throwIllegalArgumentException(encodedStrings[26], new Integer[] { new Integer(randomBits.length), new Integer(NFOLD_SIZE) });
    }

    // Expand each 7-byte group to an 8-byte DES key, gathering the low bits into the last byte
    byte[] key = new byte[KEY_SIZE];
    for (int i = 0; i < 3; i++) {
      System.arraycopy(randomBits, i * 7, key, i * 8, 7);
      // Byte 7 starts at 0 in the new array; bit 0 of byte k (k = 0..6) moves to bit k+1. Example:
      // low bits 1,0,1,0,0,0,1 give 0x02 | 0x08 | 0x80 = 0x8A.
      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8)] & 0xFF & 0x1) << 1));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 1)] & 0xFF & 0x1) << 2));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 2)] & 0xFF & 0x1) << 3));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 3)] & 0xFF & 0x1) << 4));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 4)] & 0xFF & 0x1) << 5));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 5)] & 0xFF & 0x1) << 6));

      key[i * 8 + 7] = ((byte)(key[i * 8 + 7] | (key[(i * 8 + 6)] & 0xFF & 0x1) << 7));

      // DesKeyParity.setParity then adjusts the 8-byte group starting at i * 8.
      DesKeyParity.setParity(key, i * 8);
    }

    return key;
  }

  // Flips the first character of a one-character string; longer strings pass unchanged
  private static char[] toXorChars(String value)
  {
    char[] chars = value.toCharArray();
    int length;
    // The body runs once: any length other than 1 returns the array untouched, and a length of 1
    // leaves the loop because 1 is not 0.
    do {
      length = chars.length;
      if (length != 1) {
        return chars;
      }
    } while (length == 0);
    chars[0] ^= 0x3e;
    return chars;
  }

  private static String decodeString(char[] chars) {
    // XORs each character in place with one of five keys chosen by index modulo 5, so index 7 uses
    // the case-2 key, then returns the interned result.
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
      case 0:
        key = 81;
        break;
      case 1:
        key = 53;
        break;
      case 2:
        key = 77;
        break;
      case 3:
        key = 25;
        break;
      default:
        key = 62;
      }

      chars[i] = ((char)(chars[i] ^ key));
      i++;
    }
    return new String(chars)
      .intern();
  }
}
