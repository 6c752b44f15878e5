/*
 * Implements one host's file system over Local2 metadata entries and Here's encrypted content
 * store. The constructor prepares the host in order: salt and password hash files, key, root
 * entry, controllers on one EventHub, Here, then the clear directory. Calls forwarded by
 * StellvertreterProvider resolve their path to a Local2 and either change metadata directly or,
 * for content, hand out a channel on a temporary copy that is encrypted and stored when the
 * channel closes, after which the hub is told. close, also run by a shutdown hook, undoes the
 * registration with the provider.
 */
package de.nordaza.lindwurm.stellvertreter.fs;

import com.esotericsoftware.minlog.Log;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.lindwurm.eighty.close.InformativeClosable;
import de.nordaza.lindwurm.eighty.path.EightyPath;
import de.nordaza.lindwurm.stellvertreter.ChangeFinder;
import de.nordaza.lindwurm.stellvertreter.CopyEncrypted;
import de.nordaza.lindwurm.stellvertreter.DeEnc;
import de.nordaza.lindwurm.stellvertreter.ElsewhereController;
import de.nordaza.lindwurm.stellvertreter.EventHub;
import de.nordaza.lindwurm.stellvertreter.KryoProvider;
import de.nordaza.lindwurm.stellvertreter.Local2;
import de.nordaza.lindwurm.stellvertreter.LocalEventListener;
import de.nordaza.lindwurm.stellvertreter.NewElsewhereController;
import de.nordaza.lindwurm.stellvertreter.NoDuplicates;
import de.nordaza.lindwurm.stellvertreter.PasswordHash;
import de.nordaza.lindwurm.stellvertreter.SaveWorker;
import de.nordaza.lindwurm.stellvertreter.StdElsewhereController;
import de.nordaza.lindwurm.stellvertreter.Stellvertreter;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;
import de.nordaza.lindwurm.stellvertreter.here.Here;
import de.nordaza.unchecked.Filess;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ADD_SAVE_WORKER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.CLEAR;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ELSEWHERE;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.ELSEWHERE_CONTROLLER;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.FIND_AND_SAVE_LEFT_OVERS;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.PASSWORD;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.PASSWORD_FILE;
import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.SALT_FILE;
import static de.nordaza.unchecked.Unchecked.u;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

/**
 * The file system of one host: entries through Local2, contents encrypted in Here, saved to the
 * host's elsewheres by one NewElsewhereController each, and through the builder's
 * ElsewhereController, if any, by a SaveWorker. Work is done on clear copies in the clear
 * directory.
 */
public class StellvertreterFS extends FileSystem {

  private final StellvertreterProvider provider;
  private final Path host;
  private final Path clear;
  /**
   * Shared with Here, ChangeFinder and the Local2 lookups, so all of them serialize with the same
   * per-thread Kryo setup.
   */
  private final KryoProvider kp = new KryoProvider();
  /**
   * Holds the key derived from the password and salt; content copies are encrypted and decrypted
   * with it, and it is passed to the Local2 lookups here.
   */
  private final CopyEncrypted ce;
  private final Here here;
  private final EventHub hub = new EventHub();
  private final List<InformativeClosable> controllers = new ArrayList<>();
  private volatile boolean open = true;

