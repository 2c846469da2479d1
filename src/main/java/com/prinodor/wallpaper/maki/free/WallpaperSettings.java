/*
 * Settings screen for the wallpaper: it points the preference manager at the shared preferences
 * file named wallpapersettings, inflates the preference XML, and then sets an extra layout as the
 * content view. It registers itself as a change listener, though its callback does nothing, and
 * showContent opens a store listing through a market URI.
 */
package com.prinodor.wallpaper.maki.free;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;

public class WallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set before the XML is inflated so the preferences it creates read and write this file
        // name.
        getPreferenceManager().setSharedPreferencesName("wallpapersettings");
        addPreferencesFromResource(R.xml.wallpaper_settings);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        setContentView(R.layout.additional_preferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    /**
     * The single View parameter gives this method the signature Android requires for a handler
     * named in a layout's onClick attribute.
     */
    public void showContent(View v) {
        Uri uri = Uri.parse("market://details?id=com.prinodor.wallpaper.maki");
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        // Where no installed app handles the market scheme, the tap does nothing.
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
        }
    }
}
