/*
 * Tracks the total size of local content and evicts local copies when that total reaches the
 * limit. Files are ordered in a skip-list set by a snapshot of lastAccessTime kept in sortedBy,
 * oldest first. A background thread checks the total and asks ElsewhereAdmin to drop copies in
 * that order. Here reports sizes through change and delete, and accesses through updateTime.
 */
package de.nordaza.lindwurm.stellvertreter.here;

import de.nordaza.kleinod.thread.Threads;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

public class SpaceControl {

  private AtomicLong hereSize = new AtomicLong( 0 );
  private AtomicLong limit = new AtomicLong( Long.MAX_VALUE );
  /**
   * Eviction order; the comparator reads sortedBy, so lookups depend on the snapshot, not the
   * current metadata.
   */
  private final ConcurrentSkipListSet<HereFile> files;
  /**
   * The access time each file was sorted by, so that the set still finds it after its metadata
   * changed.
   */
  private final ConcurrentMap<HereFile, Long> sortedBy = new ConcurrentHashMap<>();
  private final Here here;
  private volatile boolean open = true;

  public SpaceControl( Here here ) {

    this.here = here;
    files = new ConcurrentSkipListSet<>( this::hereFileComparator );

    // The thread starts in the constructor; Here assigns elsewhereAdmin before building this, and
    // the loop calls it through here.
    control();
  }

  /**
   * Sorts by the lastAccessTime taken when the file was added, oldest first, with ties broken by id
   * string, so distinct files never compare equal.
   */
  private int hereFileComparator( HereFile x, HereFile y ) {
    // Files with no snapshot get Long.MIN_VALUE and sort first; for example, times 5 and 9 give
    // -1, and equal times fall back to the id strings.
    long ylast = sortedBy.getOrDefault( y, Long.MIN_VALUE );
    long xlast = sortedBy.getOrDefault( x, Long.MIN_VALUE );

    if ( xlast < ylast ) {
      return -1;
    }
    if ( xlast > ylast ) {
      return 1;
    }
    return x.getId().toString().compareTo( y.getId().toString() );
  }

  private void control() {
    new Thread( () -> {

      while ( open ) {


        // Below the limit, it re-checks once a second.
        if ( hereSize.get() < limit.get() ) {
          Threads.sleep( Duration.ofSeconds( 1 ) );
          continue;
        }


        // Walks oldest first and stops at the first file ElsewhereAdmin agrees to drop, then
        // re-checks the total at once; if none can be dropped, it waits 5 seconds.
        if ( !files.stream().filter( hf -> here.getElsewhereAdmin().deleteHereOnly( hf ) ).findFirst().isPresent() ) {
          Threads.sleep( Duration.ofSeconds( 5 ) );
        }
      }

    }).start();
  }

  /**
   * The delta may be negative; the file is re-sorted even when its size shrinks.
   */
  public void change( HereFile file, long sizeChange ) {
    addSorted( file );

    hereSize.addAndGet( sizeChange );
  }

  /**
   * Directories stay out of the eviction set unless change adds them.
   */
  public void updateTime( HereFile hf ) {
    if ( here.getFileMeta( hf ).isDir ) {
      return;
    }
    addSorted( hf );
  }

  /**
   * The removal must come before sortedBy is updated, because the set locates the element with the
   * old time; updating first would leave a stale entry.
   */
  private void addSorted( HereFile hf ) {
    files.remove( hf );
    sortedBy.put( hf, here.getFileMeta( hf ).lastAccessTime );
    files.add( hf );
  }

  public void setLimit( Long limit ) {
    this.limit.set( limit );
  }

  /**
   * The size drops only for tracked files, so an untracked file leaves the total unchanged.
   */
  public void delete( HereFile kid, long fullSize ) {

    if ( files.contains( kid ) ) {
      files.remove( kid );
      sortedBy.remove( kid );
      hereSize.addAndGet( -1L * fullSize );
    }
  }

  /**
   * The volatile flag lets the loop see the change; it exits after its current sleep or pass.
   */
  public void close() {
    open = false;
  }
}
