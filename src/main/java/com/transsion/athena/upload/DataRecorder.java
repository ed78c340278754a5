/*
 * Deletes every entry listed in the data folder and ignores each delete's result; a missing folder
 * means nothing is deleted.
 */
package com.transsion.athena.upload;

import com.transsion.athena.data.Config;

import java.io.File;

public class DataRecorder {
    /** Deletes the saved events under Config's data path. */
    public static void clearDisk() {
        for (File f : DataUtils.listFileSortByModifyTime(Config.getDataPath())) {
            f.delete();
        }
    }
}
