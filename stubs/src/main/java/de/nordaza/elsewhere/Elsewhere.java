// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

import de.nordaza.kleinod.collection.P;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A place that keeps copies of a host's contents under ids of its own.
 */
public abstract class Elsewhere implements ElsewhereInfo {

  private int idx;

  @Override
  public int getIdx() {
    return idx;
  }

  void setIdx( int idx ) {
    this.idx = idx;
  }

  /**
   * Where the copies are; two elsewheres with one location are the same.
   */
  public abstract String getLocation();

  /**
   * Stores in under id, or under a new id when id is null.
   *
   * @return the id and whether the stored copy is consistent
   */
  public abstract P<String, Boolean> put( String id, long version, InputStream in, long size );

  public abstract void get( String id, long version, OutputStream out );

  public abstract void remove( String id );
}
