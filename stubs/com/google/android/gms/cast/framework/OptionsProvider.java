// Stand-in for Google Play services' com.google.android.gms.cast.framework.OptionsProvider (served
// by no registry here): the app class, named in the manifest's application meta-data
// com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME, that CastContext asks for its
// CastOptions.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
