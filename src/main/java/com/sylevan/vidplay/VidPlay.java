/*
 * Plays a video full-screen by swapping the activity's content layout for a VideoView, then
 * putting the saved layout back. playVideo checks the context, the focused view and the content
 * layout's parent. It then builds a RelativeLayout that holds the video, sets it as the content
 * and wires the listeners. Either playback completion or a finger lifted on the video restores the
 * saved layout and gives focus back to the view that had it.
 */
package com.sylevan.vidplay;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class VidPlay {

	
	/**
	 * Returns a new object on each call; no instance is cached or shared.
	 */
	public static VidPlay  instance() {
		return new VidPlay();
	}

	//请在主线程中做
	public  boolean playVideo(Context context,  String videoPath) {
		if (context == null) {
			Log.d("playVideo: ", "context is null");
			return false;
		}
		
		final Activity activity = (Activity)context;  
		// Without a focused view there is nothing to give the focus back to later, so playback is
		// refused.
		final View focusedView = activity.getCurrentFocus();
        
		if (focusedView == null) {
			Log.d("playVideo: ", "focusedView is null");
			return false;
		}
		// The whole content layout, not only the focused view inside it, is swapped out and restored.
		final View originalView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		 
		final ViewParent viewParent = originalView.getParent();
		if (viewParent == null) {
			Log.d("playVideo: ", "viewParent is null");
			return false;
		}

        final RelativeLayout relativeLayout = new RelativeLayout(activity);
        final RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final VideoView videoView = new VideoView(activity);
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        videoView.setLayoutParams(videoLayoutParams);
        Log.d("playVideo: ", "relativeLayout.addView");
        relativeLayout.addView(videoView);
        
         
        Log.d("playVideo: ", "activity.setContentView");
        activity.setContentView(relativeLayout, contentLayoutParams);
        final ViewGroup viewGroup = (ViewGroup)viewParent;
        // The saved view must have no parent when it is set as content again, because Android
        // throws when a view that still has a parent is added elsewhere.
        viewGroup.removeView(originalView);
        Log.d("playVideo: ", "after removeView");
        
   
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                
                @Override
                public void onPrepared(MediaPlayer mp) {
                        // Only logs the duration in milliseconds once the media is ready; playback
                        // is started further below.
                        Log.d("playVideo: ", Integer.toString(videoView.getDuration()));
                        
                }
        });
        		             
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public void onCompletion(MediaPlayer mp) {
            		Log.d("playVideo: ", "completed.");
            		// Restoring the saved layout drops the RelativeLayout and its VideoView.
            		activity.setContentView(originalView);
       		focusedView.requestFocus();
       		}
        });
        
        videoView.setOnTouchListener(new View.OnTouchListener(){
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
            			// Only ACTION_UP ends playback. Returning true consumes every touch,
            			// including the down event that must be accepted before the up event
            			// arrives.
            			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            				Log.d("playVideo: ", "onTouch");
            				videoView.pause();
            				activity.setContentView(originalView);
            				focusedView.requestFocus();
            			}
            			return true;
    		}
        });
        
        Uri uri = Uri.parse(videoPath);
        Log.d("playVideo: ", uri.toString());
        videoView.setZOrderMediaOverlay(true);
        videoView.requestFocus();
        videoView.setVideoURI(uri);
        // VideoView holds a start request made before preparation and plays once the media is
        // ready.
        videoView.seekTo(0);
        videoView.start();

		// True means playback was set up, not that it finished.
		return true;
	}
}
