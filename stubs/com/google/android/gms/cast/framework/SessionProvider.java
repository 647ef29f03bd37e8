// Stand-in for Google Play services' com.google.android.gms.cast.framework.SessionProvider (served
// by no registry here): makes the sessions of one route category. The stand-in CastContext makes
// Cast sessions only, and asks for no others.
package com.google.android.gms.cast.framework;

import android.content.Context;

public abstract class SessionProvider {

    private final Context context;
    private final String category;

    protected SessionProvider(Context context, String category) {
        this.context = context;
        this.category = category;
    }

    public final Context getContext() {
        return context;
    }

    public final String getCategory() {
        return category;
    }

    public abstract Session createSession(String sessionId);
}
