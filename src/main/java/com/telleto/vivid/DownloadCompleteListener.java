/*
 * Listens for the download manager's completion broadcast and, for that action only, reloads the
 * DownloadSource held at position 3 of the shared DeviceMedia container list, so that finished
 * downloads show up.
 */
package com.telleto.vivid;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telleto.vivid.browse.DeviceMedia;
import com.telleto.vivid.browse.download.DownloadSource;

public class DownloadCompleteListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
        	try {
        		// If the list is shorter than four entries or holds another type at that position,
        		// the call throws and the exception is only printed.
        		DownloadSource downloads = (DownloadSource)DeviceMedia.getInstance().getContainers().get(3);
        		downloads.reload();
        	} catch (Exception ex) {
        		ex.printStackTrace();
        	}
        }
    }
}
