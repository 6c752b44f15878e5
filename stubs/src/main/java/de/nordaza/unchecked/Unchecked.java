// Stand-in for the outside library de.nordaza.unchecked, written from its callers in this project.
package de.nordaza.unchecked;

import java.io.IOException;
import java.io.UncheckedIOException;

public class Unchecked {

  public interface ThrowingSupplier<T> {
    T get() throws Exception;
  }

  /**
   * The unchecked exception to throw for e: an IOException becomes an UncheckedIOException.
   */
  public static RuntimeException u( Exception e ) {
    if ( e instanceof RuntimeException ) {
      return (RuntimeException) e;
    }
    if ( e instanceof IOException ) {
      return new UncheckedIOException( (IOException) e );
    }
    return new RuntimeException( e );
  }

  public static <T> T u( ThrowingSupplier<T> supplier ) {
    try {
      return supplier.get();
    } catch ( Exception e ) {
      throw u( e );
    }
  }
}
