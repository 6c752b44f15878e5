/*
 * Drives StdElsewhereController by hand on a closed host: a change made before any elsewhere
 * exists must be saved later, a save must end although one elsewhere is offline, a failed fetch
 * must leave no content, and a deletion must wait until its elsewhere is back.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.elsewhere.FSElsewhere;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class StdElsewhereControllerTest {

  private static final String PASSWORD = "a long password";

  @TempDir
  Path tmp;

  /**
   * Set by written and used again when the second test deletes the file's metadata.
   */
  private FileSystem fs;
  private KryoProvider kp;
  private CopyEncrypted ce;

  private Path host() {
    return tmp.resolve( "host" );
  }

  /**
   * A closed host with one written file, and the handle of that file.
   */
  private Local2 written() throws IOException {
    fs = StellvertreterBuilder.stellvertreter().host( host() ).password( PASSWORD.toCharArray() ).clear( tmp.resolve( "clear" ) ).build();
    Files.writeString( fs.getPath( "/file.txt" ), "content" );
    // Closed before the Local2 handles work on the host folders directly.
    fs.close();
    kp = new KryoProvider();
    ce = new CopyEncrypted( new DeEnc( PASSWORD.toCharArray(), Files.readAllBytes( host().resolve( ".svsalt" ) ) ) );
    // UUID(0, 1) is the root; its first and only kid is file.txt.
    return new Local2( new Local2( new UUID( 0, 1 ), kp, ce, host() ).getKids().get( 0 ), kp, ce, host() );
  }

  private static long count( Path dir ) throws IOException {
    try ( Stream<Path> kids = Files.list( dir ) ) {
      return kids.count();
    }
  }

  @Test
  void aChangeWaitsForAnElsewhereAndSavingEndsWhileAnotherIsOffline() throws IOException {
    Local2 file = written();
    StdElsewhereController controller = new StdElsewhereController( host(), new ElsewhereRegistry() );
    controller.changed( file );
    // No elsewhere is listed yet, so this save has nowhere to copy to.
    controller.save();

    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    controller.add( new FSElsewhere( els ) );
    // This folder is never created, so the elsewhere is offline.
    controller.add( new FSElsewhere( tmp.resolve( "offline" ) ) );
    assertTimeoutPreemptively( Duration.ofSeconds( 10 ), controller::save );
    assertEquals( 1, count( els ) );
  }

  @Test
  void aDeletionWaitsForItsOfflineElsewhereAndAFailedFetchLeavesNoContent() throws IOException {
    Local2 file = written();
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    StdElsewhereController controller = new StdElsewhereController( host(), new ElsewhereRegistry() );
    controller.add( new FSElsewhere( els ) );
    controller.changed( file );
    controller.save();
    assertEquals( 1, count( els ) );

    // The copy's id at elsewhere 0, which is the name it has in els.
    Path copy = els.resolve( file.getId( 0 ) );
    Files.move( copy, tmp.resolve( "lost" ) );
    Files.delete( file.getContentPath() );
    // With both the remote copy and the local content gone, the fetch has no source.
    assertThrows( UncheckedIOException.class, () -> controller.ensureLocal( file ) );
    assertFalse( Files.exists( file.getContentPath() ) );
    Files.move( tmp.resolve( "lost" ), copy );

    Local2.delete( kp, ce, host(), fs.getPath( "/file.txt" ) );
    controller.delete( file );
    // Moving els away takes the elsewhere offline, so this save must end with the removal still
    // pending; the next save after its return removes the copy.
    Files.move( els, tmp.resolve( "away" ) );
    controller.save();
    Files.move( tmp.resolve( "away" ), els );
    controller.save();
    assertEquals( 0, count( els ) );
  }
}
