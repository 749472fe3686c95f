/*
 * Checks, without full user journeys, the helpers the other tests depend on. They cover CSV write
 * and read in Common, the mapping between project names and file names, and moving a loose CSV
 * into a directory of its own name. They also cover ItemListSingle selection after a delete, the
 * name-list text of setViewTextFromArgs, help file names by locale, and refusal of an account with
 * no organizations.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;

/** The rules that the jobs rest on: CSV databases, file names, dialog texts, help pages, sign-in. */
public class RulesTest extends AppTest {
    @Test
    public void csvDatabasesRoundTripAndRejectForeignHeaders() throws Exception {
        launch();
        // The slash in the project name must map to a usable directory name and back again.
        CableIdList written = new CableIdList("p1", "North/South");
        written.add("C-1", "copper", "Cat 6", "2026-01-01");
        // A comma inside a field checks that writing and reading keep it within one field.
        written.add("C-2, b", "fiber", "OM4", "2026-01-02");
        Common.writeCableIdCsvFile(activity, "North/South", "Floor/1.csv", written);
        File dir = new File(Common.getDir(activity, Common.DIRECTORY_CSV), Common.project2filename("North/South"));
        assertEquals("North/South", Common.file2projectname(dir.getName()));

        // readCableIdCsvFile fills this item with the file's header row.
        CableIdList.Item header = new CableIdList.Item("", "", "", "");
        CableIdList read = new CableIdList();
        // Both data rows pass and none fail.
        Common.PassFailCount count = Common.readCableIdCsvFile(activity, "North/South", "Floor/1.csv", header, read);
        assertEquals(2, count.mPass);
        assertEquals(0, count.mFail);
        assertEquals("Cable ID, Cable Media, Cable Type, Updated At", header.asDisplayString());
        assertEquals("C-2, b, fiber, OM4, 2026-01-02", read.get(1).asDisplayString());

        // A file whose header has other columns counts its one data row as a failure and passes
        // none; a null header and a null list are accepted.
        Files.write(new File(dir, "other.csv").toPath(), "\"A\",\"B\",\"C\"\n\"1\",\"2\",\"3\"\n".getBytes());
        count = Common.readCableIdCsvFile(activity, "North/South", "other.csv", null, null);
        assertEquals(0, count.mPass);
        assertEquals(1, count.mFail);

        File loose = new File(dir, "Loose.csv");
        Files.write(loose.toPath(), "x".getBytes());
        // Loose.csv is moved into a new directory named Loose, and that directory is returned.
        assertEquals(new File(dir, "Loose"), Common.moveFileToSelfnamedDirectory(loose, Common.csvFilenameFilter));
        Files.write(loose.toPath(), "y".getBytes());
        // The second time the directory already exists, and the call returns null.
        assertNull(Common.moveFileToSelfnamedDirectory(loose, Common.csvFilenameFilter));
    }

    @Test
    public void listsKeepTheSelectedItemAndTakeRowsWithoutACount() {
        ItemListSingle list = new ItemListSingle();
        for (String name : new String[]{"a", "b", "c", "d"}) {
            list.add(name);
        }
        // Index 2 holds c; after index 0 is deleted, the selection still points to c and not to d,
        // which is now at index 2.
        list.select(2);
        list.delete(0);
        assertEquals("c", list.getSelectedItem().getName());

        ProjectList projects = new ProjectList();
        // Four strings with no count still give a row with its customer set.
        projects.add("projects/1", "1", "One", "Customer");
        assertEquals("Customer", projects.get(0).mmCustomer);
    }

    @Test
    public void longNameListsEndWithACount() {
        launch();
        Bundle args = new Bundle();
        args.putString("format", "Delete?%s");
        String[] names = new String[13];
        for (int i = 0; i < names.length; i++) {
            names[i] = "n" + i;
        }
        TextView view = new TextView(activity);
        Common.setViewTextFromArgs(view, null, args, "format", names);
        // Of 13 names, the first ten get a line each and the other three are summed up as and 3
        // more.
        assertEquals("Delete?\nn0\nn1\nn2\nn3\nn4\nn5\nn6\nn7\nn8\nn9\nand 3 more", view.getText().toString());
    }

    @Test
    public void helpFilesFollowTheLocale() {
        Configuration configuration = new Configuration();
        // en-US keeps the base name, zh-SG is served by ZH+CN, en-SG and fr-CA take language plus
        // country, and de-DE takes the language alone.
        String[][] cases = {{"en", "US", "base.html"}, {"zh", "SG", "ZH+CN.html"}, {"en", "SG", "EN+SG.html"},
                {"fr", "CA", "FR+CA.html"}, {"de", "DE", "DE.html"}};
        for (String[] c : cases) {
            configuration.locale = new Locale(c[0], c[1]);
            assertEquals(c[2], Common.getHelpFileName(configuration, "base.html"));
        }
    }

    @Test
    public void accountWithoutOrganizationsIsRefused() {
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        signIn("carol@example.com", "carol-pass", false);
        waitFor(() -> hasDialog("login_err_dialog"));
        // The same login_err_dialog as for a wrong password, but with a message about having no
        // organizations, and the login page stays.
        assertEquals("The account has no organizations.", text(dialog("login_err_dialog").getView(), R.id.message));
        assertEquals(Fragments.LOGIN, pageType());
    }
}
