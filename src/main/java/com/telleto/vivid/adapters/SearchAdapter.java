/*
 * Cursor adapter for search suggestions that maps the cursor's icon and result columns to the icon
 * and text views of the search row layout. It starts with no cursor, so it shows no rows until one
 * is supplied.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.views.ViewManagerImpl;

public class SearchAdapter extends SimpleCursorAdapter {
    private static final String[] fromColumns = {"icon", "result"};

    private static final int[] toViews = {android.R.id.icon, android.R.id.text1};

    Context context;

    public SearchAdapter(Context context) {
        super(context, R.layout.search_item_view, null, fromColumns, toViews, 0);
        this.context = context;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        try {
            return super.getView(position, view, viewGroup);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure it asks for a refresh and returns an empty placeholder view in place
            // of the row.
            notifyDataSetChanged();
            return new View(context);
        }
    }

    @Override
    public void setViewImage(ImageView imageView, String value){
        // Values starting with "h" are loaded as remote images with a globe placeholder; other
        // values are treated as named icons.
        if (value.startsWith("h")){
            Drawable icon = MediaUtils.getIcon(context, "faw_globe");
            ViewManagerImpl.getViewFactory().loadImage(value, imageView, icon);
        } else {
            imageView.setImageDrawable(MediaUtils.getIcon(context, value));
        }
    }
}
