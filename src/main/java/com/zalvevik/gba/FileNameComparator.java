package com.zalvevik.gba;

import java.io.File;
import java.util.Comparator;

/**
 * Filename comparator. This sorts folders (names ending with the
 * separator) first, then files, and both alphabetically.
 */
class FileNameComparator implements Comparator {
    final FileBrowserActivity activity;

    FileNameComparator(FileBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareFileNames((String) a, (String) b);
    }

    public int compareFileNames(String a, String b) {
        final String sep = File.separator;
        boolean aDir = a.endsWith(sep);
        boolean bDir = b.endsWith(sep);
        // Directories sort before files; within each group order ignores case.
        return aDir == bDir ? a.compareToIgnoreCase(b) : aDir ? -1 : 1;
    }
}
