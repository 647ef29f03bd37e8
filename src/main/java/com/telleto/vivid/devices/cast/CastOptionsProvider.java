/*
 * Supplies the Cast framework's options. The receiver application ID comes from the app's cast
 * channel ID, and a fixed fallback string is used when that is null. The media notification is
 * turned off, saved sessions are not resumed, the reconnection service is on, the receiver app is
 * stopped when a session ends, and it is relaunched if already running. The application context
 * must be a VividApp.
 */
package com.telleto.vivid.devices.cast;

import android.content.Context;

import com.telleto.vivid.VividApp;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.LaunchOptions;

import java.util.List;

@SuppressWarnings("unused")
public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        // Casting the application context fails with a ClassCastException in any app whose
        // Application class is not VividApp.
        String channelId = ((VividApp) context.getApplicationContext()).getCastChannelId();
        if (channelId==null)
            channelId = "YOUR_CAST_APP_ID";

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(null)
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(channelId)
                    .setCastMediaOptions(mediaOptions)
                    .setResumeSavedSession(false)
                    .setEnableReconnectionService(true)
                    .setStopReceiverApplicationWhenEndingSession(true)
                    .setLaunchOptions(new LaunchOptions.Builder().setRelaunchIfRunning(true).build())
                    .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Declares no extra session providers by returning null rather than an empty list.
        return null;
    }
}
