/*
 * Describes each supported printer model as a constant holding its display name, identifying
 * bytes, code page, SDK model, and lists of allowed port and paper-size names. byModelName maps a
 * display name back to its constant, and the accessors return each stored value unchanged.
 */
package com.obvovan.ptouch.labellink.printer;

import androidx.annotation.Nullable;

import com.obvovan.ptouch.labellink.Common;
import com.obvovan.ptouch.sdk.PrinterInfo;

public enum PrinterModels {
    /**
     * Constructor arguments follow the field order: display name, series code, model code, country
     * code, code page, SDK model, ports, paper sizes.
     */
    PTE550W (
            "PT-E550W",
            (byte) 48,
            (byte) 102,
            (byte) 48,
            (short) 0,
            PrinterInfo.Model.PT_E550W,
            Common.PORTS_NET_USB,
            Common.PS_PT
    );

    private final String mModelName;
    private final byte mSeriesCode;
    private final byte mModelCode;
    private final byte mCountryCode;
    private final short mCodePage;
    private final PrinterInfo.Model mSdkModel;
    private final String[] mPorts;
    private final String[] mPaperSizes;

    PrinterModels(String modelName, byte seriesCode, byte modelCode, byte countryCode,
                  short codePage, PrinterInfo.Model sdkModel, String[] ports,
                  String[] paperSizes) {
        mModelName = modelName;
        mSeriesCode = seriesCode;
        mModelCode = modelCode;
        mCountryCode = countryCode;
        mCodePage = codePage;
        mSdkModel = sdkModel;
        mPorts = ports;
        mPaperSizes = paperSizes;
    }

    public String modelName() {
        return mModelName;
    }

    public byte seriesCode() {
        return mSeriesCode;
    }

    public byte modelCode() {
        return mModelCode;
    }

    public byte countryCode() {
        return mCountryCode;
    }

    public short codePage() {
        return mCodePage;
    }

    public PrinterInfo.Model sdkModel() {
        return mSdkModel;
    }

    /**
     * Returns the stored array itself, so changes made by a caller are seen by every user of this
     * constant.
     */
    public String[] ports() {
        return mPorts;
    }

    public String[] paperSizes() {
        return mPaperSizes;
    }

    /**
     * Search all elements of this enum for the given modelName.
     */
    @Nullable
    public static PrinterModels byModelName(String modelName) {
        // Linear scan using case-sensitive equals; "PT-E550W" yields PTE550W, while "pt-e550w" or
        // null yields null.
        for (PrinterModels model : PrinterModels.values()) {
            if (model.modelName().equals(modelName)) {
                return model;
            }
        }
        return null;
    }
}
