/*
 * Wraps the logi.crypto RSA key classes to turn strings and byte arrays into hex ciphertext and
 * back, and to make SHA1 fingerprints for storage. Keys come either from the built-in key strings,
 * parsed by getKeyFromString, or are rebuilt from a password by makePrivateKey and makePublicKey,
 * which regenerate the same pair on every call. Strings travel as writeUTF bytes through
 * Encryptor, which pads them to whole blocks and hex-encodes the result. Decryptor reverses the
 * hex and block steps, and readUTF then discards the padding. Empty strings skip all of this and
 * map to empty strings in both directions.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.logi.crypto.Crypto;
import org.logi.crypto.InvalidCDSException;
import org.logi.crypto.keys.KeyPair;
import org.logi.crypto.keys.RSAPrivateKey;
import org.logi.crypto.keys.RSAPublicKey;
import org.logi.crypto.sign.Fingerprint;

import util.Util;

/**
This class provides public key crypto services to the server.
In particular, it encrypts/decrypts passwords for internal
transmission and storage.

It also provides thumbprints of passwords for storage.
*/

public class PKCrypto {
  /** Keys of the form produced by makeKeys(). */
  private static final String sPublicKey = "RSAPublicKey(10001,e273ab80470f4eacb3d415e07e17ff92cc3c8fa91a400c1120830d4f356dc85f)";
  /**
   * Private half that matches sPublicKey. decryptString(String) and getPlainTextLength decrypt
   * with it, so it must stay paired with that public key or values encrypted with the default key
   * can no longer be read.
   */
  private static final String sPrivateKey = "RSAPrivateKey(1f281d0b9c3b4deed31b361b5a1e012ab624b6344503e89a1b7229b4ff212251,e273ab80470f4eacb3d415e07e17ff92cc3c8fa91a400c1120830d4f356dc85f)"; 

  /** Alternate keys, used by test(). */
  private static final String sPublicKeyX = "RSAPublicKey(10001,b86e579514aafd20c969761d500254424e31dd62f05bf52084aced37a2c544a1)";
  /**
   * Used only by test(). It must match sPublicKeyX for the round trip there to print the original
   * text.
   */
  private static final String sPrivateKeyX = "RSAPrivateKey(6107743e737c2de604f0ddfa37f0b1c0b7a857a62ce4f97dbf6ee42cb328cad1,b86e579514aafd20c969761d500254424e31dd62f05bf52084aced37a2c544a1)";

  /** Password used to encrypt values in the database. */
  private final static String sDBPassword = "<DB_PASSWORD>";
    
  /** Password returned by getKSPassword(). */
  private final static String sKSPassword = "<KS_PASSWORD>";
    
  /** Make a pair of cleartext key strings. */
  static public String makeKeys() {
    // Passes 32 as the size, the same value that makePrivateKey and makePublicKey pass to
    // createKeys.
    return makeKeys(32);
  }

  static public String makeKeys(int cBits) {
    // initRandom runs before the key pair is created; Encryptor calls it the same way before
    // encrypting.
    Crypto.initRandom();
    KeyPair kp = RSAPrivateKey.createKeys(cBits);
    // The pair is returned as text via toString rather than as key objects.
    String sPair = kp.toString();
    return sPair;
  }

  /** Make a private key derived from a password, so that
      any party knowing the password can rebuild it. */
  static public RSAPrivateKey makePrivateKey(String sPassword) {
    try {
      // The pair is created afresh from the fixed name, the password and SHA1 on every call, and
      // only the private half is kept. makePublicKey makes the identical call, so both halves
      // match for the same password. On InvalidCDSException, Debug.fail is called and null is
      // returned.
      return(RSAPrivateKey)
        RSAPrivateKey.createKeys("Examplecorp",sPassword,"SHA1",32).getPrivate();
    }
    catch(InvalidCDSException e) {
      Debug.fail();
      return null;
    }
  }

  /** Make the public key derived from a password. */
  static public RSAPublicKey makePublicKey(String sPassword) {
    try {
      // Mirrors makePrivateKey except that the public half is kept. Text from
      // encryptStringUsingPassword therefore decrypts with decryptStringUsingPassword given the
      // same password.
      return(RSAPublicKey)
        RSAPrivateKey.createKeys("Examplecorp",sPassword,"SHA1",32).getPublic();
    }
    catch(InvalidCDSException e) {
      Debug.fail();
      return null;
    }
  }

  /** Test encrypting and then decrypting a string. */
  static public void test() {
    // Round trip through the alternate pair. The printed text equals the input only if both X keys
    // belong to one pair.
    String sCipher = encryptString("My name is harry",sPublicKeyX);
    String sPlain = decryptString(sCipher,sPrivateKeyX);
    Debug.println("Got back: "+sPlain);
  }

  /** Encrypt a string using the server's public key. */
  static public  String encryptString(String sPlain) {
    // Uses the built-in public key, so the result can be read back through decryptString(String)
    // or getPlainTextLength.
    return encryptString(sPlain,sPublicKey);
  }

  /** Likewise, for decrypting. */
  static public String decryptString(String sCipher) {
    return decryptString(sCipher,sPrivateKey);
  }

