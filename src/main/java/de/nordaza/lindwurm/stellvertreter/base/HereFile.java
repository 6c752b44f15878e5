/*
 * Names an entry by a UUID and maps it to and from a location: resolveFrom nests one directory per
 * hyphen-separated part, and valueOf joins the last five path names back together.
 */
package de.nordaza.lindwurm.stellvertreter.base;

import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * An entry of a host, by its UUID. Its files lie one directory level per segment of the UUID.
 */
public class HereFile {

  private final UUID id;

  public HereFile( UUID id ) {
    this.id = id;
  }

  public static HereFile newRandom() {
    return new HereFile( UUID.randomUUID() );
  }

  /**
   * From the last five name elements of a metadata or content file.
   */
  public static HereFile valueOf( Path path ) {
    // The path needs at least five name elements, and they must join with hyphens into a valid
    // UUID; otherwise an IllegalArgumentException is thrown.
    int count = path.getNameCount();
    return new HereFile( UUID.fromString( IntStream.range( count - 5, count ).mapToObj( idx -> path.getName( idx ).toString() ).collect( Collectors.joining( "-" ) ) ) );
  }

  /**
   * Example: 123e4567-e89b-12d3-a456-426614174000 under root gives
   * root/123e4567/e89b/12d3/a456/426614174000.
   */
  public Path resolveFrom( Path root ) {
    Path ret = root;
    for ( String part : id.toString().split( "-" ) ) {
      ret = ret.resolve( part );
    }
    return ret;
  }

  public UUID getId() {
    return id;
  }

  @Override
  public boolean equals( Object o ) {
    return o instanceof HereFile && ( (HereFile) o ).id.equals( id );
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return "HereFile{" + id + '}';
  }
}
