package com.prinodor.wallpaper.maki.free;

/**
 * Static, process-wide fields. The location starts empty and updated starts false.
 */
public class Weather {
    static String city = "";
    static String state = "";
    static String country = "";
    static Boolean updated = false;
}