  /** Encrypt a string using a password to derive the 
      public key. */
  static public String encryptStringUsingPassword(String sPassword,
                                                  String sPlain) {
    // A new Encryptor, and with it a new derivation of the key pair, is made on every call.
    return encryptString(sPlain,new Encryptor(makePublicKey(sPassword)));
  }

  /** Same, except that we get the public key directly. */
  static public String encryptString(String sPlain,String sPublicKey) {
    return encryptString(sPlain,new Encryptor(sPublicKey));
  }

  /** Encrypt an opaque string using a password. */
  static public String encryptBytesUsingPassword(String sPassword,
                                                 byte[] by) {
    // Unlike the string forms, the bytes go in without a length prefix, so
    // decryptBytesUsingPassword hands them back padded to whole blocks.
    Encryptor en = new Encryptor(makePublicKey(sPassword));
    return en.encryptToString(by);
  }
    
  private static String encryptString(String sPlain,
                                      Encryptor en) {
    // Empty input maps to empty output, matching the empty-input check in decryptString, so an
    // empty stored value stays empty rather than becoming one block of ciphertext.
    if (sPlain.equals(""))
      return "";
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(200);
      DataOutputStream dos = new DataOutputStream(bos);
      // writeUTF puts a two-byte length in front of the modified UTF-8 bytes. That prefix is what
      // lets readUTF in decryptString stop before the zero padding that Encryptor adds. For
      // example, "abc" becomes the 5 bytes 00 03 61 62 63.
      dos.writeUTF(sPlain);
      return en.encryptToString(bos.toByteArray());
    }
    catch(IOException e) {
      // Reached when writeUTF throws UTFDataFormatException, which happens when the encoded string
      // is longer than 65535 bytes. Debug.fail is called and null is returned.
      Debug.fail(e);
      return null;
    }
  }
    
  /** Decrypt a string using a password to derive the
      private key. */
  static public String decryptStringUsingPassword(String sPassword,
                                                  String sCipher) {
    try {
      // The private key is derived from the password on each call, as in makePrivateKey.
      return decryptString(sCipher,new Decryptor(makePrivateKey(sPassword)));
    }
    catch(IOException e) {
      // IOException from readUTF, such as a length prefix longer than the decrypted bytes, goes to
      // Debug.fail and yields null.
      Debug.fail(e);
      return null;
    }
  }

  static public String decryptString(String sCipher,
                                     String sPrivateKey) {
    try {
      // The private key arrives as text and is parsed by getKeyFromString on each call.
      return decryptString(sCipher,new Decryptor(sPrivateKey));
    }
    catch(IOException e) {
      Debug.fail(e);
      return null;
    }
  }

  /** Get the length of the plaintext string corresponding
      to sCipher, or -1 if we can't. */
  static public int getPlainTextLength(String sCipher) {
    try {
      // Decrypts fully with the built-in private key to measure the string, so the result is the
      // original character count, and "" gives 0. Only IOException is caught and mapped to -1.
      return decryptString(sCipher,new Decryptor(sPrivateKey)).length();
    }
    catch(IOException e) {
      return -1;
    }
  }
    
  private static String decryptString(String sCipher,
                                      Decryptor d) throws IOException {
    // Empty ciphertext is what encryptString stores for empty text, so it maps straight back to
    // "".
    if (sCipher.equals(""))
      return "";
    byte[] by = d.decryptFromString(sCipher);
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(by));
    // readUTF reads the two-byte length first and then only that many bytes, so any trailing zero
    // padding from Encryptor is ignored.
    return dis.readUTF();
  }

  /** Decrypt an opaque string using a password. */
  static public byte[] decryptBytesUsingPassword(String sPassword, String sCipher) {
    Decryptor d = new Decryptor(makePrivateKey(sPassword));
    // Returns every plain block, so the array length is a whole multiple of the key's plain block
    // size and may end in the zero padding Encryptor added. Callers must know the original length
    // themselves.
    return d.decryptFromString(sCipher);
  }

  /** Provide a thumbprint of the plaintext for storage/comparison. */
  static public String makeFingerPrint(String sPlain) {
    // Empty text gives an empty fingerprint, and getFingerPrintPlainTextLength maps "" back to 0.
    if (sPlain.equals(""))
      return sPlain;
    try {
      // The hex form of the text's length comes first, followed by the hex SHA1 digest. Equal
      // texts therefore always give equal fingerprints, and the length can be read back without
      // the text.
      return Util.toHexFromShort(sPlain.length())+
        Util.byteArrayToHex(Fingerprint.create(sPlain,"SHA1").getBytes());
    }
    catch(InvalidCDSException e) {
      Debug.fail(e);
      return null;
    }
  }

  /** Provide a thumbprint of a phone number. */
  public static String makePhoneFingerPrint(String sPlain) {
    return PhoneNumber.makeFingerPrint(sPlain);
  }

  /** Get the plain text length corresponding to the
      saved fingerprint, or -1 if we cannot.  The length
      is saved in the first four hex digits of the
      fingerprint. */
  static public int getFingerPrintPlainTextLength(String sCipher) {
    if (sCipher.equals(""))
      return 0;
    try {
      // Reads the first four characters as hex; for example, a fingerprint starting "000c" gives
      // 12. Strings shorter than four characters, or with non-hex characters there, fall into the
      // catch and give -1.
      return Integer.parseInt(sCipher.substring(0,4),16);
    }
    catch(Exception e) {
      return -1;
    }
  }
    
  /** Provide a thumbprint of the plaintext for storage/comparison. */
  static public String makeFingerPrint(byte[] byPlain) {
    try {
      // There is no length prefix here, so getFingerPrintPlainTextLength does not apply to
      // fingerprints of byte arrays.
      return Util.byteArrayToHex(Fingerprint.create(byPlain,"SHA1").getBytes());
    }
    catch(InvalidCDSException e) {
      Debug.fail(e);
      return null;
    }
  }
    
  /** Return the password used to encrypt values in the database. */
  static public String getDBPassword() {
    return sDBPassword;
  }

  static public String getKSPassword() {
    return sKSPassword;
  }

  // ----------------------------------------------------------------
  // encryption/decryption

  /** Encrypt a string little piece at a time. */ 
  static public class Encryptor {
    private RSAPublicKey kPublic;
    /**
     * Bytes of input consumed by each kPublic.encrypt call.
     */
    private int nBlockPlain;
    /**
     * Bytes written per block; the output is always cBlocks times this, whatever the input length.
     */
    private int nBlockCipher;
    public Encryptor(String sPublicKey) {
      this((RSAPublicKey)getKeyFromString(sPublicKey));
    }
    public Encryptor(RSAPublicKey kPublic) {
      this.kPublic = kPublic;
      Crypto.initRandom();
      // Block sizes are read once from the key. They fix the padding in encrypt and must agree
      // with those that Decryptor reads from the matching private key.
      this.nBlockPlain = kPublic.plainBlockSize();
      this.nBlockCipher = kPublic.cipherBlockSize();
    }
    public String encryptToString(byte[] byPlain) {
      return Util.byteArrayToHex(encrypt(byPlain));
    }
    public byte[] encrypt(byte[] byPlain) {
      // In general, the amount of stuff we're going to
      // encrypt won't be a multiple of the block size,
      // so we need to pad it out to whole blocks.
      int cBlocks = 1+(byPlain.length-1)/nBlockPlain;
      // Example: with nBlockPlain 10, 25 input bytes give cBlocks = 1+24/10 = 3, so 30 padded
      // bytes of which the last 5 are zero, since a new byte array starts zeroed.
      byte[] byPlainPad = new byte[cBlocks*nBlockPlain];
      System.arraycopy(byPlain,0,byPlainPad,0,byPlain.length);
      byte[] byCipher = new byte[cBlocks*nBlockCipher];
      int j = 0;
      // i steps through the input one plain block at a time while j steps through the output one
      // cipher block at a time. Continuing the example, i takes 0, 10 and 20 while j takes 0, n
      // and 2n for cipher block size n.
      for(int i = 0; i < byPlain.length; i += nBlockPlain) {
        kPublic.encrypt(byPlainPad,i,byCipher,j);
        j += nBlockCipher;
      }
      return byCipher;
    }
  }
    
  /**
   * Inverse of Encryptor: turns hex ciphertext back into whole plain blocks, using block sizes
   * read from the private key.
   */
  static public class Decryptor {
    private RSAPrivateKey kPrivate;
    private int nBlockPlain;
    private int nBlockCipher;
    public Decryptor(String sPrivateKey) {
      this((RSAPrivateKey)getKeyFromString(sPrivateKey));
    }
    public Decryptor(RSAPrivateKey kPrivate) {
      this.kPrivate = kPrivate;
      this.nBlockPlain = kPrivate.plainBlockSize();
      this.nBlockCipher = kPrivate.cipherBlockSize();
    }
    public byte[] decryptFromString(String sCipher) {
      return decrypt(Util.hexToByteArray(sCipher));
    }
    private byte[] decrypt(byte[] byCipher) {
      // Expects whole cipher blocks as Encryptor writes them. For example, 3 cipher blocks give
      // 3*nBlockPlain bytes, padding included.
      int cBlocks = byCipher.length/nBlockCipher;
      byte[] byPlain = new byte[cBlocks*nBlockPlain];
      int i = 0;
      for(int j = 0; j < byCipher.length; j += nBlockCipher) {
        // Each call reads one cipher block at j and writes one plain block at i, reversing the
        // stepping in Encryptor.encrypt.
        kPrivate.decrypt(byCipher,j,byPlain,i);
        i += nBlockPlain;
      }
      return byPlain;
    }
  }
    
  // ----------------------------------------------------------------
  // Helpers

  private static Object getKeyFromString(String sKey) {
    try {
      // Parses the textual key form back into a key object, and callers cast it to the RSA type
      // they expect. On InvalidCDSException it returns null after Debug.fail.
      return Crypto.fromString(sKey);
    }
    catch(InvalidCDSException e) {
      Debug.fail();
      return null;
    }
  }
}
