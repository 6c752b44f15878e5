/*
 * Keeps one Kryo-serialised metadata record per UUID for the files and directories of a host,
 * stored as a file under META_ROOT in directories made from the UUID segments. Static methods
 * read, create, change or remove records while holding that UUID's lock from a shared in-process
 * map, and changes run as read, modify, write through updateLocked. The lists ids and saved share
 * one host index, so setWritten, justSaved, deletedInElse and deletedInAll together track which
 * hosts hold a copy and whether it matches version.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.TaggedFieldSerializer;
import com.esotericsoftware.minlog.Log;

import de.nordaza.lindwurm.stellvertreter.base.HereFile;
import de.nordaza.lindwurm.stellvertreter.here.SaveState;
import de.nordaza.unchecked.Filess;
import de.nordaza.unchecked.Unchecked;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.META_ROOT;

public class FM2 {

  /**
   * Tag numbers identify each field in the stored bytes; changing or reusing one makes existing
   * records read into the wrong field.
   */
  @TaggedFieldSerializer.Tag( 0 )
  public String name;

  @TaggedFieldSerializer.Tag( 1 )
  public boolean deleted;
  @TaggedFieldSerializer.Tag( 2 )
  public long lastModifiedTime;
  @TaggedFieldSerializer.Tag( 3 )
  public long size;
  @TaggedFieldSerializer.Tag( 4 )
  public boolean isDir;
  @TaggedFieldSerializer.Tag( 5 )
  public long lastAccessTime;
  @TaggedFieldSerializer.Tag( 6 )
  public long creationTime;
  @TaggedFieldSerializer.Tag( 7 )
  public boolean pinned;
  /**
   * Raised by one on each setWritten; justSaved only marks a host saved when the caller's version
   * still equals this one.
   */
  @TaggedFieldSerializer.Tag( 8 )
  public long version;

  /**
   * the hosts ids
   */
  @TaggedFieldSerializer.Tag( 9 )
  public List<String> ids; // leere id == nicht existente datei
  /**
   * the saved state of each host
   */
  @TaggedFieldSerializer.Tag( 10 )
  public List<SaveState> saved;

  /**
   * children
   */
  @TaggedFieldSerializer.Tag( 11 )
  public List<UUID> kids;

  /**
   * One lock pair per UUID, shared by every method; it serialises access within this JVM only, not
   * between processes.
   */
  private static ConcurrentMap<UUID, ReadWriteLock> locks = new ConcurrentHashMap<>();

  /**
   * Returns a freshly read copy; changing it, as addKid or removeKid do, is not written back.
   */
  public static FM2 valueOf ( KryoProvider kp, Path root, UUID id ) {
    Lock read = locks.computeIfAbsent( id, in -> new ReentrantReadWriteLock() ).readLock();
    read.lock();

    try {
      return read( kp, root, id, read );
    } finally {
      read.unlock();
    }
  }

  private static FM2 read ( KryoProvider kp, Path root, UUID id, Lock lock ) {

    try ( InputStream stream = Files.newInputStream( getLocation( root, id ) ) ) {
      try ( Input input = new Input( stream ) ) {
        return kp.get().readObject( input, FM2.class );
      }
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }
  }

  private void write ( KryoProvider kp, Path root, UUID id, Lock lock ) {
    Path path = getLocation( root, id );
    // Creates the directories for the first four UUID segments before the file is opened.
    Filess.createDirectories( path.getParent() );

    // TRUNCATE_EXISTING drops the whole previous record, so bytes of a longer old record cannot
    // remain after the new one.
    try ( OutputStream stream = Files.newOutputStream( path, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING ) ) {
      try ( Output output = new Output( stream ) ) {
        kp.get().writeObject( output, this );
      }
    } catch ( IOException e ) {
      throw Unchecked.u( e );
    }

  }

  /**
   * one directory level per segment of the uuid
   */
  private static Path getLocation ( Path root, UUID id ) {
    // Example: 123e4567-e89b-12d3-a456-426614174000 maps to
    // META_ROOT/123e4567/e89b/12d3/a456/426614174000, with the last segment as the record file.
    Path ret = root.resolve( META_ROOT );
    String[] parts = id.toString().split( "-" );

    for ( String part : parts ) {
      ret = ret.resolve( part );
    }

    return ret;
  }

  public FM2 ( String name, boolean isDir ) {
    this.name = name;
    this.isDir = isDir;

    deleted = false;
    // All times are milliseconds since the epoch, taken in UTC.
    long now = FileTime.from( Clock.systemUTC().instant() ).toMillis();
    creationTime = now;
    lastAccessTime = now;
    lastModifiedTime = now;
    size = 0;

    version = 0;
    ids = new ArrayList<>();
    saved = new ArrayList<>();
    kids = new ArrayList<>();
  }

  /**
   * Overwrites any record already stored for this id.
   */
  public static void newFile ( KryoProvider kp, Path root, UUID id, String name ) {
    Lock write = locks.computeIfAbsent( id, in -> new ReentrantReadWriteLock() ).writeLock();
    write.lock();

    try {
      FM2 fm = new FM2( name, false );
      fm.write( kp, root, id, write );
    } finally {
      write.unlock();
    }
  }

  public static void newDir ( KryoProvider kp, Path root, UUID id, String name ) {
    Lock write = locks.computeIfAbsent( id, in -> new ReentrantReadWriteLock() ).writeLock();
    write.lock();

    try {
      FM2 fm = new FM2( name, true );
      fm.write( kp, root, id, write );
    } finally {
      write.unlock();
    }
  }

  public static void addChild ( KryoProvider kp, Path root, UUID parent, UUID child ) {
    updateLocked( kp, root, parent, fm -> fm.kids.add( child ) );
  }

  public static boolean exists ( Path hostRoot, UUID id ) {
    return Files.exists( getLocation( hostRoot, id ) );
  }

  /**
   * if missing create as directory
   */
  public static void ensure ( KryoProvider kp, Path hostRoot, UUID id, String name ) {
    // An existing record, whether file or directory, is left untouched.
    if ( Files.exists( getLocation( hostRoot, id ) ) ) {
      return;
    }
    newDir( kp, hostRoot, id, name );
  }

  public static void setTimes ( KryoProvider kp, Path root, UUID id, long lastModified, long lastAccessed, long created ) {
    updateLocked( kp, root, id, fm -> {
      // Zero means keep the stored value, so a time of exactly the epoch cannot be set.
      if ( lastModified != 0 ) {
        fm.lastModifiedTime = lastModified;
      }
      if ( lastAccessed != 0 ) {
        fm.lastAccessTime = lastAccessed;
      }
      if ( created != 0 ) {
        fm.creationTime = created;
      }
    } );
  }

  public static void delete ( KryoProvider kp, Path root, UUID parent, UUID child ) {
    // The parent loses the child first; the child record stays on disk with deleted set until
    // removeFinally removes it.
    updateLocked( kp, root, parent, fm -> fm.kids.remove( child ) );
    updateLocked( kp, root, child, fm -> fm.deleted = true );
  }

  /**
   * new version, every host needs saving again
   */
  public static void setWritten ( KryoProvider kp, Path root, UUID id, long size ) {
    updateLocked( kp, root, id, fm -> {
      long now = FileTime.from( Clock.systemUTC().instant() ).toMillis();
      fm.lastAccessTime = now;
      fm.lastModifiedTime = now;
      fm.size = size;
      fm.version += 1;

      // Only hosts already listed are reset; a host added later gets NEEDS_SAVING from the padding
      // in justSaved.
      for ( int idx = 0; idx < fm.saved.size(); idx++ ) {
        fm.saved.set( idx, SaveState.NEEDS_SAVING );
      }
    } );
  }

  public static void setRead ( KryoProvider kp, Path root, UUID id ) {
    updateLocked( kp, root, id, fm -> fm.lastAccessTime = FileTime.from( Clock.systemUTC().instant() ).toMillis() );
  }

  public String getId ( int idx ) {
    // Null both for an index past the list and for a host whose entry deletedInElse cleared.
    if ( ids.size() <= idx ) {
      return null;
    }
    return ids.get( idx );
  }

  /**
   * @param version     if the version differs the saved state is not updated
   */
  public static void justSaved ( KryoProvider kp, Path root, UUID id, long version, int idx, String elseId, Boolean consistent ) {
    // Pads ids and saved up to idx: with ids of size 1 and idx 3, nulls fill positions 1 to 3
    // before position 3 gets elseId; consistent is unboxed, so it must not be null.
    updateLocked( kp, root, id, fm -> {
      while ( fm.ids.size() <= idx ) fm.ids.add( null );
      fm.ids.set( idx, elseId );
      while ( fm.saved.size() <= idx ) fm.saved.add( SaveState.NEEDS_SAVING );
      // Example: the host saved version 4 but setWritten has since raised version to 5, so the
      // state stays NEEDS_SAVING and the file is saved again.
      if ( version == fm.version ) {
        fm.saved.set( idx, consistent ? SaveState.CONSISTENT : SaveState.SAVED );
      }
    } );
  }

  public static void deletedInElse ( KryoProvider kp, Path root, UUID id, int elseIdx ) {
    updateLocked( kp, root, id, fm -> {
      // An index past the list needs no change, as getId already returns null for it.
      if ( elseIdx < fm.ids.size() ) {
        fm.ids.set( elseIdx, null );
      }
    } );
  }

  public static void removeFinally ( KryoProvider kp, Path hostRoot, UUID id ) {
    Lock write = locks.computeIfAbsent( id, in -> new ReentrantReadWriteLock() ).writeLock();
    write.lock();

    try {
      Filess.deleteIfExists( getLocation( hostRoot, id ) );
      Log.info( "removing meta finally: " + getLocation( hostRoot, id ) );
    } finally {
      write.unlock();
    }
  }

  public static void move ( KryoProvider kryoProvider, Path hostRoot, UUID srcParent, UUID src, UUID tgtParent, String name ) {
    // Three separately locked steps: between the first and third, src is listed under neither
    // parent.
    updateLocked( kryoProvider, hostRoot, srcParent, fm -> fm.kids.remove( src ) );
    updateLocked( kryoProvider, hostRoot, src, fm -> fm.name = name );
    // src changed here
    updateLocked( kryoProvider, hostRoot, tgtParent, fm -> fm.kids.add( src ) );
  }

  private static void updateLocked ( KryoProvider kryoProvider, Path hostRoot, UUID id, Consumer<FM2> update ) {
    // Holding the write lock across read and write keeps two updates of the same id from
    // overwriting each other.
    Lock write = locks.computeIfAbsent( id, in -> new ReentrantReadWriteLock() ).writeLock();
    write.lock();

    try {
      FM2 fm = read( kryoProvider, hostRoot, id, write );
      update.accept( fm );
      fm.write( kryoProvider, hostRoot, id, write );
    } finally {
      write.unlock();
    }
  }

  public Stream<HereFile> getKidsStream () {
    return kids.stream().map( HereFile::new );
  }

  public void addKid ( HereFile kid ) {
    kids.add( kid.getId() );
  }

  public void removeKid ( HereFile kid ) {
    kids.remove( kid.getId() );
  }

  public boolean deletedInAll () {
    // With no host ids listed allMatch is true, so a deleted record that no host has saved counts
    // as deleted in all.
    return deleted && ids.stream().allMatch( id -> id == null );
  }


}
