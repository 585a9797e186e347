/*
 * Downloads a zip archive from a URL to a local path in the background, optionally checks its
 * CRC32, extracts its entries into the archive's directory and then deletes the archive.
 * doInBackground runs the download, check and extraction stages in order and stops at the first
 * that returns false. Each stage reports its own failure through sendError, which also deletes the
 * archive. Progress, completion and errors all go to the Unity "PlatformPatcher" object through
 * UnitySendMessage, tagged with the caller's sequence number. Downloading fills progress from 0 to
 * 0.9 and extraction from 0.9 to 1.0.
 */
package com.sylevan.chronobladeglobal;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadUnzipTask extends AsyncTask<Void, Void, Void> {

    private static final int TIMEOUT_MS = 15 * 1000; // 15 sec
    private static final int BUFFER_SIZE = 4096; // 4 KB
    /**
     * These codes are sent as text in the second field of each CallbackError message.
     */
    private static final String FAILED_TO_CHECK_CRC_OF_ASSET = "8";
    private static final String FAILED_TO_SAVE_ASSET_FILE = "9";
    private static final String FAILED_TO_DOWNLOAD_ASSET_FILE = "10";
    private static final String INSUFFICIENT_DISK_SPACE = "11";
    private static final String TAG = "DownloadUnzipTask";
    private static final String ASSET_BUNDLE_PATCHER_CLASS = "PlatformPatcher";

    private final int mSequenceNumber;
    private final String mFromUrl;
    /**
     * A value of -1 turns the checksum check off; any other value is compared with the file's
     * CRC32 cast to int.
     */
    private final int mCrc;
    private final String mToPath;

    public DownloadUnzipTask(
            String fromUrl,
            String toPath,
            int crc,
            int sequenceNumber) {
        mFromUrl = fromUrl;
        mToPath = toPath;
        mCrc = crc;
        mSequenceNumber = sequenceNumber;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Short-circuit && runs each stage only after the one before it succeeds, so
        // CallbackFinished is sent only when all three pass.
        if (downloadFile() && checkCrc() && unzipFile()) {
            UnityPlayer.UnitySendMessage(ASSET_BUNDLE_PATCHER_CLASS,
                    "CallbackFinished",
                    String.valueOf(mSequenceNumber));
        }
        // Runs on success and on failure alike, so only the extracted files are left on disk.
        deleteTemporaryFile();
        return null;
    }

    /**
     * Tries to close the stream if it was created. Returns true if no exceptions were
     * encountered while closing, false otherwise.
     */
    private static boolean safeClose(Closeable stream) {
        boolean successful = true;
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                String closeableName = stream.getClass().getSimpleName();
                Log.e(TAG, "Exception while closing " + closeableName, e);
                successful = false;
            }
        }
        return successful;
    }

    @SuppressLint("NewApi")
    private static long getAvailableBytes(String rootPath) {
        StatFs stats = new StatFs(rootPath);
        long availableBytes;
        // Before API 18 the free size is block count times block size; for example 1000 blocks of
        // 4096 bytes give 4096000 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            availableBytes = stats.getAvailableBytes();
        } else {
            long blocks = stats.getAvailableBlocks();
            long blockSize = stats.getBlockSize();
            availableBytes = blocks * blockSize;
        }
        return availableBytes;
    }

    private boolean checkAvailableSpace(String path, long needed) {
        boolean hasEnoughSpace = true;
        long availableBytes = getAvailableBytes(path);
        // Equal sizes also fail: with 100 bytes needed and 100 available, the error is sent.
        if (availableBytes <= needed) {
            sendError(INSUFFICIENT_DISK_SPACE,
                    String.format("Required %d but have %d", needed, availableBytes));
            hasEnoughSpace = false;
        }
        return hasEnoughSpace;
    }

    /**
     * Streams the URL into mToPath, deleting any older file first and creating the parent
     * directories; returns false after sending an error if anything fails.
     */
    private boolean downloadFile() {
        boolean successful = true;

        InputStream input = null;
        OutputStream output = null;

        // Delete any existing file
        deleteTemporaryFile();

        try {
            File file = new File(mToPath);
            // A path with no parent makes getParentFile return null, and the resulting exception
            // is reported as a download failure below.
            file.getParentFile().mkdirs();
            URL url = new URL(mFromUrl);

            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            // Returns -1 when the server sends no Content-Length; no download progress is sent then.
            int contentLength = connection.getContentLength();
            // When the length is unknown (-1), this check passes unless free space is reported as
            // negative.
            if (!checkAvailableSpace(file.getParent(), contentLength)) {
                // Returning here still runs the finally block; both streams are null, so closing
                // them succeeds.
                return false;
            }

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);

            byte data[] = new byte[BUFFER_SIZE];
            int total = 0;
            int count;

            while ((count = input.read(data, 0, BUFFER_SIZE)) != -1) {
                output.write(data, 0, count);
                total += count;

                // Download is approximately 90% of the work, unzipping is the last 10%
                float downloadProgress = total * 0.9f / contentLength;
                if (contentLength > 0) sendProgress(downloadProgress);
            }
        } catch (Exception e) {
            successful = false;
            sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, e.toString());
        } finally {
            // The non-short-circuit & closes both streams even when closing the first one fails.
            if (!(safeClose(output) & safeClose(input))) {
                sendError(FAILED_TO_DOWNLOAD_ASSET_FILE, "Exception while closing connection");
                successful = false;
            }
        }

        return successful;
    }

    private boolean checkCrc() {
        boolean successful;
        if (mCrc == -1) {
            successful = true; // No CRC check wanted
        } else {
            CRC32 crc32 = new CRC32();
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(mToPath);
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                while ((count = fileInputStream.read(data, 0, BUFFER_SIZE)) != -1) {
                    crc32.update(data, 0, count);
                }
                successful = true;
            } catch (IOException e) {
                Log.e(TAG, "Exception during checkCrc()", e);
                successful = false;
                sendError(FAILED_TO_CHECK_CRC_OF_ASSET, e.toString());
            } finally {
                safeClose(fileInputStream);
            }
            // CRC32 gives an unsigned 32-bit value as a long; the int cast keeps its bits, so
            // 0xFFFFFFFE becomes -2 to match a signed crc from the caller.
            int generatedCrc = (int)crc32.getValue();
            // A read failure has already sent its own error, so the mismatch error is sent only
            // when the whole file was read.
            if (successful && mCrc == generatedCrc) {
                successful = true;
            } else if (successful) {
                String error = String.format(
                        Locale.US,
                        "Mismatch! %d vs %d",
                        mCrc,
                        generatedCrc);
                sendError(FAILED_TO_CHECK_CRC_OF_ASSET, error);
                successful = false;
            }
        }
        return successful;
    }

    private boolean unzipFile() {
        // Entries are extracted beside the archive, in its parent directory.
        File assetBundleDirectory = new File(mToPath).getParentFile();
        boolean successful = true;
        ZipFile zipFile = null;

        Log.d(TAG, "Unzipping file at: " + mToPath);

        try {
            zipFile = new ZipFile(mToPath);
            int count = zipFile.size();
            int processed = 0;

            Enumeration<? extends ZipEntry> iter = zipFile.entries();
            while (iter.hasMoreElements()) {
                ZipEntry entry = iter.nextElement();
                File file = new File(assetBundleDirectory, entry.getName());
                // Entry names such as "../x" resolve outside the target directory; the first such
                // entry stops the whole extraction.
                if (!isInsideDirectory(assetBundleDirectory, file)) {
                    successful = false;
                    sendError(FAILED_TO_SAVE_ASSET_FILE,
                            "Entry outside of target directory: " + entry.getName());
                    break;
                }
                processed++;
                // Unzipping is the last 10% of the work, download is the first 90%
                float unzipProgress = 0.9f + processed * 0.1f / count;
                sendProgress(unzipProgress);

                if (!entry.isDirectory()) {
                    file.getParentFile().mkdirs();
                    // getSize returns -1 when the size is not recorded, and the space check then
                    // passes as it does for an unknown download length.
                    long requiredSpace = entry.getSize();
                    if (!checkAvailableSpace(file.getParent(), requiredSpace)) {
                        successful = false;
                        break;
                    }

                    InputStream is = null;
                    FileOutputStream fos = null;
                    try {
                        is = zipFile.getInputStream(entry);
                        fos = new FileOutputStream(file);

                        byte[] data = new byte[BUFFER_SIZE];
                        int unzippedBytes;

                        while ((unzippedBytes = is.read(data, 0, BUFFER_SIZE)) != -1) {
                            fos.write(data, 0, unzippedBytes);
                        }
                    } catch (IOException e) {
                        successful = false;
                        sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
                        Log.e(TAG, "Exception extracting entry: " + entry.getName(), e);
                    } finally {
                        safeClose(is);
                        safeClose(fos);
                    }
                    // Stops at the first failed entry; files extracted before it stay on disk.
                    if (!successful) break;
                }
            }
        } catch (Exception e) {
            successful = false;
            sendError(FAILED_TO_SAVE_ASSET_FILE, e.toString());
            Log.e(TAG, "Exception unzipping file " + mToPath, e);
        } finally {
            // A failure to close is only logged and does not change the result.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception closing zipfile", e);
            }
        }

        return successful;
    }

    /**
     * Compares canonical paths so that "..", "." and symbolic links are resolved before the prefix
     * test; a null directory means the current working directory.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = (directory != null ? directory : new File("")).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/abc2" from matching the base
        // "/data/abc".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * The result of delete is not checked; this runs before each download, inside every sendError
     * and once more after doInBackground.
     */
    private void deleteTemporaryFile() {
        File file = new File(mToPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void sendProgress(float progress) {
        // The value is "sequence:progress", for example "3:0.45".
        String value = String.format("%s:%s", mSequenceNumber, progress);
        UnityPlayer.UnitySendMessage(
                ASSET_BUNDLE_PATCHER_CLASS,
                "CallbackProgress",
                value);
    }

    /**
     * Sends an error to the Unity application.
     *
     * @param error The error code.
     * @param details Any additional, relevant details.
     */
    private void sendError(String error, String details) {
        // The value is "sequence:code:path:details"; details holds exception text, which can
        // itself contain colons.
        String value = String.format("%s:%s:%s:%s",
                mSequenceNumber,
                error,
                mToPath,
                details);
        UnityPlayer.UnitySendMessage(
                ASSET_BUNDLE_PATCHER_CLASS,
                "CallbackError",
                value);
        // Deleting here removes a partial or rejected archive; the later delete in doInBackground
        // then finds no file.
        deleteTemporaryFile();
    }
}
