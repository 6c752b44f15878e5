/*
 * Gives read access to one elsewhere's slot in a file's FM2 metadata, chosen by index; getId reads
 * that slot's id.
 */
package de.nordaza.lindwurm.stellvertreter.elsewhere;

import de.nordaza.lindwurm.stellvertreter.FM2;

/**
 * What a file's metadata keeps for the elsewhere at idx.
 */
public class EPersiRead {

  private final int idx;
  private final FM2 fm;

  public EPersiRead( int idx, FM2 fm ) {
    this.idx = idx;
    this.fm = fm;
  }

  /**
   * The id the elsewhere keeps the file under, null if none.
   */
  public String getId() {
    return fm.getId( idx );
  }
}
