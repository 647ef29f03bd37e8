/*
 * Drives a now-playing panel for a UPnP renderer through a PlayToView controller, which must be
 * set before any button press, poll or seek, because all of them call it. Buttons forward to the
 * controller, and the seek bar sends AVTransport Seek requests. A Timer polls GetPositionInfo
 * every 3 seconds, but only while the transport state is PLAYING or TRANSITIONING and updating is
 * enabled. Each poll reply is moved to the UI thread, where it updates the position and duration
 * text and the seek bar, checks a duration limit and logs how far through the track playback has
 * got. Transport changes also show or hide the app's ad.
 */
package com.telleto.vivid.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telleto.AppLog;
import com.telleto.vivid.AdSupportedScreen;
import com.telleto.vivid.MediaUtils;
import com.telleto.vivid.PlayToView;
import com.telleto.vivid.R;
import com.telleto.vivid.VividApp;
import com.telleto.vivid.devices.DeviceManagerImpl;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.TransportState;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.support.avtransport.callback.GetPositionInfo;
import org.jupnp.support.avtransport.callback.Seek;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.item.Item;

public class NowPlayingView implements ViewPage{

    private static final Logger LOG = Logger.getLogger(NowPlayingView.class.getName());

   ImageView thumbnail;
   ImageView badge;
   TextView titleView;
   TextView trackInfoView;
   TextView positionView;
   TextView durationView;
   View stopButton;
   View rewindButton;
   View forwardButton;
   View playHereButton;
   View contentView;
   Activity activity;
   ViewManager viewManager;
   /**
    * Last poll reply applied; the poller compares its counter to skip repeats, and reset clears
    * it.
    */
   PositionInfo positionInfo;

   /**
    * Highest band reached for the current track: 0 none, 1 a quarter, 2 half, 3 three quarters, 4
    * full; each band is logged only on entering it, and setTrack and reset set it back to 0.
    */
   int playedMilestone;

   PlayToView controller;
   SeekBar seekBar;
   private Timer positionTimer;

   /**
    * Kept as time strings without fractions; getPositionSeconds and getDurationSeconds parse them,
    * so the seek bar works in seconds.
    */
   String durationText = "00:00:00";
   String positionText = "00:00:00";

   /**
    * One of the conditions startTimer checks; setUpdating turns polling on or off together with
    * it.
    */
   boolean updating = false;
   TransportState transportState;
   Device device;


