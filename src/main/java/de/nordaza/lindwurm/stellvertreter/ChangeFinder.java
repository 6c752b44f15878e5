/*
 * Walks the local host tree once with a LocalWalker and reacts to each entry: metadata of entries
 * deleted on every host is removed for good, other missing entries are reported as deleted, and
 * existing local entries as modified and saved.
 */
package de.nordaza.lindwurm.stellvertreter;

import com.esotericsoftware.minlog.Log;

import java.nio.file.Path;

public class ChangeFinder {

  private final EventHub eventHub;
  private final LocalWalker localWalker;

  public ChangeFinder (KryoProvider kryo, EventHub eventHub, Path hostRoot) {
    this.eventHub = eventHub;
    localWalker = new LocalWalker( hostRoot, kryo );
  }

  public void go () {
    localWalker.go(
      () -> false,
      local -> {
        if ( !local.exists() ) {
          if ( local.isConsistentlyDeletedInAll() ) {
            local.removeFinally();
            Log.info( "completely removed " + local );
          } else {
            eventHub.deleted( local );
            Log.info( "found deleted file " + local );
          }
        } else {
          // Existing entries that are not local raise no event.
          if ( local.isLocal() ) {
            eventHub.contentModified( local );
            eventHub.saved( local );
          }
        }
      }
    );
  }

}