  StellvertreterFS( StellvertreterProvider provider, Path host, Map<String, ?> env ) {
    this.provider = provider;
    this.host = host;

    // env must carry the password as a char[] under PASSWORD; any other type fails the cast.
    char[] password = (char[]) env.get( PASSWORD );
    // The salt is written only on a host's first open and read back on every open, so one password
    // always derives the same key; with a new salt, content encrypted before would not decrypt.
    if ( !Files.exists( host.resolve( SALT_FILE ) ) ) {
      Filess.write( host.resolve( SALT_FILE ), new SecureRandom().generateSeed( 8 ) );
    }
    if ( !Files.exists( host.resolve( PASSWORD_FILE ) ) ) {
      Filess.write( host.resolve( PASSWORD_FILE ), new PasswordHash().hash( password ) );
    }
    ce = new CopyEncrypted( new DeEnc( password, Filess.readAllBytes( host.resolve( SALT_FILE ) ) ) );
    Local2.ensureRoot( kp, ce, host );

    StdElsewhereController elsewheres = new StdElsewhereController( host, new ElsewhereRegistry() );
    // An elsewhere given in env is added to those StdElsewhereController has for the host.
    if ( env.get( ELSEWHERE ) != null ) {
      elsewheres.add( (Elsewhere) env.get( ELSEWHERE ) );
    }

    here = new Here( kp, host );
    here.config( new HashMap<>( env ) );

    // Boolean.TRUE.equals leaves the workers off when the key is absent, null, false or not a
    // Boolean; ELSEWHERE_CONTROLLER is looked at only inside this branch.
    if ( Boolean.TRUE.equals( env.get( ADD_SAVE_WORKER ) ) ) {
      for ( Elsewhere els : elsewheres.getElsewheres() ) {
        // Each elsewhere gets a controller that listens on the hub and is kept for close.
        NewElsewhereController controller = new NewElsewhereController( hub, els );
        hub.add( controller );
        controllers.add( controller );
      }
      ElsewhereController given = (ElsewhereController) env.get( ELSEWHERE_CONTROLLER );
      if ( given != null ) {
        // a controller of the builder's: it hears of changes and deletions, a SaveWorker saves
        hub.add( new LocalEventListener() {

          @Override
          public void contentModified( Local2 file ) {
            given.changed( file );
          }

          @Override
          public void deleted( Local2 file ) {
            given.delete( file );
          }

          @Override
          public void saved( Local2 file ) {
          }

          @Override
          public void accessed( Local2 file ) {
          }
        } );
        // The worker starts at once and is stopped with the other controllers in close.
        SaveWorker worker = new SaveWorker( given );
        worker.go();
        controllers.add( worker );
      }
    }
    // Comes after every listener has been added to the hub that ChangeFinder is given, so events
    // it sends there reach all of them.
    if ( Boolean.TRUE.equals( env.get( FIND_AND_SAVE_LEFT_OVERS ) ) ) {
      new ChangeFinder( kp, hub, host ).go();
    }

    // Every clear copy and encrypted temporary file is made in this directory; without CLEAR, a
    // new temporary directory prefixed stellvertreter is used.
    clear = env.get( CLEAR ) != null ? (Path) env.get( CLEAR ) : u( () -> Files.createTempDirectory( "stellvertreter" ) );
    // Marks the host as running until close calls NoDuplicates.closing; running asks the same
    // record.
    NoDuplicates.starting( host );
    // The hook makes close run at JVM exit; the open flag turns a second close into a no-op.
    Runtime.getRuntime().addShutdownHook( new Thread( this::close ) );
  }

  public static boolean running( Path host ) {
    return NoDuplicates.runs( host );
  }

  public static boolean isHost( Path host ) {
    return Stellvertreter.isHost( host );
  }

  /**
   * Only EightyPath paths are accepted; normalizing turns /a/./b/../c into /a/c before the lookup.
   */
  private static EightyPath abs( Path path ) {
    return (EightyPath) path.toAbsolutePath().normalize();
  }

  /**
   * Unwraps the UncheckedIOException of Local2.get, so callers see the IOException inside it.
   */
  private Local2 local( Path path ) throws IOException {
    try {
      return Local2.get( kp, ce, host, abs( path ) );
    } catch ( UncheckedIOException e ) {
      // a missing ancestor
      throw e.getCause();
    }
  }

  Local2 existing( Path path ) throws IOException {
    Local2 local = local( path );
    if ( !local.exists() ) {
      throw new NoSuchFileException( path.toString() );
    }
    return local;
  }

  /**
   * Requires the parent to exist and to be a directory, as needed before creating an entry inside
   * it.
   */
  private Local2 parentDir( EightyPath path ) throws IOException {
    Local2 parent = existing( path.getParent() );
    if ( !parent.getAttributes().isDirectory() ) {
      throw new NotDirectoryException( path.getParent().toString() );
    }
    return parent;
  }