   public NowPlayingView(Activity activity, View parentView){
      // Only severe messages from this logger are kept, so the timer's info lines and the warnings
      // for failed polls and seeks are dropped.
      LOG.setLevel(Level.SEVERE);
      this.activity = activity;

      contentView = parentView;
      thumbnail = (ImageView)parentView.findViewById(R.id.thumbnail);
      badge = (ImageView)parentView.findViewById(R.id.badge);
      titleView = (TextView)parentView.findViewById(R.id.title);
      trackInfoView = (TextView)parentView.findViewById(R.id.trackInfo);
      positionView = (TextView)parentView.findViewById(R.id.trackPosition);
      durationView = (TextView)parentView.findViewById(R.id.trackDuration);
      stopButton = parentView.findViewById(R.id.stop);
      stopButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
             // Any slideshow is stopped first, then the renderer is told to stop.
             controller.showMessage(R.string.stopping_playback);
             controller.stopSlideShow();
             stopPlayback();
          }
      });

      View previousButton = parentView.findViewById(R.id.previous);
      previousButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            controller.showMessage(R.string.playing_previous);
            controller.playPrevious();
         }
      });

      View nextButton = parentView.findViewById(R.id.next);
      nextButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            controller.showMessage(R.string.playing_next);
            controller.playNext();
         }
      });

      rewindButton = parentView.findViewById(R.id.rewind);
      rewindButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            controller.rewind();
         }
      });

      forwardButton = parentView.findViewById(R.id.forward);
      forwardButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            controller.fastForward();
         }
      });

      playHereButton = parentView.findViewById(R.id.playHere);
      playHereButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Plays the controller's current item on this device through an intent; does nothing
            // when there is no current item or no intent can be made.
            try{
               Item item = controller.getCurrentItem();
               if(item == null) return;

               Intent playIntent = MediaUtils.createPlayIntent(activity, item);
               if(playIntent != null){
                  activity.startActivity(playIntent);
               }
            }catch(Exception ex){
               ex.printStackTrace();
            }
         }
      });
            
      seekBar = (SeekBar) parentView.findViewById(R.id.seekBar);
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         // A seek is sent only once the user lets go, not on every progress change; the bar's max
         // is the duration in seconds, so releasing at 95 requests a position of 1 minute 35
         // seconds.
         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
            controller.showMessage(R.string.seeking);
            seekTo(seekBar.getProgress(), true);
         }
      });
   }

   /**
    * A GetPositionInfo request run by the control point; its reply arrives off the UI thread.
    */
   class PositionPoller extends GetPositionInfo {
      public PositionPoller(Service service) {
         super(service);
      }

      /**
       * A reply whose counter is 0 is always applied, as is the first reply after positionInfo has
       * been cleared.
       */
      @Override
      public void received(ActionInvocation invocation, final PositionInfo info){
         // Skip updates that carry the same absolute counter as the last one
         if(positionInfo != null && info.getAbsCount() != 0 && positionInfo.getAbsCount() == info.getAbsCount()) return;

         Runnable r = new Runnable(){
            @Override
            public void run(){
               updateMediaInfo(info);
               updateSeekEnabled();
            }
         };

         // Views and the seek bar are changed only on the UI thread.
         activity.runOnUiThread(r);
      }

      @Override
      public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
         LOG.warning("GetPositionInfo Failed: " + defaultMsg);
      }

      /**
       * Exceptions from the request are caught here and their message, if any, is logged, so they
       * do not leave this callback.
       */
      @Override
      public void run(){
         try{
            super.run();
         }catch(Exception ex){
            if(ex.getMessage() != null){
               LOG.severe(ex.getMessage());
            }
         }
      }
   }


   /**
    * With seekToTime, the position in seconds becomes a time string sent to the renderer as a Seek
    * action, and the bar moves on a later poll; otherwise only the bar's progress changes and
    * nothing is sent.
    */
   public  void seekTo(final int position, boolean seekToTime){
      if(seekToTime){
         String timeString = ModelUtil.toTimeString(Math.round(position));
         Seek seekRequest = new Seek(controller.getAVTransportService(), timeString){
            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
               LOG.warning("Seek Failed.");
             }
         };
         controller.getControlPoint().execute(seekRequest);
      }else{
         seekBar.setProgress(position);
      }
   }

   public void setController(final PlayToView newController){
      this.controller = newController;
   }

   /**
    * Starts a new track: sets its title, clears the thumbnail and the milestone so logging begins
    * again, then loads the controller's thumbnail and site badge when they exist.
    */
   public void setTrack(String title){
      this.trackInfoView.setText(title);
      thumbnail.setImageBitmap(null);

      playedMilestone = 0;

      try{
         URI uri = controller.getCurrentThumbURI();
         if(uri != null){
            ViewManagerImpl.getViewFactory().loadImage(uri.toString(), thumbnail);
         }
         String url = controller.getCurrentSiteUrl();
         if(url != null){
            ViewManagerImpl.getViewFactory().loadImage(url, badge);
         }
      }catch(Exception ex){
         ex.printStackTrace();
      }
   }

   /**
    * Cancel only closes the dialog; the Report button is added only when a device is known, and it
    * emails the error text, the device description and the failed request.
    */
   public void showPlaybackError(String errorText, final PlayToView.PlaybackRequest request){
      Context context = activity;
      final String message = errorText;

      AlertDialog dlg = MediaUtils.createAlertDialog(context, context.getString(R.string.error_title), context.getString(R.string.error_playing) + " " + errorText);
      dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            try{
               dialog.cancel();
            }catch(Exception ex){
               LOG.severe(ex.getMessage());
            }
          }
      });
      if(device != null){
         dlg.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               try{
                  String deviceStr = "";
                  // Without a device manager the report goes out with an empty device string.
                  if(DeviceManagerImpl.peekInstance() != null){
                     deviceStr = device.getDisplayString();
                  }
                  String header = "Issues with Application";
                  MediaUtils.sendFeedbackEmail(context, deviceStr, header, message, request);
                  dialog.cancel();
               }catch(Exception ex){
                  LOG.severe(ex.getMessage());
               }
             }
         });
      }
      dlg.show();

   }

   public void setDevice(final Device newDeviceInfo){
      this.device = newDeviceInfo;

      try{
         // If the title view was not found nothing is shown, but the device is still stored.
         if(titleView == null) return;
         if(newDeviceInfo != null){
            titleView.setText(MediaUtils.getDisplayName(newDeviceInfo));
         }else{
            titleView.setText(R.string.status_no_devices);
         }
      }catch(Exception ex){
         ex.printStackTrace();
      }
   }

   /**
    * The state is stored before startTimer because startTimer reads transportState to decide
    * whether to poll; any other state stops the polling.
    */
   public void onTransportStateChanged(final TransportState newTransportState) {
      applyTransportState(newTransportState);
      this.transportState = newTransportState;
      if(newTransportState != TransportState.PLAYING && newTransportState != TransportState.TRANSITIONING){
         stopTimer();
      }
      // Calling startTimer is harmless in every case: it does nothing when a timer already runs or
      // the state is not PLAYING or TRANSITIONING.
      startTimer();
   }

   /**
    * Applies one poll reply on the UI thread; any exception inside is swallowed, so a bad reply
    * leaves the rest of the panel as it was.
    */
   void updateMediaInfo(PositionInfo info){
      try{
         this.positionInfo = info;
         if(positionInfo.getTrackDuration() != null){
            setDuration(positionInfo.getTrackDuration());
         }

         // A missing or NOT_IMPLEMENTED time counts as zero; fractions are cut, so "0:03:25.500"
         // shows as "0:03:25".
         if(positionInfo.getRelTime() != null && !positionInfo.getRelTime().equals("NOT_IMPLEMENTED")){
            positionText = positionInfo.getRelTime();
            int index = positionText.lastIndexOf('.');
            if(index > -1){
               positionText = positionText.substring(0, index);
            }
         }else{
            positionText = "00:00:00";
         }

         int position = getPositionSeconds();
         int duration = getDurationSeconds();

         positionView.setText(positionText);
         seekBar.setProgress(position);

         String url = this.controller.getCurrentSource(true);

         // When the device manager is not search ready and the app sets a positive limit, passing
         // it ends polling and shows the limit; with a limit of 300, a position of 301 stops here.
         if(!DeviceManagerImpl.peekInstance().isSearchReady()){
            VividApp app = (VividApp)activity.getApplicationContext();
            final int limit = app.getDurationLimit();
            if(limit > 0 && position > limit){
               AppLog.logEvent("limits", "duration", url, duration);
               stopTimer();
               controller.showDurationLimit();
               return;
            }
         }

         // Needs a track longer than 2 seconds and a position before its end, which also keeps the
         // percentage from dividing by zero; within the last 2 seconds the controller is set to
         // STOPPED.
         if(duration > 2 && duration > position){
            int playBackState = playedMilestone;
            if(duration - position < 2){
               controller.setTransportState(TransportState.STOPPED);
            }
            String message;
            // Position 60 of 200 seconds gives 30 percent, so "played 1/4th" is logged once and
            // playedMilestone becomes 1; later polls in that band log nothing, and below 25
            // percent the milestone stays as it was.
            int percent = position * 100 / duration;
            String deviceStr = device.getDisplayString();

            if(percent >= 25 && percent < 50){
               if(playBackState != 1){
                  message = "played 1/4th";
                  AppLog.logEvent(message, url, deviceStr, duration);
               }
               playBackState = 1;
            }else if(percent >= 50 && percent < 75){
               if(playBackState != 2){
                  message = "played 1/2th";
                  AppLog.logEvent(message, url, deviceStr, duration);
               }
               playBackState = 2;
            }else if(percent >= 75 && percent < 98){
               if(playBackState != 3){
                  message = "played 3/4";
                  AppLog.logEvent(message, url, deviceStr, duration);
               }
               playBackState = 3;
            }else if(percent >= 98){
               if(playBackState != 4){
                  message = "played Full";
                  AppLog.logEvent(message, url, deviceStr, duration);
               }
               playBackState = 4;
            }
            playedMilestone = playBackState;
         }
      }catch(Exception ex){
      }
   }

   /**
    * Turning updating on starts polling only if the transport state already allows it.
    */
   public void setUpdating(boolean enabled){
      this.updating = enabled;
      if(this.updating){
         startTimer();
      }else{
         stopTimer();
      }
   }

   public boolean isUpdating(){
      return this.updating;
   }

   /**
    * Sends one position request; errors from building or executing it are logged.
    */
   public void pollPosition(){
      try{
         controller.getControlPoint().execute(new PositionPoller(controller.getAVTransportService()));
      }catch(Exception ex){
         LOG.severe(ex.getMessage());
      }
   }

   /**
    * Cuts fractions as updateMediaInfo does, and sets the bar's max to the duration in seconds,
    * which gives seek positions their unit.
    */
   public void setDuration(String durationText){
      if(durationText == null) return;
      try{
         this.durationText = durationText;
         int index = this.durationText.lastIndexOf('.');
         if(index > -1){
            this.durationText = this.durationText.substring(0, index);
         }

         this.durationView.setText(this.durationText);
         seekBar.setMax(getDurationSeconds());
      }catch(Exception ex){
         AppLog.logError("Device", ex);
      }
   }

   /**
    * Ads follow the transport: shown while TRANSITIONING or with NO_MEDIA_PRESENT, hidden once
    * PLAYING if visible; other states leave them alone. The work is posted to the UI thread.
    */
   void applyTransportState(final TransportState newState){
      Runnable r = new Runnable(){
         @Override
         public void run(){
            VividApp vividApp = (VividApp)activity.getApplicationContext();
            AdSupportedScreen adScreen = vividApp.getCallback();
            if(newState == TransportState.TRANSITIONING || newState == TransportState.NO_MEDIA_PRESENT){
               if(adScreen != null) adScreen.showAd();
            }else if(newState == TransportState.PLAYING){
               if(adScreen != null && adScreen.isAdVisible()){
                  adScreen.hideAd();
               }
            }
         }
      };
      activity.runOnUiThread(r);
   }

   /**
    * Shows no position and no duration; PlayToView also calls it from a renderer's reply, so the
    * views are changed on the UI thread.
    */
   public void clearProgress(){
      activity.runOnUiThread(new Runnable(){
         @Override
         public void run(){
            positionText = "00:00:00";
            durationText = "00:00:00";
            positionView.setText(positionText);
            durationView.setText(durationText);
            seekBar.setProgress(0);
            seekBar.setMax(0);
         }
      });
   }

   /**
    * Forgets what the previous renderer played: polling stops, and the track and its progress
    * are cleared.
    */
   public void reset(){
      stopTimer();
      transportState = null;
      positionInfo = null;
      playedMilestone = 0;
      trackInfoView.setText("");
      thumbnail.setImageBitmap(null);
      clearProgress();
   }

   /**
    * Shows or hides only the rewind and forward buttons; the seek bar is enabled separately by
    * updateSeekEnabled.
    */
   public void setSeekVisible(boolean visible){
      rewindButton.setVisibility(visible ? View.VISIBLE : View.GONE);
      forwardButton.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   /**
    * Text that fails to parse yields 0 rather than an exception; getDurationSeconds below works
    * the same way.
    */
   public int getPositionSeconds(){
      try{
         return (int)ModelUtil.fromTimeString(positionText);
      }catch(Exception ex){
         return 0;
      }
   }

   public int getDurationSeconds(){
      try{
         return (int)ModelUtil.fromTimeString(durationText);
      }catch(Exception ex){
         return 0;
      }
   }

   /**
    * True only if the controller reports the Seek transport action; updateSeekEnabled checks it
    * again after each applied poll.
    */
   public boolean canSeek(){
      return controller.hasAction(TransportAction.Seek);
   }

   public void updateSeekEnabled(){
      seekBar.setEnabled(canSeek());
   }

   /**
    * Starts at most one timer, and only while playing or transitioning with updating on; the first
    * poll runs at once, then every 3000 ms on the timer's own thread.
    */
   public void startTimer(){
      if(positionTimer == null && (transportState == TransportState.PLAYING || transportState == TransportState.TRANSITIONING) && isUpdating()){
         LOG.info("timer Started");
         positionTimer = new Timer();
         positionTimer.schedule(new TimerTask(){
            @Override
            public void run(){
               pollPosition();
            }
         }, 0, 3000);
      }
   }

   /**
    * A cancelled Timer cannot be scheduled again, so the field is cleared to let startTimer build
    * a new one.
    */
   public void stopTimer(){
      if(positionTimer != null){
         LOG.info("timer Stopped");
         positionTimer.cancel();
         positionTimer.purge();
         positionTimer = null;
      }
   }

   public void stopPlayback(){
      controller.stop();
   }

   /**
    * Setting the view manager is one more point where polling may start.
    */
   @Override
   public void setViewManager(ViewManager viewManager){
      this.viewManager = viewManager;
      startTimer();
    }

   /**
    * As a page, this view has no action view, no back or forward navigation and no search
    * provider.
    */
   @Override
   public View getActionView(){
      return null;
   }

   @Override
   public boolean goForward() {
      return false;
   }

   @Override
   public boolean goBack() {
      return false;
   }

   @Override
   public boolean canGoBack(){
      return false;
   }

   @Override
   public boolean canGoForward(){
      return false;
   }

   @Override
   public SearchProvider getSearchProvider() {
      return null;
   }

   @Override
   public View getContentView(){
      return contentView;
   }
}
