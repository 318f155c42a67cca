/*
 * Filters file names so that each path relative to its root is accepted once, even when it comes
 * from different roots.
 */
package org.zeroturnaround.javarebel.jboss.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MultiRootUniqueFileFilter {

  private final HashSet scannedFiles = new HashSet();

  /**
   * Roots are kept absolute with forward slashes so prefix checks work on any platform.
   */
  private List rootFilenames = new ArrayList();

  public MultiRootUniqueFileFilter(File[] rootFiles) {
    setRootFiles(rootFiles);
  }

  /**
   * Appends to the existing roots rather than replacing them.
   */
  public void setRootFiles(File[] rootFiles){

    for (int i = 0; i < rootFiles.length; i++) {
      rootFilenames.add(rootFiles[i].getAbsolutePath().toString().replace('\\', '/'));
    }
  }

  // strips the first matching root prefix so files are compared relative to their root
  public String getLocalComparableFileName(String filename){

    String xpFilename = filename.replace('\\', '/');

    for (Iterator iter = rootFilenames.iterator(); iter.hasNext();) {
      String rootFilename = (String) iter.next();

      // Only the first root in insertion order that matches is stripped.
      if (xpFilename.startsWith(rootFilename)){
        xpFilename = xpFilename.substring(rootFilename.length());
        break;

      }
    }

    //remove beginning slashes
    while (xpFilename.startsWith("/"))
      xpFilename = xpFilename.substring(1);

    return xpFilename;
  }

  public boolean accept(String filename) {

    // With roots "/x" and "/y", "/x/a/B.class" and "/y/a/B.class" both become "a/B.class", so the
    // second is rejected.
    String localFilename = getLocalComparableFileName(filename);

    if (scannedFiles.contains(localFilename)) return false;
    else scannedFiles.add(localFilename);

    return true;
  }
}
