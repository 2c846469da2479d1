package com.prinodor.wallpaper.maki.free;

/**
 * Static, process-wide fields. The location and server start empty and updated starts false.
 */
public class Weather {
    static String city = "";
    static String state = "";
    static String country = "";
    static String server = "";
    static Boolean updated = false;
}
