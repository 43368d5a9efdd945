/*
 * Owns the GameConfigs folder under the app's external files directory, where each package's
 * config sits in a subfolder named after the package. Building the single instance makes sure that
 * folder exists as a directory. downloadAndSaveGameConfig fetches a zip of the config from port
 * 36663 of the connected box on an AsyncTask worker thread. It extracts the zip with
 * unzipAndSaveGameConfigByPackage and reports the package folder to its listener from that same
 * thread.
 */
package com.gartalia.boxcontroller.manager;

import android.net.Uri;
import android.os.AsyncTask;

import com.gartalia.boxcontroller.util.BoxLog;
import com.gartalia.common.util.modifiable.ApplicationProxy;
import com.gartalia.control.sdk.BoxConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameFileManager {
    private static GameFileManager ourInstance = new GameFileManager();
    String TAG = this.getClass().getSimpleName();
    /**
     * Ends with a separator so callers can append a package name directly.
     */
    final String GAME_CONFIG_DIR = ApplicationProxy.instace.getExternalFilesDir(null) + "/GameConfigs/";
    File gameConfigDir;

    public static GameFileManager getInstance() {
        return ourInstance;
    }

    private GameFileManager() {
        init();
    }

    public String getDefaultGameConfigDirectory() {
        return GAME_CONFIG_DIR;
    }

    /**
     * A non-directory already at the path is deleted first, because mkdirs cannot create a folder
     * where a file stands.
     */
    private void init() {
        BoxLog.i(TAG, "default game config dir" + GAME_CONFIG_DIR);
        gameConfigDir = new File(GAME_CONFIG_DIR);
        if (gameConfigDir == null) {
            BoxLog.e(TAG, "dir error");
        } else if (!gameConfigDir.isDirectory()) {
            if (gameConfigDir.exists()) {
                gameConfigDir.delete();
            }
            gameConfigDir.mkdirs();
        }


    }

    /**
     * Null when the package has no subfolder yet; GameConfigManager uses this to decide whether a
     * local config exists.
     */
    public File readGameConfigForPackage(String packageName) {
        File dir = new File(gameConfigDir, packageName);
        return dir.exists() ? dir : null;
    }

    /**
     * Entry names are resolved against the config folder, not a package folder, so the archive
     * itself must hold the package subfolder for readGameConfigForPackage to find it. The first
     * I/O error returns false and leaves entries already written in place; the stream is closed in
     * every case.
     */
    public boolean unzipAndSaveGameConfigByPackage(String packageName, InputStream zipFileStream) {
        ZipInputStream zis = new ZipInputStream(zipFileStream);
        try {
                BoxLog.i(TAG, "try to unzip");
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    BoxLog.i(TAG, "find a entry");
                    // Each entry is buffered fully in memory before its destination is checked and
                    // written.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int count;

                    // reading and writing
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }

                    String filename = ze.getName();
                    byte[] bytes = baos.toByteArray();

                    File dst = new File(gameConfigDir, filename);

                    // skip entries whose path would leave the config directory
                    if (!dst.getCanonicalPath().startsWith(gameConfigDir.getCanonicalPath() + File.separator)) {
                        BoxLog.e(TAG, "entry " + filename + " is outside the config dir");
                        continue;
                    }

                    if (ze.isDirectory()) {
                        BoxLog.i(TAG, "entry " + filename + " is a dir");
                        // A file standing where a directory entry goes is replaced by the
                        // directory.
                        if (!dst.exists()) {
                            dst.mkdirs();
                        } else if (!dst.isDirectory()) {
                            dst.delete();
                            dst.mkdirs();
                        }
                    } else {
                        // Removes the file an earlier download left at the same name.
                        if (dst.exists()) {
                            dst.delete();
                        }
                        BoxLog.i(TAG, "to save file " + dst.getPath());
                        // An archive need not hold an entry for each folder.
                        dst.getParentFile().mkdirs();
                        FileOutputStream outputStream = new FileOutputStream(dst.getPath());
                        try {
                            outputStream.write(bytes);
                        } finally {
                            outputStream.close();
                        }
                    }
                }

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The listener is called on the background thread, not the UI thread, and only when it is not
     * null. A failure to build the URL, open the stream or unzip is reported as false with a null
     * file.
     */
    public void downloadAndSaveGameConfig(final String path, final String pkgName, final GameConfigDownloadListener listener) {
        AsyncTask<Object, Void, Void> asyncTask = new AsyncTask<Object, Void, Void>() {

            @Override
            protected Void doInBackground(Object... params) {
                try {
                    // The box path is URI-encoded into the query string; the host comes from the
                    // box the connection manager currently holds.
                    String urlStr = "http:/" + BoxConnectionManager.getInstance().getConnectedBox().getHostAddress() + ":36663/getimagefile?path=" + Uri.encode(path);
                    BoxLog.i(TAG, "download url: " + urlStr);
                    URL url = new URL(urlStr);
                    InputStream in = url.openStream();
                    DataInputStream dis = new DataInputStream(in);
                    boolean success = unzipAndSaveGameConfigByPackage(pkgName, dis);
                    if (listener != null) {
                        if (success) {
                            // Passes the package subfolder, which is null if the archive did not
                            // create it, even though success is true.
                            listener.onConfigFileSaved(true, readGameConfigForPackage(pkgName));
                        } else {
                            listener.onConfigFileSaved(false, null);
                        }
                    }
                } catch (MalformedURLException mue) {
                    BoxLog.e(TAG, "malformed url error " + mue);
                    if (listener != null) {
                        listener.onConfigFileSaved(false, null);
                    }
                } catch (IOException ioe) {
                    BoxLog.e(TAG, "io error " + ioe);
                    if (listener != null) {
                        listener.onConfigFileSaved(false, null);
                    }
                }
                return null;
            }
        };
        // doInBackground ignores its argument; the object only fills execute's varargs.
        asyncTask.execute(new Object());

    }

    public interface GameConfigDownloadListener {
        void onConfigFileSaved(boolean success, File configFile);
    }
}
