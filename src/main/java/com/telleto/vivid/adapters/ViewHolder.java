/*
 * Plain public fields with no behavior. Each stays null until an adapter assigns it, and
 * subclasses add views for media and site rows.
 */
package com.telleto.vivid.adapters;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one list row, looked up once and kept as the row's tag.
 */
public class ViewHolder {
    public ImageView icon;
    public TextView title;
    public TextView description;
    public CheckBox checkbox;
}
