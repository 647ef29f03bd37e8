/*
 * Extends ViewHolder with the duration, album artist and supported-marker views of a media row.
 */
package com.telleto.vivid.adapters;

import android.widget.ImageView;
import android.widget.TextView;

public class MediaViewHolder extends ViewHolder {
    public TextView duration;
    public TextView albumArtist;
    public ImageView supported;
}
