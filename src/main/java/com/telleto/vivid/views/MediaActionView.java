/*
 * Inflates the media action layout and wires its select-all, delete and slideshow buttons to the
 * given MediaView. Each button is wired only if the layout contains it.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.telleto.vivid.R;

public class MediaActionView extends FrameLayout {
	
	ImageButton selectAllButton;
	ImageButton deleteButton;
	Spinner typeSpinner;
	
	public MediaActionView(Context context, final MediaView mediaView) {
		super(context);
		
		LayoutInflater layoutInflater
		= (LayoutInflater)getContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated without being attached, so that its root layout params are
		// resolved against this frame before it is added explicitly.
		View view = layoutInflater.inflate(R.layout.media_action_view, this, false);
		addView(view);
		
		selectAllButton = (ImageButton)findViewById(R.id.selectAll);
		if(selectAllButton != null) {
			
			selectAllButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mediaView.selectAll();
				}
			});
		}
		
		deleteButton = (ImageButton)findViewById(R.id.delete);
		if(deleteButton != null) {
			
			deleteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mediaView.deleteSelected();
				}
			});
		}
		
		// The slideshow button is wired here but not kept in a field, so no getter exposes it.
		ImageButton playButton = (ImageButton)findViewById(R.id.slideShow);
		if(playButton != null) {
			
			playButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mediaView.playAll();
				}
			});
		}
	}

	public ImageButton getDeleteSelected() {
		return deleteButton;
	}
	
	public ImageButton getSelectAll() {
		return selectAllButton;
	}
	
	public AdapterView getTypeView() {
		return typeSpinner;
	}
}
