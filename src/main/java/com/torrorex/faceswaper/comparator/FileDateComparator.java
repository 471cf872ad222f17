/*
 * A stateless comparator of two files' modification times.
 */
package com.torrorex.faceswaper.comparator;

import java.io.File;
import java.util.Comparator;

/** Orders files oldest first, by last modification time. */
public class FileDateComparator implements Comparator<File> {
    @Override
    public int compare(File a, File b) {
        long diff = a.lastModified() - b.lastModified();
        // Returns the sign of the difference rather than casting it to int, which would lose a gap
        // such as 2^32 ms.
        return diff < 0 ? -1 : diff > 0 ? 1 : 0;
    }
}
