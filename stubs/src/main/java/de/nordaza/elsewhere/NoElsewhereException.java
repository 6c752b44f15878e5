// Stand-in for the outside library de.nordaza.elsewhere, written from its callers in this project.
package de.nordaza.elsewhere;

public class NoElsewhereException extends RuntimeException {

  public NoElsewhereException( String message ) {
    super( message );
  }
}
