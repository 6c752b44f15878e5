// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

import de.nordaza.kleinod.text.Strings;
import de.nordaza.unchecked.Filess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host's elsewheres, each kept as a file .elsewhere<idx> in the host that holds its location.
 */
public class ElsewhereIO {

  private final Path host;
  private final List<Elsewhere> elsewheres = new CopyOnWriteArrayList<>();

  public ElsewhereIO( Path host, ElsewhereRegistry registry ) {
    this.host = host;
    for ( int idx = 0; Files.exists( file( idx ) ); idx++ ) {
      Elsewhere elsewhere = registry.valueOf( Strings.newString( Filess.readAllBytes( file( idx ) ) ) );
      elsewhere.setIdx( idx );
      elsewheres.add( elsewhere );
    }
  }

  /**
   * An elsewhere already listed for the same location is ignored.
   */
  public synchronized void add( Elsewhere elsewhere ) {
    if ( elsewheres.stream().anyMatch( els -> els.getLocation().equals( elsewhere.getLocation() ) ) ) {
      return;
    }
    elsewhere.setIdx( elsewheres.size() );
    Filess.write( file( elsewheres.size() ), Strings.getBytes( elsewhere.getLocation() ) );
    elsewheres.add( elsewhere );
  }

  public List<Elsewhere> getElsewheres() {
    return elsewheres;
  }

  private Path file( int idx ) {
    return host.resolve( ".elsewhere" + idx );
  }
}
