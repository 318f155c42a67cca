/*
 * Stand-in for the host SDK: a class-path directory named in rebel.xml.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {

  private final File dir;

  public RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  /** Every path under the directory belongs to the source. */
  public boolean acceptPath(String relPath) {
    return true;
  }

  public String toString() {
    return dir.getPath();
  }
}
