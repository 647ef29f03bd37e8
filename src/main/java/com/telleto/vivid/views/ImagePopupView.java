/*
 * Shows a full-screen viewer for one image of a list of media items, loading each item's first
 * resource through a shared image loader. Swipes move through the list and wrap around at both
 * ends. A load callback accepts only the image last requested, scales it to the view's width and
 * hides the loading indicator. Toolbar buttons send the current item to the renderer, add it to
 * the queue or start a renderer slideshow. Once play has been requested, every later swipe also
 * plays the newly shown item on the renderer.
 */
package com.telleto.vivid.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telleto.vivid.ImageLoader;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.R;
import com.telleto.vivid.ViewFactory;
import com.telleto.vivid.devices.DeviceManagerImpl;

import org.jupnp.support.model.item.Item;

import java.util.List;
import java.util.logging.Logger;

public class ImagePopupView extends FrameLayout implements View.OnClickListener{
   private static final Logger LOG = Logger.getLogger(ImagePopupView.class.getName());
   private List<Item> items;
   private int index;
   private ImageView imageView;
   private String currentUrl;
   /**
    * Static, so the loader is built once and reused by every later popup; each popup installs its
    * own callback on it.
    */
   private static ImageLoader imageLoader;
   private GestureDetector gestureDetector = null;
   View loadingView;
   LinearLayout toolbar;
   /**
    * Set by the play button and never cleared here; while true, showCurrentImage also sends each
    * newly shown item to the renderer.
    */
   boolean playRequested;

   public ImagePopupView(Context context, List<Item> items, int startIndex){
      super(context);

      this.items = items;
      this.index = startIndex;

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View layout = inflater.inflate(R.layout.popup_view, null, false);
      addView(layout);

      imageView = (ImageView)layout.findViewById(R.id.icon);
      final TextView messageView = (TextView)layout.findViewById(R.id.messageView);
      loadingView = findViewById(R.id.loadingView);


      if(imageLoader == null){
         imageLoader = new ImageLoader(context).setCacheMode(ImageLoader.CacheMode.SYSTEM_CACHED);
      }

      ViewFactory.ImageLoadCallback callback = new ViewFactory.ImageLoadCallback(){
         @Override
         public void onImageLoaded(String url, Bitmap bmp){
            // Results for any other URL are dropped, so a slow earlier load cannot replace the
            // image shown after a swipe; clearing currentUrl means a repeat delivery of the same
            // URL is ignored too.
            if(currentUrl == null) return;
            if(!url.equalsIgnoreCase(currentUrl)) return;
            currentUrl = null;
            int maxWidth = imageView.getMeasuredWidth();
            // Only downsizes: with a measured width of 1080, a 4000-pixel-wide bitmap is scaled to
            // 1080, while an 800-wide one is shown as is.
            if(bmp != null && maxWidth < bmp.getWidth()){
               bmp = MediaUtils.scaleBitmap(bmp, maxWidth, -1);
            }

            imageView.setImageBitmap(bmp);
            // A null bitmap means the load failed, so the error text replaces the swipe hint.
            messageView.setText(bmp == null ? R.string.error_loading_image : R.string.swipe_message);
            loadingView.setVisibility(View.GONE);
         }
      };
      imageLoader.setImageLoadCallback(callback);

      showCurrentImage();


      gestureDetector = new GestureDetector(new SwipeListener(){
          @Override
          public void onNext(){
            // Wraps at both ends: with five items, next from index 4 goes to 0 and previous from 0
            // goes to 4.
            if(ImagePopupView.this.index == ImagePopupView.this.items.size() - 1){
               ImagePopupView.this.index = 0;
             }else{
               ImagePopupView.this.index++;
            }
            ImagePopupView.this.showCurrentImage();
          }

          @Override
          public void onPrevious() {
            if(ImagePopupView.this.index == 0){
               ImagePopupView.this.index = ImagePopupView.this.items.size() - 1;
             }else{
               ImagePopupView.this.index--;
            }

            ImagePopupView.this.showCurrentImage();
          }
      });

      // Every touch is handed to the gesture detector, whose SwipeListener calls onNext or
      // onPrevious above.
      this.setOnTouchListener(new View.OnTouchListener(){
          @Override
          public boolean onTouch(View view, MotionEvent event){
             return gestureDetector.onTouchEvent(event);
          }
      });


      this.setOnClickListener(this);

      toolbar = (LinearLayout)findViewById(R.id.toolbar);
      ImageButton playTo = (ImageButton)findViewById(R.id.playTo);
      ImageButton addQueue = (ImageButton)findViewById(R.id.queue);
      ImageButton slideShow = (ImageButton)findViewById(R.id.slideShow);

      DeviceManagerImpl deviceManager;
      deviceManager = DeviceManagerImpl.peekInstance();
      // The play button is shown only when a renderer is active at the moment the popup is built.
      playTo.setVisibility(deviceManager.getActiveRenderer() == null ? View.INVISIBLE : View.VISIBLE);

      playTo.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DeviceManagerImpl deviceManager;
            deviceManager = DeviceManagerImpl.peekInstance();
            if(deviceManager != null){
               // playRequested is set only when a device manager exists, so renderer playback on
               // swipes begins with the first play press that reaches one.
               deviceManager.getRendererController().playItem(items.get(index));
               playRequested = true;
            }
         }
      });

      addQueue.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Toast.makeText(ImagePopupView.this.getContext(), "Added to Queue", Toast.LENGTH_SHORT).show();
            // The item is queued by passing its DIDL XML to the queue container; the toast appears
            // before this step.
            com.telleto.vivid.browse.QueueContainer.getInstance().loadMetadata(MediaUtils.toDidlXml(items.get(index)));
         }
      });

      slideShow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Toast.makeText(ImagePopupView.this.getContext(), R.string.slideshow, Toast.LENGTH_SHORT).show();
            DeviceManagerImpl deviceManager;
            deviceManager = DeviceManagerImpl.peekInstance();
            if(deviceManager != null){
               deviceManager.getRendererController().startSlideShow(items, index);
            }
         }
      });
   }

   /**
    * Shows the item at index: clears the old image, shows the loading indicator, cancels the
    * previous load, then requests the new URL and records it in currentUrl, so the callback
    * accepts only that result.
    */
   public void showCurrentImage() {
      try{
         imageView.setImageBitmap(null);
         loadingView.setVisibility(View.VISIBLE);
         Item item = items.get(index);
         if(currentUrl != null){
            imageLoader.cancelLoad(currentUrl);
         }

         String url = item.getFirstResource().getValue();
         if(url != null){
            DeviceManagerImpl deviceManager;
            deviceManager = DeviceManagerImpl.peekInstance();
            if(deviceManager != null && playRequested){
               deviceManager.getRendererController().playItem(item);
            }


            imageLoader.clearPending();

            imageLoader.load(url, null);
            currentUrl = url;
         }

      }catch(Exception ex){
         ex.printStackTrace();
      }
   }

   @Override
   public void onClick(View v) {
   }
}
