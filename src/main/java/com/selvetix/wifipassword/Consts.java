/*
 * Holds shared string constants: an analytics tracking ID and the app's store download address.
 */
package com.selvetix.wifipassword;

/**
 * some constants
 * 
 */
public class Consts {
    public final static String GA_TRACKINGID = "UA-00000000-0";
    public final static String DOWNLOAD_URL = "https://play.google.com/store/apps/details?id=com.selvetix.wifipassword";
}
