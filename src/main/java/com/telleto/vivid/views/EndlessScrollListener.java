package com.telleto.vivid.views;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled near its end, then waits until the item count grows
 * before asking again.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
   // The minimum amount of items to have below your current scroll position
   // before loading more.
   private int visibleThreshold = 10;
   // The current offset index of data you have loaded
   private int currentPage = 0;
   // The total number of items in the dataset after the last load
   private int previousTotal = 0;
   // True if we are still waiting for the last set of data to load.
   private boolean loading = true;

   /**
    * Replaces the default threshold of 10.
    */
   public EndlessScrollListener(int visibleThreshold) {
       this.visibleThreshold = visibleThreshold;
   }

   /**
    * The page passed is one past the pages counted so far. The first growth from the initial load
    * counts as page 1, so the first request is for page 2.
    */
   public abstract void onLoadMore(int page, int totalItemsCount);

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
       // Don't take any action on changed
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem,
           int visibleItemCount, int totalItemCount) {
       // If the total item count shrank, assume the list is invalidated;
       // once it is empty, reset back to the loading state and the first page
       if (totalItemCount < previousTotal) {
           this.previousTotal = totalItemCount;
           if (totalItemCount == 0) {
               this.loading = true;
               this.currentPage = 0;
           }
       }
       // If it’s still loading, we check to see if the dataset count has
       // changed, if so we conclude it has finished loading and update the
       // current page
       // number and total item count.
       if (loading) {
           if (totalItemCount > previousTotal) {
               loading = false;
               previousTotal = totalItemCount;
               currentPage++;
           }
       }

       // If it isn’t currently loading, we check to see if we have breached
       // the visibleThreshold and need to reload more data.
       // If we do need to reload some more data, we execute onLoadMore to
       // fetch the data.
       if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
           onLoadMore(currentPage + 1, totalItemCount);
           // If onLoadMore adds nothing, no further load fires until the count grows, or the list
           // empties and reloads.
           loading = true;
       }
   }
}
