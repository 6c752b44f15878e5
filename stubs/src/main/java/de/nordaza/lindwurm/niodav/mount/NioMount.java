// Stand-in for the outside library de.nordaza.lindwurm.niodav, written from its callers in this
// project.
package de.nordaza.lindwurm.niodav.mount;

/**
 * A path published as a volume of the operating system.
 */
public interface NioMount {

  void mount();

  void umount();
}
