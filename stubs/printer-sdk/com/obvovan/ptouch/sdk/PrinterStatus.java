/*
 * Stand-in for the label printer SDK (a device, which can't be had here): the result of a
 * transfer.
 */
package com.obvovan.ptouch.sdk;

public class PrinterStatus {
    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
