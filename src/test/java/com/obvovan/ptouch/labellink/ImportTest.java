/*
 * Covers the database import. CSV files in the public external CSV directory are copied into the
 * app's own CSV directory, and the outcome appears in csv_copy_dialog. Before each test the
 * storage is marked as mounted and the source directory is created. One test grants read
 * permission and checks the count and the copied bytes. The other leaves the permission ungranted
 * and feeds a denial back to the page by hand.
 */
package com.obvovan.ptouch.labellink;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** J9 import database. */
public class ImportTest extends AppTest {
    /**
     * Source directory: Common.DIRECTORY_CSV under the public external storage.
     */
    private File external;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        external = Environment.getExternalStoragePublicDirectory(Common.DIRECTORY_CSV);
        external.mkdirs();
    }

    private String importAndReadDialog() {
        tapOperation(R.string.TOPVIEW_OPTION_IMPORTDATABASE);
        // The dialog appears only after the copy has run, so it is polled rather than read at
        // once.
        waitFor(() -> hasDialog("csv_copy_dialog"));
        String message = text(dialog("csv_copy_dialog").getView(), R.id.message);
        // Dismissed so that a later import in the same test can show a new dialog under the same
        // tag.
        dialog("csv_copy_dialog").dismiss();
        idle();
        return message;
    }

    @Test
    public void csvFilesAreCopiedIntoTheApp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        launch();
        // With an empty source directory, the message reports that there was nothing to import.
        assertEquals("There were no CSV files to import.", importAndReadDialog());

        // Two of the three files end in .csv in either letter case and one does not, so the
        // expected count is 2.
        Files.write(new File(external, "North.csv").toPath(), "\"Cable ID\"\n\"N-1\"\n".getBytes());
        Files.write(new File(external, "South.CSV").toPath(), "\"Cable ID\"\n".getBytes());
        Files.write(new File(external, "notes.txt").toPath(), "no".getBytes());
        assertEquals("2 files copied", importAndReadDialog());
        File csv = Common.getDir(activity, Common.DIRECTORY_CSV);
        // The copied file must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(external, "North.csv").toPath()),
                Files.readAllBytes(new File(csv, "North.csv").toPath()));
        assertTrue(new File(csv, "South.CSV").isFile());
        assertFalse(new File(csv, "notes.txt").exists());
    }

    @Test
    public void deniedPermissionImportsNothing() throws Exception {
        // The permission is not granted in this test, so tapping the operation requests it instead
        // of copying.
        Files.write(new File(external, "North.csv").toPath(), "\"Cable ID\"\n".getBytes());
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_IMPORTDATABASE);
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ((OperationsFragment) page()).onRequestPermissionsResult(PermissionRequest.REQUEST_EXTERNAL_STORAGE,
                new String[] {READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial was handed straight to the page fragment's onRequestPermissionsResult, as the
        // system would after the user refused.
        idle();
        assertFalse(hasDialog("csv_copy_dialog"));
        // Nothing may have been copied into the app's directory.
        assertFalse(new File(Common.getDir(activity, Common.DIRECTORY_CSV), "North.csv").exists());
    }
}
