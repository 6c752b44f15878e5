/*
 * Fans each local event out to every added listener, in the order they were added.
 */
package de.nordaza.lindwurm.stellvertreter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event on to all listeners added to it.
 */
public class EventHub implements LocalEventListener {

  /**
   * Copy-on-write, so add may run during a dispatch on another thread; each dispatch walks a
   * snapshot, and an exception from one listener stops delivery to the rest.
   */
  private final List<LocalEventListener> listeners = new CopyOnWriteArrayList<>();

  public void add( LocalEventListener listener ) {
    listeners.add( listener );
  }

  @Override
  public void contentModified( Local2 file ) {
    listeners.forEach( listener -> listener.contentModified( file ) );
  }

  @Override
  public void deleted( Local2 file ) {
    listeners.forEach( listener -> listener.deleted( file ) );
  }

  @Override
  public void saved( Local2 file ) {
    listeners.forEach( listener -> listener.saved( file ) );
  }

  @Override
  public void accessed( Local2 file ) {
    listeners.forEach( listener -> listener.accessed( file ) );
  }
}
