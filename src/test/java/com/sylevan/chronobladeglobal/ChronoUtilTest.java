/*
 * Robolectric tests for the ChronoUtil bridge, judged by what it returns and by the messages it
 * sends through UnityPlayer.UnitySendMessage. Each test starts from a fresh activity published as
 * UnityPlayer.currentActivity and an empty ChronoUtil.instance, so the next Instance() call builds
 * a new bridge. The first test shows that the bridge keeps the activity it was built with.
 */
package com.sylevan.chronobladeglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.Signature;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ChronoUtilTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its system services and
        // package manager are ready before the bridge uses them.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Without this reset, a bridge built in an earlier test would stay bound to that test's
        // activity.
        ChronoUtil.instance = null;
    }

    /** What UnityPlayer.UnitySendMessage was given, one "object.method(text)" a message. */
    static List<String> sentToGame() {
        // ShadowLog records every Log call; keeping only the "UnityPlayer" tag leaves just the
        // game messages, in the order they were sent.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg)
                .collect(Collectors.toList());
    }

    @Test
    public void instanceStaysBoundToTheFirstActivity() throws Exception {
        ChronoUtil bridge = ChronoUtil.Instance();
        // Clearing the published activity shows that later Instance() calls reuse the first bridge
        // and its context rather than reading the field again.
        UnityPlayer.currentActivity = null;
        assertSame(bridge, ChronoUtil.Instance());
        assertEquals(shippedLaunchContext(), ChronoUtil.Instance().getCdnJson());
    }

    @Test
    public void clipboardTextGoesBackToTheGame() {
        ChronoUtil.Instance().SetCopyBufferString("hello");
        ChronoUtil.Instance().GetCopyBufferString();
        // The clip holds only a URI, and the expected second message shows that its string form is
        // what gets reported.
        activity.getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newRawUri(null, Uri.parse("https://example.com/x")));
        ChronoUtil.Instance().GetCopyBufferString();
        assertEquals(List.of("MoblieClipBoard.SetText(hello)",
                "MoblieClipBoard.SetText(https://example.com/x)"), sentToGame());
    }

    @Test
    public void emptyClipboardSendsNothing() {
        // A fresh activity has no primary clip, so no SetText message is expected.
        ChronoUtil.Instance().GetCopyBufferString();
        assertTrue(sentToGame().isEmpty());
    }

    @Test
    public void androidVisionIsFalseFromApi14() {
        // The result is the text "False" with a capital F, not a Java boolean.
        assertEquals("False", ChronoUtil.Instance().GetAndroidVision());
    }

    @Test
    public void cdnJsonIsTheShippedLaunchContext() throws Exception {
        assertEquals("com.sylevan.chronobladeglobal", activity.getPackageName());
        assertEquals(shippedLaunchContext(), ChronoUtil.Instance().getCdnJson());
    }

    @Test
    public void memoryInfoIsInMebibytes() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3221225472 bytes; divided by 1024 * 1024 this gives 3072, the expected
        // value.
        memoryInfo.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
        assertEquals(3072, ChronoUtil.Instance().GetMemoryInfo());
    }

    @Test
    public void appSignatureIsBase64OfTheLastCertificatesSha1() throws Exception {
        // With no signatures on the package, the result is an empty string.
        assertEquals("", ChronoUtil.Instance().getAppSignature());

        byte[] first = {1, 2, 3};
        byte[] last = {4, 5, 6};
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature(first), new Signature(last)};
        String sha1 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(last));
        // java.util.Base64's basic encoder adds no line break, so the "\n" written here is the
        // trailing newline the bridge's output carries.
        assertEquals(sha1 + "\n", ChronoUtil.Instance().getAppSignature());
    }

    @Test
    public void c2dMessagePermissionIsNamedAfterTheAppPackage() {
        String expected = activity.getPackageName() + ".permission.C2D_MESSAGE";
        assertEquals(expected, Manifest.permission.C2D_MESSAGE);
        // The permission string must be the same in both Manifest classes.
        assertEquals(expected, com.sylevan.chronobladeglobal.resources.Manifest.permission.C2D_MESSAGE);
    }

    private static String shippedLaunchContext() throws Exception {
        // The path is relative to the working directory of the test run, normally the module root.
        return Files.readString(Path.of("src/main/res/raw/launch_context.json"));
    }
}
