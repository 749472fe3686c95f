/*
 * Robolectric tests of sending selected databases to a printer and of the report that follows. The
 * @Before step writes three databases into the Site folder: Site.csv with two records, A.csv with
 * one, and Empty.csv with only a header. setUp picks the port and address on the printer setup
 * page. send and sendRows tick database rows and press send, then collect the result either from
 * the error dialog or from the report dialog's items. sent reads back what the printer received,
 * under PRINTER_DIR in a folder named after the serial number or usb. The tests cover the network
 * port, the USB port and three error cases.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** J13 send to the printer. */
public class SendToPrinterTest extends AppTest {
    @Before
    public void databases() throws Exception {
        launch();
        File csv = Common.getDir(activity, Common.DIRECTORY_CSV);
        SendDatabaseTest.writeCsv(new File(csv, "Site/Site.csv"), "M-1", "M-2");
        SendDatabaseTest.writeCsv(new File(csv, "Site/A.csv"), "A-1");
        SendDatabaseTest.writeCsv(new File(csv, "Site/Empty.csv"));
    }

    /**
     * In the port dialog, choice 1 is USB and choice 0 is the network port. An IP address is
     * entered only when one is given. Back then leaves printer setup.
     */
    private void setUp(String port, String ip) {
        tapOperation(R.string.TOPVIEW_OPTION_PRINTSETUP);
        PrinterSetupTest.tapSetting(this, "Port");
        PrinterSetupTest.choose(this, "dialog_printer_port", port.equals("USB") ? 1 : 0);
        if (ip != null) {
            PrinterSetupTest.enterIp(this, ip);
        }
        activity.onBackPressed();
        idle();
    }

    /**
     * Only the Site project exists here, so the list has one row, and select is pressed without
     * tapping a row first.
     */
    private void openSite() {
        tapOperation(R.string.TOPVIEW_OPTION_SENDDATABASE);
        RecyclerView projects = page().getView().findViewById(R.id.recycler_view);
        waitFor(() -> projects.getAdapter().getItemCount() == 1);
        click(page().getView(), R.id.orglist_select_button);
    }

    /** Opens the Site databases, selects the given rows and sends them; returns the report lines. */
    private List<String> send(int... rows) {
        openSite();
        return sendRows(rows);
    }

    /**
     * Rows are 0 Site, 1 A and 2 Empty, with the project CSV leading. If the error dialog appears,
     * its message is the only line returned. Otherwise the method waits until the report's OK
     * button is enabled, then turns each report item into its name plus ": " and its second value
     * when that value is not empty, as in "Empty: No valid records" or just "Site".
     */
    private List<String> sendRows(int... rows) {
        RecyclerView databases = page().getView().findViewById(R.id.recycler_view);
        waitFor(() -> databases.getAdapter().getItemCount() == 3);
        for (int row : rows) {
            click(row(databases, row), R.id.item_checkable);
        }
        click(page().getView(), R.id.senddb_button);
        if (hasDialog("senddb_senderror_dialog")) {
            return List.of(text(dialog("senddb_senderror_dialog").getView(), R.id.message));
        }
        View ok = dialog("report_dialog_tag").getView().findViewById(R.id.ok_button);
        waitFor(ok::isEnabled);
        List<String> lines = new ArrayList<>();
        ItemListSingle report = (ItemListSingle) dialog("report_dialog_tag").getArguments()
                .getSerializable("selection_tag_dialog_content");
        for (ItemListSingle.Item item : report.getAll()) {
            lines.add(item.getName() + (item.get(1).isEmpty() ? "" : ": " + item.get(1)));
        }
        return lines;
    }

    /**
     * Reads the file the printer received, using the platform default charset.
     */
    private String sent(String serial, String file) throws Exception {
        return new String(Files.readAllBytes(new File(PRINTER_DIR, serial + "/" + file).toPath()));
    }

    @Test
    public void networkPrinterReceivesTheConvertedDatabases() throws Exception {
        setUp("NET", "127.0.0.5");
        // Each database becomes a .blf file: a LABELDATA header line naming the model, then one
        // tab-separated line per record, with the CSV header dropped.
        assertEquals(List.of("Site", "A", "Sent 2 of 2"), send(0, 1));
        assertEquals("LABELDATA BLF PT-E550W\nM-1\tcopper\tCat 6A\t2026-12-01\nM-2\tcopper\tCat 6A\t2026-12-01\n",
                sent("A1B2C3", "Site.blf"));
        assertEquals("LABELDATA BLF PT-E550W\nA-1\tcopper\tCat 6A\t2026-12-01\n", sent("A1B2C3", "A.blf"));
    }

    @Test
    public void usbPrinterReceivesPd3Files() throws Exception {
        // Creates a device without calling a constructor and gives it a name and the vendor ID
        // that Printer.getUsbDevice matches. It is then registered as attached with permission
        // granted.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 0x04f9);
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        openSite();
        // Printer setup is reached here from the database page, and back returns to that page, so
        // sendRows runs without reopening Site.
        click(page().getView(), R.id.printer_setup);
        assertEquals(Fragments.PRINTERSETUP, pageType());
        PrinterSetupTest.tapSetting(this, "Port");
        PrinterSetupTest.choose(this, "dialog_printer_port", 1);
        activity.onBackPressed();
        idle();
        assertEquals(Fragments.DATABASES, pageType());
        // Over USB, only A is sent. It arrives in the usb folder as a .pd3 file whose record lines
        // match the network format.
        assertEquals(List.of("A", "Sent 1 of 1"), sendRows(1));
        assertEquals("LABELDATA PD3 PT-E550W\nA-1\tcopper\tCat 6A\t2026-12-01\n", sent("usb", "A.pd3"));
    }

    @Test
    public void errorsAreReported() {
        // With no printer set up, sending fails at once with an error dialog instead of a report.
        // Two backs then return to the start page, so send can open Site again.
        assertEquals(List.of("Set up a printer first"), send(0));
        dialog("senddb_senderror_dialog").dismiss();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();

        setUp("NET", "127.0.0.5");
        // Empty.csv has only a header, so it is reported as having no valid records. It counts
        // toward the total of 1 but is not sent, and no file reaches the printer.
        assertEquals(List.of("Empty: No valid records", "Sent 0 of 1"), send(2));
        assertFalse(new File(PRINTER_DIR, "A1B2C3/Empty.blf").exists());
        dialog("report_dialog_tag").dismiss();
        activity.onBackPressed();
        activity.onBackPressed();
        idle();

        // No listed printer has this address, so the connection fails and the error dialog reports
        // it.
        setUp("NET", "127.0.0.9");
        assertEquals(List.of("Cannot connect to the printer"), send(0));
    }
}
