package com.alrivel.fnmulticam;

import com.zenlavik.fnmulticam.MultiCamConfig;

public class AppConfig {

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
