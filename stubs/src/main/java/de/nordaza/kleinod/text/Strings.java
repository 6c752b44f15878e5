// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.text;

import java.nio.charset.StandardCharsets;

public class Strings {

  public static byte[] getBytes( String str ) {
    return str.getBytes( StandardCharsets.UTF_8 );
  }

  public static String newString( byte[] bytes ) {
    return new String( bytes, StandardCharsets.UTF_8 );
  }

  public static String asHex( byte[] bytes ) {
    StringBuilder ret = new StringBuilder( bytes.length * 2 );
    for ( byte b : bytes ) {
      ret.append( String.format( "%02x", b ) );
    }
    return ret.toString();
  }
}
