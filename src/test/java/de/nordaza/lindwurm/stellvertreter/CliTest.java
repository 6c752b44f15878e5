/*
 * Runs Cli in a child JVM inside a chosen working folder and checks its printed text: the usage,
 * and the --ishost answer for a plain folder and for a host.
 */
package de.nordaza.lindwurm.stellvertreter;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CliTest {

  /**
   * Starts the java of the running JDK with this test's class path, so the child loads the same
   * classes; stderr joins stdout, all output is read before waitFor so a full pipe cannot stall
   * the child, and any exit code but 0 fails the test.
   */
  private static String stv( Path dir, String... args ) throws Exception {
    List<String> command = new ArrayList<>( List.of( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
                                                     "-cp", System.getProperty( "java.class.path" ), Cli.class.getName() ) );
    command.addAll( List.of( args ) );
    Process stv = new ProcessBuilder( command ).directory( dir.toFile() ).redirectErrorStream( true ).start();
    String out = new String( stv.getInputStream().readAllBytes() );
    assertEquals( 0, stv.waitFor() );
    return out;
  }

  @Test
  void stvPrintsItsUsageAndTellsWhetherTheCurrentDirectoryIsAHost( @TempDir Path tmp ) throws Exception {
    assertTrue( stv( tmp ).contains( "stv --ishost" ) );
    assertTrue( stv( tmp, "--ishost" ).endsWith( " is not a stellvertreter host" ) );

    Path host = tmp.resolve( "host" );
    // Building and closing a file system here makes host a host on disk before the child looks at
    // it.
    StellvertreterBuilder.stellvertreter().host( host ).password( "a long password".toCharArray() ).build().close();
    assertTrue( stv( host, "--ishost" ).endsWith( " is a stellvertreter host" ) );
  }
}
