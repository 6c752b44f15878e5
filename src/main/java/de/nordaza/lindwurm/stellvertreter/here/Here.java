/*
 * Keeps a local store of file metadata and content below a root directory, with metadata for each
 * HereFile under META_ROOT and content under CONTENT_ROOT. Metadata reads take a read lock for
 * that file, and metadata updates go through updateLocked as a read-modify-write under its write
 * lock. When content is not held locally, ensureHere fetches it through ElsewhereAdmin. Content
 * writes and deletes report size changes to SpaceControl, and metadata changes are announced on
 * the EventHub. The constructor creates the root and then scans existing metadata on a background
 * thread.
 */
package de.nordaza.lindwurm.stellvertreter.here;

import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.lindwurm.stellvertreter.FM2;
import de.nordaza.lindwurm.stellvertreter.KryoProvider;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;
import de.nordaza.lindwurm.stellvertreter.elsewhere.EPersiRead;
import de.nordaza.lindwurm.stellvertreter.elsewhere.EPersiReadWrite;
import de.nordaza.lindwurm.stellvertreter.elsewhere.ElsewhereAdmin;
import de.nordaza.lindwurm.stellvertreter.elsewhere.EventHub;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.SPACE_CONTROL;

public class Here {

  /**
   * Directory names resolved against root; each HereFile maps to a path below both of them.
   */
  static final String META_ROOT = ".svmetaroot";
  static final String CONTENT_ROOT = ".svcontent";

  private final Path root;
  private final FMIO fmio;
  private final EventHub eventHub = new EventHub();
  /**
   * Static, so all Here instances share one lock per HereFile; entries are created lazily by
   * computeIfAbsent and this class does not remove them.
   */
  private static ConcurrentMap<HereFile, ReadWriteLock > locks =  new ConcurrentHashMap<>();

  private final ElsewhereAdmin elsewhereAdmin;
  private SpaceControl spaceControl;

