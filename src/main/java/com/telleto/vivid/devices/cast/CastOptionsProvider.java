package com.telleto.vivid.devices.cast;

import android.content.Context;

import com.telleto.vivid.VividApp;
import com.google.android.gms.cast.framework.b_2;
import com.google.android.gms.cast.framework.e;
import com.google.android.gms.cast.framework.j;
import com.google.android.gms.cast.framework.media.a_2;
import com.google.android.gms.cast.g;

import java.util.List;

/**
 * The cast framework loads this class by name rather than from app code, hence the suppression.
 */
@SuppressWarnings("unused")
public class CastOptionsProvider implements e {
    @Override
    public b_2 a(Context context) {

        String channelId = ((VividApp) context.getApplicationContext()).getCastChannelId();
        // Used when the app supplies no cast channel id.
        if (channelId==null)
            channelId = "YOUR_CAST_APP_ID";

        a_2 mediaOptions = new a_2.a_3()
                .a(null)
                .a();

        return new b_2.a_2()
                .a(channelId)
                    .a(mediaOptions)
                    .b(false)
                    .c(true)
                    .a(true)
                    .a(new g.a_2().a(true).a())
                    .a();
    }

    @Override
    public List<j> b(Context context) {
        return null;
    }
}
