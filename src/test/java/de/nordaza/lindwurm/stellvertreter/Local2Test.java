/*
 * Builds a host through the file system, then opens Local2 handles straight on its folders: a
 * handle made from a content path must know its clear name, and the root metadata must hold one
 * FM2 with no bytes after it.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.kryo.io.Input;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Local2Test {

  @Test
  void aHandleFromItsContentPathKnowsTheNameAndShortenedMetadataLeavesNoStaleBytes( @TempDir Path host ) throws IOException {
    try ( FileSystem fs = StellvertreterBuilder.stellvertreter().host( host ).password( "a long password".toCharArray() ).build() ) {
      Files.writeString( fs.getPath( "/kept.txt" ), "kept" );
      // Writing then deleting gone.txt makes the root's metadata longer and then shorter.
      Files.delete( Files.writeString( fs.getPath( "/gone.txt" ), "gone" ) );
    }
    KryoProvider kp = new KryoProvider();
    CopyEncrypted ce = new CopyEncrypted( new DeEnc( "a long password".toCharArray(), Files.readAllBytes( host.resolve( ".svsalt" ) ) ) );
    Local2 root = new Local2( new UUID( 0, 1 ), kp, ce, host );
    Local2 kept = new Local2( root.getKids().get( 0 ), kp, ce, host );
    assertEquals( "kept.txt", new Local2( kept.getContentPath(), kp, ce, host ).getClearName() );

    // The folders are UUID(0, 1) in text, 00000000-0000-0000-0000-000000000001, split at its
    // dashes.
    byte[] meta = Files.readAllBytes( host.resolve( ".svmetaroot/00000000/0000/0000/0000/000000000001" ) );
    Input input = new Input( meta );
    kp.get().readObject( input, FM2.class );
    // A read position short of the length would mean leftover bytes from the longer earlier
    // metadata.
    assertEquals( meta.length, input.position() );
  }
}
