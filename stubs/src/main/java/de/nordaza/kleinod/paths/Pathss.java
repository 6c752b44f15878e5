// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.paths;

import de.nordaza.unchecked.Unchecked;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.util.Map;

public class Pathss {

  /**
   * The open file system for uri, else a new one made from env.
   */
  public static FileSystem getOrCreate( URI uri, Map<String, ?> env ) {
    try {
      return FileSystems.getFileSystem( uri );
    } catch ( FileSystemNotFoundException e ) {
      return Unchecked.u( () -> FileSystems.newFileSystem( uri, env ) );
    }
  }
}