  SeekableByteChannel newByteChannel( Path path, Set<? extends OpenOption> options ) throws IOException {
    EightyPath abs = abs( path );
    Local2 local = local( abs );
    boolean exists = local.exists();
    if ( exists && local.getAttributes().isDirectory() ) {
      throw new FileSystemException( path + " is a directory" );
    }
    HereFile hf = HereFile.valueOf( local.getContentPath() );

    // Without WRITE or APPEND the channel is read-only: the content is decrypted to a clear copy,
    // the entry is marked read and the hub told, and closing deletes the copy without storing
    // anything.
    if ( !options.contains( WRITE ) && !options.contains( APPEND ) ) {
      if ( !exists ) {
        throw new NoSuchFileException( path.toString() );
      }
      Path clearCopy = decrypted( local, hf );
      local.setRead();
      hub.accessed( local );
      return channel( FileChannel.open( clearCopy, READ ), () -> Files.delete( clearCopy ) );
    }

    // CREATE_NEW fails on an existing entry even together with CREATE; a missing entry needs
    // CREATE or CREATE_NEW.
    if ( exists && options.contains( CREATE_NEW ) ) {
      throw new FileAlreadyExistsException( path.toString() );
    }
    if ( !exists && !options.contains( CREATE ) && !options.contains( CREATE_NEW ) ) {
      throw new NoSuchFileException( path.toString() );
    }
    // The entry is created now; its content is stored only when the channel closes.
    if ( !exists ) {
      parentDir( abs );
      local.createFileIfNotExists( abs );
    }
    // Starting from the decrypted content keeps old bytes: writing 3 bytes at position 0 of a
    // 10-byte file leaves 10 bytes with the first 3 replaced. With TRUNCATE_EXISTING, or for a new
    // entry, the copy starts empty and 3 bytes result.
    Path clearCopy = exists && !options.contains( TRUNCATE_EXISTING ) ? decrypted( local, hf ) : Files.createTempFile( clear, "sv", null );
    Set<OpenOption> clearOptions = new HashSet<>( options );
    // The clear copy already exists, created above, so CREATE_NEW would make the open fail; the
    // other options apply unchanged.
    clearOptions.remove( CREATE_NEW );

    // On close: encrypt the clear copy into a second temporary file, store it through Here, record
    // the size, notify the hub, then delete both files; the size is set before contentModified, so
    // listeners see the new size.
    return channel( FileChannel.open( clearCopy, clearOptions ), () -> {
      Path encrypted = Files.createTempFile( clear, "sv", null );
      ce.copyEncrypt( clearCopy, encrypted );
      // through Here, so that its space control counts the bytes
      here.writeInternal( hf, out -> u( () -> Files.copy( encrypted, out ) ) );
      // The size is the clear length, not the encrypted one, and it is taken before the clear copy
      // is deleted.
      local.setWritten( Files.size( clearCopy ) );
      hub.contentModified( local );
      Files.delete( encrypted );
      Files.delete( clearCopy );
    } );
  }

  /**
   * A clear copy of the content, fetched back from an elsewhere if it is not here.
   */
  private Path decrypted( Local2 local, HereFile hf ) throws IOException {
    if ( !here.ensureHere( hf ) ) {
      throw new IOException( "content of " + local + " is neither here nor elsewhere" );
    }
    Path clearCopy = Files.createTempFile( clear, "sv", null );
    // An entry with no content file yet, such as one just created, yields an empty clear copy
    // rather than an error.
    if ( here.contentExists( hf ) ) {
      ce.copyDecrypt( local.getContentPath(), clearCopy );
    }
    return clearCopy;
  }

  /**
   * Like Runnable but allowed to throw IOException, for the action run when a channel closes.
   */
  private interface Closing {
    void run() throws IOException;
  }

  private static SeekableByteChannel channel( FileChannel channel, Closing closing ) {
    return new SeekableByteChannel() {

      @Override
      public int read( ByteBuffer dst ) throws IOException {
        return channel.read( dst );
      }

      @Override
      public int write( ByteBuffer src ) throws IOException {
        return channel.write( src );
      }

      @Override
      public long position() throws IOException {
        return channel.position();
      }

      @Override
      public SeekableByteChannel position( long newPosition ) throws IOException {
        channel.position( newPosition );
        return this;
      }

      @Override
      public long size() throws IOException {
        return channel.size();
      }

      @Override
      public SeekableByteChannel truncate( long size ) throws IOException {
        channel.truncate( size );
        return this;
      }

      @Override
      public boolean isOpen() {
        return channel.isOpen();
      }

      @Override
      public void close() throws IOException {
        // Only the first close runs the closing action, so a second close neither stores nor
        // deletes again; if the action throws, the channel is already closed and the action is not
        // retried.
        if ( channel.isOpen() ) {
          channel.close();
          closing.run();
        }
      }
    };
  }

  DirectoryStream<Path> newDirectoryStream( Path dir, DirectoryStream.Filter<? super Path> filter ) throws IOException {
    Local2 local = existing( dir );
    if ( !local.getAttributes().isDirectory() ) {
      throw new NotDirectoryException( dir.toString() );
    }
    // Children are read, named and filtered once, when the stream opens; later changes are not
    // seen by it.
    List<Path> kids = new ArrayList<>();
    for ( UUID kid : local.getKids() ) {
      Path path = dir.resolve( new Local2( kid, kp, ce, host ).getClearName() );
      if ( filter.accept( path ) ) {
        kids.add( path );
      }
    }
    return new DirectoryStream<>() {

      @Override
      public Iterator<Path> iterator() {
        return kids.iterator();
      }

      @Override
      public void close() {
        kids.clear();
      }
    };
  }