  /**
   * The order matters: root must exist before ElsewhereAdmin and SpaceControl are built, and
   * spaceControl must be assigned before collectExistingFiles, whose thread calls it.
   */
  public Here(@Nonnull KryoProvider kp, @Nonnull Path root) {
    this.root = root;
    this.fmio = new FMIO( kp );
    try {
      Files.createDirectories( root );
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
    this.elsewhereAdmin = new ElsewhereAdmin( root, new ElsewhereRegistry(), this );
    this.spaceControl = new SpaceControl( this );
    collectExistingFiles();
  }

  /**
   * Runs on its own thread, so the constructor returns before the scan ends; each regular file
   * under META_ROOT counts its local content size, and every one is reported as potentially
   * modified, even without content.
   */
  private void collectExistingFiles() {
    new Thread( () -> {
      if ( Files.exists( root.resolve( META_ROOT ) ) ) {
        Filess.walk( root.resolve( META_ROOT ) ).forEach( f -> {
          if ( !Files.isDirectory( f ) ) {
            HereFile hf = HereFile.valueOf( f );
            Path content = getContentLocation( hf );
            if ( Files.exists( content ) ) {
              spaceControl.change( hf, Filess.size( content ) );
            }
            eventHub.potentiallyModified( hf );
          }
        } );
      }
    } ).start();
  }

  public boolean usedBefore() {
    return Files.exists( root.resolve( META_ROOT ) );
  }
  
  /**
   * True only when metadata exists and is not marked deleted; existsOrDid also counts deleted
   * entries, whose metadata is kept.
   */
  public boolean exists( HereFile file ) {
    Path herePath = getMetaLocation( file );

    return Files.exists( herePath ) && !getFileMeta( file ).deleted;
  }

  public boolean existsOrDid( HereFile file ) {
    Path herePath = getMetaLocation( file );

    return Files.exists( herePath );
  }
  
  /**
   * Empty when the parent is missing or deleted; findAny means that with several matching kids,
   * which one comes back is not fixed.
   */
  public Optional<HereFile> getChild( HereFile parent, Predicate<FM2> pred ) {
    if ( !exists( parent ) ) {
      return Optional.empty();
    }
    return getFileMeta( parent ).getKidsStream().filter( hf -> pred.test( getFileMeta( hf ) ) ).findAny();
  }

  /**
   * Draws random ids until one has no metadata file, so deleted entries also block reuse of their
   * id.
   */
  private HereFile newHereFile() {
    HereFile ret;
    do {
      ret = HereFile.newRandom();
    } while ( Files.exists( getMetaLocation( ret ) ) );

    return ret;
  }

  private Path getMetaLocation( HereFile hf ) {
    return hf.resolveFrom( root.resolve( META_ROOT ) );
  }

  private Path getContentLocation( HereFile hf ) {
    return hf.resolveFrom( root.resolve( CONTENT_ROOT ) );
  }

  /**
   * The read lock keeps this read from overlapping any metadata write made under the same file's
   * write lock.
   */
  public FM2 getFileMeta( HereFile hf ) {
    Lock read = locks.computeIfAbsent( hf, in -> new ReentrantReadWriteLock() ).readLock();
    read.lock();
    try {
      return fmio.read( getMetaLocation( hf ), read );
    } finally {
      read.unlock();
    }
  }

  public HereFile newMeta( String name, boolean isDir ) {
    HereFile newHF = newHereFile();
    newMetaInternal( newHF, name, isDir );

    return newHF;
  }

  /**
   * Checks the metadata file rather than exists(), so a deleted entry with the same id also
   * triggers IllegalArgumentException.
   */
  public void newMeta( HereFile newHF, String name, boolean isDir ) {
    if ( Files.exists( getMetaLocation( newHF ) ) ) {
      throw new IllegalArgumentException( "here already exists" );
    }
    newMetaInternal( newHF, name, isDir );
  }

  /**
   * The modified event fires after the write lock is released.
   */
  private void newMetaInternal( HereFile newHF, String name, boolean isDir ) {
    Lock write = locks.computeIfAbsent( newHF, in -> new ReentrantReadWriteLock() ).writeLock();
    write.lock();
    try {
      FM2 fm = new FM2( name, isDir );
      fmio.write( fm, getMetaLocation( newHF ), write );
    } finally {
      write.unlock();
    }
    eventHub.modified( newHF );
  }

  /**
   * Both must exist and not be deleted; only the parent's metadata changes.
   */
  public void addChild( HereFile parent, HereFile child ) {
    if ( !exists( parent )  || !exists( child ) ) {
      throw new IllegalArgumentException( "parent or child does not exist" );
    }

    updateLocked( parent, fm -> fm.addKid( child ) );
  }

  /**
   * Reading, updating and writing under one write lock keeps two concurrent updates to the same
   * file from overwriting each other's change.
   */
  private void updateLocked( HereFile hf, Consumer<FM2> update ) {
    Lock write = locks.computeIfAbsent( hf, in -> new ReentrantReadWriteLock() ).writeLock();

    write.lock();
    try {
      Path path = getMetaLocation( hf );
      FM2 fm = fmio.read( path, write );
      update.accept( fm );
      fmio.write( fm, path, write );
    } finally {
      write.unlock();
    }
  }

  /**
   * Each kid's metadata is read lazily as the stream is consumed.
   */
  public Stream<String> newKidsStream( HereFile hereFile ) {
    return getFileMeta( hereFile ).getKidsStream().map( id -> getFileMeta( id ).name );
  }

  /**
   * If ensureHere returns false, it has deleted the content, so opening the content path fails and
   * the IOException is rethrown unchecked.
   */
  public <T> T read( HereFile hf, Function<InputStream, T> reader ) {
    // An empty file has no content here; it reads as an empty stream.
    if ( ensureHere( hf ) && !contentExists( hf ) ) {
      return reader.apply( InputStream.nullInputStream() );
    }
    try (InputStream is = Files.newInputStream( getContentLocation( hf ) ) ) {
      return reader.apply( is );
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  /**
   * Returns true without fetching when content is already local or the metadata size is 0;
   * otherwise it asks ElsewhereAdmin for the current version, e.g. size 4096 and a false or
   * throwing get deletes the partial file and returns false.
   */
  public boolean ensureHere( HereFile hf ) {

    Path content = getContentLocation( hf );
    if ( Files.exists( content ) ) {
      return true;
    }

    FM2 fm = getFileMeta( hf );

    if ( fm.size == 0 ) {
      return true;
    }

    long currentVersion = fm.version;

    try {
      Files.createDirectories( content.getParent() );

      if ( elsewhereAdmin.get( hf, currentVersion, Filess.newOutputStream( content ) ) ) {

        return true;
      }
    } catch ( Exception ignore ) {
    }

    Filess.deleteIfExists( content );
    return false;
  }

  /**
   * Records only the size difference in SpaceControl, e.g. old 100 bytes and new 40 bytes give a
   * change of -60; metadata and events are left to the caller.
   */
  public void writeInternal( HereFile file, Consumer<OutputStream> writer ) {
    Path herePath = getContentLocation( file );
    long oldSize = Files.exists( herePath ) ? Filess.size( herePath ) : 0L;
    Filess.createDirectories( herePath.getParent() );
    try (OutputStream out = Files.newOutputStream( herePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE ) ) {
      writer.accept( out );
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
    spaceControl.change( file, Filess.size( herePath ) - oldSize );
  }

  /**
   * The size stored in metadata is the caller's value, not the measured file size; content is
   * written before metadata, and the event fires last.
   */
  public void write( HereFile file, long size, Consumer<OutputStream> writer ) {
    writeInternal( file, writer );
    updateLocked( file, fm -> fm.size = size );
    eventHub.modified( file );
  }

  public boolean contentExists( HereFile hereFile ) {
    return Files.exists( getContentLocation( hereFile ) );
  }

  // parent may be null
  public void delete( HereFile parent, HereFile kid ) {
    // The parent is detached first, then the kid is marked deleted but its metadata is kept, so
    // existsOrDid still holds, and then its local content is removed.
    if ( parent != null )  {
      updateLocked( parent, fm -> fm.removeKid( kid ) );
    }
    updateLocked( kid, fm -> fm.deleted = true );
    deleteHereOnly( kid );
    eventHub.modified( kid );
  }

  /**
   * Drops only the local content copy; metadata is kept, and the tally falls by the measured size;
   * when there is no content, nothing changes.
   */
  public void deleteHereOnly( HereFile here ) {
    Path local = getContentLocation( here );
    if ( Files.exists( local ) ) {
      long fullSize = Filess.size( local );
      Filess.deleteIfExists( local );
      spaceControl.delete( here, fullSize );
    }
  }

  /**
   * reads all values, changes them in the setter and writes them back, all under the write lock
   */
  public void setAttributes( HereFile hf, FMSetter setter ) {
    // After the update, SpaceControl re-sorts the file by its lastAccessTime, which it reads from
    // metadata again.
    updateLocked( hf, setter::apply );

    spaceControl.updateTime( hf );
  }

  public void changeElsewherePersi( HereFile hf, int idx, Consumer<EPersiReadWrite> change ) {
    // The change runs inside the write lock, and whatever it sets on fm is written back when it
    // returns.
    updateLocked( hf, fm -> change.accept( new EPersiReadWrite( idx, fm ) ) );
  }

  public EPersiRead readElsewherePersi( HereFile hf, int idx ) {
    // A view over metadata read once; later updates are not reflected in it.
    return new EPersiRead( idx, getFileMeta( hf ) );
  }

  public EventHub getEventHub() {
    return eventHub;
  }
  
  public ElsewhereAdmin getElsewhereAdmin() {
    return elsewhereAdmin;
  }

  public void config( Map<String, Object> env ) {
    // SPACE_CONTROL must be a Long if present. A negative value means unlimited; absence leaves
    // the limit unchanged.
    Long limit = (Long) env.get( SPACE_CONTROL );
    if ( limit != null ) {
      // Long.MAX_VALUE keeps hereSize below the limit in practice, so the eviction loop only
      // sleeps.
      if ( limit < 0 ) {
        spaceControl.setLimit( Long.MAX_VALUE );
      } else {
        spaceControl.setLimit( limit );
      }
    }
  }

  /**
   * Stops SpaceControl's loop and closes ElsewhereAdmin; the scan thread started by the
   * constructor is not stopped here.
   */
  public void close() {
    spaceControl.close();
    elsewhereAdmin.close();
  }

}
