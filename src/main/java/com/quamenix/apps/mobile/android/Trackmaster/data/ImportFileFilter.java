/*
 * Accepts a file when its name ends with kmz, xls or either, according to the mode, matching the
 * suffix only in all-lowercase or all-uppercase form.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import java.io.File;
import java.io.FileFilter;

public class ImportFileFilter implements FileFilter {
    public static final int IMPORT_FILE_KMZ_ONLY = 0;
    public static final int IMPORT_FILE_XLS_ONLY = 1;
    public static final int IMPORT_FILE_BOTH = 2;

    private int mode = IMPORT_FILE_BOTH;

    public ImportFileFilter(int mode) {
        this.mode = mode;
    }

    /**
     * Only the end of the name is checked and no dot is required, so mixed case such as "Kmz" is
     * rejected. A mode outside the three constants rejects every file.
     */
    public boolean accept(File f) {
        if ((mode == IMPORT_FILE_KMZ_ONLY && (f.getName().endsWith("kmz") || f.getName().endsWith("KMZ"))) ||
            (mode == IMPORT_FILE_XLS_ONLY && (f.getName().endsWith("xls") || f.getName().endsWith("XLS"))) ||
            (mode == IMPORT_FILE_BOTH && (f.getName().endsWith("xls") || f.getName().endsWith("XLS") ||
                    f.getName().endsWith("kmz") || f.getName().endsWith("KMZ")))) {
            return true;
        }

        return false;
    }

}
