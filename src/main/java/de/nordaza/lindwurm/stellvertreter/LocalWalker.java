/*
 * Builds a Local2 from every regular file under the host's metadata root and hands each one to a
 * callback.
 */
package de.nordaza.lindwurm.stellvertreter;

import de.nordaza.unchecked.Filess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.META_ROOT;

/**
 * Visits every metadata file of a host.
 */
public class LocalWalker {

  private final Path host;
  private final KryoProvider kp;

  public LocalWalker( Path host, KryoProvider kp ) {
    this.host = host;
    this.kp = kp;
  }

  /**
   * Hands each entry to each until stop answers true.
   */
  public void go( BooleanSupplier stop, Consumer<Local2> each ) {
    // Without a metadata root there are no entries, and nothing is handed on.
    if ( !Files.exists( host.resolve( META_ROOT ) ) ) {
      return;
    }
    try ( Stream<Path> metas = Filess.walk( host.resolve( META_ROOT ) ) ) {
      Iterator<Path> it = metas.filter( Files::isRegularFile ).iterator();
      // stop is asked before each entry, so a stop that answers true at once hands on nothing.
      while ( it.hasNext() && !stop.getAsBoolean() ) {
        each.accept( new Local2( it.next(), kp, null, host ) );
      }
    }
  }
}
