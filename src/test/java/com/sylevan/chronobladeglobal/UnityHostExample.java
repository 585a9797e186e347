/*
 * Drives every bridge call once, the way game scripts would, and prints the results. Inputs come
 * from the text, bundle, crc and video system properties. The focused player view, the registered
 * free space and the published activity are all set up before the first call that needs them.
 */
package com.sylevan.chronobladeglobal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.sylevan.vidplay.VidPlay;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Plays the Unity game's part: its player activity and view, and its scripts calling the bridge.
 * Run on its own: mvn -q test -Dtest=UnityHostExample -Dtext=hello -Dbundle=http://localhost:8000/bundle.zip
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View playerView = new View(activity);
        activity.setContentView(playerView);
        // The focused view is needed because playVideo refuses to run without one.
        shadowOf(activity).setCurrentFocus(playerView);

        File bundles = new File("target/bundles").getAbsoluteFile();
        bundles.mkdirs();
        // Real usable space split into 4096-byte blocks, capped because registerStats takes ints;
        // 100 GiB gives 26214400 blocks.
        int freeBlocks = (int) Math.min(Integer.MAX_VALUE, bundles.getUsableSpace() / 4096);
        ShadowStatFs.registerStats(bundles, freeBlocks, freeBlocks, freeBlocks);

        UnityPlayer.currentActivity = activity;
        // Sends every log line to stdout, including the UnityPlayer game messages.
        ShadowLog.stream = System.out;

        ChronoUtil bridge = ChronoUtil.Instance();
        bridge.SetCopyBufferString(System.getProperty("text", "hello"));
        bridge.GetCopyBufferString();
        System.out.println("GetAndroidVision: " + bridge.GetAndroidVision());
        System.out.println("getCdnJson: " + bridge.getCdnJson());
        System.out.println("GetMemoryInfo: " + bridge.GetMemoryInfo());
        System.out.println("getAppSignature: " + bridge.getAppSignature());

        bridge.downloadAssetBundle(System.getProperty("bundle", "http://localhost:8000/bundle.zip"),
                new File(bundles, "bundle.zip").getPath(), Integer.parseInt(System.getProperty("crc", "-1")), 1);
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Waits with no timeout until the download work queued before this marker has finished.
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("In " + bundles + ": " + Arrays.toString(bundles.list()));

        String video = System.getProperty("video", "file:///sdcard/intro.mp4");
        System.out.println("playVideo: " + VidPlay.instance().playVideo(activity, video));
    }
}
