/*
 * Encrypts and decrypts files and strings with ciphers supplied by a DeEnc, streaming data through
 * CipherOutputStream or CipherInputStream in buffered copies. Encrypted files carry a header of
 * salt then IV before the ciphertext. Encrypted strings carry only the IV before the ciphertext
 * and travel as hex text. Each decrypt method reads its IV from the stored header and asks DeEnc
 * for a matching cipher, so a pair only works together.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.kleinod.crypt.Base16;
import de.nordaza.kleinod.text.Strings;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.BLOCK_SIZE;

public class CopyEncrypted {

  /**
   * Supplies the salt and both ciphers; encryption reads its IV from the cipher it gets, and
   * decryption hands the stored IV back.
   */
  private final DeEnc denc;
  private static final int BUFFER_SIZE = 8096;

  private Base16 base16 = new Base16();

  public CopyEncrypted( DeEnc denc ) {
    this.denc = denc;
  }

  /**
   * Target layout: 8 salt bytes, 16 IV bytes, then ciphertext; copyDecrypt(Path, Path) reads this
   * back.
   */
  public void copyEncrypt ( Path src, Path tgt ) {
    // Creates missing parent directories so that writing the header to a new location does not
    // fail.
    Filess.createDirectories( tgt.getParent() );
    Cipher ecipher = denc.getEncryptingCipher();
    // The IV is stored in the header because decryption needs the same one.
    byte[] iv = ecipher.getIV();

    byte[] content = new byte[ 24 ];
    // The salt fills bytes 0 to 7 and the IV fills bytes 8 up to 8 plus BLOCK_SIZE.
    System.arraycopy( denc.getSalt(), 0, content, 0, 8 );
    System.arraycopy( iv, 0, content, 8, BLOCK_SIZE );

    // The header is written with truncation first, so the append below puts ciphertext directly
    // after it.
    Filess.write( tgt, content, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE );

    try ( InputStream in = Files.newInputStream( src ) ) {
      try ( OutputStream out = Files.newOutputStream( tgt, StandardOpenOption.WRITE, StandardOpenOption.APPEND ) ) {
        // Closing the cipher stream finishes the cipher and writes the final block, so it must
        // close before out.
        try ( CipherOutputStream cout = new CipherOutputStream( out, ecipher ) ) {
          copy( in, cout );
        }
      }
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  public void copyDecrypt ( Path src, Path tgt ) {
    Filess.createDirectories( tgt.getParent() );
    try ( InputStream in = Files.newInputStream( src ) ) {
      // Truncation stops an older, longer target from leaving stale bytes after the plaintext.
      try ( OutputStream out = Files.newOutputStream( tgt, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE ) ) {
        // Skips the 8 salt bytes and takes the IV from bytes 8 to 23.
        byte[] both = new byte[ 24 ];
        // After this read the stream is positioned at the first ciphertext byte.
        in.read( both );
        byte[] iv = new byte[ BLOCK_SIZE ];
        System.arraycopy( both, 8, iv, 0, BLOCK_SIZE );
        try ( CipherInputStream cin = new CipherInputStream( in, denc.getDecryptingCipher( iv ) ) ) {
          copy( cin, out );
        }
      }
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  // string versions

  public String copyEncrypt ( String src ) {
    // Unlike the file format, the string form holds no salt, only the IV and then the ciphertext.
    Cipher ecipher = denc.getEncryptingCipher();
    byte[] iv = ecipher.getIV();
    try ( InputStream in = new ByteArrayInputStream( Strings.getBytes( src ) ) ) {
      try ( ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
        // The IV goes in before the cipher stream wraps out, so it stays unencrypted.
        out.write( iv );
        try ( CipherOutputStream cout = new CipherOutputStream( out, ecipher ) ) {
          copy( in, cout );
        }
        // Read only after cout has closed, so the final cipher block is included in the hex text.
        return Strings.asHex( out.toByteArray() );
      }
    } catch ( UnsupportedEncodingException e ) {
      throw Unchecked.u( e );
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  public String copyDecrypt ( String src ) {
    // base16 turns the hex text back into the IV followed by ciphertext bytes.
    try ( InputStream in = new ByteArrayInputStream( base16.decrypt( src ) ) ) {
      try ( ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
        byte[] iv = new byte[ BLOCK_SIZE ];
        // The first 16 decoded bytes are the IV written by copyEncrypt(String).
        in.read( iv );
        try ( CipherInputStream cin = new CipherInputStream( in, denc.getDecryptingCipher( iv ) ) ) {
          copy( cin, out );
        }
        return Strings.newString( out.toByteArray() );
      }
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  /**
   * Returns the byte count; callers here ignore it.
   */
  private static long copy ( InputStream source, OutputStream sink )
    throws IOException {
    long nread = 0L;
    byte[] buf = new byte[ BUFFER_SIZE ];
    int n;
    // Copying stops once read returns zero or -1.
    while ( ( n = source.read( buf ) ) > 0 ) {
      sink.write( buf, 0, n );
      nread += n;
    }
    return nread;
  }

}
