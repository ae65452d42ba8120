package com.alrivel.fnmulticam;

import com.zenlavik.fnmulticam.MultiCamConfig;

public class AppConfig {

  /*
   * Build flags read by the screens. Flags that enable a job are on;
   * debug and restriction flags are off, and so are the model flags (they restrict which cameras
   * are accepted) and the layout variants (they take parts of the folder screen away).
   */

  /** Debug build: the phone camera is not opened by itself. */
  public static boolean isDebug = false;
  /** Camera heartbeat watchdog and the extra status reads. */
  public static boolean debugMode = false;
  /** Restricted build: no group switch, a disconnect button for the phone camera too. */
  public static boolean isRestricted = false;
  /** The camera Wi-Fi name can not be edited. */
  public static boolean lockWifiSsid = false;

  /** USB (OTG) cameras are handled. */
  public static boolean isOtg = true;
  /** New camera media are queued for download by themselves. */
  public static boolean autoDownload = true;

  /** Model builds: only cameras of that model are accepted. */
  public static boolean isBallModel = false;
  public static boolean isSingleModel = false;
  public static boolean isDualModel = false;

  /** Folder screen variants. */
  public static boolean hideSelectAllWhenEmpty = false;
  public static boolean flatFolderView = false;
  public static boolean compactLayout = false;
  public static boolean tabletLayout = false;
  /** The app's media folder is the phone's public folder (then no separate phone folder entry). */
  public static boolean usePhoneFolder = false;
  /** The folder screen offers the map mode. */
  public static boolean mapFolderMode = true;
  /** Several files may be picked at once in the editor's file picker. */
  public static boolean allowMultiSelect = true;
  /** The GPS analysis (tracking) screen. */
  public static boolean analysisEnabled = true;
  /** The video editor. */
  public static boolean editingEnabled = true;

  /**
   * Writes static fields of MultiCamConfig; run it before anything reads them, and any later write
   * there replaces these values.
   */
  public static void initConfig() {
    // Build-specific version, model and feature flags
    MultiCamConfig.version = "v1.0.27";
    MultiCamConfig.model = "otus";

    // Every flag is assigned, so none keeps its default from MultiCamConfig; only E, L, N, U and
    // UpperB are on.
    MultiCamConfig.optionC = false;
    MultiCamConfig.optionD = false;
    MultiCamConfig.optionE =  true;
    MultiCamConfig.optionF = false;
    MultiCamConfig.optionG = false;
    MultiCamConfig.optionH = false;
    MultiCamConfig.optionI = false;
    MultiCamConfig.optionJ = false;
    MultiCamConfig.optionK = false;
    MultiCamConfig.optionL = true;
    MultiCamConfig.optionM = false;
    MultiCamConfig.optionN = true;
    MultiCamConfig.optionO = false;
    MultiCamConfig.optionP = false;
    MultiCamConfig.optionQ = false;
    MultiCamConfig.optionR = false;
    MultiCamConfig.optionS = false;
    MultiCamConfig.optionT = false;
    MultiCamConfig.optionU = true;
    MultiCamConfig.optionV = false;
    MultiCamConfig.optionW = false;
    MultiCamConfig.optionX = false;
    MultiCamConfig.optionY = false;
    MultiCamConfig.optionZ = false;
    MultiCamConfig.optionUpperA = false;
    MultiCamConfig.optionUpperB = true;
    MultiCamConfig.optionUpperC = false;
    MultiCamConfig.optionUpperD = false;
    MultiCamConfig.optionUpperE = false;
  }
}
