/*
 * Adapter for MediaItem rows that wrap UPnP content items. It reuses the base row binding, then
 * fills a duration, a creator line and a not-playable indicator from a MediaViewHolder. The title
 * shows the item title plus its MIME type, while the description slot shows the plain title.
 * Checkbox state is stored on each MediaItem through setChecked, and the checkbox appears only
 * after setCheckable(true).
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.AppLog;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.MediaItem;
import com.telleto.vivid.R;
import com.telleto.vivid.views.ViewManagerImpl;

import java.util.List;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

public class MediaAdapter extends ItemAdapter {

    /**
     * Read by the base getView through isCheckable; while false, every row's checkbox is hidden.
     */
    private boolean checkable = false;

    public MediaAdapter(Context context, int resource, List objects) {
        super(context, resource, objects);
    }

    @Override
    protected ViewHolder createViewHolder(View view) {
        return createMediaViewHolder(view);
    }

    public void loadIcon(MediaItem object, ImageView icon) {
        try {
            Drawable image;
            // The fallback icon follows the content class: video, audio, or image for anything
            // else. When there is a thumbnail URL it serves as the placeholder while the thumbnail
            // loads; otherwise it is shown directly. Errors are printed and the icon is left as it
            // was.
            String iconName = "faw_image";
            if (object.getContent() instanceof VideoItem) {
                iconName = "faw_video";
            } else if (object.getContent() instanceof AudioItem) {
                iconName = "faw_music";
            }
            String thumbnail = MediaUtils.getThumbnailUrl(object.getContent());
            if (thumbnail != null) {
                image = MediaUtils.getIcon(getContext(), iconName);
                ViewManagerImpl.getViewFactory().loadImage(thumbnail, icon, image);
            } else {
                image = MediaUtils.getIcon(getContext(), iconName);
                icon.setImageDrawable(image);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadTitleWithMimeType(MediaItem object, TextView title) {
        String mimeSuffix = "";
        try {
            // If reading the MIME type throws, the suffix stays empty and only the title is shown;
            // otherwise the type is appended in brackets after the title.
            mimeSuffix = " [" + MediaUtils.getMimeType(object.getContent()).toString() + "]";
        } catch (Exception e) {
        }
        title.setText(object.getContent().getTitle() + mimeSuffix);
    }

    public void loadTitle(MediaItem object, TextView title) {
        String titleText = object.getContent().getTitle();
        title.setText(titleText);
    }

    public void setSelected(MediaItem object, boolean selected) {
        object.setChecked(selected);
    }

    @Override
    public void bindIcon(Object object, ImageView icon) {
        loadIcon((MediaItem) object, icon);
    }

    @Override
    public void bindDescription(Object object, TextView description) {
        loadTitle((MediaItem) object, description);
    }

    @Override
    public void setItemChecked(Object object, boolean selected) {
        setSelected((MediaItem) object, selected);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    @Override
    public boolean isCheckable() {
        return checkable;
    }

    public boolean isSelected(MediaItem object) {
        return object.isChecked();
    }

    @Override
    public boolean isChecked(Object object) {
        return isSelected((MediaItem) object);
    }

    @Override
    public void bindTitle(Object object, TextView title) {
        loadTitleWithMimeType((MediaItem) object, title);
    }

    /**
     * Called from the base getViewHolder, which then fills the shared icon, title, description and
     * checkbox fields on this holder. Tapping the supported indicator shows the play-to error
     * message.
     */
    protected MediaViewHolder createMediaViewHolder(View view) {
        MediaViewHolder holder = new MediaViewHolder();
        holder.duration = (TextView) view.findViewById(R.id.duration);
        holder.albumArtist = (TextView) view.findViewById(R.id.album_artist);
        holder.supported = (ImageView) view.findViewById(R.id.supported);
        holder.supported.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.showMessage(getContext(), R.string.app_name, R.string.error_playto);
            }
        });
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class binds the shared views first; this override then adds the media-only
        // fields from the same cached holder.
        View view = super.getView(position, convertView, parent);

        try {
            MediaItem item = (MediaItem) getItem(position);
            Item content = item.getContent();

            MediaViewHolder viewHolder = (MediaViewHolder) getViewHolder(view);

            TextView duration = viewHolder.duration;
            Res resource = content.getFirstResource();
            if (duration != null) {
                String time = resource != null ? resource.getDuration() : null;
                String elapsed = "";
                if (time != null) {

                    // fromTimeString turns a UPnP duration string into seconds. Integer division
                    // truncates, so 3725 s gives 1 hr and 125/60 = 2 min, shown as "(1 hr 2 min)".
                    // Exactly 3600 s falls to the minute branch as "(60 min)", and 45 s shows "(45
                    // sec)".
                    long seconds = ModelUtil.fromTimeString(time);
                    if (seconds > 3600) {
                        int hours = Math.round(seconds / 3600);
                        int minutes = Math.round((seconds - (hours * 3600)) / 60);
                        elapsed = Long.toString(hours) + " hr " + Long.toString(minutes) + " min";
                    } else if (seconds > 60) {
                        int minutes = Math.round(seconds / 60);
                        elapsed = Long.toString(minutes) + " min";
                    } else {
                        elapsed = Long.toString(seconds) + " sec";
                    }
                    elapsed = "(" + elapsed + ")";
                }
                // A missing resource or duration sets empty text, so a recycled row does not keep
                // the old value.
                duration.setText(elapsed);
            }

            TextView albumArtist = viewHolder.albumArtist;
            if (albumArtist != null) {
                albumArtist.setText(content.getCreator());
            }

            if (viewHolder.supported != null) {
                // The indicator is visible only for items that cannot be played.
                viewHolder.supported.setVisibility(item.isPlayable() ? View.GONE : View.VISIBLE);
            }
        } catch (Exception e) {
            // Failures are logged, and the row from the base class is still returned.
            AppLog.error("ViewMedia", e);
        }

        return view;
    }
}
