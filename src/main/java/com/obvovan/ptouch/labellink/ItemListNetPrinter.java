/*
 * Stores discovered network printers as single-selection items. Each printer is one String array
 * in the fixed slot order model, serial, IP, MAC, node name and label name. The getters read
 * fields of the selected printer back by those slot numbers.
 */
package com.obvovan.ptouch.labellink;

import com.obvovan.ptouch.sdk.NetPrinter;

public class ItemListNetPrinter extends ItemListSingle {

    public void add(NetPrinter printer, String labelName) {
        add(
                printer.modelName,
                printer.serNo,
                printer.ipAddress,
                printer.macAddress,
                printer.nodeName,
                labelName
        );
    }

    public String getName() {
        return getSelectedItem().getName();
    }

    public String getSerialNumber() {
        return getSelectedItem().get(1);
    }

    public String getIpAddress() {
        return getSelectedItem().get(2);
    }

    public String getMacAddress() {
        return getSelectedItem().get(3);
    }

    public String getNodeName() {
        return getSelectedItem().get(4);
    }

    /**
     * Returns slot 5, which holds the labelName passed to add rather than a printer field.
     */
    public String getPortName() {
        return getSelectedItem().get(5);
    }
}
