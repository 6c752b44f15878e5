// Stand-in for the outside library de.nordaza.lindwurm.eighty, written from its callers in this
// project.
package de.nordaza.lindwurm.eighty.close;

import java.io.Closeable;

public interface InformativeClosable extends Closeable {

  boolean isOpen();
}
