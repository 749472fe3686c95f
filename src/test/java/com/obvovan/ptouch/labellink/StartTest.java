/*
 * Robolectric tests of the start page and of moving between pages. They check the four operations
 * with their icons and the info menu item, and the large-screen layout with the splash in a right
 * frame. They also check how back and the navigation button step between pages while the title and
 * the button label follow along.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obvovan.ptouch.labellink.help.InfoFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J1 start and J15 navigation. */
public class StartTest extends AppTest {
    @Test
    public void startShowsTheOperationsAndTheInfoMenu() {
        launch();
        assertEquals("Label Link", title());
        // On a normal screen the layout has no right frame, so pages fill a single pane.
        assertNull(activity.findViewById(R.id.right_frame));

        ListView list = ((OperationsFragment) page()).getListView();
        String[] expected = {"Download Project", "Import Database", "Send Database", "Print Setup"};
        assertEquals(expected.length, list.getCount());
        for (int i = 0; i < expected.length; i++) {
            // Calling getView with a null convertView builds each row fresh from the adapter.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row, R.id.label));
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_info));
        shadowOf(activity).clickMenuItem(R.id.action_info);
        idle();
        assertTrue(page() instanceof InfoFragment);
    }

    @Test
    public void largeScreenShowsTheSplashBesideTheOperations() {
        // "+large" adds the large-screen qualifier before launch, so the layout with a right frame
        // is used.
        RuntimeEnvironment.setQualifiers("+large");
        launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.right_frame) instanceof SplashFragment);
        assertTrue(page() instanceof OperationsFragment);
        tapOperation(R.string.TOPVIEW_OPTION_PRINTSETUP);
        assertEquals("Printer setup", title());
    }

    @Test
    public void backGoesOnePageLeftAndTheTitlesFollow() {
        launch();
        TextView navButton = activity.findViewById(R.id.navigation_button);
        // The navigation button is hidden on the start page. Elsewhere it shows the title of the
        // page one step back: Home from the project list, Projects from the information page.
        assertEquals(View.GONE, navButton.getVisibility());

        tapOperation(R.string.TOPVIEW_OPTION_SENDDATABASE);
        assertEquals("Project databases", title());
        assertEquals(View.VISIBLE, navButton.getVisibility());
        assertEquals("Home", navButton.getText().toString());

        // Info opens on top of the project list, so two backs are needed to reach the start page.
        shadowOf(activity).clickMenuItem(R.id.action_info);
        idle();
        assertEquals("Information", title());
        assertEquals("Projects", navButton.getText().toString());

        activity.onBackPressed();
        idle();
        assertEquals(Fragments.PROJECTDIR, pageType());
        activity.onBackPressed();
        idle();
        assertEquals(Fragments.OPERATIONS, pageType());
        assertEquals("Label Link", title());
        assertEquals(View.GONE, navButton.getVisibility());

        tapOperation(R.string.TOPVIEW_OPTION_PRINTSETUP);
        assertEquals("Printer setup", title());
        // From printer setup, the navigation button returns to the start page in one step, after
        // which the pager holds only that page.
        navButton.performClick();
        idle();
        assertEquals("Label Link", title());
        assertEquals(1, pager().getAdapter().getCount());
    }
}
