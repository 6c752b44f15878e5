// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

import java.nio.file.Paths;

/**
 * Makes an elsewhere again from the location a host has listed.
 */
public class ElsewhereRegistry {

  public Elsewhere valueOf( String location ) {
    return new FSElsewhere( Paths.get( location ) );
  }
}
