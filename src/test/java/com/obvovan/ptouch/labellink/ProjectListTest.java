/*
 * Drives the project list after a sign-in with a batch size of two and without keeping the
 * sign-in. The tests page through batches, select projects and load their sites, change the query
 * options, and download cable IDs into CSV files. The current ProjectList is read from the page's
 * project_list argument. A reload counts as done when that object changes, so refreshed waits for
 * a new instance rather than for new contents.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J5 project list, J6 project list options, J7 download cable IDs. */
public class ProjectListTest extends AppTest {
    @Before
    public void signInWithBatchesOfTwo() {
        // Written through the application before launch so that the activity finds them at start;
        // commit writes at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putBoolean("keepSignIn", false).putInt("queryBatchSize", 2).commit();
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        // keep is false, so no token is kept beyond this sign-in.
        signIn("alice@example.com", "alice-pass", false);
        waitFor(() -> pageType() == Fragments.PROJECTS);
    }

    private ProjectList projects() {
        // The list travels as a Serializable argument of the page, and each reload puts in a new
        // object.
        return (ProjectList) page().getArguments().getSerializable("project_list");
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ProjectList.Item item : projects().getAll()) {
            names.add(item.mmName);
        }
        return names;
    }

    private void refreshed(Runnable action) {
        ProjectList before = projects();
        action.run();
        // Compares by identity: the same instance means the reload has not arrived yet. The page
        // type is checked too, because an options page may still be in front.
        waitFor(() -> pageType() == Fragments.PROJECTS && projects() != before);
    }

    @Test
    public void batchesSelectionAndSites() {
        View view = page().getView();
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // A batch size of 2 gives the first two projects, and prev is disabled on the first batch.
        assertEquals(List.of("Old Mill Lofts", "Bus Depot"), names());
        assertFalse(view.findViewById(R.id.prev_batch).isEnabled());
        assertTrue(view.findViewById(R.id.next_batch).isEnabled());

        refreshed(() -> click(view, R.id.next_batch));
        assertEquals(List.of("Harbour Office", "City Library"), names());
        assertEquals("Harbour Office", text(row(list, 0), R.id.item_name));
        assertEquals("Harbour Ltd", text(row(list, 0), R.id.item_sub_left));
        // The bracketed number on the first row is 2, which equals the number of sites loaded for
        // that project below.
        assertEquals("[2]", text(row(list, 0), R.id.item_sub_right));

        // The subtitle button toggles. With nothing selected it selects every row of the batch and
        // changes its text to Unselect all; a second click clears the selection.
        click(view, R.id.subtitle_button);
        assertEquals("2 selected", text(view, R.id.selection_count));
        assertEquals("Unselect all", text(view, R.id.subtitle_button));
        click(view, R.id.subtitle_button);
        assertEquals("0 selected", text(view, R.id.selection_count));

        // Selecting a project starts loading its sites; getSubList stays null until they arrive.
        tapRow(list, 0);
        assertEquals("1 selected", text(view, R.id.selection_count));
        ProjectList.Item harbour = projects().get(0);
        waitFor(() -> harbour.getSubList() != null && harbour.getSubList().size() == 2);
        assertEquals("Floor 2", harbour.getSubList().get(1).mmName);

        refreshed(() -> click(view, R.id.prev_batch));
        assertEquals(List.of("Old Mill Lofts", "Bus Depot"), names());
        // The first row of the first batch hides its customer line, unlike the row checked above.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_sub_left).getVisibility());
    }

    @Test
    public void optionsChangeTheQuery() {
        click(page().getView(), R.id.projectlist_options);
        assertEquals(Fragments.PROJLISTOPTS, pageType());
        View options = page().getView();
        ((Spinner) options.findViewById(R.id.plo_status_spinner)).setSelection(1);
        ((Spinner) options.findViewById(R.id.plo_stortby_spinner)).setSelection(1);
        ((Spinner) options.findViewById(R.id.plo_order_spinner)).setSelection(1);
        // Index 1 is set in the status, sort and order spinners, and applying them reloads a
        // different first batch.
        refreshed(() -> click(options, R.id.plo_apply_button));
        assertEquals(List.of("Hill School", "Harbour Office"), names());
        // Activity.getPreferences names the file after the activity class, so this is the same
        // MainActivity file used elsewhere.
        assertEquals("Active", activity.getPreferences(Context.MODE_PRIVATE).getString("queryStatus", ""));

        click(page().getView(), R.id.projectlist_options);
        View again = page().getView();
        ((EditText) again.findViewById(R.id.plo_keyword_input)).setText("library");
        // Cancel discards the typed keyword, so the list stays unchanged.
        click(again, R.id.plo_cancel_button);
        assertEquals(Fragments.PROJECTS, pageType());
        assertEquals(List.of("Hill School", "Harbour Office"), names());

        click(page().getView(), R.id.projectlist_options);
        View last = page().getView();
        // Defaults resets status to All and the batch size to 25, replacing the 2 set in @Before.
        click(last, R.id.plo_defaults_button);
        assertEquals("All", ((Spinner) last.findViewById(R.id.plo_status_spinner)).getSelectedItem());
        assertEquals("25", text(last, R.id.plo_batchsize_input));
        ((EditText) last.findViewById(R.id.plo_keyword_input)).setText("library");
        refreshed(() -> click(last, R.id.plo_apply_button));
        // With a batch of 25 and the keyword library, only one project matches.
        assertEquals(List.of("City Library"), names());
    }

    @Test
    public void downloadWritesOneCsvPerProjectAndSite() throws Exception {
        View view = page().getView();
        // With nothing selected, the click shows an error dialog instead of starting a download.
        view.findViewById(R.id.projectlist_download_button).performClick();
        idle();
        assertEquals("Select at least one project to download.",
                text(dialog("project_select_error_dialog").getView(), R.id.message));
        dialog("project_select_error_dialog").dismiss();

        refreshed(() -> click(view, R.id.next_batch));
        RecyclerView list = view.findViewById(R.id.recycler_view);
        tapRow(list, 0);
        // Both projects of the second batch are now selected.
        tapRow(list, 1);
        ProjectList.Item harbour = projects().get(0);
        // The sites must be loaded before the download so that one file is written per site.
        waitFor(() -> harbour.getSubList() != null && harbour.getSubList().size() == 2);

        view.findViewById(R.id.projectlist_download_button).performClick();
        // A row tap during the download must leave the download button disabled.
        row(list, 1).performClick();
        assertFalse(view.findViewById(R.id.projectlist_download_button).isEnabled());
        // When the download is done, the project directory page is shown.
        waitFor(() -> pageType() == Fragments.PROJECTDIR);
        File csv = Common.getDir(activity, Common.DIRECTORY_CSV);
        // The file has a header line and one quoted line per cable.
        assertEquals(List.of("\"Cable ID\",\"Cable Media\",\"Cable Type\",\"Updated At\"",
                        "\"F1-001\",\"copper\",\"Cat 6A\",\"2026-10-02T10:00:00Z\"",
                        "\"F1-002\",\"copper\",\"Cat 6A\",\"2026-10-02T10:00:00Z\"",
                        "\"F1-003\",\"copper\",\"Cat 6A\",\"2026-10-02T10:00:00Z\""),
                Files.readAllLines(new File(csv, "Harbour Office/Floor 1.csv").toPath(), StandardCharsets.UTF_8));
        // A project with sites gets one file per site plus one named after the project, and the
        // line counts include the header.
        assertEquals(3, Files.readAllLines(new File(csv, "Harbour Office/Floor 2.csv").toPath()).size());
        assertEquals(2, Files.readAllLines(new File(csv, "Harbour Office/Harbour Office.csv").toPath()).size());
        assertEquals(3, Files.readAllLines(new File(csv, "City Library/City Library.csv").toPath()).size());
    }

    @Test
    public void closingTheAppDuringTheDownloadStillSavesTheCsv() {
        View view = page().getView();
        refreshed(() -> click(view, R.id.next_batch));
        tapRow(view.findViewById(R.id.recycler_view), 1);
        view.findViewById(R.id.projectlist_download_button).performClick();
        // Taken right after the click, so this is the dialog shown while the download runs.
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The activity is destroyed while the download is running; the test then expects the work
        // to finish and close its dialog.
        controller.pause().stop().destroy();
        waitFor(() -> !spinner.isShowing());
        // activity still refers to the destroyed instance; it is used here only as a Context to
        // find the directory.
        assertTrue(new File(Common.getDir(activity, Common.DIRECTORY_CSV), "City Library/City Library.csv").isFile());
    }
}
