// Stand-in for the outside library de.nordaza.unchecked: java.nio.file.Files without checked
// exceptions, only the methods this project calls.
package de.nordaza.unchecked;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.stream.Stream;

import static de.nordaza.unchecked.Unchecked.u;

public class Filess {

  public static Path createDirectories( Path dir ) {
    return u( () -> Files.createDirectories( dir ) );
  }

  public static Path createDirectory( Path dir ) {
    return u( () -> Files.createDirectory( dir ) );
  }

  public static Path write( Path path, byte[] bytes, OpenOption... options ) {
    return u( () -> Files.write( path, bytes, options ) );
  }

  public static boolean deleteIfExists( Path path ) {
    return u( () -> Files.deleteIfExists( path ) );
  }

  public static Stream<Path> walk( Path start ) {
    return u( () -> Files.walk( start ) );
  }

  public static long size( Path path ) {
    return u( () -> Files.size( path ) );
  }

  public static OutputStream newOutputStream( Path path, OpenOption... options ) {
    return u( () -> Files.newOutputStream( path, options ) );
  }

  public static byte[] readAllBytes( Path path ) {
    return u( () -> Files.readAllBytes( path ) );
  }

  public static Stream<Path> list( Path dir ) {
    return u( () -> Files.list( dir ) );
  }
}
