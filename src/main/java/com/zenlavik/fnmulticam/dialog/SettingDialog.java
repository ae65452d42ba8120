/*
 * Shows one modal dialog per camera or app setting, collects the user's choice, and applies it on
 * a worker thread when OK is pressed. The constructor stores the activity, the setting and the
 * camera, plus an optional preset value, action tag and calendar for later steps. show() picks a
 * dialog body from the action tag or from setting.key. Each body's listeners write the choice into
 * shared fields: settingValue, selectedIndex or selectedItems, along with the edit fields. The OK
 * handler reads those fields after the dialog closes, then writes app config when there is no
 * camera, or sends commands when there is one. Multi-step flows (clock, Wi-Fi mode, P2P) end by
 * building a new instance with an action tag and calling show() on it.
 */
package com.zenlavik.fnmulticam.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.download.Logger;
import com.zenlavik.download.WifiHelper;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.camera.CameraResult;
import com.zenlavik.fnmulticam.remote.camera.RemoteCameraHandler;
import com.zenlavik.fnmulticam.remote.camera.StatusOverlay;
import com.zenlavik.fnmulticam.event.CameraEvent;
import com.zenlavik.fnmulticam.media.FileManager;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionFragment;
import com.zenlavik.fnmulticam.fragment.firmware.FirmwareFragment;
import com.zenlavik.fnmulticam.fragment.livestream.LiveStreamNavigator;
import com.zenlavik.fnmulticam.livestream.LiveStream;
import com.zenlavik.fnmulticam.livestream.LiveStreamRepository;
import com.zenlavik.fnmulticam.map.ConfigManager;
import com.zenlavik.fnmulticam.map.OfflineMapManager;
import com.zenlavik.fnmulticam.player.PlayerSettings;
import com.zenlavik.fnmulticam.setting.CameraCommand;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
import com.zenlavik.fnmulticam.util.AppDownloader;
import com.zenlavik.fnmulticam.util.VersionUtil;
import com.zenlavik.fnmulticam.widget.FNDialog;
import com.zenlavik.fnmulticam.widget.FNSwitch;
import com.zenlavik.ota.update.UpdateChecker;
import com.zenlavik.update.firmware.model.FirmwareInfo;
import com.zenlavik.ota.update.info.SoftwareInfo;
import com.zenlavik.ota.update.listener.OnUpdateCheckListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Each instance drives one dialog, and its fields live as long as that dialog and its OK thread.
 * Later steps of a flow create a fresh instance rather than reusing this one, so state passes
 * between steps only through the constructor arguments.
 */
public class SettingDialog {

    /**
     * Position in setting.options picked in a single-choice list, or -1 when nothing is picked.
     * The OK thread reads it only when no body has put a value into settingValue, so it must point
     * at a real option whenever it is used.
     */
    private int selectedIndex;

    /**
     * Holds one flag per entry of setting.options, in the same order. The multi-choice listener
     * flips entries, and the OK thread joins the checked options with commas when settingValue is
     * still null.
     */
    private boolean[] selectedItems;

    /**
     * Command being edited. It is not final: the live-stream branch of show() swaps it for the
     * camera's own command that matches the stored stream type, before the OK handler reads it.
     */
    private CameraCommand setting;

    /**
     * Null for settings kept in the app only (sorting, cache, VR and map options). The OK thread
     * picks its whole branch set on whether this is null.
     */
    private CameraBase camera;

    /**
     * Value the OK thread will apply. Its shape depends on the body: "ssid|password" for wifi and
     * p2p, "ssid|password|rtmpUrl" for live streaming, one option string for a single choice, or a
     * comma list for multi-choice. Text watchers rebuild it on every keystroke. Later steps
     * receive it through the constructor, so the first choice is still known there.
     */
    private String settingValue;

    /**
     * Null for a first dialog. Otherwise it names a later step: TAG_SET_DATE, TAG_SET_TIME,
     * CHANGE_PHONE_WIFI, CHANGE_PHONE_WIFI_AP, P2P_MODE_ENABLE or P2P_MODE_DISABLE. Both show()
     * and the OK thread check it before setting.key.
     */
    private String action;

    private Activity activity;

    /**
     * Carries the date picked in the TAG_SET_DATE step into the TAG_SET_TIME step, where the hour
     * and minute are added. The OK thread of the time step formats it as the camera clock value.
     */
    private Calendar calendar;

    /**
     * Kept as fields, not locals, because the live-stream OK path reads the text again to save the
     * credentials. Both showWifiDialog and showP2pDialog assign them, and the value is whichever
     * body ran last.
     */
    private EditText ssidEdit;

    private EditText passwordEdit;

    /**
     * Row checkbox in the P2P body that switches the password field between masked and plain text.
     */
    private CheckBox passwordCheck;

    /**
     * Third part of the live-stream settingValue. The watchers append it after the two typed
     * fields, and OK stays disabled while it is empty.
     */
    private String rtmpUrl;

    /**
     * Starts checked. If it is still checked when OK runs, the typed SSID and password are saved
     * under wifi_ssid and wifi_pwd, so the next live-stream dialog is filled in with them.
     */
    private CheckBox rememberWifiCheck;

    /**
     * Switch whose state applyP2pSetting reads on the worker thread to choose between "on" and
     * "off", and whether to send router credentials first.
     */
    FNSwitch p2pSwitch;

    /**
     * Entry point for a first-step dialog: no preset value, no action tag and no calendar, so
     * show() builds the body from setting.key.
     */
    public SettingDialog(Activity activity, CameraCommand setting, CameraBase camera) {
        this(activity, setting, camera, null, null, null);
    }

    /**
     * Full form used for later steps, where the previous step's value, the step tag and, for the
     * time step, the calendar are passed on. The Wi-Fi and map-config helpers are fetched here
     * because several OK branches use them.
     */
    private SettingDialog(Activity activity, CameraCommand setting, CameraBase camera, String settingValue,
            String action, Calendar calendar) {
        wifiHelper = WifiHelper.getInstance(activity);
        mapConfig = ConfigManager.getInstance(activity);
        this.activity = activity;
        this.setting = setting;
        this.camera = camera;
        this.settingValue = settingValue;
        this.action = action;
        this.calendar = calendar;
    }

