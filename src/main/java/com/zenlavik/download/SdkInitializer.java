/*
 * Gates an app's use of the library on a manifest API key and on an allow or block state that the
 * server sets and that is kept in shared preferences. initialize must run first. It reads the key,
 * derives three chained MD5 values from the package name and seeds the "apss" preference with the
 * first of them. verifyWithServer runs the ServerApi sequence on a background thread and rewrites
 * "apss" to accessHash or blockHash, and startAutoCheck repeats that every minute until camera
 * registration succeeds. cacheDeviceInfo stores camera details under "caioce" for that
 * registration, and isAppAllowed combines the key check with "apss" to answer.
 */
package com.zenlavik.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONObject;

public class SdkInitializer {
    
    /**
     * Manifest meta-data value read by initialize. It is null when the entry is missing, which
     * makes verifyWithServer do nothing and isAppAllowed return false.
     */
    private static String apiKey;
    /**
     * Kept for the WifiHelper and hashIdentifier calls. Only initialize sets it, so every other
     * method depends on initialize having run.
     */
    private static Context context;
    private static String packageName;
    // "apss" holds packageHash (not yet checked), accessHash (allowed) or blockHash (blocked)
    private static String packageHash;
    /**
     * blockHash is md5(packageHash) and accessHash is md5(blockHash), so all three state values
     * follow from the package name alone.
     */
    private static String blockHash;
    private static String accessHash;
    private static SharedPreferences prefs;
    /**
     * Doubles as the stop flag for the auto-check loop: verifyWithServer sets it to null after
     * createCamera succeeds, and the loop returns on its next wake-up.
     */
    private static Thread autoCheckThread;
    
