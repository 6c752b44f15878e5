/*
 * Loads a host's elsewheres once through ElsewhereIO and lets Here fetch content back from them or
 * drop local copies.
 */
package de.nordaza.lindwurm.stellvertreter.elsewhere;

import de.nordaza.elsewhere.Elsewhere;
import de.nordaza.elsewhere.ElsewhereIO;
import de.nordaza.elsewhere.ElsewhereRegistry;
import de.nordaza.lindwurm.stellvertreter.base.HereFile;
import de.nordaza.lindwurm.stellvertreter.here.Here;
import de.nordaza.lindwurm.stellvertreter.here.SaveState;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.List;

/**
 * The elsewheres of a host, as Here uses them: to fetch content back and to let go of local
 * copies. After close it does neither.
 */
public class ElsewhereAdmin {

  private final Here here;
  /**
   * Volatile so that the empty list set by close is seen by other threads; a get that is already
   * looping keeps the list it started with.
   */
  private volatile List<Elsewhere> elsewheres;

  public ElsewhereAdmin( Path root, ElsewhereRegistry registry, Here here ) {
    this.here = here;
    this.elsewheres = new ElsewhereIO( root, registry ).getElsewheres();
  }

  /**
   * Writes the content from the first online elsewhere that holds the file to out, then closes
   * out.
   */
  public boolean get( HereFile hf, long version, OutputStream out ) throws IOException {
    try ( OutputStream o = out ) {
      // Elsewheres are tried in list order; one that holds the file but is offline is skipped, not
      // waited for.
      for ( Elsewhere els : elsewheres ) {
        String id = here.readElsewherePersi( hf, els.getIdx() ).getId();
        if ( id != null && !els.offline() ) {
          els.get( id, version, o );
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Drops the local copy only when an elsewhere holds it consistently.
   */
  public boolean deleteHereOnly( HereFile hf ) {
    List<SaveState> saved = here.getFileMeta( hf ).saved;
    // An elsewhere whose index lies past the recorded states counts as unsaved. For example, saved
    // [CONSISTENT] with elsewheres 0 and 1 matches through elsewhere 0. After close nothing
    // matches, and false is returned.
    if ( elsewheres.stream().noneMatch( els -> els.getIdx() < saved.size() && saved.get( els.getIdx() ) == SaveState.CONSISTENT ) ) {
      return false;
    }
    here.deleteHereOnly( hf );
    return true;
  }

  public void close() {
    elsewheres = List.of();
  }
}
