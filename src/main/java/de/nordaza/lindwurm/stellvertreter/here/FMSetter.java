/*
 * Implementations edit the given FM2 in place; apply returns nothing.
 */
package de.nordaza.lindwurm.stellvertreter.here;

import de.nordaza.lindwurm.stellvertreter.FM2;

/**
 * Changes the values of a file's metadata.
 */
public interface FMSetter {

  void apply( FM2 fm );
}
