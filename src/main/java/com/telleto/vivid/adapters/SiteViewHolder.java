/*
 * Extends ViewHolder with one extra view, newSite, for site rows.
 */
package com.telleto.vivid.adapters;

import android.view.View;

public class SiteViewHolder extends ViewHolder {
    public View newSite;
}
