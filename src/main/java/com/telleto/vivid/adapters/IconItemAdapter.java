/*
 * Binds Category items into list rows through the shared ItemAdapter row logic, which calls
 * bindIcon and bindTitle for each row; the icon comes either from a named drawable or from a
 * remote image.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.Category;
import com.telleto.vivid.views.ViewManagerImpl;

import java.util.List;

public class IconItemAdapter extends ItemAdapter {

    public IconItemAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    /**
     * Picks the icon source in order: an empty name falls back to the default module icon, a name
     * beginning with "http" is fetched through the view factory, and any other name is looked up
     * as a named icon.
     */
    public void loadIcon(Category object, ImageView icon) {
        String iconName = object.getIcon();
        Drawable image;
        if (MediaUtils.isEmpty(iconName)) {
            image = MediaUtils.getIcon(getContext(), "gmd-view-module");
            icon.setImageDrawable(image);
        } else {
            if (iconName.startsWith("http")) {
                ViewManagerImpl.getViewFactory().loadImage(iconName, icon);
            } else {
                image = MediaUtils.getIcon(getContext(), iconName);
                icon.setImageDrawable(image);
            }
        }
    }

    public void loadTitle(Category object, TextView title) {
        title.setText(object.getTitle());
    }

    @Override
    public void bindIcon(Object object, ImageView icon) {
        loadIcon((Category) object, icon);
    }

    @Override
    public void bindTitle(Object object, TextView title) {
        loadTitle((Category) object, title);
    }
}
