/*
 * Bridges Unity game code to Android services: it writes and reads the clipboard, starts asset
 * bundle downloads, reads a bundled raw JSON resource, and reports free memory, SDK level and a
 * hash of the app's signing certificates. A lazily created shared instance holds the activity that
 * most methods go through. The clipboard and download calls move onto that activity's UI thread
 * with runOnUiThread and return before the work runs. The clipboard read gives no return value and
 * sends its text back to Unity later through UnitySendMessage.
 */
package com.sylevan.chronobladeglobal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class ChronoUtil {

	/**
	 * Stays null after the no-argument constructor, so methods that use it need an instance built
	 * from an Activity, as Instance() does.
	 */
	private Activity mActivity;
	
	static ChronoUtil instance;
	/**
	 * Builds the shared instance from UnityPlayer.currentActivity on the first call only; later
	 * calls return the same object and keep that first activity.
	 */
	public static ChronoUtil Instance()
	{
		if (instance == null)
		{
			instance = new ChronoUtil(UnityPlayer.currentActivity);
		}
		
		return instance;
	}
	
    public ChronoUtil()
    {
    }
    
    public ChronoUtil(Activity currentActivity)
	{
		Log.i("JavaClass", "Constructor called with currentActivity = " + currentActivity);
		mActivity = currentActivity;
	}
    
    @SuppressLint("NewApi")
    public void SetCopyBufferString(final String strVal) {
    	// The copy is queued on the UI thread, so the clipboard may not hold strVal yet when this
    	// method returns.
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
    	        Context context = mActivity.getApplicationContext();
		        // Honeycomb and later use the ClipData API; older releases fall back to the
		        // text-only android.text.ClipboardManager.
		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		            android.content.ClipData clip = android.content.ClipData.newPlainText(null, strVal);
		            clipboard.setPrimaryClip(clip);
		        } else {
		            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		            clipboard.setText(strVal);
		        }
			}
    	}); 
    }
    
    @SuppressLint("NewApi")
    public void GetCopyBufferString()
    {
    	// The result reaches Unity only as a SetText message to the "MoblieClipBoard" object, sent
    	// from the UI thread.
    	mActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	Context context = mActivity.getApplicationContext();
		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
		        	android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		        	android.content.ClipData clip = clipboard.getPrimaryClip();
		            // Only the first clip item is sent, coerced to text; an empty or absent clip
		            // sends no message at all.
		            if (clip != null && clip.getItemCount() > 0) {
		            	UnityPlayer.UnitySendMessage("MoblieClipBoard", "SetText", clip.getItemAt(0).coerceToText(context).toString());
		            }
		        } else {
		            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		            UnityPlayer.UnitySendMessage("MoblieClipBoard", "SetText", clipboard.getText().toString());
		        }
			}
    	});
    }

    /**
     * Progress, completion and errors are reported to Unity by the task itself, tagged with
     * sequenceNumber; pass crc as -1 to skip the checksum check.
     */
    public void downloadAssetBundle(
               final String fromUrl,
               final String toPath,
               final int crc,
               final int sequenceNumber) {
    	mActivity.runOnUiThread(new Runnable() {
			@SuppressWarnings("unchecked")
			public void run() {
				// The task is created and started on the UI thread, where AsyncTask.execute is
				// meant to be called.
				DownloadUnzipTask task = new DownloadUnzipTask(fromUrl, toPath, crc, sequenceNumber);
				task.execute();
			}
    	});
    }
    
    // Get Android Vision  
    public String GetAndroidVision() {
    	// Returns the string "True" only below SDK 14; for example SDK 10 gives "True" and SDK 21
    	// gives "False".
    	final int version = android.os.Build.VERSION.SDK_INT;
    	// 4.0 미만
    	if (version < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
    		return "True";
    	} else {
    		return "False";
    	}
    }
    
    public String getCdnJson() {
		Resources resources = mActivity.getResources();
		// The raw resource is looked up by name at run time; an unknown name gives id 0, and
		// openRawResource then throws NotFoundException, caught below.
		int resourceId = resources.getIdentifier("launch_context", "raw", mActivity.getPackageName());
		InputStream is = null;
	    Scanner s = null;
	    // Stays empty on any caught failure, so callers receive "" rather than an exception.
	    String cdnJson = "";

	    try {
	        is = resources.openRawResource(resourceId);
	        s = new Scanner(is, "utf-8");
	        // The "\A" delimiter matches only at the start of input, so next() returns the whole
	        // file as one token; an empty file throws NoSuchElementException.
	        s.useDelimiter("\\A");
	        cdnJson = s.next();
	    } catch (Resources.NotFoundException e) {
	    	Log.e("ChronoBlade", "Mobile CDN is missing!", e);
	    } catch (IllegalArgumentException e) {
	    	Log.e("ChronoBlade", "UTF-8 is unsupported!", e);
	    } catch (NoSuchElementException e) {
	    	Log.e("ChronoBlade", "File is corrupt or has an unexpected encoding", e);
	    } finally {
	        // Closing the Scanner also closes the stream it wraps, so the stream is closed
	        // directly only when the Scanner was never created.
	        if (s != null) {
	            s.close();
	        } else if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	            	Log.e("ChronoBlade", "Exception while disposing raw resource stream", e);
	            }
	        }
	    }

	    return cdnJson;
    }
    
    /**
     * Uses UnityPlayer.currentActivity rather than mActivity, so it works on any instance.
     */
    public int GetMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        Log.d("ChronoBlade","memoryInfo.availMem : " + memoryInfo.availMem / 1048576L + "mb");
        // Converts bytes to MiB with truncating division; for example 1610612736 bytes gives 1536.
        return (int)(memoryInfo.availMem / 1048576L);
    }
    
    // Get Current App Signature (the last one wins if there are several)
    public String getAppSignature() {
        // Any exception during the lookup or hashing is swallowed, leaving "" or the hash of the
        // last signature finished before the failure.
        String result = "";
        try {
            Context context = mActivity.getApplicationContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(
            	context.getPackageName(), 
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                // "SHA" selects SHA-1, so each hash is 20 bytes, encoded as 28 Base64 characters
                // plus the newline.
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT ends the string with a newline.
                String signatureHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d("REMOVE_ME", "Include this string as a value for SIGNATURE:" + signatureHash);
                result = signatureHash;
            }
        } catch (Exception e) {
        }
        return result;
    }
}