    public static void initialize(Context context) {
        SdkInitializer.context = context;
        packageName = context.getPackageName();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data; the resulting
            // NullPointerException lands in the catch and leaves apiKey null.
            apiKey = info.metaData.getString("com.zenlavik.sdk.API_KEY");
        } catch (Exception ex) {
            apiKey = null;
        }
        packageHash = CryptoUtil.md5(packageName);
        // blockHash and accessHash are hashed from this value, so initialize throws here instead
        // of continuing with no usable states.
        if (packageHash == null)
            throw new RuntimeException("CreateMD5 fail, please fix fncamera library");
        blockHash = CryptoUtil.md5(packageHash);
        accessHash = CryptoUtil.md5(blockHash);
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The state is seeded only when none is stored, so a saved access or block result survives
        // restarts. A first run starts in the unchecked state, which isAppAllowed treats as
        // allowed.
        if (prefs.getString("apss", null) == null)
            prefs.edit().putString("apss", packageHash).apply();
    }
    
    /**
     * Builds the JSON that verifyWithServer later reads back to register the camera. Nothing is
     * stored when WifiHelper reports no MAC address, and a later verification then skips camera
     * registration.
     */
    public static void cacheDeviceInfo(HashMap<String, Object> deviceInfo) {
        // HashMap.clone is a shallow copy, so removing keys below leaves the caller's map
        // unchanged.
        HashMap<String, Object> copy = (HashMap) deviceInfo.clone();
        copy.remove("settinginfos");
        copy.remove("errorCode");
        String macAddress = WifiHelper.getInstance(context).getMac();
        if (macAddress != null) {
            try {
                JSONObject json = new JSONObject();
                
                json.put("mac", macAddress);
                // Selected keys are copied under the server's field names: brand becomes
                // manufacturer, chip becomes platform_ver and fw_ver becomes firmware_ver. Absent
                // keys are simply omitted.
                Object o = copy.get("brand");
                if (o != null)  json.put("manufacturer", o);
                o = copy.get("model");
                if (o != null)  json.put("model", o);
                o = copy.get("platform");
                if (o != null)  json.put("platform", o);
                o = copy.get("chip");
                if (o != null)  json.put("platform_ver", o);
                o = copy.get("fw_ver");
                if (o != null)  json.put("firmware_ver", o);
                JSONObject info = new JSONObject();
                Set<String> keys = copy.keySet();
                for (String key : keys)
                    info.put(key, copy.get(key));
                // Every remaining entry, including those copied above, is packed into a nested
                // object and stored as a JSON string, not as an object, under info.
                json.put("info", info.toString());
                
                prefs.edit().putString("caioce", json.toString()).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Runs the whole check on a new thread so the caller never waits on network I/O. In order, it
     * authenticates the package (with stored or fresh tokens), requires astn, rhtn and ctid, and
     * fetches the client record. It allows the app only if the record's package name equals this
     * app's and skasca is true; otherwise it stores blockHash. A failed authenticateClientPackage
     * or fetchClient call leaves "apss" unchanged.
     */
    public static void verifyWithServer() {
        new Thread(new Runnable() {
            public void run() {
                if (apiKey != null) {
                    HashMap<String, Object> values = new HashMap<String, Object>();
                    if (ServerApi.authenticateClientPackage(prefs, apiKey, packageName, values)) {
                        Object o;
                        // authenticateClientPackage returns true even when the server answered
                        // with an error, so the presence of these three values is what separates
                        // an accepted package from a rejected one.
                        if (values.get("astn") != null && values.get("rhtn") != null && values.get("ctid") != null) {
                            if (ServerApi.fetchClient(prefs, values)) {
                                o = values.get("ctpene");
                                // fetchClient stores skasca as a Boolean whenever it stores
                                // ctpene, so a non-null ctpene means the unboxing cast has a
                                // value.
                                if (o != null && o.equals(packageName) && (Boolean) values.get("skasca")) {
                                    prefs.edit().putString("apss", accessHash).apply();
                                    Logger.error("FNServerAutoCheck", "get_client ok");
                                    
                                    // The camera is registered only after device registration
                                    // returns true. hashIdentifier(context, null) serves as the
                                    // device identifier in both calls, so the camera is tied to
                                    // the same device key.
                                    if (ServerApi.createDevice(prefs, CryptoUtil.hashIdentifier(context, null), Build.DEVICE, Build.MANUFACTURER, Build.MODEL, "android", Build.VERSION.RELEASE, null, true)) {
                                        JSONObject json;
                                        try {
                                            // This is the JSON saved by cacheDeviceInfo. A missing
                                            // or unparsable value skips camera registration and
                                            // leaves the auto-check loop running.
                                            String cacioce = prefs.getString("caioce", null);
                                            if (cacioce != null) {
                                                json = new JSONObject(cacioce);
                                            } else {
                                                json = null;
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            json = null;
                                        }
                                        if (json != null) {
                                            String macAddress = json.optString("mac", null);
                                            if (macAddress != null) {
                                                String manufacturer = json.optString("manufacturer", null);
                                                String model = json.optString("model", null);
                                                String platform = json.optString("platform", null);
                                                String platform_ver = json.optString("platform_ver", null);
                                                String firmware_ver = json.optString("firmware_ver", null);
                                                String info = json.optString("info", null);
                                                
                                                // This is the only place the auto-check loop is
                                                // stopped. createCamera also returns true when the
                                                // camera is already registered and unchanged, so a
                                                // later pass stops the loop too.
                                                if (ServerApi.createCamera(prefs, CryptoUtil.hashIdentifier(context, null), CryptoUtil.hashIdentifier(context, macAddress), macAddress, manufacturer, model, platform, platform_ver, firmware_ver, info, true))
                                                    autoCheckThread = null;
                                            }
                                        }
                                    }
                                } else {
                                    prefs.edit().putString("apss", blockHash).apply();
                                    Logger.error("FNServerAutoCheck", "get_client block");
                                }
                            }
                        } else {
                            prefs.edit().putString("apss", blockHash).apply();
                            Logger.error("FNServerAutoCheck", "client_package block");
                        }
                    }
                }
            }
        }).start();
    }
    
    /**
     * Sleeps before the first check, so verification starts 60 seconds after this call and then
     * repeats once a minute. Each wake-up starts another verifyWithServer thread, and the loop
     * ends once it sees autoCheckThread cleared.
     */
    public static void startAutoCheck() {
        autoCheckThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    if (autoCheckThread == null)
                        return;
                    verifyWithServer();
                }
            }
        });
        autoCheckThread.start();
    }
    
    /**
     * Uses prefs and packageName without null checks, so initialize must have run. It returns
     * false with a warning when hashing fails, the key is missing, or the key fails the identifier
     * test. Otherwise the stored state decides: packageHash or accessHash allows, and blockHash or
     * any other value denies.
     */
    public static boolean isAppAllowed() {
        String key = CryptoUtil.md5(packageName + "_BMCJCD");
        String apss = prefs.getString("apss", null);
        if (key == null) {
            Log.w("FNServerAutoCheck", "CreateMD5 fail, please fix fncamera library");
        } else if (apiKey == null) {
            Log.w("FNServerAutoCheck", "Identifier is null, please add \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
        } else if (!ServerApi.isKnownIdentifier(key) && !apiKey.equals(key)) {
            Log.w("FNServerAutoCheck", "Identifier is error, please check \"com.zenlavik.sdk.API_KEY\" under AndroidManifest.xml file.");
        } else {
            // The unchecked state counts as allowed, so the app is permitted until a server answer
            // stores blockHash.
            if (apss != null && apss.equals(packageHash)) {
                Logger.info("FNServerAutoCheck", "APP_UNKNOWN");
                return true;
            } else if (apss != null && apss.equals(accessHash)) {
                Logger.info("FNServerAutoCheck", "APP_ACCESS");
                return true;
            } else {
                Logger.info("FNServerAutoCheck", "APP_BLOCK");
            }
        }
        return false;
    }
    
}
