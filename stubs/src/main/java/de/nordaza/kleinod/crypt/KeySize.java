// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.crypt;

import de.nordaza.unchecked.Unchecked;

import javax.crypto.Cipher;

public class KeySize {

  /**
   * Key length in bits for the transformation: 256, or less where this JVM allows less.
   */
  public static int get( String transformation ) {
    return Math.min( 256, Unchecked.u( () -> Cipher.getMaxAllowedKeyLength( transformation ) ) );
  }
}
