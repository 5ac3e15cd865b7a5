/*
 * Copies seven calculator settings between the default SharedPreferences and the native core, in
 * either direction. Each setting pairs a fixed key with an index from 0 to 6, FractionalResolution
 * 0 through Math 6. Both directions must keep the same pairing, or values would land in the wrong
 * slot. Android stores the values as strings while the core takes ints, so each value is parsed or
 * formatted on the way.
 */
package com.zenvavo.josephine.calccore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CalcCorePreferences {

    public void     androidPreferencesToCalculatorPreferences(Context context)
    {
        //This converts preferences from the Android Preferences System into the calculator's own
        // local preferences system using the jniWritePreference(int pref, value) calls
        int             tPref, prefVal;
        String          tStr, v;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        tPref = 0;
        tStr = "0";
        v = sharedPref.getString("FractionalResolution", tStr);
        // A missing key falls back to "0". A stored value that is not an integer throws
        // NumberFormatException here, and the later indexes are then never written.
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 1;
        tStr = "0";
        v = sharedPref.getString("AreaDisplay", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 2;
        tStr = "0";
        v = sharedPref.getString("VolumeDisplay", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 3;
        tStr = "0";
        v = sharedPref.getString("Meters", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 4;
        tStr = "0";
        v = sharedPref.getString("DecimalDegrees", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 5;
        tStr = "0";
        v = sharedPref.getString("FractionalMode", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

        tPref = 6;
        tStr = "0";
        v = sharedPref.getString("Math", tStr);
        prefVal = Integer.parseInt(v);
        CalcCore.jniWritePreference(tPref, prefVal );

    }


    public void     calculatorPreferencesToAndroidPreferences(Context context)
    {
        //This converts preferences from the calculator's own local preferences system into the Android Preferences System

        int prefVal;
        String v;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Each int read from the core is stored as its decimal string, the same form the other
        // direction parses.
        prefVal = CalcCore.jniReadPreference(0);
        v = Integer.toString(prefVal);
        editor.putString("FractionalResolution", v );

        prefVal = CalcCore.jniReadPreference(1);
        v = Integer.toString(prefVal);
        editor.putString("AreaDisplay", v);

        prefVal = CalcCore.jniReadPreference(2);
        v = Integer.toString(prefVal);
        editor.putString("VolumeDisplay", v);

        prefVal = CalcCore.jniReadPreference(3);
        v = Integer.toString(prefVal);
        editor.putString("Meters", v);

        prefVal = CalcCore.jniReadPreference(4);
        v = Integer.toString(prefVal);
        editor.putString("DecimalDegrees", v);

        prefVal = CalcCore.jniReadPreference(5);
        v = Integer.toString(prefVal);
        editor.putString("FractionalMode", v);

        prefVal = CalcCore.jniReadPreference(6);
        v = Integer.toString(prefVal);
        editor.putString("Math", v);

        // commit writes synchronously, so the values are persisted when this method returns.
        editor.commit();

    }


    public void         setDefaultPrefs(Context context) {
        // The calculator's current values become the stored Android values.
        calculatorPreferencesToAndroidPreferences(context);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.commit();
    }

}
