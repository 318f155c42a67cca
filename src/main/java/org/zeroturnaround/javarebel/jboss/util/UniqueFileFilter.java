/*
 * Accepts each file name only once, comparing names after turning backslashes into slashes and
 * removing a root path prefix and leading slashes. Accepted names stay in a set for the filter's
 * lifetime.
 */
package org.zeroturnaround.javarebel.jboss.util;

import java.io.File;
import java.util.HashSet;

public class UniqueFileFilter {

    private final HashSet scannedFiles = new HashSet();

    private String rootFilename;

    public UniqueFileFilter(File rootFile) {
        setRootFile(rootFile);
    }

    public void setRootFile(File rootFile) {
        this.rootFilename = rootFile.getAbsolutePath().toString().replace('\\', '/');
    }

    public void setRootFilename(String rootFilename) {
        // Stored as given, without the slash conversion that setRootFile applies.
        this.rootFilename = rootFilename;
    }

    public String getLocalComparableFileName(String filename) {
        String xpFilename = filename.replace('\\', '/');
        if (xpFilename.startsWith(rootFilename)) {
            // Root "/a/b" turns "/a/b/c.txt" into "/c.txt", then the loop below gives "c.txt".
            xpFilename = xpFilename.substring(rootFilename.length());
        }
        // Trim the beginning
        while (xpFilename.startsWith("/")) {
            xpFilename = xpFilename.substring(1);
        }
        return xpFilename;
    }

    public boolean accept(String filename) {
        filename = getLocalComparableFileName(filename);

        if (scannedFiles.contains(filename)) {
            return false;
        }

        scannedFiles.add(filename);
        return true;
    }
}
