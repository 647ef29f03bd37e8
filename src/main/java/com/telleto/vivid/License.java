/*
 * Keeps one boolean, set by the store service's answer. Allowed makes both isValid and isPurchased
 * true. Refused makes both false and shows the upgrade dialog on the activity's UI thread. check
 * must run before the flag can ever be true. release drops the service so the next check builds a
 * new one, and it leaves the flag as it was.
 */
package com.telleto.vivid;

import android.app.Activity;
import android.content.Context;

import java.util.logging.Logger;

import standin.license.StoreLicenseService;

/**
 * This install's licence, as the store's licence service answers for it. Until the service allows
 * the app, the licence is neither valid nor purchased, and the free limits apply.
 */
public class License {
    private static final Logger logger = Logger.getLogger(License.class.getName());
    private final Context context;
    private StoreLicenseService service;
    private boolean licensed = false;

    public License(Context context) {
        this.context = context;
    }

    /**
     * Asks the store's licence service; a refusal shows the upgrade message on the activity.
     */
    public void check(final Activity activity) {
        // The service is built on first use and reused by later checks until release.
        if (service == null) {
            service = new StoreLicenseService();
        }
        service.checkAccess(context.getPackageName(), new StoreLicenseService.Listener() {
            @Override
            public void onAllow() {
                licensed = true;
            }

            @Override
            public void onRefuse(String reason) {
                licensed = false;
                logger.warning("Licence refused: " + reason);
                // runOnUiThread is used because the dialog has to be shown from the UI thread,
                // whichever thread delivered the answer.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MediaUtils.showUpgradeMessage(activity);
                    }
                });
            }
        });
    }

    public boolean isValid() {
        return licensed;
    }

    public boolean isPurchased() {
        return licensed;
    }

    /**
     * Lets go of the licence service; a later check asks it again.
     */
    public void release() {
        service = null;
    }
}
