/*
 * Base list adapter that inflates rows through ArrayAdapter and then fills optional icon, title,
 * description and checkbox views through overridable hooks. The child views it finds are cached in
 * a ViewHolder stored as the row's tag, so recycled rows skip the lookups. Subclasses supply the
 * data by overriding the bind, isCheckable, isChecked, isItemEnabled and setItemChecked hooks.
 * Checkbox toggles come back through onCheckedChanged, which reads the item back from the checkbox
 * tag.
 */
package com.telleto.vivid.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telleto.vivid.R;

import java.util.List;

public class ItemAdapter<T> extends ArrayAdapter<T> implements CompoundButton.OnCheckedChangeListener {

    /**
     * Never assigned in this class, so it stays 0, and each bound icon gets
     * setBackgroundResource(0), which clears its background.
     */
    private int iconBackground;

    public ItemAdapter(Context context, int resource) {
        // R.id.text is the field ArrayAdapter fills with the item's toString, before bindTitle can
        // overwrite it.
        super(context, resource, R.id.text);
    }

    public ItemAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, R.id.text, objects);
    }

    protected ViewHolder createViewHolder(View view) {
        return new ViewHolder();
    }

    public void bindIcon(T item, ImageView icon) {
    }

    public void bindTitle(T item, TextView title) {
    }

    public void bindDescription(T item, TextView description) {
    }

    public boolean isCheckable() {
        return false;
    }

    public boolean isItemEnabled(T item) {
        return true;
    }

    public boolean isChecked(T item) {
        return false;
    }

    protected ViewHolder getViewHolder(View view) {
        // A view whose tag is not a ViewHolder gets a fresh holder. createViewHolder runs first so
        // subclasses can return their own holder type, and the shared fields are filled in
        // afterwards. Any of the four views may be absent from the layout and is then left null.
        ViewHolder viewHolder = view != null && view.getTag() instanceof ViewHolder ? (ViewHolder) view.getTag() : null;
        if (viewHolder == null) {
            viewHolder = createViewHolder(view);
            viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.title = (TextView) view.findViewById(R.id.text);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        }
        return viewHolder;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // Binding exceptions are logged and the row is returned as far as it got; if inflation
            // itself throws, convertView, which may be null, is returned.
            view = super.getView(position, convertView, parent);

            T item = getItem(position);
            ViewHolder holder = getViewHolder(view);

            ImageView icon = holder.icon;
            if (icon != null) {
                bindIcon(item, icon);
                icon.setBackgroundResource(iconBackground);
            }

            TextView title = holder.title;
            if (title != null) {
                bindTitle(item, title);
            }

            TextView description = holder.description;
            if (description != null) {
                bindDescription(item, description);
                // The description is hidden when the bind hook leaves it empty, so rows without a
                // description collapse.
                description.setVisibility(TextUtils.isEmpty(description.getText()) ? View.GONE : View.VISIBLE);
            }

            CheckBox checkbox = holder.checkbox;
            if (checkbox != null) {
                // detach the listener so rebinding a recycled view does not update the previous item
                checkbox.setOnCheckedChangeListener(null);
                if (isCheckable()) {
                    checkbox.setChecked(isChecked(item));
                }
                checkbox.setVisibility(isCheckable() ? View.VISIBLE : View.GONE);
                checkbox.setTag(item);
                checkbox.setOnCheckedChangeListener(this);
            }

            view.setEnabled(isItemEnabled(item));
        } catch (Exception e) {
            Log.e("ItemAdapter", e.getMessage(), e);
        }
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object tag = buttonView.getTag();
        if (tag != null) {
            setItemChecked((T) tag, isChecked);
        }
    }

    public void setItemChecked(T item, boolean isChecked) {

    }
}
