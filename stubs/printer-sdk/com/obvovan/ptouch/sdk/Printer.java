/*
 * Stand-in for the label printer SDK (a device, which can't be had here). The network printers
 * that exist are listed in the file named by the system property ptouch.printers, one a line:
 * "model name as the printer reports it,serial number,IP address,MAC address,node name". A
 * transfer copies the file into the printer's output folder beside that file: the folder named
 * after its serial number, or "usb" for the USB printer, which is any attached device of the
 * printer maker's vendor ID.
 */
package com.obvovan.ptouch.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Printer {
    public static final String PRINTERS_PROPERTY = "ptouch.printers";
    private static final int USB_VENDOR_ID = 0x04f9;
    private static UsbManager sUsbManager;

    private PrinterInfo mInfo = new PrinterInfo();
    private File mOutputDir;

    public UsbDevice getUsbDevice(UsbManager usbManager) {
        sUsbManager = usbManager;
        if (usbManager == null) {
            return null;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == USB_VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    public NetPrinter[] getNetPrinters(String[] models) {
        List<NetPrinter> found = new ArrayList<>();
        for (NetPrinter printer : listedPrinters()) {
            for (String model : models) {
                if (printer.modelName.equals(model) || printer.modelName.endsWith(" " + model)) {
                    found.add(printer);
                    break;
                }
            }
        }
        return found.toArray(new NetPrinter[0]);
    }

    public PrinterInfo getPrinterInfo() {
        return mInfo;
    }

    public void setPrinterInfo(PrinterInfo info) {
        mInfo = info;
    }

    public boolean startCommunication() {
        mOutputDir = null;
        if (mInfo.port == PrinterInfo.Port.USB) {
            if (getUsbDevice(sUsbManager) != null) {
                mOutputDir = new File(printersDir(), "usb");
            }
        } else if (mInfo.port == PrinterInfo.Port.NET) {
            for (NetPrinter printer : listedPrinters()) {
                if (printer.ipAddress.equals(mInfo.ipAddress)) {
                    mOutputDir = new File(printersDir(), printer.serNo);
                }
            }
        }
        return mOutputDir != null;
    }

    public PrinterStatus transfer(String path) {
        PrinterStatus status = new PrinterStatus();
        File file = new File(path);
        if (mOutputDir == null) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_NOT_CONNECTED;
        } else if (!file.isFile()) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_FILE_NOT_FOUND;
        } else if (file.length() == 0) {
            status.errorCode = PrinterInfo.ErrorCode.ERROR_EMPTY_FILE;
        } else {
            try {
                Files.createDirectories(mOutputDir.toPath());
                Files.copy(file.toPath(), new File(mOutputDir, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                status.errorCode = PrinterInfo.ErrorCode.ERROR_WRITE_FAILED;
            }
        }
        return status;
    }

    public void endCommunication() {
        mOutputDir = null;
    }

    private static File printersDir() {
        String list = System.getProperty(PRINTERS_PROPERTY);
        return (list != null) ? new File(list).getAbsoluteFile().getParentFile() : new File(".");
    }

    private static List<NetPrinter> listedPrinters() {
        List<NetPrinter> printers = new ArrayList<>();
        String list = System.getProperty(PRINTERS_PROPERTY);
        if (list == null) {
            return printers;
        }
        try {
            for (String line : Files.readAllLines(new File(list).toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split(",");
                if (fields.length == 5) {
                    NetPrinter printer = new NetPrinter();
                    printer.modelName = fields[0].trim();
                    printer.serNo = fields[1].trim();
                    printer.ipAddress = fields[2].trim();
                    printer.macAddress = fields[3].trim();
                    printer.nodeName = fields[4].trim();
                    printers.add(printer);
                }
            }
        } catch (IOException e) {
            // An unreadable list means no printer answers.
        }
        return printers;
    }
}
