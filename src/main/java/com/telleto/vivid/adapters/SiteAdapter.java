/*
 * Adapter for MediaSite rows that loads each site's remote image, shows its title, and enables a
 * row only when the site is free. Titles can be turned off with setShowTitles. The new-site marker
 * from a SiteViewHolder is hidden on every row.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.browse.MediaSite;
import com.telleto.vivid.devices.DeviceManagerImpl;
import com.telleto.vivid.views.ViewManagerImpl;

import java.util.List;

public class SiteAdapter extends ItemAdapter {

    private boolean showTitles = true;
    private boolean showIcon = true;

    public SiteAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return createSiteViewHolder(view);
    }

    public void loadIcon(MediaSite object, ImageView icon) {
        try {
            // Without an image source the icon is not touched. With one, the globe icon is the
            // placeholder while showIcon is true, and the view gets 5 px of padding on each side.
            String source = object.getImage();
            if (source != null) {
                icon.setPadding(5, 5, 5, 5);
                Drawable image = showIcon ? MediaUtils.getIcon(getContext(), "faw_globe") : null;
                ViewManagerImpl.getViewFactory().loadImage(source, icon, image);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadTitle(MediaSite object, TextView title) {
        if (!showTitles) {
            title.setText("");
        } else {
            String name = object.getTitle();
            try {
                // A site that is neither free nor covered by search readiness gets a trailing
                // asterisk, so "News" becomes "News*". If the device manager lookup throws, the
                // title is not set at all.
                if (!(object.isFree() || DeviceManagerImpl.peekInstance().isSearchReady())) {
                    name += "*";
                }
                title.setText(name);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void bindIcon(Object object, ImageView icon) {
        loadIcon((MediaSite) object, icon);
    }

    public void setShowTitles(boolean show) {
        showTitles = show;
    }

    public boolean isOnline(MediaSite object) {
        return object.isFree();
    }

    @Override
    public boolean isItemEnabled(Object object) {
        // Rows for sites that aren't free are disabled, since isOnline only reports isFree.
        return isOnline((MediaSite) object);
    }

    @Override
    public void bindTitle(Object object, TextView title) {
        loadTitle((MediaSite) object, title);
    }

    protected SiteViewHolder createSiteViewHolder(View view) {
        SiteViewHolder holder = new SiteViewHolder();
        holder.newSite = view.findViewById(R.id.newsite);
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            View view = super.getView(position, convertView, parent);
            MediaSite site = (MediaSite) getItem(position);

            SiteViewHolder viewHolder = (SiteViewHolder) getViewHolder(view);
            if (viewHolder.newSite != null) {
                // The marker is hidden unconditionally each time a row is bound.
                viewHolder.newSite.setVisibility(View.GONE);
            }
            return view;
        } catch (Exception e) {
            return null;
        }
    }
}
