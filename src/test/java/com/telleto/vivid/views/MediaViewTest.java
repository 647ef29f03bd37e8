/*
 * Drives the queue page, the device photo pages and the image viewer of MainActivity under
 * Robolectric, next to the TV that AppWithTv starts; app.sent() lists the URLs that TV has
 * received. Pages are reached the way a user reaches them, through open(), which selects a drawer
 * entry and then returns what the ViewManager shows. list() takes a MediaView's list to be the
 * last child of its content layout. Queue items live in the QueueContainer singleton, so a test
 * can add them before or after a page opens. The Photos provider feeds the phone's image rows to
 * the device media, and tearDown closes the app after every test.
 */
package com.telleto.vivid.views;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.telleto.vivid.MediaItem;
import com.telleto.vivid.R;
import com.telleto.vivid.activities.MainActivity;
import com.telleto.vivid.adapters.MediaAdapter;
import com.telleto.vivid.browse.DeviceMedia;
import com.telleto.vivid.browse.QueueContainer;
import com.telleto.vivid.host.Host;
import com.telleto.vivid.host.HostContext;

import org.jupnp.support.model.item.Item;
import org.jupnp.util.MimeType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The queue screen, the device media screens and the image viewer, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostContext.class)
public class MediaViewTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own AppWithTv.
     */
    private final AppWithTv app = new AppWithTv();

    /** The phone's media store as the app queries it: three photos. */
    public static class Photos extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the external images URI gets rows; any other URI gets an empty cursor with the
         * requested columns. The seven values go in projection order, so the app's projection must
         * name seven columns in that order, because MatrixCursor.addRow throws when the counts
         * differ.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
                for (int i = 1; i <= 3; i++)
                    cursor.addRow(new Object[]{i, 1700000000L + i, "Camera", "Photo " + i, "p" + i + ".png", 4L, "image/png"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * The provider is read-only: an insert gives no URI, and deletes and updates report zero
         * rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Taps the drawer entry with that identifier (or held in that MainActivity field) and returns the page shown. */
    private ViewPage open(MainActivity activity, Object entry) throws Exception {
        // The drawer is read by reflection; passing true to setSelection fires its click listener
        // as a tap would.
        Drawer drawer = AppWithTv.field(activity, "navDrawer");
        // A Long is taken as a drawer identifier; anything else must be the String name of a
        // MainActivity field that holds the drawer item, or the cast throws.
        if (entry instanceof Long)
            drawer.setSelection((Long) entry, true);
        else
            drawer.setSelection(AppWithTv.field(activity, (String) entry), true);
        // Nothing waits here, so the page must already be pushed when setSelection returns.
        return current(activity);
    }

    private static ViewPage current(MainActivity activity) throws Exception {
        return AppWithTv.<ViewManager>field(activity, "viewManager").getCurrentView();
    }

    private static AbsListView list(MediaView view) {
        // The list is expected after the heading and the status; on an empty layout getChildAt(-1)
        // gives null.
        return (AbsListView) view.contentLayout.getChildAt(view.contentLayout.getChildCount() - 1);
    }

    /** A quick horizontal fling: to the left (next) or to the right (previous). */
    private static void swipe(View view, boolean toTheLeft) {
        // All three events share one down time; a 250-pixel move in 40 ms, passing the midpoint at
        // 20 ms with y held at 100, makes a fast fling.
        long time = SystemClock.uptimeMillis();
        float from = toTheLeft ? 300 : 50, to = toTheLeft ? 50 : 300;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, 100, 0));
    }

    @Test
    public void queueScreenPlaysAllAndDeletesTheSelectedItems() throws Exception {
        MainActivity activity = app.startTv().launch(AppWithTv.LAUNCHER);
        QueueContainer queue = QueueContainer.getInstance();
        // clips whose length the TV does not know: they play on until stopped
        Item clip = queue.getOrAddItem("http://videos.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Clip", null);
        queue.getOrAddItem("http://talk.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Talk", null);
        MediaView view = (MediaView) open(activity, "queueItem");
        // Two distinct URLs give two rows.
        assertEquals(2, view.adapter.getCount());

        view.getActionView().findViewById(R.id.slideShow).performClick(); // play all
        Host.await("the queue playing on the TV", () -> app.tv.getLog().contains("Play"), 20000);
        // The first clip never ends on its own, so it is the only URL the TV has received.
        assertEquals(List.of(clip.getFirstResource().getValue()), app.sent());

        // Checks the box in row 1, the Talk clip; the row comes from the page's own adapter, with
        // the page's list as parent.
        view.adapter.getView(1, null, list(view)).findViewById(R.id.checkbox).performClick();
        view.getActionView().findViewById(R.id.delete).performClick();
        // the list shows what is left, once
        assertEquals(1, view.adapter.getCount());
        assertEquals(List.of(clip), queue.getItems());

        // Selecting all and then deleting empties the queue, after which the status view shows.
        view.getActionView().findViewById(R.id.selectAll).performClick();
        view.getActionView().findViewById(R.id.delete).performClick();
        assertEquals(0, queue.getItems().size());
        assertEquals(View.VISIBLE, view.status.getVisibility());
    }

    @Test
    public void devicePhotosOpenInAViewerThatSwipesAndSendsThemToTheTv() throws Exception {
        // Registers Photos under the media authority, so the app's MediaStore queries reach its
        // three rows.
        Robolectric.setupContentProvider(Photos.class, "media");
        // The permission is granted before launch, so it is already held when the app reads the
        // device media.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = app.startTv().launch(AppWithTv.LAUNCHER);
        // Waits up to 30 s for DeviceMedia to hold more than one container.
        Host.await("the device media", () -> DeviceMedia.getInstance().getContainers().size() > 1, 30000);
        ContainerView photos = (ContainerView) open(activity, 1L); // Device > Photos
        photos.directoryList.performItemClick(null, 2, 2); // All (row 0 is the heading)
        // The click pushes the All page, which current() then returns.
        ContainerView all = (ContainerView) current(activity);
        // The URLs in container order are the expected sequence for the checks below.
        List<String> urls = new ArrayList<>();
        for (Item item : all.getContainer().getItems())
            urls.add(item.getFirstResource().getValue());
        assertEquals(3, urls.size());

        list(all.itemList).performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View viewer = dialog.findViewById(R.id.toolbar);
        // Climbs from the toolbar to the enclosing ImagePopupView; if there is none, the walk ends
        // in a failed cast or a null parent and throws.
        while (!(viewer instanceof ImagePopupView))
            viewer = (View) viewer.getParent();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.playTo).getVisibility());
        viewer.findViewById(R.id.playTo).performClick();
        Host.await("the first photo on the TV", () -> app.sent().size() == 1, 20000);
        // once sent, each photo swiped to goes to the TV too; swiping wraps around at both ends
        swipe(viewer, true);
        Host.await("the second photo", () -> app.sent().size() == 2, 20000);
        swipe(viewer, false);
        Host.await("the first photo again", () -> app.sent().size() == 3, 20000);
        // Swiping right from index 0 wraps to index 2, so the photos sent are indexes 0, 1, 0 and
        // 2.
        swipe(viewer, false);
        Host.await("the last photo", () -> app.sent().size() == 4, 20000);
        assertEquals(List.of(urls.get(0), urls.get(1), urls.get(0), urls.get(2)), app.sent());
        viewer.findViewById(R.id.slideShow).performClick(); // from the photo shown, the last: it alone
        Host.await("the viewer's slide show", () -> app.sent().size() == 5, 20000);
        assertEquals(urls.get(2), app.sent().get(4));

        dialog.dismiss();
        all.getActionView().findViewById(R.id.slideShow).performClick(); // play all: a slide show, 5 s a photo
        // Three photos at 5 s each fit well inside the 30 s wait, while sent grows from 5 to 8
        // entries.
        Host.await("the slide show", () -> app.sent().size() == 8, 30000);
        assertEquals(urls, app.sent().subList(5, 8));

        // The viewer is still referenced after its dialog was dismissed, and its queue button
        // still acts on the photo last shown, index 2.
        viewer.findViewById(R.id.queue).performClick(); // the photo shown goes to the queue
        List<Item> queued = QueueContainer.getInstance().getItems();
        assertEquals(1, queued.size());
        assertEquals(urls.get(2), queued.get(0).getFirstResource().getValue());
        // and stays in Photos > All under its id, which its URL (and the queued one) names
        Item photo = all.getContainer().getItems().get(2);
        assertEquals(urls.get(2), photo.getFirstResource().getValue());
        // The URL must end with "/content/" followed by the item's id.
        assertTrue(urls.get(2).endsWith("/content/" + photo.getId()));
    }

    @Test
    public void aQueuePageComesBackUpToDateWithOneListBelowItsHeading() throws Exception {
        // No TV is started in this test; only the page itself is checked.
        MainActivity activity = app.launch(AppWithTv.LAUNCHER);
        QueueContainer queue = QueueContainer.getInstance();
        Item clip = queue.getOrAddItem("http://videos.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Clip", null);
        MediaView page = (MediaView) open(activity, "queueItem");
        open(activity, "recentItem");
        // off the screen the page lets go of the queue; back on it, it shows what was queued meanwhile
        queue.getOrAddItem("http://talk.example/media/clip.mp4", MimeType.valueOf("video/mp4"), "Talk", null);
        // Still one row: the page, off the screen, did not take in the Talk clip.
        assertEquals(1, page.adapter.getCount());
        activity.onBackPressed();
        // Back returns the same page object, which now shows both rows.
        assertEquals(page, current(activity));
        assertEquals(2, page.adapter.getCount());

        // put on the screen again, and shown as a list, it keeps its heading and one list
        AppWithTv.<ViewManager>field(activity, "viewManager").pushView(page);
        // Three children: the heading, the status and the item view, as list() expects.
        assertEquals(3, page.contentLayout.getChildCount());
        // View type 1 makes the last child a ListView while the heading and status stay first;
        // view type 0 brings the default back for the row checks below.
        page.setViewType(1);
        assertEquals(Arrays.asList(page.heading, page.status), Arrays.asList(page.contentLayout.getChildAt(0), page.contentLayout.getChildAt(1)));
        assertTrue(list(page) instanceof ListView);
        page.setViewType(0);

        // a row that showed a duration shows none for an item without media
        clip.getFirstResource().setDuration("0:01:30");
        // A separate adapter holds the clip, whose resource now lasts 90 s, and an Item that has
        // no resource.
        MediaAdapter rows = new MediaAdapter(activity, R.layout.list_item_view, Arrays.asList(new MediaItem(clip), new MediaItem(new Item())));
        View row = rows.getView(0, null, list(page));
        // A duration of 0:01:30, which is 90 seconds, shows as (1 min).
        assertEquals("(1 min)", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        // Passing row back as convertView returns the same view, so its old duration text must be
        // cleared for the item without media.
        assertEquals(row, rows.getView(1, row, list(page)));
        assertEquals("", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }
}
