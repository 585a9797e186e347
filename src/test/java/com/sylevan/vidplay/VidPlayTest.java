/*
 * Tests VidPlay.playVideo, which puts a RelativeLayout holding a playing VideoView in place of the
 * content view around the focused view. Lifting a finger or finishing the video puts the original
 * content back. setUp makes playerView both the content and the focused view. play() reaches the
 * VideoView as the first child of the content frame's first child, so each test depends on that
 * layout.
 */
package com.sylevan.vidplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VidPlayTest {

    private static final String VIDEO = "file:///sdcard/intro.mp4";

    private Activity activity;
    private ViewGroup content;
    private View playerView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // android.R.id.content is the frame that setContentView fills; its child 0 is whatever was
        // set last.
        content = activity.findViewById(android.R.id.content);
        playerView = new View(activity);
        activity.setContentView(playerView);
        shadowOf(activity).setCurrentFocus(playerView);
    }

    private VideoView play() {
        assertTrue(VidPlay.instance().playVideo(activity, VIDEO));
        // These casts throw ClassCastException if playVideo builds a different layout.
        return (VideoView) ((RelativeLayout) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void videoPlaysInPlaceOfTheFocusedView() {
        ShadowVideoView video = shadowOf(play());

        assertEquals(VIDEO, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The player view is detached while the video is shown.
        assertEquals(null, playerView.getParent());
    }

    @Test
    public void fingerLiftPutsTheViewBack() {
        VideoView video = play();
        // A touch down alone leaves the video in place.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertSame(video.getParent(), content.getChildAt(0));

        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertSame(playerView, content.getChildAt(0));
        // Putting the view back pauses the video rather than leaving it playing.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void theWholeLayoutAroundTheFocusedViewComesBack() {
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // The focused view is nested, so restoring must bring back the whole top-level layout, not
        // only the view itself.
        layout.addView(playerView);

        // The completion listener gets a null MediaPlayer, so restoring must not depend on it.
        shadowOf(play()).getOnCompletionListener().onCompletion(null);
        assertSame(layout, content.getChildAt(0));
        assertSame(layout, playerView.getParent());
    }

    @Test
    public void refusedWithoutContextOrFocusedView() {
        assertFalse(VidPlay.instance().playVideo(null, VIDEO));
        shadowOf(activity).setCurrentFocus(null);
        assertFalse(VidPlay.instance().playVideo(activity, VIDEO));
        // After both refusals the original content is still in place.
        assertSame(playerView, content.getChildAt(0));
    }
}
