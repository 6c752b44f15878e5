// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.thread;

import java.time.Duration;

public class Threads {

  /**
   * An interrupt only ends the sleep early.
   */
  public static void sleep( Duration duration ) {
    try {
      Thread.sleep( duration.toMillis() );
    } catch ( InterruptedException e ) {
      // the caller's loop decides whether to go on
    }
  }
}
