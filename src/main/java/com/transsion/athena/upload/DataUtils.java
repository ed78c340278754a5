/*
 * Lists a folder's files in the order that uploads, cache checks and clearing walk them.
 */
package com.transsion.athena.upload;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataUtils {
    /** The files of dir, oldest modified first, then by name; empty when dir is missing. */
    public static List<File> listFileSortByModifyTime(String dir) {
        File[] files = new File(dir).listFiles();
        List<File> list = new ArrayList<>(files == null ? Collections.<File>emptyList() : Arrays.asList(files));
        // Ties on modification time fall back to the name as text, so "10261001" sorts before "2".
        // Copying into an ArrayList keeps the result mutable, even when the folder is missing.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(a.lastModified(), b.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        return list;
    }
}
