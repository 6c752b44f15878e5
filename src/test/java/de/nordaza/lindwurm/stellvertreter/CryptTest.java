/*
 * Checks the crypto helpers: a password hash that matches only its own password, and CopyEncrypted
 * round trips of a name and of a file through an encrypted copy.
 */
package de.nordaza.lindwurm.stellvertreter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CryptTest {

  @Test
  void passwordHashAcceptsTheRightPasswordOnly() {
    byte[] hash = new PasswordHash().hash( "right password".toCharArray() );
    assertTrue( PasswordHash.same( hash, "right password".toCharArray() ) );
    assertFalse( PasswordHash.same( hash, "wrong password".toCharArray() ) );
  }

  @Test
  void copyEncryptedRoundTripsFilesAndStrings( @TempDir Path tmp ) throws IOException {
    CopyEncrypted ce = new CopyEncrypted( new DeEnc( "a long password".toCharArray(), new byte[ 8 ] ) );
    String name = ce.copyEncrypt( "name.txt" );
    // Encrypting the same name twice gives different text, yet each decrypts back to name.txt.
    assertNotEquals( name, ce.copyEncrypt( "name.txt" ) );
    assertEquals( "name.txt", ce.copyDecrypt( name ) );

    // 2000 repetitions of "content " make 16000 characters of clear text.
    Path clear = Files.writeString( tmp.resolve( "clear" ), "content ".repeat( 2000 ) );
    ce.copyEncrypt( clear, tmp.resolve( "enc/content" ) );
    // ISO-8859-1 maps every byte to one char, so any byte sequence turns into a searchable string.
    assertFalse( new String( Files.readAllBytes( tmp.resolve( "enc/content" ) ), ISO_8859_1 ).contains( "content" ) );
    ce.copyDecrypt( tmp.resolve( "enc/content" ), tmp.resolve( "back" ) );
    assertEquals( Files.readString( clear ), Files.readString( tmp.resolve( "back" ) ) );
  }
}
