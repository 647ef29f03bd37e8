/*
 * Extends SearchView so that clicked suggestions and submitted queries go to a SearchProvider, and
 * restyles the platform's internal views. It makes the search plate transparent, turns off
 * keyboard suggestions, hides the magnifier icon and hides the voice button through reflection. A
 * provider must be set before a suggestion is clicked or a query is submitted.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.SearchView;

import com.telleto.vivid.R;

import java.lang.reflect.Field;

public class SuggestionView extends SearchView {
	
	ImageView searchIcon;
	/**
	 * Saved from the magnifier icon at construction and restored when the text is cleared.
	 */
	Drawable defaultIcon = null;
	
	SearchProvider provider;
	AutoCompleteTextView searchText;
	View searchPlate;
	
	public SuggestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOnSuggestionListener(new OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				// Moving the highlight picks nothing (only a click does), and the text stays as typed.
				return true;
			}
			
			@Override
			public boolean onSuggestionClick(int position) {
				// The provider gets the clicked position along with the current query text.
				provider.openSuggestion(position, getQuery().toString());
				return true;
			}
		});
		
		setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				submitQuery(query);
				// Returning true marks the submit as handled, so SearchView takes no default
				// action of its own.
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				if(TextUtils.isEmpty(newText)) {
					searchIcon.setImageDrawable(defaultIcon);
				}
				// Returning false leaves SearchView's default text handling in place.
				return false;
			}
		});
		
		// The internal views are found by platform id names. If any lookup or cast fails, the rest
		// of the styling is skipped and the stack trace is printed.
		try {
			searchPlate = findViewById(getResources().getIdentifier("android:id/search_plate", null, null));
			searchPlate.setBackgroundColor(Color.TRANSPARENT);

			searchText = (AutoCompleteTextView) this.findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
			context.getResources().getDimensionPixelSize(R.dimen.search_text_size);
			searchText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			searchIcon = (ImageView)findViewById(getResources().getIdentifier("android:id/search_mag_icon", null, null));
			searchIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			searchIcon.setVisibility(View.GONE);
			// The drawable is read before any text is typed, so it is the icon the view starts
			// with.
			defaultIcon = searchIcon.getDrawable();
			
			hideVoiceButton();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		
	 private void hideVoiceButton() {
         try {
             // The voice button is only reachable through SearchView's private mVoiceButton field.
             // A missing or inaccessible field is logged, and the button stays as it was.
             Field field = SearchView.class.getDeclaredField("mVoiceButton");
             field.setAccessible(true);
             ImageView imageView = (ImageView) field.get(this);
             imageView.setImageResource(R.drawable.folder_favorite);
             imageView.setVisibility(GONE);
         } catch (NoSuchFieldException e) {
             Log.e("SearchView", e.getMessage(), e);
         } catch (IllegalAccessException e) {
             Log.e("SearchView", e.getMessage(), e);
         }
         
     }
	 
	 private void submitQuery(String query) {
		 
		 
		 // getQuery returns a CharSequence, and String.equals is false for any non-String value.
		 // The query is set without submitting, which avoids a second submit.
		 if(!query.equals(getQuery())) {
			 setQuery(query, false);
		 }
		 // The view collapses to its icon before the provider searches, and clearing focus
		 // afterwards drops the input focus.
		 super.setIconified(true);
		 provider.search(query);
		 clearFocus();
	 }
	
	public SearchProvider getProvider() {
		return provider;
	}
	
	 public ImageView getSearchButton() {
		return searchIcon;
	 }
	
	public void setProvider(SearchProvider provider) {
		this.provider = provider;
		// A null provider takes the suggestions away too, so none is left to be picked.
		if(provider != null) {
			// The provider's suggestions adapter is installed together with the provider.
			setSuggestionsAdapter(provider.getSuggestionsAdapter());
		} else {
			setSuggestionsAdapter(null);
		}
	}
	
	public void setText(String name) {
		// This depends on searchText having been found in the constructor.
		searchText.setText(name);
	}
	
}