    /**
     * Handed to UpdateChecker by the app_ota branch of show(). Only the firmware-info and
     * software-info callbacks do any work; start, finish, cancel, error and progress are ignored.
     */
    final OnUpdateCheckListener otaListener = new OnUpdateCheckListener() {
        @Override
        public void onCheckStart() {

        }

        @Override
        public void onCheckFinish() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError() {

        }

        @Override
        public void onProgress(long position) {

        }

        @Override
        public void onNewFwInfo(boolean success, FirmwareInfo result) {
            // Firmware results are only logged; no dialog follows from them.
            Logger.info("SettingDialog", "onNewFwInfo: name = " + result.name + ", url = " + result.url);

        }

        @Override
        public void onNewSwInfo(boolean isNewVersion, final SoftwareInfo result) {
            // A null result ends the check with no dialog at all.
            if (result != null) {
                // The prompt is chosen by VersionUtil.isNewVersion comparing result.version with
                // the installed app, not by the isNewVersion flag passed in.
                boolean isValid = VersionUtil.isNewVersion(activity, result.version);
                Logger.info("SettingDialog", "onNewSwInfo: name = " + result.name + ", url = " + result.url);
                if (isValid) {
                    // Fills the message template by plain text replacement: with name "Cam",
                    // version "2.1" and a date string, ${APP_NAME}, ${VERSION} and ${DATE} become
                    // those three values.
                    final String message = activity.getString(R.string.fn_msg_app_ota_update_dowload).replace("${APP_NAME}", result.name)
                            .replace("${VERSION}", result.version).replace("${DATE}", result.date);

                    // Callbacks are posted through MyApplication.runOnUiThread before any dialog
                    // is built, so the dialog always comes from the UI thread.
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // OK starts AppDownloader with result.url, and only when a URL is
                            // present. Cancel has no listener and simply closes.
                            ConfirmDialog.show(activity, activity.getString(R.string.fn_titile_app_ota_update_dowload), message, Gravity.CENTER,
                                    activity.getString(R.string.fn_btn_ok), new FNDialog.OnClickListener() {
                                @Override
                                public void onClick(FNDialog dialog, int which) {
                                    if (result.url != null) {
                                        AppDownloader.download(activity, result.url);
                                    }
                                }
                            }, activity.getString(R.string.fn_btn_cancel), null);
                        }
                    });
                } else {
                    // No newer version: an information dialog with a single OK button whose
                    // listener does nothing.
                    MyApplication.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ConfirmDialog.show(activity, activity.getString(R.string.fn_titile_app_ota_update_dowload),
                                    activity.getString(R.string.fn_msg_no_new_app_detect), Gravity.CENTER,
                                    activity.getString(R.string.fn_btn_ok), new FNDialog.OnClickListener() {
                                @Override
                                public void onClick(FNDialog dialog, int which) {

                                }
                            });
                        }
                    });

                }
            }
        }
    };

    /**
     * Static, so every instance and any other reader share one value. The live-stream OK path sets
     * it true once the camera accepts the router credentials, and false when it rejects them.
     */
    public static boolean liveStreamReady = false;

    /**
     * Phone Wi-Fi helper used to read the current SSID and hotspot config, switch Wi-Fi or hotspot
     * on and off, and join the camera's network.
     */
    private WifiHelper wifiHelper;

    /**
     * App config store that receives the map type and speed unit chosen without a camera.
     */
    private ConfigManager mapConfig;

    /**
     * Builds the live-stream body: router SSID and password fields plus a third value passed in as
     * rtmpUrl, which show() fills with the stored stream's RTMP URL. It prefills the last saved
     * credentials, applies the camera's wifi_station rules, and keeps settingValue as
     * 'ssid|password|rtmpUrl'.
     */
    private void showWifiDialog(final FNDialog dialog, String rtmpUrl) {
        Logger.info("SettingDialog", "setWifiDialog : " + rtmpUrl);
        // Previously saved router credentials, or empty strings on first use. The OK path writes
        // these keys back when rememberWifiCheck is checked.
        String ssid = ExtraConfig.getString("wifi_ssid", "");
        String pwd = ExtraConfig.getString("wifi_pwd", "");
        this.rtmpUrl = rtmpUrl;
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_youtube_streaming, null);
        ssidEdit = (EditText) view.findViewById(R.id.ed_router_ssid);
        passwordEdit = (EditText) view.findViewById(R.id.ed_router_password);
        rememberWifiCheck = (CheckBox) view.findViewById(R.id.remeberwifi);
        rememberWifiCheck.setChecked(true);
        ssidEdit.setText(ssid);
        passwordEdit.setText(pwd);
        // Set before any watcher is attached, so pressing OK without typing sends the prefilled
        // fields. With saved "home" and "pw1", it reads "home|pw1|" followed by the RTMP URL.
        this.settingValue = ssidEdit.getText().toString() + "|" + passwordEdit.getText().toString() + "|" + this.rtmpUrl;

        CameraCommand cmd = null;
        String lengthRules = null;
        String charRules = null;

        // The rules come from the camera's wifi_station command, not from the live-stream setting
        // itself, because the two fields hold router credentials.
        cmd = camera.info.settings.get("wifi_station");
        if (cmd != null)
            lengthRules = cmd.lengthRule;
        if (cmd != null)
            charRules = cmd.charRule;

        String lengthRuleSsid = null, lengthRulePassword = null;
        // Empty char rules mean any character is accepted; the watchers check for both null and
        // empty before filtering.
        String charRuleSsid = "";
        String charRulePassword = "";

        // lengthRules holds "ssidRange|passwordRange", each written as "min-max". For "1-32|8-64",
        // the SSID range is "1-32" and the password range is "8-64".
        if (lengthRules != null && !lengthRules.isEmpty()) {
            lengthRuleSsid = lengthRules.split("\\|")[0];
        }

        if (lengthRules != null && !lengthRules.isEmpty()) {
            lengthRulePassword = lengthRules.split("\\|")[1];
        }

        // charRules uses the same two-part layout. Each part is the set of allowed characters,
        // tested one character at a time with contains().
        if (charRules != null && !charRules.isEmpty()) {
            charRuleSsid = charRules.split("\\|")[0];
        }

        if (charRules != null && !charRules.isEmpty()) {
            charRulePassword = charRules.split("\\|")[1];
        }

        boolean checkOkSsid = true, checkOkPassword = true;

        if (lengthRuleSsid != null && !lengthRuleSsid.isEmpty()) {
            int currentLength = ssidEdit.getText().length();
            int min = Integer.valueOf(lengthRuleSsid.split("-")[0]);
            int max = Integer.valueOf(lengthRuleSsid.split("-")[1]);
            // LengthFilter stops typing past max. The minimum is not enforced while typing; it
            // only keeps OK disabled.
            ssidEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
            // With range "8-64" and a prefilled password "abc", the length is 3, so
            // checkOkPassword is false and OK starts disabled.
            checkOkSsid = currentLength >= min && currentLength <= max;
        }

        if (lengthRulePassword != null && !lengthRulePassword.isEmpty()) {
            int currentLength = passwordEdit.getText().length();
            int min = Integer.valueOf(lengthRulePassword.split("-")[0]);
            int max = Integer.valueOf(lengthRulePassword.split("-")[1]);
            passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
            checkOkPassword = currentLength >= min && currentLength <= max;
        }
        // In this dialog the OK action is registered as the negative button, so BUTTON_NEGATIVE is
        // OK. It needs both lengths in range and a non-empty rtmpUrl.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkOkSsid && checkOkPassword && this.rtmpUrl.length() >= 1);

        // Final copies for the anonymous watchers below, which cannot capture the reassigned
        // locals.
        final String charRulesSsid = charRuleSsid;
        final String lengthRuleSsidFinal = lengthRuleSsid;
        final String lengthRulePasswordFinal = lengthRulePassword;
        ssidEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // split("") gives one element per char. Any empty element it produces is always
                // accepted, because contains("") is true, so only real characters can be rejected.
                // An empty field gives [""] and accepted stays "". Example: with allowed chars "abc",
                // typing "abxc" yields accepted "abc", a toast, and the field reset to "abc".
                String[] chars = s.toString().split("");
                // accepted collects the characters that pass the SSID char rule, in order. It is
                // written back to the field only when at least one character was dropped.
                String accepted = "";
                boolean rejected = false;
                for (String ch : chars) {
                    if (charRulesSsid != null && !charRulesSsid.isEmpty()) {
                        if (charRulesSsid.contains(ch))
                            accepted += ch;
                        else
                            rejected = true;
                    } else {
                        accepted += ch;
                    }
                }
                if (rejected) {
                    // setText calls this watcher again before returning. On that inner pass every
                    // character is allowed, so rejected stays false and the nesting stops after one
                    // level.
                    ssidEdit.setText(accepted);
                    // The toast follows every rejected edit. The field already holds only the
                    // allowed characters by the time it appears.
                    MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }
                // Rebuilt from the filtered SSID, the current password text and rtmpUrl, so the
                // three-part order ssid|password|rtmpUrl is kept after every edit.
                settingValue = accepted + "|" + passwordEdit.getText().toString() + "|" + SettingDialog.this.rtmpUrl;

                // Both lengths are checked again because OK depends on both fields, whichever one
                // changed. Example: SSID "1-32" and password "8-64", SSID "home" and password
                // "abcdefg" (7) gives false.
                boolean ssidLengthOk = true, passwordLengthOk = true;

                if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                    int currentLength = ssidEdit.getText().length();
                    int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                    int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                    ssidLengthOk = currentLength >= min && currentLength <= max;
                }

                if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                    int currentLength = passwordEdit.getText().length();
                    int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                    int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                    passwordLengthOk = currentLength >= min && currentLength <= max;
                }

                // Same OK rule as at setup: both ranges satisfied and a non-empty rtmpUrl.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk && SettingDialog.this.rtmpUrl.length() >= 1);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        final String charRulesPassword = charRulePassword;
        passwordEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Password filter with its own char rule. With allowed "abc123", typing "ab#1"
                // leaves "ab1" and shows the toast.
                String[] chars = s.toString().split("");
                String accepted = "";
                boolean rejected = false;
                for (String ch : chars) {
                    if (charRulesPassword != null && !charRulesPassword.isEmpty()) {
                        if (charRulesPassword.contains(ch))
                            accepted += ch;
                        else
                            rejected = true;
                    } else {
                        accepted += ch;
                    }
                }
                if (rejected) {
                    // Writing the filtered text fires this watcher once more, and that nested pass
                    // finds no rejected character.
                    passwordEdit.setText(accepted);
                    MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                }
                // Password change: the SSID part is read straight from ssidEdit, which its own
                // watcher has already filtered.
                settingValue = ssidEdit.getText().toString() + "|" + accepted + "|" + SettingDialog.this.rtmpUrl;

                boolean ssidLengthOk = true, passwordLengthOk = true;

                if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                    int currentLength = ssidEdit.getText().length();
                    int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                    int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                    ssidLengthOk = currentLength >= min && currentLength <= max;
                }

                if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                    int currentLength = passwordEdit.getText().length();
                    int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                    int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                    passwordLengthOk = currentLength >= min && currentLength <= max;
                }

                // OK follows the same three conditions as the SSID watcher, so the two fields can
                // be edited in any order.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk && SettingDialog.this.rtmpUrl.length() >= 1);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        // Attaches the body to the dialog; show() displays it later on the UI thread.
        dialog.setView(view);

    }

    /**
     * Applies the stored display settings to the camera's overlay for the given settings position.
     *
     * @param camera the camera whose overlay is updated
     * @param directionIndex ordinal of the settings position (bottom, upper or front)
     */
    private boolean applyDisplayMode(CameraBase camera, int directionIndex) {
        // Stored display mode and fisheye degree, used unless the camera's current dewarp mode
        // overrides them. The degree defaults to the MODE_360_VR ordinal.
        int displayMode = ExtraConfig.getInt("vr_display_mode", 0);
        int degreeIndex = ExtraConfig.getInt("vr_fisheyes_mode",
                ExtraConfig.VrMode.MODE_360_VR.ordinal());
        StatusOverlay statusOverlay = (StatusOverlay) camera.getOverlay();
        String videoDewarpMode = camera.getVideoDewarpMode();
        String photoDewarpMode = camera.getPhotoDewarpMode();
        // A camera currently in full_dewarp for its active mode forces the MODE_FULL_DEWARP
        // ordinal, whatever display mode was stored.
        if (videoDewarpMode != null && camera.isVideoMode() && videoDewarpMode.equals("full_dewarp")) {
            displayMode = ExtraConfig.DewarpMode.MODE_FULL_DEWARP.ordinal();
        } else if (photoDewarpMode != null && camera.isPhotoMode() && photoDewarpMode.equals("full_dewarp")) {
            displayMode = ExtraConfig.DewarpMode.MODE_FULL_DEWARP.ordinal();
        }
        // directionIndex is compared against SettingsPosition ordinals. vr_direction passes its
        // option value here, so those values must line up with the enum's order.
        if (directionIndex == ExtraConfig.SettingsPosition.SETTINGS_BOTTOM.ordinal()) {
            // When the active mode has a known dewarp string, the overlay call depends on that
            // string; when it has none, the stored degree and display mode are passed unchanged.
            if ((camera.isVideoMode() && videoDewarpMode != null) || (camera.isPhotoMode() && photoDewarpMode != null)) {
                if (camera.isVideoMode() && (videoDewarpMode.equals("half_dewarp")
                        || videoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyBottomMode(activity, degreeIndex, displayMode);
                } else if (camera.isPhotoMode() && (photoDewarpMode.equals("half_dewarp")
                        || photoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyBottomMode(activity, degreeIndex, displayMode);
                } else if ((camera.isPhotoMode() && (photoDewarpMode.equals("fisheye_ball")))
                        || (camera.isVideoMode() && videoDewarpMode.equals("fisheye_ball"))) {
                    // fisheye_ball ignores the stored values and always passes
                    // PlayerSettings.ballFisheyeMode with the MODE_BALL ordinal.
                    return statusOverlay.applyBottomMode(activity, PlayerSettings.ballFisheyeMode,
                            ExtraConfig.DewarpMode.MODE_BALL.ordinal());
                }
            } else {
                return statusOverlay.applyBottomMode(activity, degreeIndex, displayMode);
            }
        } else if (directionIndex == ExtraConfig.SettingsPosition.SETTINGS_UPPER.ordinal()) {
            if ((camera.isVideoMode() && videoDewarpMode != null) || (camera.isPhotoMode() && photoDewarpMode != null)) {
                if (camera.isVideoMode() && (videoDewarpMode.equals("half_dewarp")
                        || videoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyUpperMode(activity, degreeIndex, displayMode);
                } else if (camera.isPhotoMode() && (photoDewarpMode.equals("half_dewarp")
                        || photoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyUpperMode(activity, degreeIndex, displayMode);
                } else if ((camera.isPhotoMode() && (photoDewarpMode.equals("fisheye_ball")))
                        || (camera.isVideoMode() && videoDewarpMode.equals("fisheye_ball"))) {
                    return statusOverlay.applyUpperMode(activity, PlayerSettings.ballFisheyeMode,
                            ExtraConfig.DewarpMode.MODE_BALL.ordinal());
                }
            } else {
                return statusOverlay.applyUpperMode(activity, degreeIndex, displayMode);
            }

        } else if (directionIndex == ExtraConfig.SettingsPosition.SETTINGS_FRONT.ordinal()) {
            if ((camera.isVideoMode() && videoDewarpMode != null) || (camera.isPhotoMode() && photoDewarpMode != null)) {
                if (camera.isVideoMode() && (videoDewarpMode.equals("half_dewarp")
                        || videoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyFrontMode(activity, degreeIndex, displayMode);
                } else if (camera.isPhotoMode() && (photoDewarpMode.equals("half_dewarp")
                        || photoDewarpMode.equals("full_dewarp"))) {
                    return statusOverlay.applyFrontMode(activity, degreeIndex, displayMode);
                } else if ((camera.isPhotoMode() && (photoDewarpMode.equals("fisheye_ball")))
                        || (camera.isVideoMode() && videoDewarpMode.equals("fisheye_ball"))) {
                    return statusOverlay.applyFrontMode(activity, PlayerSettings.ballFisheyeMode,
                            ExtraConfig.DewarpMode.MODE_BALL.ordinal());
                }
            } else {
                return statusOverlay.applyFrontMode(activity, degreeIndex, displayMode);
            }
        }
        // Reached when directionIndex matches none of the three positions, or when a known dewarp
        // string is not half_dewarp, full_dewarp or fisheye_ball.
        return false;
    }

    /**
     * Maps a VrMode ordinal onto overlay calls, and returns the result of the last call, which the
     * vr_fisheyes OK path needs to be true. It reads the stored direction and glass setting, and
     * returns false for an ordinal outside the five handled modes.
     */
    private boolean applyVrMode(StatusOverlay statusOverlay, int item) {
        int displayMode = ExtraConfig.getInt("vr_display_mode", 0);
        int directionIndex = ExtraConfig.getInt("vr_direction", 0);
        int controlIndex = ExtraConfig.getInt("vr_settings", 0);
        String videoDewarpMode = camera.getVideoDewarpMode();
        String photoDewarpMode = camera.getPhotoDewarpMode();
        // Same override as in applyDisplayMode: a full_dewarp camera forces the full-dewarp
        // display mode.
        if (videoDewarpMode != null && camera.isVideoMode() && videoDewarpMode.equals("full_dewarp")) {
            displayMode = ExtraConfig.DewarpMode.MODE_FULL_DEWARP.ordinal();
        } else if (photoDewarpMode != null && camera.isPhotoMode() && photoDewarpMode.equals("full_dewarp")) {
            displayMode = ExtraConfig.DewarpMode.MODE_FULL_DEWARP.ordinal();
        }
        // Normal mode goes back to the default glass layout rather than the stored vr_settings
        // value.
        if (item == ExtraConfig.VrMode.MODE_NORMAL.ordinal()) {
            statusOverlay.setNormalMode(1);
            return statusOverlay.setGlassMode(PlayerSettings.defaultVrSettings);
        } else if (item == ExtraConfig.VrMode.MODE_360_VR.ordinal()) {
            // 360 VR is the only mode that restores the user's stored glass setting (vr_settings).
            statusOverlay.setVrMode(directionIndex, displayMode);
            return statusOverlay.setGlassMode(controlIndex);
        } else if (item == ExtraConfig.VrMode.MODE_SEGMENTATION_4IN1.ordinal()) {
            // Segmentation reports the result of showSegmentation; no glass mode is applied for
            // it.
            statusOverlay.setVrMode(directionIndex, displayMode);
            return statusOverlay.showSegmentation();
        } else if (item == ExtraConfig.VrMode.MODE_BALL.ordinal()) {
            statusOverlay.setBallMode(directionIndex, displayMode);
            return statusOverlay.setGlassMode(PlayerSettings.defaultVrSettings);
        } else if (item == ExtraConfig.VrMode.MODE_ASTEROID.ordinal()) {
            statusOverlay.setAsteroidMode(directionIndex, displayMode);
            return statusOverlay.setGlassMode(PlayerSettings.defaultVrSettings);
        }
        return false;
    }

    /**
     * Runs on the OK worker thread for the p2p key, and only for a first dialog (action null) with
     * a value present. With the switch on and a wifi_station command available, the router
     * credentials go first, and the p2p value is sent only if the camera accepts them. The
     * camera's resetType then decides whether to disconnect, and success opens the enable or
     * disable notice as a new dialog.
     */
    private void applyP2pSetting() {

        if (action == null) {
            if (settingValue != null) {
                // The value sent to the camera follows the switch position at OK time, not the
                // value the dialog opened with.
                String p2pMode = p2pSwitch.isChecked() ? "on" : "off";
                CameraCommand wifiStation = null;
                CameraResult re = null;

                if (p2pSwitch.isChecked()) {
                    wifiStation = camera.info.settings.get("wifi_station");
                    if (wifiStation != null) {
                        if (settingValue != null) {
                            // settingValue holds the two-part "ssid|password" built by
                            // showP2pDialog's watchers. The log prints *** in place of the
                            // credentials.
                            re = camera.setSetting(wifiStation, settingValue, false, true);
                            Logger.debug("SettingDialog",
                                    "set " + wifiStation.key + ": ***" + " ==> " + (re.success ? "success" : "fail"));
                        } else {
                            re = new CameraResult(false, -1);
                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                        }
                        if (re == null || re.success) {
                            re = camera.setSetting(setting, p2pMode, false, true);
                            Logger.debug("SettingDialog",
                                    "set " + setting.key + ": " + p2pMode + " ==> " + (re.success ? "success" : "fail"));
                        }

                    } else {
                        // A camera without wifi_station receives only the on/off value, even with
                        // the switch on.
                        re = camera.setSetting(setting, p2pMode, false, true);
                        Logger.debug("SettingDialog",
                                "set " + setting.key + ": " + p2pMode + " ==> " + (re.success ? "success" : "fail"));
                    }
                } else {
                    re = camera.setSetting(setting, p2pMode, false, true);
                    Logger.debug("SettingDialog",
                            "set " + setting.key + ": " + p2pMode + " ==> " + (re.success ? "success" : "fail"));
                }

                // reset_immediate and reset_after_disconnect mean the camera drops the link, so
                // the app disconnects. reset_after_camera_wifi_restart first sends wifi_reconnect
                // with an empty value, and disconnects only if that is accepted.
                if (re.success) {
                    if (re.resetType != null && (re.resetType.equals("reset_immediate") || re.resetType.equals("reset_after_disconnect"))) {
                        camera.disconnect(true);
                    } else if (re.resetType != null && re.resetType.equals("reset_after_camera_wifi_restart")) {
                        CameraCommand wifiReconnect = camera.info.settings.get("wifi_reconnect");
                        if (wifiReconnect != null) {
                            // re is overwritten here, so a rejected wifi_reconnect also suppresses
                            // the success event and the notice below.
                            re = camera.setSetting(wifiReconnect, "", false, true);
                            Logger.debug("SettingDialog", "set " + wifiReconnect.key + " ==> " + (re.success ? "success" : "fail"));
                            if (re.success) {
                                camera.disconnect(true);
                            }
                        }
                    }
                }

                // Success posts event 1, refreshes the setting row, and then opens a notice
                // telling the user what to change on the phone.
                if (re.success) {
                    CameraEvent.post(1, Toast.LENGTH_SHORT);
                    FragmentSwitcher.refresh(setting);
                    if (p2pSwitch.isChecked()) {
                        // The progress dialog is dismissed before the next dialog opens, because
                        // the caller's final dismiss runs afterwards as well.
                        ProgressDialogs.dismiss();
                        new SettingDialog(activity, setting, camera, settingValue, "P2P_MODE_ENABLE", null).show();
                    } else {
                        ProgressDialogs.dismiss();
                        new SettingDialog(activity, setting, camera, settingValue, "P2P_MODE_DISABLE", null).show();
                    }
                }
            }

        }
    }

    /**
     * Builds the P2P body: a switch plus router SSID and password fields that are enabled only
     * while the switch is on. Field rules and watchers are attached inside the switch listener, so
     * they exist only after the switch has been turned on. currentValue is the camera's current
     * p2p value, and "on" starts the switch on.
     */
    private void showP2pDialog(final FNDialog dialog, String currentValue) {
        Logger.info("SettingDialog", "setP2PWifiDialog : ");
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_p2p, null);
        // Prefills the same saved router credentials that the live-stream body uses.
        String ssid = ExtraConfig.getString("wifi_ssid", "");
        String pwd = ExtraConfig.getString("wifi_pwd", "");
        final TextView ssidLabel = (TextView) view.findViewById(R.id.txt_router_ssid);
        final TextView passwordLabel = (TextView) view.findViewById(R.id.txt_router_password);
        p2pSwitch = (FNSwitch) view.findViewById(R.id.p2p_sw);
        ssidEdit = (EditText) view.findViewById(R.id.ed_router_ssid);
        passwordEdit = (EditText) view.findViewById(R.id.ed_router_password);
        passwordCheck = (CheckBox) view.findViewById(R.id.ck_password);
        LinearLayout checkboxLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox);
        // The password starts masked; the checkbox listener below switches between masked and
        // plain text.
        passwordCheck.setChecked(false);
        ssidEdit.setText(ssid);
        passwordEdit.setText(pwd);
        // These states read the switch before the final setChecked call at the end of this method;
        // the change listener then brings fields and labels in line.
        ssidEdit.setEnabled(p2pSwitch.isChecked());
        passwordEdit.setEnabled(p2pSwitch.isChecked());
        passwordCheck.setEnabled(p2pSwitch.isChecked());
        // Labels use the normal message colour while editable and the disabled-button colour
        // otherwise.
        if (p2pSwitch.isChecked()) {
            ssidLabel.setTextColor(activity.getResources().getColor(R.color.dialog_msg));
            passwordLabel.setTextColor(activity.getResources().getColor(R.color.dialog_msg));
        } else {
            ssidLabel.setTextColor(activity.getResources().getColor(R.color.dialog_btn_disable));
            passwordLabel.setTextColor(activity.getResources().getColor(R.color.dialog_btn_disable));
        }
        // Tapping anywhere on the checkbox row toggles the checkbox, not just the box itself.
        checkboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordCheck.setChecked(!passwordCheck.isChecked());
            }
        });

        passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checked shows the password as plain text; unchecked masks it again.
                    passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        p2pSwitch.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(FNSwitch switchButton, boolean isChecked) {
                // The fields follow the switch so credentials can only be typed while P2P is on.
                ssidEdit.setEnabled(isChecked);
                passwordEdit.setEnabled(isChecked);
                passwordCheck.setEnabled(isChecked);
                if (isChecked) {
                    // The P2P value has two parts, "ssid|password", with no RTMP part, which
                    // matches what applyP2pSetting sends as wifi_station.
                    settingValue = ssidEdit.getText().toString() + "|" + passwordEdit.getText().toString();
                    CameraCommand cmd = null;
                    String lengthRules = null;
                    String charRules = null;

                    // Rules come from the camera's wifi_station command, parsed in the same
                    // "ssidRule|passwordRule" and "min-max" layout as the live-stream body.
                    cmd = camera.info.settings.get("wifi_station");
                    if (cmd != null)
                        lengthRules = cmd.lengthRule;
                    if (cmd != null)
                        charRules = cmd.charRule;

                    String lengthRuleSsid = null, lengthRulePassword = null;
                    String charRuleSsid = "";
                    String charRulePassword = "";

                    if (lengthRules != null && !lengthRules.isEmpty()) {
                        lengthRuleSsid = lengthRules.split("\\|")[0];
                    }

                    if (lengthRules != null && !lengthRules.isEmpty()) {
                        lengthRulePassword = lengthRules.split("\\|")[1];
                    }

                    if (charRules != null && !charRules.isEmpty()) {
                        charRuleSsid = charRules.split("\\|")[0];
                    }

                    if (charRules != null && !charRules.isEmpty()) {
                        charRulePassword = charRules.split("\\|")[1];
                    }

                    boolean checkOkSsid = true, checkOkPassword = true;

                    if (lengthRuleSsid != null && !lengthRuleSsid.isEmpty()) {
                        int currentLength = ssidEdit.getText().length();
                        int min = Integer.valueOf(lengthRuleSsid.split("-")[0]);
                        int max = Integer.valueOf(lengthRuleSsid.split("-")[1]);
                        ssidEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
                        checkOkSsid = currentLength >= min && currentLength <= max;
                    }

                    if (lengthRulePassword != null && !lengthRulePassword.isEmpty()) {
                        int currentLength = passwordEdit.getText().length();
                        int min = Integer.valueOf(lengthRulePassword.split("-")[0]);
                        int max = Integer.valueOf(lengthRulePassword.split("-")[1]);
                        passwordEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
                        checkOkPassword = currentLength >= min && currentLength <= max;
                    }

                    // OK needs only both lengths in range here; there is no third field to check.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkOkSsid && checkOkPassword);

                    final String charRulesSsid = charRuleSsid;
                    final String lengthRuleSsidFinal = lengthRuleSsid;
                    final String lengthRulePasswordFinal = lengthRulePassword;
                    ssidEdit.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String[] chars = s.toString().split("");
                            String accepted = "";
                            boolean rejected = false;
                            for (String ch : chars) {
                                if (charRulesSsid != null && !charRulesSsid.isEmpty()) {
                                    if (charRulesSsid.contains(ch))
                                        accepted += ch;
                                    else
                                        rejected = true;
                                } else {
                                    accepted += ch;
                                }
                            }
                            if (rejected) {
                                ssidEdit.setText(accepted);
                                MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                            }
                            // SSID change: the password part is read from passwordEdit as it
                            // currently stands.
                            settingValue = accepted + "|" + passwordEdit.getText().toString();

                            boolean ssidLengthOk = true, passwordLengthOk = true;

                            if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                                int currentLength = ssidEdit.getText().length();
                                int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                                int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                                ssidLengthOk = currentLength >= min && currentLength <= max;
                            }

                            if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                                int currentLength = passwordEdit.getText().length();
                                int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                                int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                                passwordLengthOk = currentLength >= min && currentLength <= max;
                            }

                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk);

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });

                    final String charRulesPassword = charRulePassword;

                    passwordEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String[] chars = s.toString().split("");
                            String accepted = "";
                            boolean rejected = false;
                            for (String ch : chars) {
                                if (charRulesPassword != null && !charRulesPassword.isEmpty()) {
                                    if (charRulesPassword.contains(ch))
                                        accepted += ch;
                                    else
                                        rejected = true;
                                } else {
                                    accepted += ch;
                                }
                            }
                            if (rejected) {
                                passwordEdit.setText(accepted);
                                MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                            }
                            // Two-part value, as in the SSID watcher.
                            settingValue = ssidEdit.getText().toString() + "|" + accepted;
                            // Only password edits save both fields to wifi_ssid and wifi_pwd;
                            // SSID-only edits are not saved here.
                            ExtraConfig.putString("wifi_ssid", ssidEdit.getText().toString());
                            ExtraConfig.putString("wifi_pwd", passwordEdit.getText().toString());

                            boolean ssidLengthOk = true, passwordLengthOk = true;

                            if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                                int currentLength = ssidEdit.getText().length();
                                int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                                int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                                ssidLengthOk = currentLength >= min && currentLength <= max;
                            }

                            if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                                int currentLength = passwordEdit.getText().length();
                                int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                                int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                                passwordLengthOk = currentLength >= min && currentLength <= max;
                            }

                            // OK is recomputed from both fields' lengths after each password edit.
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }

                    });
                    ssidLabel.setTextColor(activity.getResources().getColor(R.color.dialog_msg));
                    passwordLabel.setTextColor(activity.getResources().getColor(R.color.dialog_msg));

                } else {
                    // Switching off re-enables OK whatever the fields hold, since no credentials
                    // are sent when P2P is off.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                    ssidLabel.setTextColor(activity.getResources().getColor(R.color.dialog_btn_disable));
                    passwordLabel.setTextColor(activity.getResources().getColor(R.color.dialog_btn_disable));
                }

            }
        });
        // Set after the listener, so that starting "on" seeds settingValue and the field watchers.
        p2pSwitch.setChecked(currentValue.equals("on"));

        // Attaches the P2P body; show() adds the buttons and displays it.
        dialog.setView(view);
    }

    /**
     * Builds and shows the dialog for setting.key, or for action in a follow-up. Nothing appears
     * when a camera is given and checkNotBusy fails. offlinemap, fw_ota and app_ota open their
     * own UI and return before any dialog is set up.
     */
    public void show() {
        // A null camera skips the busy check, so app-only settings open even when no camera is
        // connected.
        if (camera == null || camera.checkNotBusy(true)) {
            // One dialog is built here and shown at the end through activity.runOnUiThread, after
            // the body and buttons are in place.
            final FNDialog dialog = new FNDialog(activity);
            dialog.setTitle(setting.getTitle(activity));
            // A step tag takes precedence over setting.key, so later steps reuse the command's
            // title but show their own body.
            if (action != null) {
                if (action.equals("TAG_SET_DATE")) {
                    // The date step starts from today. The picker writes year, month and day into
                    // the calendar, which the OK thread passes on to the time step.
                    calendar = Calendar.getInstance();
                    dialog.setDatePicker(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                            new FNDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(FNDialog dialog, int year,
                                int monthOfYear, int dayOfMonth) {
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, monthOfYear);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        }
                    });
                } else if (action.equals("TAG_SET_TIME")) {
                    // The time step keeps the date chosen earlier. It presets the hour and minute
                    // to now and fixes seconds at 0, so picking 14:05 yields the chosen day at
                    // 14:05:00.
                    Calendar currentDate = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, currentDate.get(Calendar.HOUR_OF_DAY));
                    calendar.set(Calendar.MINUTE, currentDate.get(Calendar.MINUTE));
                    calendar.set(Calendar.SECOND, 0);
                    dialog.setTimePicker(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), new FNDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(FNDialog dialog, int hour, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                        }

                    });
                } else if (action.equals("CHANGE_PHONE_WIFI")) {
                    // The Wi-Fi mode and P2P steps only show an instruction. Their OK runs the
                    // thread with the tag set, and the Wi-Fi mode branch acts on the tag.
                    dialog.setMessage(activity.getString(R.string.fn_msg_change_to_wifi));
                } else if (action.equals("CHANGE_PHONE_WIFI_AP")) {
                    dialog.setMessage(activity.getString(R.string.fn_msg_change_to_wifiap));
                } else if (action.equals("P2P_MODE_ENABLE")) {
                    dialog.setMessage(activity.getString(R.string.fn_dialog_p2p_mode_enable));
                } else if (action.equals("P2P_MODE_DISABLE")) {
                    dialog.setMessage(activity.getString(R.string.fn_dialog_p2p_mode_disable));
                }
            } else if (setting.key.equals("format")) {
                // Format, reset and cache clearing only ask for confirmation. settingValue stays
                // null, so the OK thread derives it from setting.options, and it is null when
                // there are none.
                dialog.setMessage(activity.getString(R.string.fn_msg_camera_format_sd));
            } else if (setting.key.equals("camera_reset")) {
                dialog.setMessage(activity.getString(R.string.fn_msg_camera_reset));
            } else if (setting.key.equals("file_cache_clear")) {
                dialog.setMessage(activity.getString(R.string.fn_msg_clear_cache));
            } else if (setting.key.equals("offlinemap")) {
                // The offline map UI opens on its own; returning here means no dialog, no buttons
                // and no OK thread.
                OfflineMapManager.open(false);
                return;
            } else if (setting.key.equals("app_about")) {
                // About is message-only: the OK button is skipped further down, leaving just
                // Cancel.
                dialog.setMessage(activity.getString(R.string.fn_msg_about));
            } else if (setting.key.equals("app_disclaimer")) {
                // The disclaimer is a fragment looked up by tag, so a second tap does not stack a
                // second copy. The FNDialog built here is never shown for this key.
                if (activity.getFragmentManager().findFragmentByTag("DisclaimerDialog") == null) {
                    DisclaimerDialog disclaimer = new DisclaimerDialog();
                    disclaimer.show(activity.getFragmentManager(), "DisclaimerDialog");
                }
            } else if (setting.key.equals("fw_ota")) {
                FirmwareFragment firmwareFragment = new FirmwareFragment();
                // Firmware OTA opens its own screen and returns before any dialog setup.
                firmwareFragment.launch(activity, true);
                return;
            } else if (setting.key.equals("app_ota")) {
                // The app update check runs asynchronously; its results arrive in otaListener,
                // which shows its own dialogs.
                new UpdateChecker(activity, otaListener).check();
                return;
            } else if (setting.key.equals("driverid")) {

                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_driverid_setting, null);
                TextView messageView = (TextView) view.findViewById(R.id.txt);
                final EditText driverIdEdit = (EditText) view.findViewById(R.id.ed);
                // The driver ID starts as the command's current value; a null value shows an empty
                // field.
                settingValue = setting.value;
                driverIdEdit.setText((settingValue == null) ? "" : settingValue);
                final String lengthRule = setting.lengthRule;
                final String charRule = setting.charRule;

                if (lengthRule != null && !lengthRule.isEmpty()) {
                    int currentLength = driverIdEdit.getText().length();
                    int min = Integer.valueOf(lengthRule.split("-")[0]);
                    int max = Integer.valueOf(lengthRule.split("-")[1]);

                    // The hint shows the raw rule in place of ${LIMIT_LENGTH}: with rule "4-10",
                    // the message shows "4-10".
                    messageView.setText(activity.getString(R.string.fn_msg_camera_driverid).replace("${LIMIT_LENGTH}", lengthRule));
                    messageView.setVisibility(View.VISIBLE);
                    driverIdEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
                    boolean checkedOK = currentLength >= min && currentLength <= max;
                    // OK starts disabled when the current ID is out of range, for example "abc"
                    // against "4-10". Without a rule OK stays enabled and the hint is hidden.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkedOK);
                } else {
                    messageView.setVisibility(View.GONE);
                }

                driverIdEdit.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Same per-character filter as the Wi-Fi bodies, using the command's own
                        // char rule.
                        String[] chars = s.toString().split("");
                        String accepted = "";
                        boolean rejected = false;
                        for (String ch : chars) {
                            if (charRule != null && !charRule.isEmpty()) {
                                if (charRule.contains(ch))
                                    accepted += ch;
                                else
                                    rejected = true;
                            } else {
                                accepted += ch;
                            }
                        }
                        if (rejected) {
                            driverIdEdit.setText(accepted);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }

                        // The filtered text becomes the value as is; the length rule never changes
                        // the text, it only decides whether OK is enabled.
                        settingValue = accepted;

                        if (lengthRule != null && !lengthRule.isEmpty()) {
                            int currentLength = driverIdEdit.getText().length();
                            int min = Integer.valueOf(lengthRule.split("-")[0]);
                            int max = Integer.valueOf(lengthRule.split("-")[1]);

                            boolean checkedOK = currentLength >= min && currentLength <= max;
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkedOK);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });

                dialog.setView(view);
            } else if (setting.key.equals("rtmp_stream_id") || setting.key.equals("rtmp_stream_id_facebook")) {
                LiveStream liveStream = null;
                String streamId = null;
                String rtmpUrl = null;
                // The stored stream under "liveStreamTag" decides which command is edited: YouTube
                // streams use rtmp_stream_id and Facebook streams use rtmp_stream_id_facebook,
                // whichever row was tapped.
                liveStream = LiveStreamRepository.getInstance(MyApplication.getAppContext()).get("liveStreamTag");
                if (liveStream != null) {
                    streamId = liveStream.getStreamInfo().getStreamId();
                    rtmpUrl = liveStream.getStreamInfo().getRtmpUrl();
                    if (liveStream.getType() == LiveStream.LiveStreamType.YOUTUBE_LIVE) {
                        setting = camera.info.settings.get("rtmp_stream_id");

                    } else if (liveStream.getType() == LiveStream.LiveStreamType.FACEBOOK_LIVE) {
                        setting = camera.info.settings.get("rtmp_stream_id_facebook");
                    }
                }
                // The Wi-Fi and RTMP body is built only when the stored stream has both a stream
                // ID and an RTMP URL.
                if (streamId != null && rtmpUrl != null) {
                    showWifiDialog(dialog, rtmpUrl);
                }
                // No broadcast yet: the navigator sets one up, then opens this row again.
                if (liveStream == null) {
                    LiveStreamNavigator.navigate(LiveStreamNavigator.LiveStreamScreen.SETTING_LIVE, camera, true);
                    return;
                }
            } else if (setting.key.equals("p2p")) {
                // The P2P body starts from the command's current value, and "on" turns the switch
                // on.
                showP2pDialog(dialog, setting.value);
            } else if (setting.key.equals("wifi")) {

                View view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_setting, null);
                TextView passwordHint = (TextView) view.findViewById(R.id.txt_password_hint);
                final EditText ed_ssid = (EditText) view.findViewById(R.id.ed_ssid);
                final EditText ed_password = (EditText) view.findViewById(R.id.ed_password);
                final CheckBox passwordCheck = (CheckBox) view.findViewById(R.id.ck_password);
                LinearLayout checkboxLayout = (LinearLayout) view.findViewById(R.id.ll_checkbox);

                // With AppConfig.lockWifiSsid set, only the password can be edited, so OK resends
                // the existing SSID.
                if (AppConfig.lockWifiSsid) {
                    ed_ssid.setEnabled(false);
                }

                settingValue = setting.value;

                // setting.value is 'ssid|password'; "home|" is "home" with an empty password.
                // Anything that does not split into exactly two parts, null included, falls back
                // to the phone's current SSID and an empty password, the value OK then sends.
                String[] value = {};
                if (setting.value != null) {
                    value = setting.value.split("\\|", -1);
                }
                if (value.length == 2) {
                    ed_ssid.setText(value[0]);
                    ed_password.setText(value[1]);
                } else {
                    ed_ssid.setText(wifiHelper.getSsid());
                    ed_password.setText("");
                    // Fallback value is the phone's SSID followed by an empty password. For phone
                    // SSID "cam01" it is "cam01|".
                    settingValue = ed_ssid.getText().toString() + "|";
                }

                // Rules here come from the wifi setting itself, in the "ssidRule|passwordRule"
                // layout. Char rules default to null instead of empty, and the watchers treat both
                // as "no restriction".
                String lengthRules = setting.lengthRule;
                String charRules = setting.charRule;
                String lengthRuleSsid = null, lengthRulePassword = null;
                String charRuleSsid = null;
                String charRulePassword = null;

                if (lengthRules != null && !lengthRules.isEmpty()) {
                    lengthRuleSsid = lengthRules.split("\\|")[0];
                }

                if (lengthRules != null && !lengthRules.isEmpty()) {
                    lengthRulePassword = lengthRules.split("\\|")[1];
                }

                if (charRules != null && !charRules.isEmpty()) {
                    charRuleSsid = charRules.split("\\|")[0];
                }

                if (charRules != null && !charRules.isEmpty()) {
                    charRulePassword = charRules.split("\\|")[1];
                }

                // Tapping the row toggles the checkbox, as in the P2P body.
                checkboxLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordCheck.setChecked(!passwordCheck.isChecked());
                    }
                });

                passwordCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            ed_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        } else {
                            ed_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        }
                    }
                });

                boolean checkOkSsid = true, checkOkPassword = true;

                if (lengthRuleSsid != null && !lengthRuleSsid.isEmpty()) {
                    int currentLength = ed_ssid.getText().length();
                    int min = Integer.valueOf(lengthRuleSsid.split("-")[0]);
                    int max = Integer.valueOf(lengthRuleSsid.split("-")[1]);
                    ed_ssid.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
                    checkOkSsid = currentLength >= min && currentLength <= max;
                }

                if (lengthRulePassword != null && !lengthRulePassword.isEmpty()) {
                    int currentLength = ed_password.getText().length();
                    int min = Integer.valueOf(lengthRulePassword.split("-")[0]);
                    int max = Integer.valueOf(lengthRulePassword.split("-")[1]);
                    // The hint shows the password range as written. With "8-63", ${LIMIT_LENGTH}
                    // becomes "8-63".
                    passwordHint.setText(activity.getString(R.string.fn_msg_camera_wifi_hint).replace("${LIMIT_LENGTH}", lengthRulePassword));
                    passwordHint.setVisibility(View.VISIBLE);
                    ed_password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
                    checkOkPassword = currentLength >= min && currentLength <= max;
                } else {
                    passwordHint.setVisibility(View.GONE);
                }
                // Initial OK state comes from the prefilled lengths only; there is no RTMP part in
                // this body.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(checkOkSsid && checkOkPassword);

                final String charRulesSsid = charRuleSsid;
                final String lengthRuleSsidFinal = lengthRuleSsid;
                final String lengthRulePasswordFinal = lengthRulePassword;
                ed_ssid.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String[] chars = s.toString().split("");
                        String accepted = "";
                        boolean rejected = false;
                        for (String ch : chars) {
                            if (charRulesSsid != null && !charRulesSsid.isEmpty()) {
                                if (charRulesSsid.contains(ch))
                                    accepted += ch;
                                else
                                    rejected = true;
                            } else {
                                accepted += ch;
                            }
                        }
                        if (rejected) {
                            ed_ssid.setText(accepted);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }
                        // Two-part value again. The camera receives it unchanged, and the OK path
                        // splits it with -1 so an empty password survives.
                        settingValue = accepted + "|" + ed_password.getText().toString();

                        boolean ssidLengthOk = true, passwordLengthOk = true;

                        if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                            int currentLength = ed_ssid.getText().length();
                            int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                            int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                            ssidLengthOk = currentLength >= min && currentLength <= max;
                        }

                        if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                            int currentLength = ed_password.getText().length();
                            int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                            int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                            passwordLengthOk = currentLength >= min && currentLength <= max;
                        }

                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk);

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                final String charRulesPassword = charRulePassword;
                ed_password.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String[] chars = s.toString().split("");
                        String accepted = "";
                        boolean rejected = false;
                        for (String ch : chars) {
                            if (charRulesPassword != null && !charRulesPassword.isEmpty()) {
                                if (charRulesPassword.contains(ch))
                                    accepted += ch;
                                else
                                    rejected = true;
                            } else {
                                accepted += ch;
                            }
                        }
                        if (rejected) {
                            ed_password.setText(accepted);
                            MyApplication.showToast(activity.getString(R.string.fn_msg_input_not_support), Toast.LENGTH_SHORT);
                        }
                        // The SSID part is read from ed_ssid, which its own watcher keeps
                        // filtered.
                        settingValue = ed_ssid.getText().toString() + "|" + accepted;

                        boolean ssidLengthOk = true, passwordLengthOk = true;

                        if (lengthRuleSsidFinal != null && !lengthRuleSsidFinal.isEmpty()) {
                            int currentLength = ed_ssid.getText().length();
                            int min = Integer.valueOf(lengthRuleSsidFinal.split("-")[0]);
                            int max = Integer.valueOf(lengthRuleSsidFinal.split("-")[1]);
                            ssidLengthOk = currentLength >= min && currentLength <= max;
                        }

                        if (lengthRulePasswordFinal != null && !lengthRulePasswordFinal.isEmpty()) {
                            int currentLength = ed_password.getText().length();
                            int min = Integer.valueOf(lengthRulePasswordFinal.split("-")[0]);
                            int max = Integer.valueOf(lengthRulePasswordFinal.split("-")[1]);
                            passwordLengthOk = currentLength >= min && currentLength <= max;
                        }

                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(ssidLengthOk && passwordLengthOk);

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                });

                dialog.setView(view);
            } else {

                // Multi-choice applies only when permission is PERMISSION_MULTIPLE_SETTABLE.
                // setting.value is then a comma list: "a,c" marks the first and third of options
                // [a, b, c].
                if (setting.options != null && setting.options.size() > 0
                        && setting.permission == CameraCommand.SettingPermission.PERMISSION_MULTIPLE_SETTABLE) {
                    // Sized to the option count so indices match setting.options and the labels
                    // from getOptionLabels.
                    selectedItems = new boolean[setting.options.size()];
                    ArrayList<String> optionList = null;
                    if (setting.value != null) {
                        // Splitting "a,c" gives [a, c]. Options are then checked by exact string
                        // match, so entries not in the option list are ignored.
                        optionList = new ArrayList<String>(Arrays.asList(setting.value.split(",")));
                    } else {
                        optionList = new ArrayList<String>();
                    }
                    for (int i = 0; i < setting.options.size(); i++) {
                        selectedItems[i] = optionList.contains(setting.options.get(i));
                    }

                    dialog.setMultiChoiceItems(setting.getOptionLabels(activity), selectedItems, new FNDialog.OnMultiChoiceClickListener() {

                        @Override
                        public void onClick(FNDialog dialog, int which, boolean isChecked) {
                            // Only the array changes here. The comma list is built on the OK
                            // thread, which keeps the option order rather than the click order.
                            selectedItems[which] = isChecked;
                            Logger.debug("SettingDialog", "selectedItems: " + selectedItems);
                        }
                    }, false);
                } else if (setting.options != null && setting.options.size() > 0) {
                    // Stays -1 when setting.value is null or matches no option, and OK stays
                    // disabled until an item is picked.
                    selectedIndex = -1;
                    for (int i = 0; i < setting.options.size(); i++) {
                        String option = setting.options.get(i);
                        if (setting.value != null && setting.value.equals(option)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                    dialog.setSingleChoiceItems(setting.getOptionLabels(activity), selectedIndex, new FNDialog.OnClickListener() {

                        @Override
                        public void onClick(FNDialog dialog, int which) {
                            // Any pick enables OK; the index is read on the OK thread only when
                            // settingValue is still null.
                            selectedIndex = which;
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
                        }
                    }, false);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(selectedIndex != -1);
                } else {
                    // With no options to show, the user gets a toast and no dialog. offlinemap,
                    // which returned earlier, is excluded from the toast.
                    if (!setting.key.equals("offlinemap"))
                        MyApplication.showToast(R.string.fn_msg_no_other_options, Toast.LENGTH_SHORT);
                    return;
                }
            }

            // OK is registered as the negative button with the OK label. This is why every body
            // enables and disables BUTTON_NEGATIVE. About gets no OK at all.
            if (!setting.key.equals("app_about")) {
                dialog.setNegativeButton(activity.getString(R.string.fn_btn_ok), new FNDialog.OnClickListener() {
                    @Override
                    public void onClick(FNDialog dialog, int which) {
                        // The progress dialog is shown on the UI thread before the worker starts,
                        // and each path of the worker has to dismiss it.
                        ProgressDialogs.show(activity, activity.getString(R.string.fn_title_progressdialog), activity.getString(R.string.fn_message_progressdialog));
                        // Camera commands and file work run on this new thread, not on the UI
                        // thread. UI work inside it is posted back through runOnUiThread.
                        new Thread(new Runnable() {
                            // Holds the latest camera result in this run. It is null until a
                            // command is sent, and several branches treat null as "nothing failed
                            // yet".
                            CameraResult re = null;
                            @Override
                            public void run() {

                                // A body that set settingValue wins. Otherwise the value is
                                // derived from the list state once the dialog has closed.
                                if (settingValue == null) {
                                    if (setting.permission == CameraCommand.SettingPermission.PERMISSION_MULTIPLE_SETTABLE) {
                                        settingValue = "";
                                        for (int i = 0; i < selectedItems.length; i++) {
                                            if (selectedItems[i] == true) {
                                                // Joins checked options in option order: options [a,
                                                // b, c] with flags [true, false, true] give "a,c",
                                                // and no checks give "".
                                                settingValue += (settingValue.equals("") ? setting.options.get(i) : (","
                                                        + setting.options.get(i)));
                                            }
                                        }
                                    } else {
                                        // Uses the chosen list index. For single-choice lists, OK
                                        // is enabled only once an index is picked. No options
                                        // leave settingValue null.
                                        settingValue = setting.options.isEmpty() ? null : setting.options.get(selectedIndex);
                                    }
                                }

                                // App-only settings: each key writes its own store, posts event 1
                                // or -100, and refreshes the row on success.
                                if (camera == null) {
                                    if (setting.key.equals("file_sort")) {
                                        FileManager.FileSortMode sortMode = null;
                                        if (settingValue != null) {
                                            FileManager fileManager = FileManager.getInstance();
                                            // The chosen option is an ordinal string: "1" selects
                                            // FileManager.FileSortMode.values()[1].
                                            sortMode = FileManager.FileSortMode.values()[Integer.parseInt(settingValue)];
                                            if (fileManager.setSortMode(sortMode)) {
                                                setting.setValue(settingValue);
                                                Logger.debug("SettingDialog",
                                                        "set " + setting.key + ": " + settingValue + " (" + sortMode + ") ==> " + "success");
                                                CameraEvent.post(1, Toast.LENGTH_SHORT);
                                                FragmentSwitcher.refresh(setting);
                                                ProgressDialogs.dismiss();
                                                // Success returns early, so it dismisses the
                                                // progress itself, and the failure event below is
                                                // not posted.
                                                return;
                                            }
                                        }
                                        Logger.debug("SettingDialog",
                                                "set " + setting.key + ": " + settingValue + " (" + sortMode + ") ==> " + "fail");
                                        CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                    } else if (setting.key.equals("file_cache_clear")) {
                                        File cacheDir = new File(MyApplication.cachePath);
                                        // A missing cache folder counts as already cleared. The
                                        // row then shows the folder's new size, as a string,
                                        // instead of a chosen option.
                                        if (!cacheDir.exists() || FileManager.getInstance().delete(cacheDir)) {
                                            if (ExtraConfig.clearCache()) {
                                                setting.setValue(FileManager.getInstance().getSize(cacheDir) + "");
                                                Logger.debug("SettingDialog",
                                                        "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                                CameraEvent.post(1, Toast.LENGTH_SHORT);
                                                FragmentSwitcher.refresh(setting);
                                            } else {
                                                Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                                CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                            }
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_fisheyes")) {

                                        // Without a camera, VR options are only stored; there is
                                        // no overlay to apply them to.
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_fisheyes_mode", Integer.parseInt(settingValue))) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_direction")) {

                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_direction", Integer.parseInt(settingValue))) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);

                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_glass")) {
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_settings", Integer.parseInt(settingValue))) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }

                                    } else if (setting.key.equals("vr_control")) {
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_control", Integer.parseInt(settingValue))) {
                                            setting.setValue(settingValue);
                                            FragmentSwitcher.refresh(setting);

                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + "  ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("map_setting")) {
                                        if (settingValue != null) {
                                            // Map type and speed unit are stored as ints. Only a
                                            // null value counts as failure here.
                                            mapConfig.set(ConfigManager.ConfigKey.MAP_TYPE, Integer.parseInt(settingValue));
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + "  ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("speed_unit")) {
                                        if (settingValue != null) {
                                            mapConfig.set(ConfigManager.ConfigKey.SPEED_UNIT, Integer.parseInt(settingValue));
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + "  ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    }
                                } else {

                                    // The clock flow spans up to three dialogs. AUTOMATIC_SYNC
                                    // formats the phone's time now. MANUAL_SYNC opens the date
                                    // step, the date step opens the time step with its calendar,
                                    // and the time step formats that calendar.
                                    if (setting.key.equals("camera_clock")) {
                                        String cameraValue = null;
                                        if (action == null) {
                                            if (settingValue != null && settingValue.equals("MANUAL_SYNC")) {
                                                ProgressDialogs.dismiss();
                                                // settingValue ("MANUAL_SYNC") is passed forward, so
                                                // the last step still knows the original choice.
                                                new SettingDialog(activity, setting, camera, settingValue, "TAG_SET_DATE", null).show();
                                                return;
                                            } else if (settingValue != null && settingValue.equals("AUTOMATIC_SYNC")) {
                                                Calendar currentDate = Calendar.getInstance();
                                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                                // Format yyyy-MM-dd HH:mm:ss: 9:05:07 in the evening
                                                // is written as 21:05:07 after the date part.
                                                cameraValue = format.format(currentDate.getTimeInMillis());
                                            }
                                        } else if (action.equals("TAG_SET_DATE")) {
                                            ProgressDialogs.dismiss();
                                            new SettingDialog(activity, setting, camera, settingValue, "TAG_SET_TIME", calendar).show();
                                            return;
                                        } else if (action.equals("TAG_SET_TIME")) {
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            cameraValue = format.format(calendar.getTimeInMillis());
                                        }

                                        // When the camera has time_sync_way, it is sent first, as
                                        // "auto" for AUTOMATIC_SYNC and "manual" otherwise,
                                        // including on the time step, where settingValue still
                                        // holds MANUAL_SYNC.
                                        CameraCommand cmd = camera.info.settings.get("time_sync_way");
                                        if (cmd != null) {
                                            re = camera.setSetting(cmd, settingValue.equals("AUTOMATIC_SYNC") ? "auto" : "manual", false, true);
                                            if (re.success) {
                                                Logger.debug("SettingDialog", "set " + cmd.key + ": " + "auto" + " ==> " + "success");
                                            } else {
                                                Logger.debug("SettingDialog",
                                                        "set " + cmd.key + ": " + "manual" + " ==> " + "fail");
                                            }
                                        }
                                        // The clock goes out only if time_sync_way was absent or
                                        // accepted. The sync choice is saved locally before the
                                        // clock is sent.
                                        if (re == null || re.success) {
                                            ExtraConfig.putString("camera_clock", settingValue);
                                            re = camera.setSetting(setting, cameraValue, true, true);
                                            // The row is refreshed only when a clock string was
                                            // built and the camera accepted it.
                                            if (cameraValue != null && re.success) {
                                                FragmentSwitcher.refresh(setting);
                                                Logger.debug("SettingDialog",
                                                        "set " + setting.key + ": " + settingValue + " (" + cameraValue + ") ==> " + "success");
                                            } else {
                                                Logger.debug("SettingDialog",
                                                        "set " + setting.key + ": " + settingValue + " (" + cameraValue + ") ==> " + "fail");
                                            }
                                        }
                                    } else if (setting.key.equals("rtmp_stream_id") || setting.key.equals("rtmp_stream_id_facebook")) {
                                        final String[] value;
                                        CameraCommand stationSetting = null;
                                        CameraCommand cmd = null;

                                        if (settingValue != null) {
                                            // Split without -1 drops trailing empty parts but
                                            // keeps inner ones: "home||url" gives 3 parts with an
                                            // empty password, while "home|pw|" gives 2 and ends in
                                            // the error toast.
                                            value = settingValue.split("\\|");
                                        } else {
                                            value = new String[0];
                                        }

                                        // Credentials are saved before any camera call, so they
                                        // are kept even if a later step fails.
                                        if (rememberWifiCheck.isChecked()) {
                                            ExtraConfig.putString("wifi_ssid", ssidEdit.getText().toString());
                                            ExtraConfig.putString("wifi_pwd", passwordEdit.getText().toString());
                                        }

                                        if (value.length == 3) {
                                            // A busy camera gets event -30 with 2000 as its second
                                            // argument, and nothing is sent.
                                            if (!camera.isBusy()) {

                                                if (camera.checkNotBusy(true)) {

                                                    // Live streaming needs video mode, so the mode
                                                    // command switches to "video" first when the camera
                                                    // is elsewhere. ok starts true, so cameras without a
                                                    // mode command skip this step.
                                                    cmd = camera.info.settings.get("mode");
                                                    boolean ok = true;
                                                    if (cmd != null) {
                                                        if (!camera.isVideoMode()) {
                                                            ok = camera.setSetting(cmd, "video", false, true).success;
                                                            if (ok) {
                                                                Logger.debug("SettingDialog", "set " + cmd.key + " ==> " + "success");
                                                                ok = true;
                                                            } else {
                                                                Logger.debug("SettingDialog", "set " + cmd.key + " ==> " + "fail");
                                                                ok = false;
                                                            }
                                                        }

                                                        if (ok) {
                                                            CameraCommand videoDewarpCmd = camera.info.settings.get("video_fisheye_mode");
                                                            CameraCommand photoDewarpCmd = camera.info.settings.get("fisheye_mode");
                                                            // The dewarp step runs only when the camera has a
                                                            // video or photo fisheye command and the app's
                                                            // live_stream_degrees flag is on.
                                                            boolean isSupportLiveStreamDegrees = (videoDewarpCmd != null || photoDewarpCmd != null)
                                                                    && ExtraConfig.getBoolean("live_stream_degrees", false);

                                                            if (isSupportLiveStreamDegrees) {
                                                                CameraCommand dewarpCmd = videoDewarpCmd != null ? videoDewarpCmd
                                                                        : photoDewarpCmd;
                                                                // The video command pairs with the video dewarp
                                                                // mode, and the photo command with getFisheyeMode,
                                                                // so the comparison uses the matching current value.
                                                                String dewarpMode = videoDewarpCmd != null ? camera.getVideoDewarpMode() : camera.getFisheyeMode();
                                                                ArrayList<String> options = videoDewarpCmd != null ? videoDewarpCmd.options : photoDewarpCmd.options;

                                                                // dewarpMode is read once, before the loop, and is
                                                                // not updated inside it. So each of full_dewarp and
                                                                // half_dewarp that is listed and differs from the
                                                                // starting mode gets sent, in list order. The last
                                                                // call sent decides the camera's final mode and the
                                                                // value of ok. With options [full_dewarp,
                                                                // half_dewarp] and a starting mode of full_dewarp,
                                                                // only half_dewarp is sent.
                                                                for (int i = 0; i < options.size(); i++) {
                                                                    if ("full_dewarp".equals(options.get(i))
                                                                            && !"full_dewarp".equals(dewarpMode)) {
                                                                        // full dewarp
                                                                        ok = camera.setSetting(dewarpCmd, "full_dewarp",
                                                                                false, true).success;
                                                                        if (ok) {
                                                                            ok = true;
                                                                            continue;
                                                                        } else {
                                                                            ok = false;
                                                                        }
                                                                    } else if ("half_dewarp".equals(options.get(i))
                                                                            && !"half_dewarp".equals(dewarpMode)) {
                                                                        // half dewarp
                                                                        ok = camera.setSetting(dewarpCmd, "half_dewarp",
                                                                                false, true).success;
                                                                        if (ok) {
                                                                            ok = true;
                                                                            continue;
                                                                        } else {
                                                                            ok = false;
                                                                        }

                                                                    }
                                                                }
                                                            }

                                                        }

                                                    }

                                                    if (ok) {
                                                        // Three steps in order, each only after the previous
                                                        // one succeeds: the stream URL (value[2]), then the
                                                        // router credentials as "ssid|password", then
                                                        // rtmp_enable "on".
                                                        ok = camera.setSetting(setting, value[2], false, true).success;
                                                        if (ok) {
                                                            Logger.debug("SettingDialog",
                                                                    "set " + setting.key + ": " + value[2] + " ==> " + "success");
                                                            stationSetting = camera.info.settings.get("wifi_station");
                                                            ok = camera.setSetting(stationSetting, value[0] + "|" + value[1], false, true).success;
                                                            if (ok) {
                                                                // Marked ready as soon as the credentials are
                                                                // accepted, before rtmp_enable is sent.
                                                                liveStreamReady = true;
                                                                // The camera's own SSID is kept so the phone can
                                                                // reconnect to it after switching its network.
                                                                final String cameraSsid = ((RemoteCameraHandler) camera).ssid;
                                                                Logger.debug("SettingDialog",
                                                                        "set " + stationSetting.key + ": " + value[0] + "|***" + " ==> " + "success");
                                                                cmd = camera.info.settings.get("rtmp_enable");
                                                                ok = camera.setSetting(cmd, "on", true, true).success;
                                                                if (ok) {
                                                                    Logger.debug("SettingDialog", "set " + cmd.key + " ==> " + "success");
                                                                    WifiConfiguration hotspotConfig = wifiHelper.getWifiApConfiguration();
                                                                    // hotspot is true when the phone's hotspot SSID
                                                                    // equals the SSID typed for the camera, meaning the
                                                                    // camera streams through the phone. The message and
                                                                    // buttons follow from it.
                                                                    final boolean hotspot = hotspotConfig != null
                                                                            && hotspotConfig.SSID.equals(value[0]);
                                                                    MyApplication.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            FNDialog builder = new FNDialog(
                                                                                    activity);
                                                                            builder.setTitle(activity.getString(R.string.fn_dialog_title));
                                                                            builder.setMessage(hotspot ? activity
                                                                                    .getString(R.string.fn_live_stream_dialog_message_open_hotspot)
                                                                                    : activity.getString(R.string.fn_live_stream_dialog_message_open_wifi));
                                                                            // Not cancelable, so the user has to answer with a
                                                                            // button.
                                                                            builder.setCancelable(false);
                                                                            if (hotspot) {
                                                                                builder.setPositiveButton(activity.getString(R.string.fn_btn_ok),
                                                                                        new FNDialog.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            FNDialog dialog,
                                                                                            int which) {
                                                                                        // OK turns phone Wi-Fi off and, only if that
                                                                                        // succeeds, turns the hotspot on with its stored
                                                                                        // config. It then opens the connection dialog for
                                                                                        // the camera's SSID.
                                                                                        WifiConfiguration hotspotConfig = wifiHelper
                                                                                                .getWifiApConfiguration();
                                                                                        if (hotspotConfig != null) {
                                                                                            if (wifiHelper.setWifiEnabled(false)) {
                                                                                                wifiHelper.setWifiApEnabled(hotspotConfig, true);
                                                                                            }
                                                                                        }
                                                                                        MyApplication.runOnUiThread(new Runnable() {
                                                                                            @Override
                                                                                            public void run() {
                                                                                                ConnectionDialog.connect(activity, cameraSsid);
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                }, true);
                                                                                builder.setNegativeButton(activity.getString(R.string.fn_btn_cancel),
                                                                                        new FNDialog.OnClickListener() {
                                                                                    @Override
                                                                                    public void onClick(
                                                                                            FNDialog dialog,
                                                                                            int which) {
                                                                                        // Cancel does not change the phone's network. It
                                                                                        // shows the open-hotspot message again, and its OK
                                                                                        // only opens the connection dialog.
                                                                                        FNDialog builder = new FNDialog(
                                                                                                activity);
                                                                                        builder.setTitle(activity.getString(R.string.fn_dialog_title));
                                                                                        builder.setMessage(activity
                                                                                                .getString(R.string.fn_live_stream_dialog_message_open_hotspot));
                                                                                        builder.setCancelable(false);
                                                                                        builder.setNeutralButton(activity.getString(R.string.fn_btn_ok),
                                                                                                new FNDialog.OnClickListener() {
                                                                                            @Override
                                                                                            public void onClick(
                                                                                                    FNDialog dialog,
                                                                                                    int which) {
                                                                                                MyApplication.runOnUiThread(new Runnable() {
                                                                                                    @Override
                                                                                                    public void run() {
                                                                                                        ConnectionDialog.connect(activity,
                                                                                                                cameraSsid);
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                        }, true);
                                                                                        builder.show();
                                                                                    }
                                                                                }, true);
                                                                            } else {
                                                                                // Router case: the camera joins an outside network,
                                                                                // so the dialog only informs, with an OK that does
                                                                                // nothing else.
                                                                                builder.setNeutralButton(activity.getString(R.string.fn_btn_ok), null, true);
                                                                            }
                                                                            builder.show();
                                                                        }
                                                                    });

                                                                } else {
                                                                    Logger.debug("SettingDialog",
                                                                            "set " + cmd.key + " ==> " + "fail");
                                                                }
                                                            } else {
                                                                liveStreamReady = false;
                                                                Logger.debug("SettingDialog",
                                                                        "set " + stationSetting.key + ": " + value[0] + "|***" + " ==> " + "fail");
                                                            }
                                                        } else {
                                                            Logger.debug("SettingDialog",
                                                                    "set " + setting.key + ": " + value[2] + " ==> " + "fail");
                                                        }
                                                    }
                                                }
                                            } else {
                                                CameraEvent.post(-30, 2000);
                                            }
                                        } else {
                                            // Shown when the value does not split into exactly
                                            // three parts.
                                            MyApplication.showToast("Information error", Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("wifi")) {
                                        // The whole "ssid|password" string is sent, and the log
                                        // masks it.
                                        re = camera.setSetting(setting, settingValue, false, true);
                                        if (re.success) {
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": ***" + " ==> " + "success");
                                            // The -1 limit keeps an empty password: "home|" splits
                                            // to ["home", ""], so index 1 always exists.
                                            final String ssid = settingValue.split("\\|", -1)[0];
                                            String password = settingValue.split("\\|", -1)[1];

                                            // reset marks that the camera drops its current link
                                            // and the phone must join the new network.
                                            boolean reset = false;
                                            if (re.resetType != null && (re.resetType.equals("reset_immediate") || re.resetType.equals("reset_after_disconnect"))) {
                                                reset = true;
                                            } else if (re.resetType != null && re.resetType.equals("reset_after_camera_wifi_restart")) {
                                                CameraCommand wifiReconnect = camera.info.settings.get("wifi_reconnect");
                                                if (wifiReconnect != null) {
                                                    re = camera.setSetting(wifiReconnect, "", false, true);
                                                    if (re.success) {
                                                        reset = true;
                                                    } else {
                                                        // A failed wifi_reconnect ends the run quietly; the
                                                        // progress dialog is closed here because the final
                                                        // dismiss is skipped.
                                                        ProgressDialogs.dismiss();
                                                        return;
                                                    }
                                                }
                                            }

                                            // Without a reset, the phone joins the new SSID only
                                            // when it has no saved network whose quoted SSID
                                            // matches its current SSID. A null current SSID, or an
                                            // empty saved list, also leads to joining.
                                            if (!reset) {
                                                String currentSsid = wifiHelper.getSsid();
                                                List<WifiConfiguration> wifiConfigurations = wifiHelper.getConfiguredNetworks();
                                                boolean hasSSID = false;
                                                for (WifiConfiguration wificonfig : wifiConfigurations) {
                                                    if (currentSsid != null) {
                                                        // WifiConfiguration stores SSIDs in quotes, so
                                                        // "home" is compared as "\"home\"".
                                                        if (wificonfig.SSID.equals("\"" + currentSsid + "\"")) {
                                                            hasSSID = true;
                                                            break;
                                                        }
                                                    } else {
                                                        hasSSID = false;
                                                        break;
                                                    }
                                                }
                                                if (!hasSSID) {
                                                    wifiHelper.connect(ssid, password, 1);
                                                }
                                                // The event code reflects the reset kind: 3 for a
                                                // camera Wi-Fi restart, 2 for a camera restart, 1
                                                // otherwise.
                                                if (re.resetType != null && re.resetType.equals("reset_after_camera_wifi_restart")) {
                                                    CameraEvent.post(3, Toast.LENGTH_SHORT);
                                                } else if (re.resetType != null && re.resetType.equals("reset_after_camera_restart")) {
                                                    CameraEvent.post(2, Toast.LENGTH_SHORT);
                                                } else {
                                                    CameraEvent.post(1, Toast.LENGTH_SHORT);
                                                }
                                                FragmentSwitcher.refresh(setting);
                                            } else {
                                                // Reset path: the app disconnects from the camera
                                                // first, then the phone joins the new network.
                                                CameraEvent.post(1, Toast.LENGTH_SHORT);
                                                camera.disconnect(true);

                                                // connect the phone to the camera's Wi-Fi

                                                final int netId = wifiHelper.connect(ssid, password, 1);
                                                // -1 means the join failed, so the user is offered
                                                // the system Wi-Fi settings instead of the
                                                // connection dialog.
                                                if (netId != -1) {
                                                    MyApplication.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ConnectionDialog.connect(activity, ssid);
                                                        }
                                                    });

                                                } else {
                                                    MyApplication.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            new FNDialog(activity)
                                                                    .setTitle(activity.getString(R.string.fn_title_camera_wifi))
                                                                    .setMessage(activity.getString(R.string.fn_msg_ask_to_setting_connect))
                                                                    .setNegativeButton(activity.getString(R.string.fn_btn_ok), new FNDialog.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(FNDialog dialog, int which) {
                                                                            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                                                        }
                                                                    }, true).setPositiveButton(activity.getString(R.string.fn_btn_cancel), null, true).show();
                                                        }
                                                    });
                                                }
                                            }

                                        } else {
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": ***" + " ==> " + "fail");
                                        }
                                    } else if (setting.key.equals("wifi_mode")) {
                                        // First step of the Wi-Fi mode flow. The phone has to
                                        // switch networks when its hotspot is on and the camera
                                        // goes to "ap", or its Wi-Fi is on and the camera goes to
                                        // "station".
                                        if (action == null && settingValue != null) {
                                            boolean changePhoneWifiApMode = wifiHelper.isHotspotActive() && settingValue.equals("ap");

                                            boolean changePhoneWifiStationMode = wifiHelper.isEnabled() && settingValue.equals("station");

                                            if (settingValue.equals("station")) {
                                                // For station mode the camera is given the phone
                                                // hotspot's SSID and preSharedKey as "ssid|key", so
                                                // it can join the phone.
                                                CameraCommand cmd = camera.info.settings.get("wifi_station");
                                                if (cmd != null) {
                                                    WifiConfiguration wifiConfiguration = wifiHelper.getWifiApConfiguration();
                                                    if (wifiConfiguration != null && wifiConfiguration.SSID != null
                                                            && wifiConfiguration.preSharedKey != null) {
                                                        re = camera.setSetting(cmd, wifiConfiguration.SSID + "|" + wifiConfiguration.preSharedKey, false, true);
                                                        Logger.debug("SettingDialog",
                                                                "set " + cmd.key + ": " + wifiConfiguration.SSID + "|***"
                                                                + " ==> " + (re.success ? "success" : "fail"));
                                                    } else {
                                                        // Without a usable hotspot config, a failed result
                                                        // stops the mode change and posts event -100.
                                                        re = new CameraResult(false, -1);
                                                        CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                                    }
                                                }
                                            }

                                            // The mode is sent when there was no credential step
                                            // (re still null) or when that step succeeded.
                                            if (re == null || re.success) {
                                                re = camera.setSetting(setting, settingValue, false, true);
                                                Logger.debug("SettingDialog",
                                                        "set " + setting.key + ": " + settingValue + " ==> " + (re.success ? "success" : "fail"));
                                            }

                                            // Camera resets are handled only when the phone must
                                            // switch too. The same reset rules as in
                                            // applyP2pSetting apply.
                                            if (re.success && (changePhoneWifiApMode || changePhoneWifiStationMode)) {

                                                if (re.resetType != null && (re.resetType.equals("reset_immediate") || re.resetType.equals("reset_after_disconnect"))) {
                                                    camera.disconnect(true);
                                                } else if (re.resetType != null && re.resetType.equals("reset_after_camera_wifi_restart")) {
                                                    CameraCommand wifiReconnect = camera.info.settings.get("wifi_reconnect");
                                                    if (wifiReconnect != null) {
                                                        re = camera.setSetting(wifiReconnect, "", false, true);
                                                        Logger.debug("SettingDialog",
                                                                "set " + wifiReconnect.key + " ==> " + (re.success ? "success" : "fail"));
                                                        if (re.success) {
                                                            camera.disconnect(true);
                                                        }
                                                    }
                                                }
                                            }

                                            if (re.success) {
                                                CameraEvent.post(1, Toast.LENGTH_SHORT);
                                                FragmentSwitcher.refresh(setting);
                                                // Station mode opens the step that turns the phone
                                                // hotspot on (CHANGE_PHONE_WIFI_AP). AP mode opens
                                                // the step that returns the phone to Wi-Fi
                                                // (CHANGE_PHONE_WIFI).
                                                if (changePhoneWifiStationMode) {
                                                    ProgressDialogs.dismiss();
                                                    new SettingDialog(activity, setting, camera, settingValue, "CHANGE_PHONE_WIFI_AP", null).show();
                                                    return;
                                                } else if (changePhoneWifiApMode) {
                                                    ProgressDialogs.dismiss();
                                                    new SettingDialog(activity, setting, camera, settingValue, "CHANGE_PHONE_WIFI", null).show();
                                                    return;
                                                }
                                            }
                                        } else if (action.equals("CHANGE_PHONE_WIFI")) {
                                            WifiConfiguration hotspotConfig = wifiHelper.getWifiApConfiguration();
                                            // Order matters: hotspot off, then Wi-Fi on, and &&
                                            // stops at the first failure. Any failure posts -100
                                            // instead of reconnecting.
                                            if (hotspotConfig != null && wifiHelper.setWifiApEnabled(hotspotConfig, false) && wifiHelper.setWifiEnabled(true)) {
                                                ConnectionFragment.reconnect(true);
                                            } else {
                                                CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                            }
                                        } else if (action.equals("CHANGE_PHONE_WIFI_AP")) {
                                            WifiConfiguration hotspotConfig = wifiHelper.getWifiApConfiguration();
                                            // The reverse switch: Wi-Fi off first, then the
                                            // hotspot on with its stored config, before
                                            // reconnecting.
                                            if (hotspotConfig != null && wifiHelper.setWifiEnabled(false) && wifiHelper.setWifiApEnabled(hotspotConfig, true)) {
                                                ConnectionFragment.reconnect(true);
                                            } else {
                                                CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                            }
                                        }

                                    } else if (setting.key.equals("p2p")) {
                                        applyP2pSetting();
                                    } else if (setting.key.equals("vr_fisheyes")) {
                                        StatusOverlay statusOverlay = (StatusOverlay) camera
                                                .getOverlay();
                                        // The overlay is changed first. Success then needs both
                                        // the stored int and a true result from applyVrMode.
                                        boolean result = applyVrMode(statusOverlay, Integer.parseInt(settingValue));
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_fisheyes_mode", Integer.parseInt(settingValue)) && result) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_direction")) {
                                        // The direction ordinal goes to applyDisplayMode, which
                                        // redraws the overlay for that position before the value
                                        // is stored.
                                        boolean result = applyDisplayMode(camera, Integer.parseInt(settingValue));
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_direction", Integer.parseInt(settingValue)) && result) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_glass")) {
                                        StatusOverlay statusOverlay = (StatusOverlay) camera
                                                .getOverlay();
                                        // Glass and control modes go straight to the overlay. Both
                                        // the overlay result and the stored int decide success.
                                        boolean result = statusOverlay.setGlassMode(Integer.parseInt(settingValue));
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_settings", Integer.parseInt(settingValue)) && result) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    } else if (setting.key.equals("vr_control")) {
                                        StatusOverlay statusOverlay = (StatusOverlay) camera
                                                .getOverlay();
                                        boolean result = statusOverlay.setControlMode(Integer.parseInt(settingValue));
                                        if (settingValue != null
                                                && ExtraConfig.putInt("vr_control", Integer.parseInt(settingValue)) && result) {
                                            setting.setValue(settingValue);
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "success");
                                            CameraEvent.post(1, Toast.LENGTH_SHORT);
                                            FragmentSwitcher.refresh(setting);
                                        } else {
                                            Logger.debug("SettingDialog", "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                            CameraEvent.post(-100, Toast.LENGTH_SHORT);
                                        }
                                    }else if(setting.key.equals("video_timelapse")){
                                        // Timelapse and self-timer values go to
                                        // FragmentSwitcher.setModeValue with the matching camera
                                        // mode. No command is sent here and no event is posted.
                                        FragmentSwitcher.setModeValue(CameraBase.CameraMode.MODE_VIDEO_TIMELAPSE, settingValue);
                                    }else if(setting.key.equals("photo_timelapse")){
                                        FragmentSwitcher.setModeValue(CameraBase.CameraMode.MODE_PHOTO_TIMELAPSE, settingValue);
                                    }else if(setting.key.equals("photo_selftimer")){
                                        FragmentSwitcher.setModeValue(CameraBase.CameraMode.MODE_PHOTO_SELFTIMER, settingValue);
                                    }else {
                                        // Any other key is sent as is. The reset and format
                                        // handling below depends on the result.
                                        re = camera.setSetting(setting, settingValue, true, true);
                                        if (re.success) {
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "success");

                                            if (setting.key.equals("format")) {
                                                // Formatting clears the current file and re-reads
                                                // free space: camera_free always, plus video_free or
                                                // photo_free for the active mode. All of them are
                                                // refreshed together with the format row.
                                                camera.clearCurrentFile();
                                                ArrayList<CameraCommand> list = new ArrayList<CameraCommand>();
                                                list.add(setting);
                                                CameraCommand cmd = camera.info.settings.get("camera_free");
                                                if (cmd != null) {
                                                    camera.updateSetting(cmd);
                                                    list.add(cmd);
                                                }
                                                if (camera.isVideoMode()) {
                                                    cmd = camera.info.settings.get("video_free");
                                                    if (cmd != null) {
                                                        camera.updateSetting(cmd);
                                                        list.add(cmd);
                                                    }
                                                }
                                                if (camera.isPhotoMode()) {
                                                    cmd = camera.info.settings.get("photo_free");
                                                    if (cmd != null) {
                                                        camera.updateSetting(cmd);
                                                        list.add(cmd);
                                                    }
                                                }
                                                if (list.size() > 0) {
                                                    FragmentSwitcher.refreshAll(list.toArray(new CameraCommand[list.size()]));
                                                }
                                            } else if (setting.key.equals("camera_reset")) {
                                                // reset_immediate drops both the app's camera link
                                                // and the phone's Wi-Fi. Any other reset reloads the
                                                // settings and refreshes every row, posting event 2
                                                // first for reset_after_camera_restart.
                                                if (re.resetType != null && re.resetType.equals("reset_immediate")) {
                                                    camera.disconnect(true);
                                                    wifiHelper.getWifiManager().disconnect();
                                                } else {
                                                    if (re.resetType != null && re.resetType.equals("reset_after_camera_restart")) {
                                                        CameraEvent.post(2, Toast.LENGTH_SHORT);
                                                    }
                                                    camera.reloadSettings();
                                                    FragmentSwitcher.refreshAll(new CameraCommand[0]);
                                                }
                                            } else if (settingValue != null) {
                                                // Other keys refresh their row only when a value was
                                                // sent.
                                                FragmentSwitcher.refresh(setting);
                                            }
                                        } else {
                                            Logger.debug("SettingDialog",
                                                    "set " + setting.key + ": " + settingValue + " ==> " + "fail");
                                        }
                                    }
                                }

                                // The one dismissal for every path that does not return early;
                                // early returns dismiss on their own.
                                ProgressDialogs.dismiss();
                            }

                        }).start();
                    }
                }, true);
            }

            // Cancel has an empty listener, so it does nothing beyond what FNDialog does for any
            // button.
            dialog.setPositiveButton(activity.getString(R.string.fn_btn_cancel), new FNDialog.OnClickListener() {
                @Override
                public void onClick(FNDialog dialog, int which) {

                }
            }, true);
            // Shown through activity.runOnUiThread, since later steps call show() from the worker
            // thread. The disclaimer key is skipped because its fragment is already on screen.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!setting.key.equals("app_disclaimer")) {
                        dialog.show();
                    }
                }
            });

        }
    }

}
