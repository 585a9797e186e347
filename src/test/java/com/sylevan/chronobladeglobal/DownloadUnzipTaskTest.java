/*
 * Runs downloadAssetBundle end to end against a loopback HTTP server. The bridge fetches a zip,
 * checks its CRC32 and extracts it into the zip's folder. It reports progress, finish or a
 * numbered error to PlatformPatcher under request id 7. Each test sets the served bytes first,
 * because the server handler reads that field on every request. download() waits for the
 * background task, then runs the main looper so that posted callbacks are delivered before the
 * messages are read.
 */
package com.sylevan.chronobladeglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadUnzipTaskTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private byte[] served;
    private File bundles;
    private File zip;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ChronoUtil.instance = null;
        bundles = folder.newFolder("bundles");
        zip = new File(bundles, "bundle.zip");
        // Registers 1000 total, free and available blocks for the folder, so the free-space check
        // passes unless a test replaces these stats.
        ShadowStatFs.registerStats(bundles, 1000, 1000, 1000);

        // Port 0 lets the system choose a free port, read back through getAddress(); the backlog
        // of 0 means the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /bundle.zip has a handler, so any other path gets the server's 404 reply.
        server.createContext("/bundle.zip", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, so the next test's server does not wait on this one.
        server.stop(0);
    }

    private List<String> download(String path, int crc) throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + path;
        // The 7 is the id that every callback echoes back as "7:...".
        ChronoUtil.Instance().downloadAssetBundle(url, zip.getPath(), crc, 7);
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this marker is counted down
        // only after the download work queued ahead of it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Robolectric's main looper holds posted callbacks until it is idled, so without this step
        // the finish and error messages would not be sent yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ChronoUtilTest.sentToGame();
    }

    private static byte[] zipOf(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come in name/text pairs; an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static int crcOf(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // CRC32 gives an unsigned 32-bit value in a long, and the cast keeps its low 32 bits, so
        // 0xFFFFFFFF becomes -1 to fit the int parameter.
        return (int) crc.getValue();
    }

    private String lastError(List<String> sent) {
        String last = sent.get(sent.size() - 1);
        // The last message doubles as the failure text, so a mismatch shows what was actually
        // sent.
        assertTrue(last, last.startsWith("PlatformPatcher.CallbackError(7:"));
        return last;
    }

    @Test
    public void bundleIsDownloadedCheckedAndUnzipped() throws Exception {
        served = zipOf("a.txt", "alpha", "sub/b.txt", "beta");
        List<String> sent = download("/bundle.zip", crcOf(served));

        assertTrue(sent.contains("PlatformPatcher.CallbackProgress(7:0.9)"));
        assertTrue(sent.contains("PlatformPatcher.CallbackProgress(7:1.0)"));
        assertEquals("PlatformPatcher.CallbackFinished(7)", sent.get(sent.size() - 1));
        assertEquals("alpha", Files.readString(new File(bundles, "a.txt").toPath()));
        assertEquals("beta", Files.readString(new File(bundles, "sub/b.txt").toPath()));
        // The zip is removed once its entries are extracted.
        assertFalse(zip.exists());
    }

    @Test
    public void wrongCrcIsError8AndNothingIsExtracted() throws Exception {
        served = zipOf("a.txt", "alpha");
        // Adding 1 always yields a value different from the real CRC, even when it wraps around.
        String error = lastError(download("/bundle.zip", crcOf(served) + 1));

        assertTrue(error, error.startsWith("PlatformPatcher.CallbackError(7:8:" + zip.getPath() + ":Mismatch"));
        // An empty folder shows that the downloaded zip was removed and no entry was written.
        assertEquals(0, bundles.list().length);
    }

    @Test
    public void entryOutsideTheFolderIsError9() throws Exception {
        served = zipOf("../outside.txt", "escape");
        // A CRC mismatch is reported before extraction, as the error-8 test shows, so getting
        // error 9 here means a CRC of -1 is not compared.
        String error = lastError(download("/bundle.zip", -1));

        assertTrue(error, error.startsWith("PlatformPatcher.CallbackError(7:9:"));
        assertFalse(new File(bundles.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void missingBundleIsError10() throws Exception {
        // This path has no handler, so the server answers 404.
        assertTrue(lastError(download("/missing.zip", -1)).startsWith("PlatformPatcher.CallbackError(7:10:"));
    }

    @Test
    public void tooLittleFreeSpaceIsError11() throws Exception {
        served = zipOf("a.txt", "alpha");
        // Zero free and available blocks; the later check that the zip is absent shows that the
        // space test comes before the download is written.
        ShadowStatFs.registerStats(bundles, 1000, 0, 0);

        assertTrue(lastError(download("/bundle.zip", -1)).startsWith("PlatformPatcher.CallbackError(7:11:"));
        assertFalse(zip.exists());
    }
}
