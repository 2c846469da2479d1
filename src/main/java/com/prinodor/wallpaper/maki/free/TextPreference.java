/*
 * Shows a scrolling dialog with labelled City, State and Country text fields, fills them from the
 * shared preference keys city, state and country, and writes all three back under those keys when
 * the dialog closes with a positive result. onCreateDialogView creates the fields and
 * onDialogClosed reads them, so the dialog view must be built before it closes. Storage goes
 * through the editor with explicit keys rather than through the preference's own key.
 */
package com.prinodor.wallpaper.maki.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class TextPreference extends DialogPreference {
    private static final String androidns = "http://schemas.android.com/apk/res/android";
    private EditText city;
    private TextView cityText;
    private EditText country;
    private TextView countryText;
    private int mDefault;
    private String mDialogMessage;
    private int mMax;
    private SeekBar mSeekBar;
    private String mSuffix;
    private TextView mSplashText;
    private TextView mValueText;
    private EditText state;
    private TextView stateText;
    private Context mContext = null;
    private int mValue = 0;

    public TextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        // The framework does not save a value under this preference's own key; the three location
        // keys are written by hand in onDialogClosed instead.
        setPersistent(false);
        // Both attributes are looked up in the android namespace, and each comes back null when
        // the XML does not set it.
        this.mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
        this.mSuffix = attrs.getAttributeValue(androidns, "text");
    }

    @Override
    protected View onCreateDialogView() {
        // The ScrollView keeps all six views reachable when the keyboard or a small screen leaves
        // too little height for the stacked layout.
        ScrollView sv = new ScrollView(this.mContext);
        LinearLayout layout = new LinearLayout(this.mContext);
        // Each label sits directly above its field.
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);
        this.city = new EditText(this.mContext);
        this.state = new EditText(this.mContext);
        this.country = new EditText(this.mContext);
        this.city.setHint("City");
        this.state.setHint("State (leave blank for none)");
        this.country.setHint("Country");
        this.cityText = new TextView(this.mContext);
        this.cityText.setText("City");
        this.stateText = new TextView(this.mContext);
        this.stateText.setText("State");
        this.countryText = new TextView(this.mContext);
        this.countryText.setText("Country");
        layout.addView(this.cityText);
        layout.addView(this.city);
        layout.addView(this.stateText);
        layout.addView(this.state);
        layout.addView(this.countryText);
        layout.addView(this.country);
        // A key that has never been written reads as an empty string, so the fields start blank
        // and show their hints; after a save, reopening the dialog shows the stored location.
        SharedPreferences pref = getSharedPreferences();
        this.city.setText(pref.getString("city", ""));
        this.state.setText(pref.getString("state", ""));
        this.country.setText(pref.getString("country", ""));
        sv.addView(layout);
        return sv;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling or dismissing the dialog passes false, so any edits are dropped and the
        // stored values stay as they were.
        if (positiveResult) {
            SharedPreferences.Editor e = getEditor();
            // Blank fields are stored as empty strings rather than removed, so a blank state reads
            // back as "" just like a key never written.
            e.putString("city", this.city.getText().toString());
            e.putString("state", this.state.getText().toString());
            e.putString("country", this.country.getText().toString());
            // commit writes synchronously before the toast appears.
            e.commit();
            Toast.makeText(this.mContext, "Location set.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore) {
            String[] info = getPersistedString("NONE|NONE|NONE").split("|");
            this.city.setText("BLORG!");
            if (!info[1].equalsIgnoreCase("NONE")) {
                this.state.setText(info[1]);
            }
            if (!info[2].equalsIgnoreCase("NONE")) {
                this.country.setText(info[2]);
            }
        }
    }
}
