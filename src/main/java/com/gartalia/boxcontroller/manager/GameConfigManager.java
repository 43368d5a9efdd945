/*
 * Finds the game config entry whose packageName matches a given package and reports it, with a
 * base path for its resources, to the listener of the latest fetch. A fetch first reads
 * gameConfig.json from the package's folder under the download directory. If that misses, it reads
 * the bundled GameConfig_New.json asset when no control path is given. Otherwise it asks
 * GameFileManager to download and unzip the config from the box, then reads the local folder
 * again. The registered listener is the shared state: respondCallback calls and clears it, and a
 * download result is dropped if a newer fetch replaced it.
 */
package com.gartalia.boxcontroller.manager;

import com.google.gson.Gson;
import com.gartalia.boxcontroller.model.GameConfigBaseObject;
import com.gartalia.boxcontroller.model.GameConfigInfo;
import com.gartalia.common.util.modifiable.ApplicationProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GameConfigManager {
    /**
     * Created when the class loads, so the single instance exists before the first getInstance
     * call.
     */
    private static GameConfigManager ourInstance = new GameConfigManager();
    /**
     * Listener of the most recent fetch; set back to null once it has been told, which turns
     * respondCallback into a no-op for any later result.
     */
    private GameConfigFetchListener registeredListener;
    private Gson gson;

    public static GameConfigManager getInstance() {

        return ourInstance;
    }

    private GameConfigManager() {
        gson = new Gson();
    }

    /**
     * Lookup order is the local download folder first, then the bundled asset when controlPath is
     * null, or else a download followed by a fresh local read. Each call replaces the listener, so
     * only the latest caller is told, and a download of an earlier call tells no one.
     */
    public synchronized void fetchGameConfig(final String packageName, String controlPath, final GameConfigFetchListener listener) {
        // Set before the local lookup so that a hit found right away is delivered to this caller.
        registeredListener = listener;

        // isWait true keeps a local miss silent, leaving the listener set for the asset or
        // download path that follows.
        if (!fetchLocalGameConfigAndRespondCallback(packageName, true)) {
            if (controlPath == null) {
                // use local asset
                fetchAssetGameConfigAndRespondCallback(packageName);
            } else {
                // download from the connected box
                GameFileManager.getInstance().downloadAndSaveGameConfig(controlPath, packageName, new GameFileManager.GameConfigDownloadListener() {
                    @Override
                    public void onConfigFileSaved(boolean success, File configFile) {
                        // The download reports on a background thread; locking the manager makes
                        // this check and the reply atomic against a new fetch replacing the
                        // listener.
                        synchronized (GameConfigManager.this) {
                            // Reference comparison: if another fetch registered a different
                            // listener meanwhile, or this one was already answered and cleared to
                            // null, the download result is ignored.
                            if (registeredListener != listener) {
                                return;
                            }
                            if (!success) {
                                respondCallback(false, null, null);
                            } else {
                                // isWait false: after a download no other source remains, so a
                                // missing entry must be reported as a failure.
                                fetchLocalGameConfigAndRespondCallback(packageName, false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Delivers at most one result per registered listener, because the field is cleared right
     * after the call.
     */
    private void respondCallback(boolean success, GameConfigInfo configInfo, String resourcePath) {
        if (registeredListener != null) {
            registeredListener.onGameConfigFetched(success, configInfo, resourcePath);
            registeredListener = null;
        }
    }

    private boolean fetchAssetGameConfigAndRespondCallback(String packageName) {
        GameConfigInfo gameConfigInfo = searchAssetGameConfig(packageName);
        boolean foundFlag = gameConfigInfo != null;
        // The path is built even when no entry was found, so a failed asset lookup still passes a
        // non-null resource path.
        String assetResourcePath = "file:///android_asset/GameConfigs/" + packageName + "/";
        respondCallback(foundFlag, gameConfigInfo, assetResourcePath);
        return foundFlag;
    }

    private boolean fetchLocalGameConfigAndRespondCallback(String packageName, boolean isWait) {
        GameConfigInfo gameConfigInfo = searchLocalGameConfig(packageName);
        boolean foundFlag = gameConfigInfo != null;
        if (foundFlag) {
            // The directory string already ends with a slash, so a package com.example.game gives
            // <external files>/GameConfigs/com.example.game/.
            String localResourcePath = GameFileManager.getInstance().getDefaultGameConfigDirectory() + packageName + "/";
            respondCallback(true, gameConfigInfo, localResourcePath);
        } else {
            if (!isWait) {
                respondCallback(false, null, null);
            }
        }

        return foundFlag;
    }

    /**
     * Reads the bundled asset through the application's AssetManager; an I/O failure is logged and
     * treated as not found.
     */
    private GameConfigInfo searchAssetGameConfig(String pkgName) {
        GameConfigInfo result;

            try {
            InputStream is = ApplicationProxy.instace.getAssets().open("GameConfigs/GameConfig_New.json");
            result = findGameConfigFromJsonStream(is, pkgName);
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Null when the package folder or its gameConfig.json is missing; read errors after opening
     * are handled inside loadJSONFromInputStream.
     */
    private GameConfigInfo searchLocalGameConfig(String pkgName) {
        GameConfigInfo result = null;
        GameFileManager gameFileManager = GameFileManager.getInstance();
        File localDirForPackage = gameFileManager.readGameConfigForPackage(pkgName);
        if (localDirForPackage != null && localDirForPackage.exists()) {
            try {
                FileInputStream fis = new FileInputStream(new File(localDirForPackage, "gameConfig.json"));
                result = findGameConfigFromJsonStream(fis, pkgName);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Parses the whole document and returns the first entry whose packageName equals pkgName
     * exactly, case included; null when none matches.
     */
    private GameConfigInfo findGameConfigFromJsonStream(InputStream jsonStream, String pkgName) {
        String jsonStr = loadJSONFromInputStream(jsonStream);
        GameConfigBaseObject gameConfigBaseObject = gson.fromJson(jsonStr, GameConfigBaseObject.class);
        for (GameConfigInfo gameConfigInfo: gameConfigBaseObject.config) {
            if (gameConfigInfo.packageName.equals(pkgName)) {
                return gameConfigInfo;
            }
        }
        return null;
    }

    /**
     * Returns the raw text of the bundled config asset, or null if it cannot be opened or read.
     */
    public String loadJSONFromDefaultAsset() {
        String json = null;
        try {
            InputStream is = ApplicationProxy.instace.getAssets().open("GameConfigs/GameConfig_New.json");
            json = loadJSONFromInputStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Returns the file's text, or null when the file cannot be opened.
     */
    public String loadJSONFromFile(File jsonFile) {
        String json = null;
        try {
            FileInputStream fis = new FileInputStream(jsonFile);
            json = loadJSONFromInputStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * Sizes the buffer from available(), fills it with one read and closes the stream, then
     * decodes the bytes as UTF-8; any I/O error yields null.
     */
    public String loadJSONFromInputStream(InputStream inputStream) {
        String json = null;
        try {
            int size = inputStream.available();

            byte[] buffer = new byte[size];

            inputStream.read(buffer);

            inputStream.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Receives success, the matching entry or null, and the base path of the entry's resources,
     * which is null after a local or download failure.
     */
    public interface GameConfigFetchListener {
        void onGameConfigFetched(boolean success, GameConfigInfo gameConfigInfo, String resourcePath);
    }


}
