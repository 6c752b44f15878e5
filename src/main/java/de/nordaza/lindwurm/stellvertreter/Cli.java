/*
 * Command-line entry point; only --ishost does work, printing whether the working directory holds
 * SALT_FILE, and every other argument ends in the usage text.
 */
package de.nordaza.lindwurm.stellvertreter;

import java.nio.file.Files;
import java.nio.file.Paths;

import static de.nordaza.lindwurm.stellvertreter.StellvertreterConstants.SALT_FILE;

public class Cli {

  public static void main ( final String[] args ) {
    // usage exits the JVM, so args[0] is never read from an empty array.
    if ( args.length < 1 ) {
      usage();
    }

    if ( args[0].equals( "--ishost" ) ) {
      System.out.print( Paths.get( "" ).toAbsolutePath() + ( Files.exists( Paths.get( SALT_FILE ) ) ? " is a stellvertreter host" : " is not a stellvertreter host" ) );
      System.exit( 0 );
    }

    if ( args[0].equals( "ls" ) ) {

    }

    if ( args[0].equals( "new" ) ) {

    }

    usage();
  }

  public static void usage () {
    System.out.println( "stv is the stellvertreter cli" );
    System.out.println( "stv --help      <this>" );
    System.out.println( "stv --ishost    is the current dir a stellvertreter host" );
    System.exit( 0 );
  }

}
