/*
 * Checks that QueueContainer gives out proxy URLs for an added media URL and its thumbnail, and
 * maps them back to the originals. It also checks that the queue keeps one item per URL, saves
 * itself to the app preference "Queue" and is rebuilt after a relaunch. Each launch goes through
 * DeviceMediaTest. tearDown closes the activity and shuts Host down, so the next test starts
 * afresh.
 */
package com.telleto.vivid.browse;

import com.telleto.vivid.VividApp;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class QueueContainerTest {
    static final String CLIP = "http://videos.example/media/clip.mp4", THUMB = "http://videos.example/thumb.jpg";
    ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.close();
        Host.shutdown();
    }

    static String thumbnailOf(Item item) {
        return item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString();
    }

    @Test
    public void anAddedUrlIsProxiedAndTheQueueIsSavedAndRestored() throws Exception {
        main = DeviceMediaTest.launch();
        QueueContainer queue = QueueContainer.getInstance();
        Item item = queue.getOrAddItem(CLIP, MimeType.valueOf("video/mp4"), "Clip", THUMB);
        String proxy = item.getFirstResource().getValue();
        assertTrue(proxy, proxy.matches("http://[0-9.]+:\\d+/proxy/\\d+(/DLNA)?"));
        assertEquals(CLIP, queue.fromProxyUrl(proxy, null));
        assertEquals(THUMB, queue.fromProxyUrl(thumbnailOf(item), null));
        // Adding the same URL again returns the very same Item, so the queue still holds one
        // entry.
        assertSame(item, queue.getOrAddItem(CLIP, MimeType.valueOf("video/mp4"), "Clip", THUMB));
        assertEquals(1, queue.getItems().size());

        VividApp app = (VividApp) main.get().getApplication();
        // The saved preference must hold the original media and thumbnail URLs, since a proxy URL
        // would not contain either of them.
        Host.await("the saved queue", () -> app.getPref("Queue") != null && app.getPref("Queue").contains(CLIP) && app.getPref("Queue").contains(THUMB), 10000);
        // saving leaves the queued item's thumbnail proxied
        assertTrue(thumbnailOf(item), thumbnailOf(item).contains("/proxy/"));
        // the next start
        main.close();
        // Host is shut down between the two launches, as in tearDown. The item read after the
        // relaunch must keep its title and map back to both original URLs.
        Host.shutdown();
        main = DeviceMediaTest.launch();
        QueueContainer restored = QueueContainer.getInstance();
        Host.await("the restored queue", () -> restored.getItems().size() == 1, 10000);
        Item back = restored.getItems().get(0);
        assertEquals("Clip", back.getTitle());
        assertEquals(CLIP, restored.fromProxyUrl(back.getFirstResource().getValue(), null));
        assertEquals(THUMB, restored.fromProxyUrl(thumbnailOf(back), null));
    }
}
