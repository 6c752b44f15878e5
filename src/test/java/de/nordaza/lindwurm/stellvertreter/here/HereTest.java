/*
 * Tests Here directly on a temporary root: the life of a file's metadata and content from creation
 * to deletion, and whether a deleted file still weighs in space control once its access time was
 * changed outside Here.
 */
package de.nordaza.lindwurm.stellvertreter.here;

import de.nordaza.elsewhere.ElsewhereIO;
import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.elsewhere.FSElsewhere;
import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.stellvertreter.FM2;
import de.nordaza.lindwurm.stellvertreter.KryoProvider;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.nordaza.unchecked.Unchecked.u;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HereTest {

  @Test
  void hereKeepsMetadataAndContentOfItsFiles( @TempDir Path root ) {
    Here here = new Here( new KryoProvider(), root );
    try {
      HereFile dir = here.newMeta( "dir", true );
      HereFile file = here.newMeta( "file", false );
      here.addChild( dir, file );
      // The size 5 given to write matches the five bytes of "hello", and getFileMeta reports it
      // below.
      here.write( file, 5, out -> u( () -> {
        out.write( Strings.getBytes( "hello" ) );
        return out;
      } ) );
      assertEquals( "hello", here.read( file, in -> Strings.newString( u( in::readAllBytes ) ) ) );
      assertEquals( 5, here.getFileMeta( file ).size );
      // A file that never got content reads as an empty string.
      assertEquals( "", here.read( here.newMeta( "empty", false ), in -> Strings.newString( u( in::readAllBytes ) ) ) );
      assertEquals( Optional.of( file ), here.getChild( dir, fm -> fm.name.equals( "file" ) ) );

      here.delete( dir, file );
      assertFalse( here.exists( file ) );
      // After delete the file no longer exists, but existsOrDid still knows it did.
      assertTrue( here.existsOrDid( file ) );
      assertFalse( here.contentExists( file ) );
      assertEquals( Optional.empty(), here.getChild( dir, fm -> fm.name.equals( "file" ) ) );
      // A deleted file takes no parent and no new child.
      assertThrows( IllegalArgumentException.class, () -> here.addChild( dir, file ) );
      assertThrows( IllegalArgumentException.class, () -> here.newMeta( file, "again", false ) );
    } finally {
      here.close();
    }
  }

  private static HereFile written( Here here, KryoProvider kp, Path root, long accessTime, int size ) {
    HereFile file = here.newMeta( "file", false );
    // Sets the access time before writing; the file gets size zero bytes.
    FM2.setTimes( kp, root, file.getId(), 0, accessTime, 0 );
    here.write( file, size, out -> u( () -> {
      out.write( new byte[ size ] );
      return out;
    } ) );
    return file;
  }

  @Test
  void aDeletedFileLeavesTheSpaceCountAfterItsAccessTimeChanged( @TempDir Path root ) throws InterruptedException {
    KryoProvider kp = new KryoProvider();
    // Lists an elsewhere in root before Here opens on it.
    new ElsewhereIO( root, new ElsewhereRegistry() ).add( new FSElsewhere( root.resolve( "els" ) ) );
    Here here = new Here( kp, root );
    try {
      // kept: 10 bytes, access time 100; gone: 1000 bytes, access time 200; together 1010.
      HereFile kept = written( here, kp, root, 100, 10 );
      HereFile gone = written( here, kp, root, 200, 1000 );
      // as the file system sets times, past Here
      FM2.setTimes( kp, root, gone.getId(), 0, 1, 0 );
      here.deleteHereOnly( gone );

      FM2.justSaved( kp, root, kept.getId(), 0, 0, "kept", true );
      // With a limit of 500, 1010 counted bytes would push out kept's saved content; with gone's
      // 1000 bytes left out, 10 stay below it.
      here.config( new HashMap<>( Map.of( "spaceControl", 500L ) ) );
      // Gives space control time to run.
      Thread.sleep( 2500 );
      assertTrue( here.contentExists( kept ) );
    } finally {
      here.close();
    }
  }
}
