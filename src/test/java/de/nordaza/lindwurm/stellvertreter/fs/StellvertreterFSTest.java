/*
 * Exercises StellvertreterFS through java.nio: file and folder work, nio errors, a host that shows
 * nothing in clear, reopening, copies to elsewheres that follow writes and deletions, retries,
 * space control, the running marker and saving left over from a session without save workers.
 * Saving happens in the background, so those tests poll the elsewhere folder until the expected
 * file count shows or 30 s pass. Each build reuses one host, password and clear folder, so a
 * second build in a test opens what the first left.
 */
package de.nordaza.lindwurm.stellvertreter.fs;

import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.elsewhere.FSElsewhere;
import de.nordaza.lindwurm.stellvertreter.StdElsewhereController;
import de.nordaza.lindwurm.stellvertreter.StellvertreterBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.nordaza.unchecked.Unchecked.u;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.file.StandardOpenOption.APPEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StellvertreterFSTest {

  @TempDir
  Path tmp;

  private Path host() {
    return tmp.resolve( "host" );
  }

  /**
   * A new builder on each call; the host, password and clear folder stay the same.
   */
  private StellvertreterBuilder builder() {
    return StellvertreterBuilder.stellvertreter().host( host() ).password( "a long password".toCharArray() ).clear( tmp.resolve( "clear" ) );
  }

  private static List<Path> list( Path dir ) throws IOException {
    try ( Stream<Path> kids = Files.list( dir ) ) {
      return kids.toList();
    }
  }

  /**
   * -1 when a file went away during the count.
   */
  private static long files( Path dir ) {
    try ( Stream<Path> all = u( () -> Files.walk( dir ) ) ) {
      return all.filter( Files::isRegularFile ).count();
    } catch ( UncheckedIOException e ) {
      return -1;
    }
  }

  /**
   * Tests the condition first, then every 200 ms; after 30 s the assertion fails the test.
   */
  private static void poll( BooleanSupplier done ) {
    long end = System.currentTimeMillis() + 30_000;
    while ( !done.getAsBoolean() ) {
      assertTrue( System.currentTimeMillis() < end, "not within 30 s" );
      u( () -> {
        Thread.sleep( 200 );
        return null;
      } );
    }
  }

  @Test
  void filesAndDirectoriesAreWrittenReadListedMovedAndDeleted() throws IOException {
    try ( FileSystem fs = builder().build() ) {
      Path dir = Files.createDirectory( fs.getPath( "/docs" ) );
      Path file = Files.writeString( dir.resolve( "note.txt" ), "first" );
      // APPEND adds to the five bytes already there instead of replacing them.
      Files.writeString( file, ", second", APPEND );
      assertEquals( "first, second", Files.readString( file ) );
      assertEquals( List.of( file ), list( dir ) );

      // The move goes across folders, so the source folder must list nothing afterwards.
      Path moved = Files.move( file, fs.getPath( "/moved.txt" ) );
      assertEquals( List.of(), list( dir ) );
      assertEquals( "first, second", Files.readString( moved ) );

      FileTime time = FileTime.fromMillis( 1_000_000_000_000L );
      Files.setLastModifiedTime( moved, time );
      // Exact equality needs the time kept to the millisecond.
      assertEquals( time, Files.getLastModifiedTime( moved ) );

      Files.delete( moved );
      assertFalse( Files.exists( moved ) );
    }
  }

  @Test
  void missingExistingAndNonEmptyPathsGiveNioErrors() throws IOException {
    try ( FileSystem fs = builder().build() ) {
      Path dir = Files.createDirectory( fs.getPath( "/dir" ) );
      Files.writeString( dir.resolve( "a" ), "a" );
      assertThrows( NoSuchFileException.class, () -> Files.readString( fs.getPath( "/missing" ) ) );
      // The parent folder is missing, so creating a file in it fails the same way as reading a
      // missing file.
      assertThrows( NoSuchFileException.class, () -> Files.writeString( fs.getPath( "/missing/a" ), "a" ) );
      assertThrows( FileAlreadyExistsException.class, () -> Files.createDirectory( dir ) );
      assertThrows( FileAlreadyExistsException.class, () -> Files.createFile( dir.resolve( "a" ) ) );
      assertThrows( DirectoryNotEmptyException.class, () -> Files.delete( dir ) );
      // Reading a folder as a file; any FileSystemException subclass passes.
      assertThrows( FileSystemException.class, () -> Files.readString( dir ) );
    }
  }

  @Test
  void theHostShowsNoClearNameOrContent() throws IOException {
    try ( FileSystem fs = builder().build() ) {
      Files.writeString( Files.createDirectory( fs.getPath( "/secretdir" ) ).resolve( "secretname.txt" ), "secret content" );
    }
    // Entries that a closed host keeps.
    for ( String name : List.of( ".svmetaroot", ".svcontent", ".svsalt", ".svsanity" ) ) {
      assertTrue( Files.exists( host().resolve( name ) ), name );
    }
    // "secret" is in the folder name, the file name and the content, so any of them in clear in
    // any host file fails; ISO-8859-1 turns each byte into one char.
    try ( Stream<Path> all = Files.walk( host() ) ) {
      for ( Path file : all.filter( Files::isRegularFile ).toList() ) {
        assertFalse( new String( Files.readAllBytes( file ), ISO_8859_1 ).contains( "secret" ), file.toString() );
      }
    }
  }

  @Test
  void aReopenedHostShowsTheSameTree() throws IOException {
    try ( FileSystem fs = builder().build() ) {
      Files.writeString( Files.createDirectory( fs.getPath( "/play" ) ).resolve( "kept.txt" ), "kept" );
    }
    // A second file system on the same host must list and read what the first wrote.
    try ( FileSystem fs = builder().build() ) {
      assertEquals( List.of( fs.getPath( "/play/kept.txt" ) ), list( fs.getPath( "/play" ) ) );
      assertEquals( "kept", Files.readString( fs.getPath( "/play/kept.txt" ) ) );
    }
  }

  @Test
  void savedFilesReachTheElsewhereAndDeletionsFollow() throws IOException {
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    try ( FileSystem fs = builder().elsewhere( new FSElsewhere( els ) ).build() ) {
      Path file = Files.writeString( fs.getPath( "/saved.txt" ), "saved" );
      poll( () -> files( els ) == 1 );
      Files.delete( file );
      poll( () -> files( els ) == 0 );
    }
    try ( FileSystem fs = builder().elsewhere( new FSElsewhere( els ) ).build() ) {
      // Reopened with a new FSElsewhere for the same folder; the host must still list a single
      // elsewhere, as one with an equal location is not listed again.
      assertTrue( Files.exists( host().resolve( ".elsewhere0" ) ) );
      assertFalse( Files.exists( host().resolve( ".elsewhere1" ) ) );
    }
  }

  @Test
  void aFailedRemoteDeletionIsTriedAgain() throws IOException {
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    AtomicBoolean failed = new AtomicBoolean();
    FSElsewhere flaky = new FSElsewhere( els ) {

      @Override
      public void remove( String id ) {
        // getAndSet flips the flag on the first call only, so only the first removal fails.
        if ( !failed.getAndSet( true ) ) {
          throw new UncheckedIOException( new IOException( "connection reset" ) );
        }
        super.remove( id );
      }
    };
    try ( FileSystem fs = builder().elsewhere( flaky ).build() ) {
      Path file = Files.writeString( fs.getPath( "/gone.txt" ), "gone" );
      poll( () -> files( els ) == 1 );
      Files.delete( file );
      // Requiring the failure as well proves the copy went on a later try.
      poll( () -> failed.get() && files( els ) == 0 );
    }
  }

  @Test
  void theBuildersElsewhereControllerSavesAndDeletes() throws IOException {
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    // The controller gets its own folder ctl and knows the elsewhere before the file system is
    // built with it.
    StdElsewhereController controller = new StdElsewhereController( Files.createDirectory( tmp.resolve( "ctl" ) ), new ElsewhereRegistry() );
    controller.add( new FSElsewhere( els ) );
    try ( FileSystem fs = builder().elsewhere( controller ).build() ) {
      Path file = Files.writeString( fs.getPath( "/kept.txt" ), "kept" );
      poll( () -> files( els ) == 1 );
      Files.delete( file );
      poll( () -> files( els ) == 0 );
    }
  }

  @Test
  void overTheSpaceLimitSavedCopiesLeaveAndComeBackWhenRead() throws IOException {
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    String content = "x".repeat( 1000 );
    try ( FileSystem fs = builder().elsewhere( new FSElsewhere( els ) ).spaceControl( 100 ).build() ) {
      Path file = Files.writeString( fs.getPath( "/big.txt" ), content );
      // 1000 bytes against a limit of 100: wait until the copy is elsewhere and no content file is
      // left in .svcontent, then reading must fetch it back.
      poll( () -> files( els ) == 1 && files( host().resolve( ".svcontent" ) ) == 0 );
      assertEquals( content, Files.readString( file ) );
    }
  }

  @Test
  void theStartedMarkerLastsWhileOpen() throws Exception {
    try ( FileSystem fs = builder().build() ) {
      assertTrue( Files.exists( host().resolve( ".sv.started" ) ) );
      assertTrue( StellvertreterFS.running( host() ) );
    }
    assertFalse( Files.exists( host().resolve( ".sv.started" ) ) );
    assertFalse( StellvertreterFS.running( host() ) );
    assertTrue( StellvertreterFS.isHost( host() ) );
    // tmp holds the host but is no host itself.
    assertFalse( StellvertreterFS.isHost( tmp ) );

    String java = Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString();
    // The child opens the host and exits without closing; its exit code 0 shows running was true
    // inside it.
    Process child = new ProcessBuilder( java, "-cp", System.getProperty( "java.class.path" ), OpenAndExit.class.getName(), host().toString() )
        .inheritIO().start();
    assertEquals( 0, child.waitFor() );
    // running is false once the child's JVM is gone, although it never closed the file system.
    assertFalse( StellvertreterFS.running( host() ) );
  }

  /**
   * Opens the host and leaves the JVM without closing it; exits 0 when it was running.
   */
  public static class OpenAndExit {

    public static void main( String[] args ) {
      StellvertreterBuilder.stellvertreter().host( Paths.get( args[ 0 ] ) ).password( "a long password".toCharArray() ).build();
      // Exit code 1 when running is false, which fails the parent's check.
      System.exit( StellvertreterFS.running( Paths.get( args[ 0 ] ) ) ? 0 : 1 );
    }
  }

  @Test
  void filesWrittenWithoutSaveWorkersReachTheElsewhereOnTheNextOpen() throws IOException {
    Path els = Files.createDirectory( tmp.resolve( "els" ) );
    // Without save workers nothing is copied while this file system is open.
    try ( FileSystem fs = builder().elsewhere( new FSElsewhere( els ) ).addSaveWorker( false ).build() ) {
      Files.writeString( fs.getPath( "/left.txt" ), "left over" );
    }
    assertEquals( 0, files( els ) );
    // This build names no elsewhere, so the copy can only go to the one the host listed at the
    // first open.
    try ( FileSystem fs = builder().build() ) {
      poll( () -> files( els ) == 1 );
    }
  }
}
