/*
 * Base class for Robolectric tests that drive MainActivity the way a user would. The static block
 * runs once per JVM. It starts a LabelService unless labellink.url_base is already set, and it
 * writes a three-printer list whose path goes into Printer.PRINTERS_PROPERTY. launch builds the
 * activity, and the page helpers read the current ViewPager item through LimitingPagerAdapter.
 * Every tap helper idles the main looper afterwards so that posted work has run before assertions,
 * and waitFor is used for results that come from other threads.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvovan.ptouch.sdk.Printer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import labelservice.LabelService;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Helpers shared by the tests: the label service stand-in and the simulated printers, started
 * once for the whole run; the app launched at MainActivity; taps on the pages as a user makes them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Temporary directory holding printers.txt; it is created once and shared by all subclasses.
     */
    protected static final File PRINTER_DIR;
    /**
     * Equals the address in the first line of printers.txt.
     */
    protected static final String PRINTER_IP = "127.0.0.5";

    static {
        try {
            // An existing property value is kept, so no new service is started when a base URL is
            // already set.
            if (System.getProperty("labellink.url_base") == null) {
                LabelService service = new LabelService(new File(LabelService.DATA_FILE), 0);
                System.setProperty("labellink.url_base", service.baseUrl());
            }
            PRINTER_DIR = Files.createTempDirectory("printers").toFile();
            File list = new File(PRINTER_DIR, "printers.txt");
            // Fields per line, as PrinterSetupTest reads them back: model text, serial, IP
            // address, MAC address, node name. The first two lines share a model.
            Files.write(list.toPath(), ("Brother PT-E550W,A1B2C3,127.0.0.5,00:80:77:31:01:07,NODE-A\n"
                    + "Brother PT-E550W,D4E5F6,127.0.0.6,00:80:77:31:01:08,NODE-B\n"
                    + "Brother QL-820NWB,Q7Q8Q9,127.0.0.7,00:80:77:31:01:09,NODE-Q\n").getBytes(StandardCharsets.UTF_8));
            System.setProperty(Printer.PRINTERS_PROPERTY, list.getPath());
        } catch (Exception e) {
            // A failure here makes the class fail to initialise, so every test in every subclass
            // fails with this cause attached.
            throw new ExceptionInInitializerError(e);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity launch() {
        // setup() creates, starts, resumes and shows the activity. Calling launch again replaces
        // controller and activity on the same preferences, which LoginTest uses as a restart.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work posted during startup before the caller inspects the UI.
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs the tasks queued on the paused main looper; threads other than the main thread are
        // not advanced by this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while network and task threads work. */
    protected static void waitFor(Callable<Boolean> condition) {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before the first sleep, so a condition that already holds
            // returns at once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error, so it passes the catch
                    // below unchanged; only exceptions from the condition or the sleep get
                    // wrapped.
                    fail("timed out");
                }
                Thread.sleep(20);
                // Idling after each sleep delivers results that background threads have posted to
                // the main looper.
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected ViewPager pager() {
        return activity.findViewById(R.id.pager);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T page() {
        ViewPager pager = pager();
        // The cast to T is unchecked, so asking for the wrong fragment type fails only where the
        // caller uses the result.
        return (T) ((LimitingPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    protected Fragments pageType() {
        ViewPager pager = pager();
        return ((LimitingPagerAdapter) pager.getAdapter()).getItemType(pager.getCurrentItem());
    }

    protected String title() {
        return ((TextView) activity.findViewById(R.id.substitute_title)).getText().toString();
    }

    protected void tapListItem(ListFragment fragment, String text) {
        ListView list = fragment.getListView();
        // Compares the toString of each adapter item with the text, and taps the first match.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                // performItemClick goes through the list's item click listener, which for a
                // ListFragment calls onListItemClick. The row view is made fresh by the adapter,
                // and the position is passed as the id too.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no list item " + text);
    }

    protected void tapOperation(int textId) {
        // Valid only while the current page is a ListFragment; otherwise the cast throws.
        tapListItem((ListFragment) page(), activity.getString(textId));
    }

    protected void signIn(String user, String password, boolean keep) {
        // Fails at once unless the login page is the current page.
        assertEquals(Fragments.LOGIN, pageType());
        View form = page().getView();
        ((EditText) form.findViewById(R.id.username)).setText(user);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        ((CheckBox) form.findViewById(R.id.keep_checkbox)).setChecked(keep);
        // The click only starts the sign-in; callers then wait for the page or dialog that
        // results.
        click(form, R.id.sign_in_button);
    }

    protected static void tapRow(RecyclerView list, int position) {
        row(list, position).performClick();
        idle();
    }

    protected static View row(RecyclerView list, int position) {
        // A RecyclerView binds no rows until it is measured and laid out, so this forces a 1000 by
        // 4000 layout. A position with no bound holder fails the assertion below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    protected static void click(View parent, int id) {
        View view = parent.findViewById(id);
        assertNotNull(view);
        view.performClick();
        idle();
    }

    /** The shown dialog of that tag, in the activity or any page's child fragments. */
    protected DialogFragment dialog(String tag) {
        DialogFragment found = dialog(activity.getSupportFragmentManager(), tag);
        assertNotNull("dialog " + tag, found);
        return found;
    }

    /**
     * Searches depth first: first the tag in this manager, then recursively in the child manager
     * of each added fragment. This finds dialogs shown from a page's child fragment manager. Only
     * fragments that are added are returned.
     */
    private static DialogFragment dialog(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment && fragment.isAdded()) {
            return (DialogFragment) fragment;
        }
        for (Fragment child : manager.getFragments()) {
            DialogFragment inChild = child.isAdded() ? dialog(child.getChildFragmentManager(), tag) : null;
            if (inChild != null) {
                return inChild;
            }
        }
        return null;
    }

    protected boolean hasDialog(String tag) {
        // The same search without the assertion, so it can be polled from waitFor.
        return dialog(activity.getSupportFragmentManager(), tag) != null;
    }

    protected static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
