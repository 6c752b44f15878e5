// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.crypt;

public class Base16 {

  /**
   * Hex text to bytes, the inverse of Strings.asHex.
   */
  public byte[] decrypt( String hex ) {
    byte[] ret = new byte[ hex.length() / 2 ];
    for ( int idx = 0; idx < ret.length; idx++ ) {
      ret[ idx ] = (byte) Integer.parseInt( hex.substring( 2 * idx, 2 * idx + 2 ), 16 );
    }
    return ret;
  }
}
