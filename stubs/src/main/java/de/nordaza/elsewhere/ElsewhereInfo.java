// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

public interface ElsewhereInfo {

  /**
   * The place of this elsewhere in its host's list.
   */
  int getIdx();

  boolean offline();
}
