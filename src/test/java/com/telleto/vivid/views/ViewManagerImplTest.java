/*
 * Loads a second page on MainActivity and checks that loading the URL already shown adds no page
 * to the stack. It then checks that back and the toolbar's forward item move between the landing
 * page and that second page.
 */
package com.telleto.vivid.views;

import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.HostContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** The page stack that the app's pages are opened on: back, forward, and a URL already shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class ViewManagerImplTest extends MainScreen {

    @Test
    public void backAndForwardStepThroughThePagesAndTheShownUrlIsNotOpenedAgain() throws Exception {
        MainActivity main = launch();
        String landing = url(main);
        // The page stack is the first child of contentParent, and its child count is the number of
        // pages kept.
        ViewGroup pages = (ViewGroup) ((ViewGroup) main.findViewById(R.id.contentParent)).getChildAt(0);
        main.loadUrl("http://radio.example/");
        awaitPage(main, "http://radio.example/");
        int count = pages.getChildCount();
        main.loadUrl("http://radio.example/");
        // The count is unchanged: the URL already shown is not opened again.
        assertEquals(count, pages.getChildCount());

        main.onBackPressed();
        assertEquals(landing, url(main));
        ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(R.id.forward, 0);
        assertEquals("http://radio.example/", url(main));
    }
}
