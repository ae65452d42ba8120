/*
 * Wraps the camera service's REST calls. Each call sends a parameter map through HttpHelper,
 * parses the reply as JSON, and keeps its state in the SharedPreferences passed in.
 * authenticateClientPackage obtains and stores the astn, rhtn and ctid tokens that later calls
 * read: fetchClient uses ctid, and the create and update calls send astn as a bearer token.
 * createDevice and createCamera register once, remember the server id per identifier, and
 * afterwards call the update methods only when a tracked field has changed. When an authenticated
 * call reports an expired or unauthorized token, it refreshes the token and retries once.
 */
package com.zenlavik.download;

import android.content.SharedPreferences;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class ServerApi {
    
    /**
     * Exchanges the stored rhtn for a new access token and saves it as astn. It returns false only
     * when no JSON came back. A response carrying an error also returns true but leaves astn
     * unchanged, so the caller's single retry runs with the old token.
     */
    public static boolean refreshToken(SharedPreferences prefs) {
        String refreshToken = prefs.getString("rhtn", null);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("grant_type", "refresh_token");
        // Without a stored rhtn the request still goes out, carrying only grant_type.
        if (refreshToken != null)
            params.put("refresh_token", refreshToken);
        
        JSONObject json;
        boolean success = false;
        try {
            String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/auth"), "POST", null, params, 10000);
            if (res != null)
                json = new JSONObject(res);
            else    json = null;
        } catch (Exception ex) {
            json = null;
        }
        if (json == null) {
            Logger.error("FNServer", "refresh_token fail");
            success = false;
        } else {
            // the response carries tokens, so its body is not logged
            Logger.error("FNServer", "refresh_token response received");
            // This branch runs only when error holds a non-null value, because isNull is true both
            // for an absent key and for JSON null.
            if (!json.isNull("error")) {
                success = true;
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                String token = json.optString("access_token", null);
                if (token != null)
                    editor.putString("astn", token);
                editor.apply();
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Registers a camera once per camera identifier and caches the server id under camera +
     * "_caid". Later calls compare firmwareVer and info with the cached "_fevr" and "_io" values
     * and pass only the differing fields to updateCamera. With no cached id, it returns false only
     * when no JSON came back; a parsed body returns true even without an id. retry allows one
     * token refresh followed by a recursive call with retry false, so the recursion is at most one
     * level deep.
     */
    public static boolean createCamera(SharedPreferences prefs, String device, String camera, String mac, String manufacturer, String model, String platform, String platformVer, String firmwareVer, String info, boolean retry) {
        String accessToken = prefs.getString("astn", null);
        String cameraId = prefs.getString(camera + "_caid", null);
        if (cameraId == null) {
            HashMap<String, String> auth = new HashMap<String, String>();
            auth.put("Authorization", "Bearer " + accessToken);
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            if (device != null)
                params.put("device_identifier", device);
            if (camera != null)
                params.put("camera_identifier", camera);
            if (mac != null)
                params.put("mac", mac.toUpperCase());
            if (manufacturer != null)
                params.put("manufacturer", manufacturer);
            if (model != null)
                params.put("model", model);
            if (platform != null)
                params.put("platform", platform);
            if (platformVer != null)
                params.put("platform_ver", platformVer);
            if (firmwareVer != null)
                params.put("firmware_ver", firmwareVer);
            if (info != null)
                params.put("info", info);
            
            JSONObject json;
            boolean success = false;
            try {
                String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/cameras"), "POST", auth, params, 10000);
                if (res != null)
                    json = new JSONObject(res);
                else    json = null;
            } catch (Exception ex) {
                json = null;
            }
            if (json == null) {
                Logger.error("FNServer", "create_camera fail");
                success = false;
            } else {
                Logger.error("FNServer", "create_camera response: " + json.toString());
                String id = json.optString("id", null);
                if (id != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The firmware and info are cached together with the id, so the next call's
                    // comparison starts from what the server was sent.
                    editor.putString(camera + "_caid", id);
                    if (firmwareVer != null)
                        editor.putString(camera + "_fevr", firmwareVer);
                    if (info != null)
                        editor.putString(camera + "_io", info);
                    editor.apply();
                } else if (retry) {
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        String message = error.optString("message", "");
                        // Only these two messages, compared case-insensitively, trigger the
                        // refresh. Any other error still returns success with nothing cached, so
                        // the next call tries to create the camera again.
                        if (message.equalsIgnoreCase("Expired token") || message.equalsIgnoreCase("Not authorized")) {
                            refreshToken(prefs);
                            return createCamera(prefs, device, camera, mac, manufacturer, model, platform, platformVer, firmwareVer, info, false);
                        }
                    }
                }
                success = true;
            }
            return success;
        } else {
            String newFevr;
            // Only changed fields are sent. For example, with "1.0" cached under _fevr and "x"
            // under _io, a call with firmwareVer "1.1" and info "x" calls updateCamera with "1.1"
            // and null.
            if ((firmwareVer != null) && (!firmwareVer.equals(prefs.getString(camera + "_fevr", ""))))
                newFevr = firmwareVer;
            else
                newFevr = null;
            String newInfo;
            if ((info != null) && (!info.equals(prefs.getString(camera + "_io", ""))))
                newInfo = info;
            else
                newInfo = null;
            if ((newFevr != null) || (newInfo != null))
                return updateCamera(prefs, cameraId, camera, newFevr, newInfo, true);
        }
        // With a cached id and nothing changed, no request is made and the result is true.
        return true;
    }
    
    /**
     * Follows the same register-then-update pattern as createCamera, keyed by the device
     * identifier. The id is cached under device + "_deid", and deviceName, platformVer and
     * pushToken are cached as "_dene", "_pmvr" and "_phtn" for change detection. manufacturer and
     * model are sent only at creation and are never compared, so changing only those triggers no
     * update.
     */
    public static boolean createDevice(SharedPreferences prefs, String device, String deviceName, String manufacturer, String model, String platform, String platformVer, String pushToken, boolean retry) {
        String accessToken = prefs.getString("astn", null);
        String deviceId = prefs.getString(device + "_deid", null);
        if (deviceId == null) {
            HashMap<String, String> auth = new HashMap<String, String>();
            auth.put("Authorization", "Bearer " + accessToken);
            
            HashMap<String, Object> params = new HashMap<String, Object>();
            if (device != null)
                params.put("device_identifier", device);
            if (deviceName != null)
                params.put("device_name", deviceName);
            if (manufacturer != null)
                params.put("manufacturer", manufacturer);
            if (model != null)
                params.put("model", model);
            if (platform != null)
                params.put("platform", platform);
            if (platformVer != null)
                params.put("platform_ver", platformVer);
            if (pushToken != null)
                params.put("push_token", pushToken);
            
            JSONObject json;
            boolean success = false;
            try {
                String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/devices"), "POST", auth, params, 10000);
                if (res != null)
                    json = new JSONObject(res);
                else    json = null;
            } catch (Exception ex) {
                json = null;
            }
            if (json == null) {
                Logger.error("FNServer", "create_device fail");
                success = false;
            } else {
                Logger.error("FNServer", "create_device response: " + json.toString());
                String id = json.optString("id", null);
                if (id != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(device + "_deid", id + "");
                    if (deviceName != null)
                        editor.putString(device + "_dene", deviceName);
                    if (platformVer != null)
                        editor.putString(device + "_pmvr", platformVer);
                    if (pushToken != null)
                        editor.putString(device + "_phtn", pushToken);
                    editor.apply();
                } else if (retry) {
                    JSONObject error = json.optJSONObject("error");
                    if (error != null) {
                        String message = error.optString("message", "");
                        if (message.equalsIgnoreCase("Expired token") || message.equalsIgnoreCase("Not authorized")) {
                            refreshToken(prefs);
                            // retry false stops a second refresh: another auth error on this call
                            // returns success with no id cached.
                            return createDevice(prefs, device, deviceName, manufacturer, model, platform, platformVer, pushToken, false);
                        }
                    }
                }
                success = true;
            }
            return success;
        } else {
            String newDene;
            if ((deviceName != null) && (!deviceName.equals(prefs.getString(device + "_dene", ""))))
                newDene = deviceName;
            else
                newDene = null;
            String newPmvr;
            if ((platformVer != null) && (!platformVer.equals(prefs.getString(device + "_pmvr", ""))))
                newPmvr = platformVer;
            else
                newPmvr = null;
            String newPhtn;
            if ((pushToken != null) && (!pushToken.equals(prefs.getString(device + "_phtn", ""))))
                newPhtn = pushToken;
            else
                newPhtn = null;
            if ((newDene != null) || (newPmvr != null) || (newPhtn != null))
                return updateDevice(prefs, deviceId, device, newDene, newPmvr, newPhtn, true);
        }
        return true;
    }
    
    /**
     * PUTs only the non-null fields to the device's server id. When the response has no error
     * object, it caches those same fields, so the next createDevice comparison finds them
     * unchanged. It returns false only when no JSON came back.
     */
    public static boolean updateDevice(SharedPreferences prefs, String deviceId, String device, String deviceName, String platformVer, String pushToken, boolean retry) {
        String accessToken = prefs.getString("astn", null);
        HashMap<String, String> auth = new HashMap<String, String>();
        auth.put("Authorization", "Bearer " + accessToken);
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (device != null)
            params.put("device_identifier", device);
        if (deviceName != null)
            params.put("device_name", deviceName);
        if (platformVer != null)
            params.put("platform_ver", platformVer);
        if (pushToken != null)
            params.put("push_token", pushToken);
        
        JSONObject json;
        boolean success = false;
        try {
            String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/devices/" + deviceId), "PUT", auth, params, 10000);
            if (res != null)
                json = new JSONObject(res);
            else    json = null;
        } catch (Exception ex) {
            json = null;
        }
        if (json == null) {
            Logger.error("FNServer", "update_device fail");
            success = false;
        } else {
            Logger.error("FNServer", "update_device response: " + json.toString());
            JSONObject error = json.optJSONObject("error");
            if (error == null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (deviceName != null)
                    editor.putString(device + "_dene", deviceName);
                if (platformVer != null)
                    editor.putString(device + "_pmvr", platformVer);
                if (pushToken != null)
                    editor.putString(device + "_phtn", pushToken);
                editor.apply();
            } else if (retry) {
                String message = error.optString("message", "");
                if (message.equalsIgnoreCase("Expired token") || message.equalsIgnoreCase("Not authorized")) {
                    refreshToken(prefs);
                    // The recursive call passes retry false, so a second auth error returns true
                    // without another refresh and without updating the cache.
                    return updateDevice(prefs, deviceId, device, deviceName, platformVer, pushToken, false);
                }
            }
            success = true;
        }
        return success;
    }
    
    /**
     * Camera counterpart of updateDevice: PUTs the identifier, firmware and info to the cached
     * camera id, and refreshes the _fevr and _io cache only on an error-free response.
     */
    public static boolean updateCamera(SharedPreferences prefs, String cameraId, String camera, String firmwareVer, String info, boolean retry) {
        String accessToken = prefs.getString("astn", null);
        HashMap<String, String> auth = new HashMap<String, String>();
        auth.put("Authorization", "Bearer " + accessToken);
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (camera != null)
            params.put("camera_identifier", camera);
        if (firmwareVer != null)
            params.put("firmware_ver", firmwareVer);
        if (info != null)
            params.put("info", info);
        
        JSONObject json;
        boolean success = false;
        try {
            String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/cameras/" + cameraId), "PUT", auth, params, 10000);
            if (res != null)
                json = new JSONObject(res);
            else    json = null;
        } catch (Exception ex) {
            json = null;
        }
        if (json == null) {
            Logger.error("FNServer", "update_camera fail");
            success = false;
        } else {
            Logger.error("FNServer", "update_camera response: " + json.toString());
            JSONObject error = json.optJSONObject("error");
            if (error == null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (firmwareVer != null)
                    editor.putString(camera + "_fevr", firmwareVer);
                if (info != null)
                    editor.putString(camera + "_io", info);
                editor.apply();
            } else if (retry) {
                String message = error.optString("message", "");
                if (message.equalsIgnoreCase("Expired token") || message.equalsIgnoreCase("Not authorized")) {
                    refreshToken(prefs);
                    return updateCamera(prefs, cameraId, camera, firmwareVer, info, false);
                }
            }
            success = true;
        }
        return success;
    }
    
    /**
     * Reuses stored tokens when astn, rhtn and ctid are all present, copying them into values
     * without a request. Otherwise it posts the client identifier and package name and stores
     * whichever tokens the response holds. It returns false only when no JSON arrived. A response
     * with an error returns true with nothing stored or copied, which verifyWithServer reads as a
     * rejection.
     */
    public static boolean authenticateClientPackage(SharedPreferences prefs, String clientIdentifier, String clientPackageName, HashMap<String, Object> values) {
        String accessToken = prefs.getString("astn", null);
        String refreshToken = prefs.getString("rhtn", null);
        String clientId = prefs.getString("ctid", null);
        // If any one of the three is missing, a full request is made and each token present in the
        // reply overwrites its stored value.
        if ((accessToken == null) || (refreshToken == null) || (clientId == null)) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("grant_type", "client_package");
            if (clientIdentifier != null)
                params.put("client_identifier", clientIdentifier);
            if (clientPackageName != null)
                params.put("client_package_name", clientPackageName);
            
            JSONObject json;
            try {
                String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/auth"), "POST", null, params, 10000);
                if (res != null)
                    json = new JSONObject(res);
                else    json = null;
            } catch (Exception ex) {
                json = null;
            }
            if (json == null) {
                Logger.error("FNServer", "client_package fail");
                return false;
            } else {
                // the response carries tokens, so its body is not logged
                Logger.error("FNServer", "client_package response received");
                if (json.isNull("error")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    String token = json.optString("access_token", null);
                    if (token != null) {
                        editor.putString("astn", token);
                        // Each token goes into values exactly as it is persisted, so the caller
                        // sees the same set that later calls will read.
                        if (values != null)  values.put("astn", token);
                    }
                    
                    token = json.optString("refresh_token", null);
                    if (token != null) {
                        editor.putString("rhtn", token);
                        if (values != null)  values.put("rhtn", token);
                    }
                    
                    token = json.optString("client_id", null);
                    if (token != null) {
                        editor.putString("ctid", token);
                        if (values != null)  values.put("ctid", token);
                    }
                    editor.apply();
                }
            }
        } else {
            if (values != null) {
                values.put("astn", accessToken);
                values.put("rhtn", refreshToken);
                values.put("ctid", clientId);
            }
        }
        return true;
    }
    
    /**
     * Reads the client record for the stored ctid without an auth header. On an error-free
     * response it puts the package name as ctpene and the sdk_access_camera flag as skasca into
     * values, defaulting to "" and false. A response with an error returns true and leaves values
     * untouched, so verifyWithServer then finds no ctpene and stores blockHash.
     */
    public static boolean fetchClient(SharedPreferences prefs, HashMap<String, Object> values) {
        String clientId = prefs.getString("ctid", null);
        JSONObject json;
        boolean success = false;
        
        try {
            String res = HttpHelper.request(new URL("https://api.camsdk.example/v2/clients/" + clientId), "GET", null, null, 10000);
            if (res != null)
                json = new JSONObject(res);
            else    json = null;
        } catch (Exception ex) {
            json = null;
        }
        if (json == null) {
            Logger.error("FNServer", "get_client fail");
            success = false;
        } else {
            Logger.error("FNServer", "get_client response: " + json.toString());
            if (!json.isNull("error")) {
                success = true;
            } else {
                if (values != null) {
                    values.put("ctpene", json.optString("client_package_name", ""));
                    values.put("skasca", json.optBoolean("sdk_access_camera", false));
                }
                success = true;
            }
        }
        return success;
    }
    
    /**
     * Exact, case-sensitive match against a fixed list; isAppAllowed tests its derived key with
     * this method and only calls it with a non-null key.
     */
    public static boolean isKnownIdentifier(String id) {
        return id.equals("15b414045afe2128e7d121da44fd5c18") ||
                id.equals("9feb449a43d66de55a535ea445a0ec27") ||
                id.equals("e120c36386c483e719fc80e40eb67039") ||
                id.equals("936eee94230cadb35582df0c161a717f") ||
                id.equals("e054d217da3f7f547bc838ea76749476") ||
                id.equals("1da12bb85924811658e06bf958a68f95") ||
                id.equals("2724f10525ae1026afc3492c6b7b4523") ||
                id.equals("b596387093e7a1c089a39831a820e5fe") ||
                id.equals("3eb6edff92ffb6d9446ca2035cd693fc") ||
                id.equals("7cf15e0557edc453be77483b4c2e36de") ||
                id.equals("925a4a720048ec2cabcc3ef69798165b") ||
                id.equals("24227ea0f0d6bb7022b1faa4178ab49c") ||
                id.equals("88577ade4d748c3ef77fc9b973eb983f") ||
                id.equals("2b4065be0a1766889df98dab967e158f") ||
                id.equals("dc7ee24ed9088410a62893514dfa7eb9") ||
                id.equals("3b8c474cf03f5ea95a9692cc3c6977c3") ||
                id.equals("22c371bba21dfa7925413cea6af4ef02") ||
                id.equals("53332af878e176a5e37dfa2e1a25a4f2") ||
                id.equals("6f16f109a60d0d471289b1fd2bebf5da");
    }
    
}
