/*
 * Derives one secret key from a password and salt at construction and hands out new Cipher objects
 * built on it. Each call gets its own instance, so no cipher state is shared between callers.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.kleinod.crypt.KeySize;
import de.nordaza.unchecked.Unchecked;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.BLOCK_CIPHER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.CIPHER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ITERATION_COUNT;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.KEYFACTORY_KIND;

/**
 * The AES key of a host, made from its password and salt, and the ciphers that use it.
 */
public class DeEnc {

  private final byte[] salt;
  private final SecretKey key;

  public DeEnc( char[] password, byte[] salt ) {
    this.salt = salt;
    // The key length argument of PBEKeySpec is in bits, taken from the size KeySize gives for
    // BLOCK_CIPHER.
    PBEKeySpec spec = new PBEKeySpec( password, salt, ITERATION_COUNT, KeySize.get( BLOCK_CIPHER ) );
    byte[] encoded = Unchecked.u( () -> SecretKeyFactory.getInstance( KEYFACTORY_KIND ).generateSecret( spec ).getEncoded() );
    // The derived bytes are wrapped again under the algorithm name CIPHER, so that Cipher.init
    // accepts the key for BLOCK_CIPHER.
    this.key = new SecretKeySpec( encoded, CIPHER );
  }

  public byte[] getSalt() {
    return salt;
  }

  /**
   * Each call gives a cipher with a fresh random IV.
   */
  public Cipher getEncryptingCipher() {
    return Unchecked.u( () -> {
      Cipher cipher = Cipher.getInstance( BLOCK_CIPHER );
      cipher.init( Cipher.ENCRYPT_MODE, key );
      return cipher;
    } );
  }

  /**
   * The iv must be the one the encrypting cipher used for that data, as its getIV returned it.
   */
  public Cipher getDecryptingCipher( byte[] iv ) {
    return Unchecked.u( () -> {
      Cipher cipher = Cipher.getInstance( BLOCK_CIPHER );
      cipher.init( Cipher.DECRYPT_MODE, key, new IvParameterSpec( iv ) );
      return cipher;
    } );
  }
}
