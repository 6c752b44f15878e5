/*
 * Serializes one FM2 per file with the Kryo instance that KryoProvider hands out; read streams the
 * path in, and write first creates the missing parent folders so that metadata can go into a new
 * folder.
 */
package de.nordaza.lindwurm.stellvertreter.here;

import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.nordaza.lindwurm.stellvertreter.FM2;
import de.nordaza.lindwurm.stellvertreter.KryoProvider;
import de.nordaza.unchecked.Filess;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;

import static de.nordaza.unchecked.Unchecked.u;

/**
 * Reads and writes metadata files with Kryo. Callers hold the lock of the file.
 */
public class FMIO {

  private final KryoProvider kp;

  public FMIO( KryoProvider kp ) {
    this.kp = kp;
  }

  public FM2 read( Path path, Lock lock ) {
    try ( Input input = new Input( u( () -> Files.newInputStream( path ) ) ) ) {
      return kp.get().readObject( input, FM2.class );
    }
  }

  public void write( FM2 fm, Path path, Lock lock ) {
    Filess.createDirectories( path.getParent() );
    try ( Output output = new Output( Filess.newOutputStream( path ) ) ) {
      // Closing the Output at the end of the try flushes its buffer into the file.
      kp.get().writeObject( output, fm );
    }
  }
}
