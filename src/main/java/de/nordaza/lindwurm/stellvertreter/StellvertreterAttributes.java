/*
 * Carries an entry's attributes as a record whose accessors, such as fileKey, size and
 * isDirectory, also serve as the BasicFileAttributes methods.
 */
package de.nordaza.lindwurm.stellvertreter;

import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.UUID;

/**
 * The attributes of an entry: the basic ones, and whether its content is here, saved and
 * consistent elsewhere, with the elsewhere ids.
 */
public record StellvertreterAttributes( UUID fileKey, boolean isDirectory, FileTime lastModifiedTime, FileTime lastAccessTime,
                                        FileTime creationTime, long size, boolean pinned, boolean here, FileTime savedTime,
                                        boolean saved, boolean consistent, List<String> ids ) implements BasicFileAttributes {

  /**
   * Every entry that is not a directory counts as a regular file; symbolic links and other kinds
   * are never reported.
   */
  @Override
  public boolean isRegularFile() {
    return !isDirectory;
  }

  @Override
  public boolean isSymbolicLink() {
    return false;
  }

  @Override
  public boolean isOther() {
    return false;
  }
}
