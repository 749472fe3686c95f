/*
 * Stand-in for the label printer SDK (a device, which can't be had here): a printer found on the
 * network.
 */
package com.obvovan.ptouch.sdk;

public class NetPrinter {
    public String modelName;
    public String serNo;
    public String ipAddress;
    public String macAddress;
    public String nodeName;
}
