/*
 * Wraps a native library that converts a CSV file into BLF or PD3 output under a data and output
 * directory; each public entry returns -1 if the input file is missing, otherwise the native
 * result code.
 */
package com.obvovan.csv2blf;

import androidx.annotation.NonNull;

import java.io.File;

public class LabelDataConverter {
    public static int Csv2Blf(@NonNull String dataDir, @NonNull String inFile, @NonNull String outDir, @NonNull String prefix) {
        return !(new File(inFile)).exists()? -1 : CSVtoBLF(dataDir, inFile, outDir, prefix);
    }

    public static int Csv2Pd3(@NonNull String dataDir, @NonNull String inFile, @NonNull String outDir) {
        return !(new File(inFile)).exists()? -1 : CSVtoPD3(dataDir, inFile, outDir);
    }

    private static native int CSVtoBLF(String dataDir, String inFile, String outDir, String prefix);

    private static native int CSVtoPD3(String dataDir, String inFile, String outDir);

    static {
        // Loads the native library when the class is first initialized, so both native methods are
        // bound before any call reaches them.
        System.loadLibrary("csv2blf-lib");
    }
}
