// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.os;

public class OS {

  /**
   * macOS names itself "Mac OS X".
   */
  public boolean isOSX() {
    return System.getProperty( "os.name" ).contains( "OS X" );
  }
}
