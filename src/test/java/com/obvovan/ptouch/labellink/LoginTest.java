/*
 * Signs in to the label service through the login page and checks what follows. The cases are
 * field validation, a rejected password, going straight to projects for an account with one
 * organization, choosing among several organizations, and sign out. The session is checked in the
 * SharedPreferences file named MainActivity. Server replies arrive on other threads, so waitFor
 * polls for the expected page or dialog.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

/** J3 sign in, J4 choose organization, J8 sign out. */
public class LoginTest extends AppTest {
    private SharedPreferences prefs() {
        // The same preferences file that ProjectListTest and PrinterSetupTest read and write.
        return activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreRefused() {
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        assertEquals("Sign in to the label service", title());

        // Checked without waiting, so the empty fields are refused on the main thread: both fields
        // get an error and a dialog explains why.
        signIn("", "", false);
        View form = page().getView();
        assertNotNull(((EditText) form.findViewById(R.id.username)).getError());
        assertNotNull(((EditText) form.findViewById(R.id.password)).getError());
        assertEquals("Please enter a user name and a password.",
                text(dialog("login_error_dialog").getView(), R.id.message));
        dialog("login_error_dialog").dismiss();

        signIn("alice@example.com", "wrong", false);
        // The server's refusal uses the tag login_err_dialog, which differs from the local check
        // above, and its message starts with the status 401.
        waitFor(() -> hasDialog("login_err_dialog"));
        assertTrue(text(dialog("login_err_dialog").getView(), R.id.message).startsWith("Sign-in failed (status 401)."));
        // A failed sign-in stays on the login page.
        assertEquals(Fragments.LOGIN, pageType());
    }

    @Test
    public void oneOrganizationGoesStraightToItsProjectsAndKeptSignInSkipsTheLoginAfterARestart() {
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        // keep is true, so the token is stored for later entries and launches.
        signIn("alice@example.com", "alice-pass", true);
        waitFor(() -> pageType() == Fragments.PROJECTS);
        // This account has five projects when no batch size has been set.
        assertEquals(5, ((RecyclerView) page().getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertEquals("alice@example.com", prefs().getString("userName", ""));
        assertEquals("p-alice", prefs().getString("userID", ""));
        assertEquals("tok-alice-5f2e", prefs().getString("userToken", ""));

        activity.onBackPressed();
        idle();
        assertEquals(Fragments.OPERATIONS, pageType());
        // With a stored token, the login page is skipped and no error dialog appears.
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        waitFor(() -> pageType() == Fragments.PROJECTS);
        assertFalse(hasDialog("login_err_dialog"));

        // A new activity on the same preferences, used as a restart.
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        waitFor(() -> pageType() == Fragments.PROJECTS);
        // The pager holds only two pages, so no login page was added.
        assertEquals(2, pager().getAdapter().getCount());
    }

    @Test
    public void severalOrganizationsAreListedAndSignOutForgetsTheToken() {
        launch();
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        signIn("bob@example.com", "bob-pass", true);
        waitFor(() -> pageType() == Fragments.ORGANIZATIONS);
        RecyclerView orgs = page().getView().findViewById(R.id.recycler_view);
        assertEquals(2, orgs.getAdapter().getItemCount());
        // The row text can be read only after row() has forced a layout.
        assertEquals("South Networks", text(row(orgs, 1), R.id.item_name));

        // Selecting a row and confirming with the select button are two separate steps.
        tapRow(orgs, 1);
        click(page().getView(), R.id.orglist_select_button);
        waitFor(() -> pageType() == Fragments.PROJECTS);
        RecyclerView projects = page().getView().findViewById(R.id.recycler_view);
        assertEquals(1, projects.getAdapter().getItemCount());
        assertEquals("South Campus", text(row(projects, 0), R.id.item_name));

        // Sign out returns to the operations page and stores empty strings. The null defaults
        // would show if the keys had been removed, so the keys must still exist.
        shadowOf(activity).clickMenuItem(R.id.action_sign_out);
        idle();
        assertEquals(Fragments.OPERATIONS, pageType());
        assertEquals("", prefs().getString("userID", null));
        assertEquals("", prefs().getString("userToken", null));
        tapOperation(R.string.TOPVIEW_OPTION_DOWNLOADPROJECT);
        // No wait is needed: without a token the login page appears at once.
        assertEquals(Fragments.LOGIN, pageType());
    }
}
