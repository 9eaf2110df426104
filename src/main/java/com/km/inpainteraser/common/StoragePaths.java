/*
 * Holds shared storage settings: the AdvanceCut folder path under external storage, and a
 * changeable cut limit starting at 30.
 */
package com.km.inpainteraser.common;

import android.os.Environment;

import java.io.File;

public class StoragePaths {

    public static final String advanceCutDir = Environment.getExternalStorageDirectory() + File.separator + "acmesoft" + File.separator + "InPaintEraser" + File.separator + "AdvanceCut";
    public static int cutLimit = 30;


}
