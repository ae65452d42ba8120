/*
 * Static build flags and identity strings shared as plain public fields; they stay null or false
 * until the app's start-up code sets them.
 */
package com.zenlavik.fnmulticam;

/**
 * Build configuration values, written by com.alrivel.fnmulticam.AppConfig.initConfig().
 */
public class MultiCamConfig {
    public static String version;
    public static String model;

    public static boolean optionC, optionD, optionE, optionF, optionG, optionH, optionI, optionJ,
            optionK, optionL, optionM, optionN, optionO, optionP, optionQ, optionR, optionS, optionT,
            optionU, optionV, optionW, optionX, optionY, optionZ;
    public static boolean optionUpperA, optionUpperB, optionUpperC, optionUpperD, optionUpperE;
}
