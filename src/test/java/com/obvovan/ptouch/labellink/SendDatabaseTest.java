/*
 * Robolectric tests of the send-database flow: choosing a project folder, listing its CSV
 * databases, previewing one, and deleting some or all of them. The @Before step writes four CSV
 * files into the app's CSV directory, opens the project list and selects Site, so each test starts
 * on the database page with three rows. writeCsv builds files with a fixed quoted header and one
 * record per ID, and SendToPrinterTest reuses it. The tests check titles, row texts, checkbox
 * visibility on recycled rows, spinners closing when the activity is destroyed, and files removed
 * from disk.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J10 pick a project, J11 preview a database, J12 delete databases. */
public class SendDatabaseTest extends AppTest {
    private File csv;

    /**
     * Writes a UTF-8 CSV with a quoted header line and one quoted line per ID, each ending in a
     * newline. With no IDs the file holds only the header, which SendToPrinterTest uses for its
     * Empty database. Missing parent folders are created first, so a path such as Site/A.csv works
     * in a fresh directory.
     */
    static void writeCsv(File file, String... ids) throws Exception {
        file.getParentFile().mkdirs();
        StringBuilder text = new StringBuilder(Common.quote("Cable ID", "Cable Media", "Cable Type", "Updated At") + "\n");
        for (String id : ids) {
            text.append(Common.quote(id, "copper", "Cat 6A", "2026-12-01")).append('\n');
        }
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void openTheSiteDatabases() throws Exception {
        launch();
        csv = Common.getDir(activity, Common.DIRECTORY_CSV);
        // Shop.csv lies loose at the top of the CSV directory, while the Site folder holds its own
        // Site.csv plus b.csv and A.csv.
        writeCsv(new File(csv, "Shop.csv"), "S-1");
        writeCsv(new File(csv, "Site/Site.csv"), "M-1");
        writeCsv(new File(csv, "Site/b.csv"), "B-1");
        writeCsv(new File(csv, "Site/A.csv"), "A-001", "A-002");

        tapOperation(R.string.TOPVIEW_OPTION_SENDDATABASE);
        RecyclerView projects = page().getView().findViewById(R.id.recycler_view);
        // Two projects are expected, Shop and then Site. After loading, Shop/Shop.csv must exist,
        // so the loose file ends up in a folder named after itself.
        waitFor(() -> projects.getAdapter().getItemCount() == 2);
        assertEquals("Site", text(row(projects, 1), R.id.item_name));
        assertTrue(new File(csv, "Shop/Shop.csv").isFile());

        // Tapping Site and pressing select opens the database page, where Site.csv, A.csv and
        // b.csv give three rows.
        tapRow(projects, 1);
        click(page().getView(), R.id.orglist_select_button);
        assertEquals(Fragments.DATABASES, pageType());
        RecyclerView databases = list();
        waitFor(() -> databases.getAdapter().getItemCount() == 3);
    }

    /**
     * Looks up the recycler view of whichever page is current at call time, so it follows page
     * changes between steps.
     */
    private RecyclerView list() {
        return page().getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void projectCsvLeadsTheDatabaseList() {
        assertEquals("Send database", title());
        assertEquals("Site", text(row(list(), 0), R.id.item_name));
        assertEquals("    A", text(row(list(), 1), R.id.item_name));
        assertEquals("    b", text(row(list(), 2), R.id.item_name));
    }

    @Test
    public void aLongListWithoutTheProjectCsvKeepsTheCheckboxesOfRecycledRows() throws Exception {
        new File(csv, "Site/Site.csv").delete();
        for (int i = 10; i < 30; i++) {
            writeCsv(new File(csv, "Site/c" + i + ".csv"), "C-" + i);
        }
        // Going back to the project list and selecting Site again makes the app list the folder
        // anew, including the new files.
        activity.onBackPressed();
        idle();
        RecyclerView projects = list();
        waitFor(() -> projects.getAdapter().getItemCount() == 2);
        tapRow(projects, 1);
        click(page().getView(), R.id.orglist_select_button);
        RecyclerView databases = list();
        waitFor(() -> databases.getAdapter().getItemCount() == 23);
        // The list scrolls to the top, then the bottom, then the middle. In a 150-pixel viewport
        // only a few rows fit, so views are reused between positions. The first shown child may
        // have an invisible checkbox only at position 0, so a reused view must not carry over a
        // stale visibility.
        for (int position : new int[]{0, 22, 10}) {
            databases.scrollToPosition(position);
            // Measuring and laying out by hand at 1000 by 150 pixels applies the scroll and binds
            // the rows now in view.
            databases.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
            databases.layout(0, 0, 1000, 150);
            assertEquals(position == 0 ? View.INVISIBLE : View.VISIBLE,
                    databases.getChildAt(0).findViewById(R.id.item_checkbox).getVisibility());
        }
    }

    @Test
    public void previewNumbersTheRecords() {
        // Previews A.csv, row 1, which holds two records.
        click(row(list(), 1), R.id.item_preview);
        assertEquals(Fragments.PREVIEW, pageType());
        View preview = page().getView();
        RecyclerView records = preview.findViewById(R.id.recycler_view);
        waitFor(() -> records.getAdapter().getItemCount() == 2);
        assertEquals("A", title());
        // The subtitle joins the header fields with comma and space. Each record row shows its
        // 1-based number right-aligned to width 4 ("   2"), its first field as the name, and the
        // remaining fields as the subname.
        assertEquals("Cable ID, Cable Media, Cable Type, Updated At", text(preview, R.id.preview_subtitle));
        assertEquals("2 records", text(preview, R.id.record_count));
        assertEquals("   2", text(row(records, 1), R.id.item_number));
        assertEquals("A-002", text(row(records, 1), R.id.item_name));
        assertEquals("copper, Cat 6A, 2026-12-01", text(row(records, 1), R.id.item_subname));
    }

    @Test
    public void closingTheAppWhileTheProjectsLoad() {
        activity.onBackPressed();
        Dialog spinner = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        waitFor(() -> !spinner.isShowing());
    }

    @Test
    public void closingTheAppWhileAPreviewLoads() {
        // Starting a preview also shows a spinner, and destroying the activity while it loads must
        // close it as well.
        row(list(), 1).findViewById(R.id.item_preview).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        waitFor(() -> !spinner.isShowing());
    }

    @Test
    public void deleteOneThenAll() {
        // Edit mode turns the subtitle into a delete prompt.
        shadowOf(activity).clickMenuItem(R.id.action_edit_dblist);
        idle();
        View page = page().getView();
        assertEquals("Tap a database to delete it", text(page, R.id.subtitle_text));

        // Confirming the delete of row 2, b.csv, leaves two rows and removes the file from disk.
        click(row(list(), 2), R.id.item_deletable);
        click(dialog("confirm_delete_dialog").getView(), R.id.btn_ok);
        waitFor(() -> list().getAdapter().getItemCount() == 2);
        assertFalse(new File(csv, "Site/b.csv").exists());

        // The subtitle button deletes every remaining database after one more confirmation. The
        // Site folder itself must then be gone, not just emptied.
        click(page, R.id.subtitle_button);
        click(dialog("confirm_delete_dialog").getView(), R.id.btn_ok);
        waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertFalse(new File(csv, "Site").exists());
    }
}
