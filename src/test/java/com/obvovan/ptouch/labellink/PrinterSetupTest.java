/*
 * Walks through the printer setup page: model, port, IP address and printer search, with each
 * result checked in the MainActivity preferences. The static helpers take an AppTest so that other
 * test classes can drive the same settings list. Each helper finds a row by its item_name text,
 * taps it, and then works with the dialog it opens by tag. The network search reads the printer
 * list written by AppTest, so the expected serial, address and MAC come from that file.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J14 printer setup. */
public class PrinterSetupTest extends AppTest {
    /** Taps the settings row with that label and returns the dialog it opens, if any. */
    static void tapSetting(AppTest test, String label) {
        // The label is matched exactly, and the first matching row is tapped.
        RecyclerView settings = test.page().getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < settings.getAdapter().getItemCount(); i++) {
            if (text(row(settings, i), R.id.item_name).equals(label)) {
                tapRow(settings, i);
                return;
            }
        }
        throw new AssertionError("no setting " + label);
    }

    static void choose(AppTest test, String tag, int position) {
        View dialog = test.dialog(tag).getView();
        // Tapping a row only marks it; the ok_button click applies the choice.
        tapRow(dialog.findViewById(R.id.recycler_view), position);
        click(dialog, R.id.ok_button);
    }

    static void enterIp(AppTest test, String ip) {
        tapSetting(test, "IP address");
        View dialog = test.dialog("printer_ip_dialog").getView();
        ((EditText) dialog.findViewById(R.id.text_input)).setText(ip);
        // If the app rejects the input the dialog stays open, which modelPortAddressAndSearch
        // relies on to correct the address.
        click(dialog, R.id.ok_button);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void modelPortAddressAndSearch() {
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_PRINTSETUP);
        // Three setting rows while the port is the network one.
        assertEquals(3, ((RecyclerView) page().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        tapSetting(this, "Model");
        // With only one model there is no dialog, just a toast.
        assertEquals("Only one choice, so it is taken", ShadowToast.getTextOfLatestToast());

        tapSetting(this, "Port");
        choose(this, "dialog_printer_port", 1);
        // Position 1 is USB, which leaves two rows; enterIp is used only after switching back to
        // position 0.
        assertEquals("USB", prefs().getString("PRINTER_PORT", ""));
        assertEquals(2, ((RecyclerView) page().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        click(page().getView(), R.id.printer_search_button);
        // The USB search result is checked without waiting, and a failure shows as a row in
        // selection_dialog_tag.
        RecyclerView failure = dialog("selection_dialog_tag").getView().findViewById(R.id.recycler_view);
        assertEquals("No USB printer found", text(row(failure, 0), R.id.item_subname));
        dialog("selection_dialog_tag").dismiss();

        tapSetting(this, "Port");
        choose(this, "dialog_printer_port", 0);
        // 999 is out of range for an IPv4 part, so the field gets an error and the dialog stays
        // open.
        enterIp(this, "999.1.1.1");
        EditText input = dialog("printer_ip_dialog").getView().findViewById(R.id.text_input);
        assertEquals("Enter a valid IP address", input.getError().toString());
        input.setText("127.0.0.9");
        click(dialog("printer_ip_dialog").getView(), R.id.ok_button);
        // Only the corrected, valid address is stored.
        assertEquals("127.0.0.9", prefs().getString("IP_ADDRESS", ""));

        click(page().getView(), R.id.printer_search_button);
        // The network search finishes later, hence waitFor.
        waitFor(() -> hasDialog("dialog_select_printer"));
        RecyclerView found = dialog("dialog_select_printer").getView().findViewById(R.id.recycler_view);
        // Two of the three printers in printers.txt are expected in the result.
        assertEquals(2, found.getAdapter().getItemCount());
        // The subname shows the serial and then the IP address, from the second line of
        // printers.txt.
        assertEquals("D4E5F6, 127.0.0.6", text(row(found, 1), R.id.item_subname));
        choose(this, "dialog_select_printer", 1);
        // Choosing a printer stores its IP, serial and MAC, and the model without the first word
        // of the file's first field.
        assertEquals("127.0.0.6", prefs().getString("IP_ADDRESS", ""));
        assertEquals("D4E5F6", prefs().getString("SERIAL_NUMBER", ""));
        assertEquals("00:80:77:31:01:08", prefs().getString("MAC_ADDRESS", ""));
        assertTrue(Common.ADDRESS_TYPES.MAC_ADDRESS.validate(prefs().getString("MAC_ADDRESS", "")));
        assertEquals("PT-E550W", prefs().getString("PRINTER_MODEL", ""));
        assertNotNull(prefs().getString("NODE_NAME", null));
    }
}
