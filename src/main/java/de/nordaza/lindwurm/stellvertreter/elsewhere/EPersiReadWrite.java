/*
 * Adds nothing to EPersiRead but its constructor, so it reads exactly the same index and metadata.
 */
package de.nordaza.lindwurm.stellvertreter.elsewhere;

import de.nordaza.lindwurm.stellvertreter.FM2;

/**
 * EPersiRead on metadata that is written back after the change.
 */
public class EPersiReadWrite extends EPersiRead {

  public EPersiReadWrite( int idx, FM2 fm ) {
    super( idx, fm );
  }
}
