// Stand-in for the outside library de.nordaza.kleinod, written from its callers in this project.
package de.nordaza.kleinod.collection;

/**
 * A pair.
 */
public class P<A, B> {

  public final A i0;
  public final B i1;

  public P( A i0, B i1 ) {
    this.i0 = i0;
    this.i1 = i1;
  }
}
