// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.log;

import com.esotericsoftware.minlog.Log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A minlog logger that hands every message on to SLF4J, by category.
 */
public class MinlogToSLF4J extends Log.Logger {

  @Override
  public void log( int level, String category, String message, Throwable ex ) {
    Logger logger = LoggerFactory.getLogger( category == null ? "minlog" : category );
    switch ( level ) {
      case Log.LEVEL_ERROR:
        logger.error( message, ex );
        break;
      case Log.LEVEL_WARN:
        logger.warn( message, ex );
        break;
      case Log.LEVEL_INFO:
        logger.info( message, ex );
        break;
      default:
        logger.debug( message, ex );
    }
  }
}
