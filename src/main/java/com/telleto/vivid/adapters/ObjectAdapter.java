/*
 * Binds UPnP containers into list rows, showing the container title and an icon taken from the
 * best source the container provides.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.browse.BaseContainer;
import com.telleto.vivid.views.ViewManagerImpl;

import java.net.URI;
import java.util.List;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

public class ObjectAdapter extends ItemAdapter {

    public ObjectAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    /**
     * Icon sources are tried in order: a BaseContainer label as a named icon, then the UPnP icon
     * property, then the album art URI loaded remotely, and last a type icon derived from the
     * creator.
     */
    public void loadIcon(Container object, ImageView icon) {
        Drawable image;
        if (object instanceof BaseContainer) {
            String iconName = ((BaseContainer) object).getLabel();
            if (iconName != null) {
                image = MediaUtils.getIcon(getContext(), iconName);
                icon.setImageDrawable(image);
                return;
            }
        }

        // A URI property is used only when no label was found; when both are set, the icon
        // property wins over album art.
        URI iconProperty = object.getFirstPropertyValue(DIDLObject.Property.UPNP.ICON.class);
        if (iconProperty == null) {
            iconProperty = object.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        }

        if (iconProperty != null) {
            ViewManagerImpl.getViewFactory().loadImage(iconProperty.toString(), icon);
            return;
        }

        // The creator string picks a type icon: "audio", "image", "video" and "document" get
        // matching icons, while null or any other value, such as "podcast", gets the folder icon.
        String creator = object.getCreator();
        if (creator != null) {
            if (creator.equals("audio")) {
                creator = "faw_music";
            } else if (creator.equals("image")) {
                creator = "faw_image";
            } else if (creator.equals("video")) {
                creator = "faw_video";
            } else if (creator.equals("document")) {
                creator = "faw_book";
            } else {
                creator = "faw_folder";
            }
        } else {
            creator = "faw_folder";
        }
        image = MediaUtils.getIcon(getContext(), creator);
        icon.setImageDrawable(image);

    }

    public void loadTitle(Container object, TextView title) {
        title.setText(object.getTitle());
    }

    @Override
    public void bindIcon(Object object, ImageView icon) {
        loadIcon((Container) object, icon);
    }

    @Override
    public void bindTitle(Object object, TextView title) {
        loadTitle((Container) object, title);
    }
}
