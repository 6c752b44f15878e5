/*
 * Receives content changes, deletions, saves and accesses of local entries, each given as Local2.
 */
package de.nordaza.lindwurm.stellvertreter;

/**
 * What happens to a local entry.
 */
public interface LocalEventListener {

  void contentModified( Local2 file );

  void deleted( Local2 file );

  void saved( Local2 file );

  void accessed( Local2 file );
}
