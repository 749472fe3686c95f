/*
 * Stand-in for the label printer SDK (a device, which can't be had here): printer settings.
 * Only the members that the app uses.
 */
package com.obvovan.ptouch.sdk;

public class PrinterInfo {
    public enum Model { PT_E550W }

    public enum Port { NET, USB, BLUETOOTH }

    public enum ErrorCode {
        ERROR_NONE,
        ERROR_NOT_CONNECTED,
        ERROR_FILE_NOT_FOUND,
        ERROR_EMPTY_FILE,
        ERROR_WRITE_FAILED
    }

    public String workPath;
    public Model printerModel;
    public Port port;
    public String ipAddress;
}
