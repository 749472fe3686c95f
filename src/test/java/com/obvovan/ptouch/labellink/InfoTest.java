/*
 * Opens the info menu once for each choice and checks that the choice loads its own asset page
 * into the HTML page's WebView. Each round ends with two back presses, one for each page it
 * opened, before the menu is used again.
 */
package com.obvovan.ptouch.labellink;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obvovan.ptouch.labellink.help.InfoFragment;

import org.junit.Test;

/** J2 help and licences. */
public class InfoTest extends AppTest {
    @Test
    public void eachChoiceOpensItsPage() {
        launch();
        // Pairs of row text and expected URL. The row text must match the English strings exactly,
        // because tapListItem compares text.
        String[][] choices = {
                {"Show help", "file:///android_asset/help/iLinkLabel.html"},
                {"Show licence", "file:///android_asset/license/BMS_EULA.html"},
                {"Show other licences", "file:///android_asset/license/OtherLicenses.html"},
        };
        for (String[] choice : choices) {
            shadowOf(activity).clickMenuItem(R.id.action_info);
            idle();
            assertEquals("Information", title());
            tapListItem((InfoFragment) page(), choice[0]);
            assertEquals(Fragments.HTML, pageType());
            WebView web = activity.findViewById(R.id.html_container);
            // The WebView shadow records the last URL passed to it, so the check needs no
            // rendering.
            assertEquals(choice[1], shadowOf(web).getLastLoadedUrl());
            activity.onBackPressed();
            idle();
            activity.onBackPressed();
            idle();
        }
    }
}
