package com.telleto.vivid.activities;

import android.content.Intent;

import com.telleto.vivid.VividApp;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Host.shutdown();
    }

    @Test
    public void launchLoadsTheFeedsCategories() throws Exception {
        Host.connectWifi();
        Host.startFeedServer();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup()) {
            VividApp app = (VividApp) controller.get().getApplication();
            Host.await("the feed's categories", () -> {
                for (Category category : app.getCategories())
                    if ("Music".equals(category.getTitle()))
                        return true;
                return false;
            }, 20000);
        }
    }
}
