// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

import de.nordaza.kleinod.collection.P;
import de.nordaza.unchecked.Filess;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import static de.nordaza.unchecked.Unchecked.u;

/**
 * A backup directory: one file per id.
 */
public class FSElsewhere extends Elsewhere {

  private final Path dir;
  private final UUID id;

  public FSElsewhere( Path dir ) {
    this( dir, UUID.randomUUID() );
  }

  public FSElsewhere( Path dir, UUID id ) {
    this.dir = dir.toAbsolutePath();
    this.id = id;
  }

  @Override
  public String getLocation() {
    return dir.toString();
  }

  @Override
  public boolean offline() {
    return !Files.isDirectory( dir );
  }

  @Override
  public P<String, Boolean> put( String id, long version, InputStream in, long size ) {
    String elseId = id == null ? UUID.randomUUID().toString() : id;
    u( () -> Files.copy( in, dir().resolve( elseId ), StandardCopyOption.REPLACE_EXISTING ) );
    return new P<>( elseId, true );
  }

  @Override
  public void get( String id, long version, OutputStream out ) {
    u( () -> Files.copy( dir().resolve( id ), out ) );
  }

  @Override
  public void remove( String id ) {
    Filess.deleteIfExists( dir().resolve( id ) );
  }

  private Path dir() {
    if ( offline() ) {
      throw new NoElsewhereException( this + " is offline" );
    }
    return dir;
  }

  @Override
  public String toString() {
    return "FSElsewhere " + id + " at " + dir;
  }
}
