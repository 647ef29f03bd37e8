/*
 * Builds a MediaPlayerView as the whole screen, gives it the current orientation and starts
 * playback from the launching intent. The view is kept in playerView, so each configuration change
 * the activity receives passes the new orientation to the same view.
 */
package com.telleto.vivid.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.telleto.vivid.views.MediaPlayerView;

/**
 * Plays one item on this device in a MediaPlayerView. PlayToView.playFromSite and
 * MediaUtils.createPlayIntent start it with the media URL as data and the item in the extras.
 */
public class MediaPlayerActivity extends Activity {
    MediaPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new MediaPlayerView(this);
        setContentView(playerView);
        // The orientation is passed before playback starts, so the view already has it when
        // startPlayback runs.
        playerView.setOrientation(getResources().getConfiguration().orientation);

        // metadata (DIDL) is the item id; the thumbnail goes where the player keeps the artist; the
        // originating page is the key it logs and sends on; a free site's item may be queued while
        // the search is locked.
        Intent intent = getIntent();
        // Absent string extras arrive as null and absent boolean extras as false; getDataString is
        // null when the intent carries no data.
        playerView.startPlayback(intent.getDataString(), intent.getStringExtra("mimeType"),
                intent.getStringExtra("metadata"), intent.getStringExtra("title"),
                intent.getStringExtra("thumbUrl"), intent.getStringExtra("originatingUrl"),
                intent.getBooleanExtra("forceProxy", false), intent.getBooleanExtra("isFree", false),
                intent.getBooleanExtra("needsHLS", false), false,
                intent.getStringExtra("headerString"), intent.getStringExtra("subTitles"));
    }

    /**
     * Android calls this only for the changes the activity declares it handles. Any other change
     * recreates the activity, and onCreate then starts playback again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playerView.setOrientation(newConfig.orientation);
    }
}
