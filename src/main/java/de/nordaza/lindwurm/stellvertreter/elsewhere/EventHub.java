/*
 * Receives Here's reports of modified or possibly modified files and only logs them at debug
 * level, passing them on to nothing else.
 */
package de.nordaza.lindwurm.stellvertreter.elsewhere;

import com.esotericsoftware.minlog.Log;

import de.nordaza.lindwurm.stellvertreter.base.HereFile;

/**
 * Where Here tells of changes to its files.
 */
public class EventHub {

  public void modified( HereFile hf ) {
    Log.debug( "modified " + hf );
  }

  public void potentiallyModified( HereFile hf ) {
    Log.debug( "potentially modified " + hf );
  }
}
