/*
 * Offers three fixed search categories, audio, photos and videos, as suggestions, each tied to a
 * UPnP class. The suggestion adapter answers every query with a SearchCursor whose rows are these
 * categories, whatever text was typed. LocalMediaView reads the selected row's title and class to
 * build its server search.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

import com.telleto.vivid.R;
import com.telleto.vivid.adapters.SearchAdapter;

import java.util.ArrayList;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class LocalSearchProvider extends SearchProvider {
	private static final Logger LOGGER = Logger.getLogger(LocalSearchProvider.class.getName());
	/**
	 * Insertion order fixes the cursor rows: row 0 audio, row 1 photos, row 2 videos.
	 */
	ArrayList<Category> categories = new ArrayList<Category>();
	private SearchAdapter adapter;
	Context context;
	
	public LocalSearchProvider(Context context) {
		this.context = context;
		categories.add(new Category("faw_music", R.string.audio, "object.item.audioItem"));
		categories.add(new Category("faw_image", R.string.photos, "object.item.imageItem"));
		categories.add(new Category("faw_video", R.string.videos, "object.item.videoItem"));
		adapter = new SearchAdapter(context) {
			@Override
			public Cursor runQueryOnBackgroundThread(CharSequence queryStr) {
				// Called for each query the adapter filters, and each call builds a new cursor
				// over the same categories.
				return new SearchCursor(queryStr);
			}
		};
	}
	
	@Override
	public CursorAdapter getSuggestionsAdapter() {
		return adapter;
	}
	
	class Category {
		public String name;
		public int titleResId;
		public String upnpClass;
		
		public Category(String name, int titleResId, String upnpClass) {
			this.name = name;
			this.titleResId = titleResId;
			this.upnpClass = upnpClass;
		}
	}
	
	class SearchCursor extends com.telleto.Callback {
		public SearchCursor(CharSequence queryStr) {
			// A null query skips search, but the cursor still reports all categories as rows.
			if(queryStr == null) return;
			try {
				search(queryStr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public int getCount() { return categories.size(); }
		/**
		 * Column 1 is the category name, column 2 its localized title and column 3 its UPnP class,
		 * read from the row at mPos; row 1 with column 3 gives object.item.imageItem, and any
		 * other column throws.
		 */
		public String getString(int column) { 
			switch(column) {
				case 1: return categories.get(mPos).name;
				case 2: return context.getString(categories.get(mPos).titleResId);
				case 3: return categories.get(mPos).upnpClass;
			}
			throw new UnsupportedOperationException("unimplemented");
		}
	}
	
	public void search(String query) {	}
}