  void createDirectory( Path dir ) throws IOException {
    EightyPath abs = abs( dir );
    Local2 local = local( abs );
    if ( local.exists() ) {
      throw new FileAlreadyExistsException( dir.toString() );
    }
    parentDir( abs );
    local.createDir( abs );
  }

  void delete( Path path ) throws IOException {
    EightyPath abs = abs( path );
    Local2 local = existing( abs );
    // A directory with children is refused, and the entry stays untouched.
    if ( !local.getKids().isEmpty() ) {
      throw new DirectoryNotEmptyException( path.toString() );
    }
    // The metadata entry goes first, then the local content; local was read before this, so it
    // still names the content path and is what the deleted listeners get.
    Local2.delete( kp, ce, host, abs );
    here.deleteHereOnly( HereFile.valueOf( local.getContentPath() ) );
    hub.deleted( local );
  }

  void move( Path source, Path target, CopyOption... options ) throws IOException {
    EightyPath src = abs( source );
    EightyPath tgt = abs( target );
    Local2 moved = existing( src );
    // An existing target needs REPLACE_EXISTING and is removed through delete, so a non-empty
    // target directory fails and listeners hear of the deletion; other copy options are not looked
    // at.
    if ( local( tgt ).exists() ) {
      if ( !List.of( options ).contains( StandardCopyOption.REPLACE_EXISTING ) ) {
        throw new FileAlreadyExistsException( target.toString() );
      }
      delete( tgt );
    }
    Local2.move( kp, ce, host, local( src.getParent() ), moved, parentDir( tgt ), src, tgt );
  }

  <A extends BasicFileAttributes> A readAttributes( Path path, Class<A> type ) throws IOException {
    // Requesting a type that the entry's attributes do not implement throws
    // UnsupportedOperationException; BasicFileAttributes always works.
    BasicFileAttributes attributes = existing( path ).getAttributes();
    if ( !type.isInstance( attributes ) ) {
      throw new UnsupportedOperationException( type.getName() );
    }
    return type.cast( attributes );
  }

  <V extends FileAttributeView> V getFileAttributeView( Path path, Class<V> type ) {
    // Only the basic view is offered; null for any other type follows the FileSystemProvider
    // contract.
    if ( type != BasicFileAttributeView.class ) {
      return null;
    }
    // The view looks the entry up on every call, so a view for a missing path fails only when
    // used.
    return type.cast( new BasicFileAttributeView() {

      @Override
      public String name() {
        return "basic";
      }

      @Override
      public BasicFileAttributes readAttributes() throws IOException {
        return StellvertreterFS.this.readAttributes( path, BasicFileAttributes.class );
      }

      @Override
      public void setTimes( FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime ) throws IOException {
        existing( path ).setTimes( lastModifiedTime, lastAccessTime, createTime );
      }
    } );
  }

  /**
   * Stops the save workers and Here, and marks the host as no longer running.
   */
  @Override
  public synchronized void close() {
    if ( !open ) {
      return;
    }
    // Cleared before the steps, so a second call returns at once even if a step throws.
    open = false;
    controllers.forEach( controller -> u( () -> {
      controller.close();
      return controller;
    } ) );
    here.close();
    NoDuplicates.closing( host );
    provider.closed( host );
    Log.info( "closed " + host );
  }

  @Override
  public FileSystemProvider provider() {
    return provider;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  @Override
  public String getSeparator() {
    return "/";
  }

  @Override
  public Iterable<Path> getRootDirectories() {
    return List.of( getPath( "/" ) );
  }

  @Override
  public Path getPath( String first, String... more ) {
    return new EightyPath( this, more.length == 0 ? first : first + "/" + String.join( "/", more ) );
  }

  @Override
  public Iterable<FileStore> getFileStores() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<String> supportedFileAttributeViews() {
    throw new UnsupportedOperationException();
  }

  @Override
  public PathMatcher getPathMatcher( String syntaxAndPattern ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public UserPrincipalLookupService getUserPrincipalLookupService() {
    throw new UnsupportedOperationException();
  }

  @Override
  public WatchService newWatchService() {
    throw new UnsupportedOperationException();
  }
}
