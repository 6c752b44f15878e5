package de.nordaza.lindwurm.stellvertreter.here;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.lindwurm.stellvertreter.KryoProvider;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;

import java.nio.file.Path;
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
      here.write( file, 5, out -> u( () -> {
        out.write( Strings.getBytes( "hello" ) );
        return out;
      } ) );
      assertEquals( "hello", here.read( file, in -> Strings.newString( u( in::readAllBytes ) ) ) );
      assertEquals( 5, here.getFileMeta( file ).size );
      assertEquals( Optional.of( file ), here.getChild( dir, fm -> fm.name.equals( "file" ) ) );

      here.delete( dir, file );
      assertFalse( here.exists( file ) );
      assertTrue( here.existsOrDid( file ) );
      assertFalse( here.contentExists( file ) );
      assertEquals( Optional.empty(), here.getChild( dir, fm -> fm.name.equals( "file" ) ) );
      assertThrows( IllegalArgumentException.class, () -> here.addChild( dir, file ) );
      assertThrows( IllegalArgumentException.class, () -> here.newMeta( file, "again", false ) );
    } finally {
      here.close();
    }
  }
}
