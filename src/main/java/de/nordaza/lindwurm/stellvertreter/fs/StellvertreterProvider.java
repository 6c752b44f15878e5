/*
 * Registers the stellvertreter scheme and keeps at most one open StellvertreterFS per host
 * directory. newFileSystem builds and records one, getFileSystem finds it again, and the file
 * system removes itself through closed when it closes. All file operations are forwarded to the
 * file system that owns the given path.
 */
package de.nordaza.lindwurm.stellvertreter.fs;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.spi.FileSystemProvider;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The scheme stellvertreter: stellvertreter:<host file URI>!/ is the file system of that host.
 */
public class StellvertreterProvider extends FileSystemProvider {

  /**
   * Keyed by the absolute, normalized host path, so URIs that differ only by . or .. segments
   * share one entry.
   */
  private final Map<Path, StellvertreterFS> systems = new ConcurrentHashMap<>();

  @Override
  public String getScheme() {
    return "stellvertreter";
  }

  @Override
  public synchronized FileSystem newFileSystem( URI uri, Map<String, ?> env ) {
    Path host = host( uri );
    if ( systems.containsKey( host ) ) {
      throw new FileSystemAlreadyExistsException( uri.toString() );
    }
    StellvertreterFS fs = new StellvertreterFS( this, host, env );
    systems.put( host, fs );
    return fs;
  }

  @Override
  public FileSystem getFileSystem( URI uri ) {
    StellvertreterFS fs = systems.get( host( uri ) );
    if ( fs == null ) {
      throw new FileSystemNotFoundException( uri.toString() );
    }
    return fs;
  }

  /**
   * Called from StellvertreterFS.close; afterwards newFileSystem may open the host again.
   */
  void closed( Path host ) {
    systems.remove( host );
  }

  private static Path host( URI uri ) {
    String hostUri = uri.getRawSchemeSpecificPart();
    return Paths.get( URI.create( hostUri.substring( 0, hostUri.lastIndexOf( "!/" ) ) ) ).toAbsolutePath().normalize();
  }

  private static StellvertreterFS fs( Path path ) {
    // A path of another file system makes the cast throw ClassCastException.
    return (StellvertreterFS) path.getFileSystem();
  }

  @Override
  public Path getPath( URI uri ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public SeekableByteChannel newByteChannel( Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs ) throws IOException {
    // The file attributes are not passed on.
    return fs( path ).newByteChannel( path, options );
  }

  @Override
  public DirectoryStream<Path> newDirectoryStream( Path dir, DirectoryStream.Filter<? super Path> filter ) throws IOException {
    return fs( dir ).newDirectoryStream( dir, filter );
  }

  @Override
  public void createDirectory( Path dir, FileAttribute<?>... attrs ) throws IOException {
    // As in newByteChannel, attrs are dropped.
    fs( dir ).createDirectory( dir );
  }

  @Override
  public void delete( Path path ) throws IOException {
    fs( path ).delete( path );
  }

  @Override
  public void copy( Path source, Path target, CopyOption... options ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void move( Path source, Path target, CopyOption... options ) throws IOException {
    fs( source ).move( source, target, options );
  }

  @Override
  public boolean isSameFile( Path path, Path path2 ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isHidden( Path path ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public FileStore getFileStore( Path path ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void checkAccess( Path path, AccessMode... modes ) throws IOException {
    // Checks only that the entry exists; the access modes are not looked at.
    fs( path ).existing( path );
  }

  @Override
  public <V extends FileAttributeView> V getFileAttributeView( Path path, Class<V> type, LinkOption... options ) {
    // LinkOptions are not passed on; entries never report symbolic links.
    return fs( path ).getFileAttributeView( path, type );
  }

  @Override
  public <A extends BasicFileAttributes> A readAttributes( Path path, Class<A> type, LinkOption... options ) throws IOException {
    return fs( path ).readAttributes( path, type );
  }

  @Override
  public Map<String, Object> readAttributes( Path path, String attributes, LinkOption... options ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setAttribute( Path path, String attribute, Object value, LinkOption... options ) {
    throw new UnsupportedOperationException();
  }
}
