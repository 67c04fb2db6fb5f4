/*
 * Collects the importable files for an ImportFileFilter mode from two directories: the top level
 * of external storage and the directory named by Constants.SYSTEM_TRACKMASTER_DIR. Both results go
 * into one list sorted by path, and subdirectories are not searched.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import android.os.Environment;

import com.quamenix.apps.mobile.android.Trackmaster.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class ImportFileSearch {
    public static ArrayList<File> listFiles(int fileType) {
        File externalStorage = Environment.getExternalStorageDirectory();
        File trackmasterDir = new File(Constants.SYSTEM_TRACKMASTER_DIR);
        // File.listFiles returns null when a directory is missing or cannot be read, so each
        // result is checked before its entries are copied.
        File[] files = externalStorage.listFiles(new ImportFileFilter(fileType));
        File[] trackmasterFiles = trackmasterDir.listFiles(new ImportFileFilter(fileType));

        ArrayList<File> allFiles = new ArrayList<File>();

        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                allFiles.add(files[i]);
            }
        }

        if (trackmasterFiles != null) {
            for (int i = 0; i < trackmasterFiles.length; i++) {
                allFiles.add(trackmasterFiles[i]);
            }
        }

        // File ordering compares abstract pathnames, so entries from the two directories are
        // interleaved by full path rather than kept grouped by directory.
        Collections.sort(allFiles);

        return allFiles;
    }
}
