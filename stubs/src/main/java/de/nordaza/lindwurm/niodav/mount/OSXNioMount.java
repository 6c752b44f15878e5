// Stand-in for the outside library de.nordaza.lindwurm.niodav, written from its callers in this
// project: mounts through WebDAV with the macOS commands mount_webdav and umount.
package de.nordaza.lindwurm.niodav.mount;

import de.nordaza.lindwurm.niodav.NioDavServer;
import de.nordaza.unchecked.Filess;

import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import static de.nordaza.unchecked.Unchecked.u;

public class OSXNioMount implements NioMount {

  private final Path root;
  private final String volume;
  private NioDavServer server;

  public OSXNioMount( Path root, String volume ) {
    this.root = root;
    this.volume = volume;
  }

  /**
   * Serves root on the first free port from 12000 and mounts it at /Volumes/volume.
   */
  @Override
  public void mount() {
    for ( int port = 12000; server == null; port++ ) {
      try {
        server = new NioDavServer( root, port ).start();
      } catch ( UncheckedIOException e ) {
        // port in use
      }
    }
    Filess.createDirectory( Paths.get( "/Volumes/" + volume ) );
    run( "mount_webdav", "-v", volume, "http://localhost:" + server.getPort(), "/Volumes/" + volume );
  }

  @Override
  public void umount() {
    run( "umount", "/Volumes/" + volume );
    server.stop();
  }

  private static void run( String... command ) {
    u( () -> new ProcessBuilder( command ).inheritIO().start().waitFor() );
  }
}
