package com.bravibex;

import java.util.Date;
import java.util.Set;

/**
 * Targeting values handed to the ad networks. Nothing is set, so each getter gives the not-set
 * value: no test mode, unknown gender, no birth date, keywords, age or postal code.
 */
public class BraviBexTargeting {

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }

    /**
     * Static: one set of values serves every layout.
     */
    private static boolean sTestMode = false;
    private static Gender sGender = Gender.UNKNOWN;
    private static Date sBirthDate = null;
    /**
     * Null rather than an empty set when there are no keywords.
     */
    private static Set<String> sKeywordSet = null;
    private static String sKeywords = null;
    /**
     * 0 stands for no age.
     */
    private static int sAge = 0;
    private static String sPostalCode = null;

    public static boolean getTestMode() {
        return sTestMode;
    }

    public static Gender getGender() {
        return sGender;
    }

    public static Date getBirthDate() {
        return sBirthDate;
    }

    public static Set<String> getKeywordSet() {
        return sKeywordSet;
    }

    public static String getKeywords() {
        return sKeywords;
    }

    public static int getAge() {
        return sAge;
    }

    public static String getPostalCode() {
        return sPostalCode;
    }
}
