// Stand-in for the outside library de.nordaza.lindwurm.eighty, written from its callers in this
// project.
package de.nordaza.lindwurm.eighty.path;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A '/'-separated path of a file system of its own, absolute or relative. Two paths are equal when
 * file system and text are.
 */
public class EightyPath implements Path {

  private final FileSystem fs;
  private final boolean absolute;
  private final List<String> names;

  public EightyPath( FileSystem fs, String path ) {
    this( fs, path.startsWith( "/" ), Arrays.stream( path.split( "/" ) ).filter( name -> !name.isEmpty() ).toList() );
  }

  private EightyPath( FileSystem fs, boolean absolute, List<String> names ) {
    this.fs = fs;
    this.absolute = absolute;
    this.names = names;
  }

  @Override
  public FileSystem getFileSystem() {
    return fs;
  }

  @Override
  public boolean isAbsolute() {
    return absolute;
  }

  @Override
  public Path getRoot() {
    return absolute ? new EightyPath( fs, true, List.of() ) : null;
  }

  @Override
  public Path getFileName() {
    return names.isEmpty() ? null : getName( names.size() - 1 );
  }

  @Override
  public Path getParent() {
    if ( names.isEmpty() || ( !absolute && names.size() == 1 ) ) {
      return null;
    }
    return new EightyPath( fs, absolute, names.subList( 0, names.size() - 1 ) );
  }

  @Override
  public int getNameCount() {
    return names.size();
  }

  @Override
  public Path getName( int index ) {
    return subpath( index, index + 1 );
  }

  @Override
  public Path subpath( int beginIndex, int endIndex ) {
    // An empty range such as subpath(1, 1) gives an empty path here, and bad indexes give
    // IndexOutOfBoundsException, where the Path contract asks for IllegalArgumentException in both
    // cases.
    return new EightyPath( fs, false, names.subList( beginIndex, endIndex ) );
  }

  @Override
  public boolean startsWith( Path other ) {
    // A Path from another provider makes this cast throw ClassCastException, and the file systems
    // of two EightyPaths are not compared, while the Path contract returns false for a path of a
    // different file system.
    EightyPath o = (EightyPath) other;
    return o.absolute == absolute && o.names.size() <= names.size() && names.subList( 0, o.names.size() ).equals( o.names );
  }

  @Override
  public boolean endsWith( Path other ) {
    EightyPath o = (EightyPath) other;
    if ( o.absolute ) {
      return equals( o );
    }
    return o.names.size() <= names.size() && names.subList( names.size() - o.names.size(), names.size() ).equals( o.names );
  }

  @Override
  public Path normalize() {
    List<String> ret = new ArrayList<>();
    for ( String name : names ) {
      if ( name.equals( ".." ) && !ret.isEmpty() && !ret.get( ret.size() - 1 ).equals( ".." ) ) {
        ret.remove( ret.size() - 1 );
      } else if ( !name.equals( "." ) && !( name.equals( ".." ) && absolute ) ) {
        ret.add( name );
      }
    }
    return new EightyPath( fs, absolute, ret );
  }

  @Override
  public Path resolve( Path other ) {
    EightyPath o = (EightyPath) other;
    if ( o.absolute ) {
      return o;
    }
    List<String> ret = new ArrayList<>( names );
    ret.addAll( o.names );
    return new EightyPath( fs, absolute, ret );
  }

  @Override
  public Path relativize( Path other ) {
    EightyPath o = (EightyPath) other;
    int common = 0;
    while ( common < names.size() && common < o.names.size() && names.get( common ).equals( o.names.get( common ) ) ) {
      common++;
    }
    List<String> ret = new ArrayList<>();
    for ( int idx = common; idx < names.size(); idx++ ) {
      ret.add( ".." );
    }
    ret.addAll( o.names.subList( common, o.names.size() ) );
    return new EightyPath( fs, false, ret );
  }

  @Override
  public URI toUri() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Path toAbsolutePath() {
    return absolute ? this : new EightyPath( fs, true, names );
  }

  /**
   * The absolute, normalized path, if it exists.
   */
  @Override
  public Path toRealPath( LinkOption... options ) throws IOException {
    // The options are ignored and no links are resolved, while the Path contract resolves symbolic
    // links unless NOFOLLOW_LINKS is given.
    Path ret = toAbsolutePath().normalize();
    fs.provider().checkAccess( ret );
    return ret;
  }

  @Override
  public WatchKey register( WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo( Path other ) {
    return toString().compareTo( other.toString() );
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof EightyPath && ( (EightyPath) o ).fs == fs && o.toString().equals( toString() );
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  @Override
  public String toString() {
    return ( absolute ? "/" : "" ) + String.join( "/", names );
  }
}
