/*
 * A settings dialog whose two checkboxes start from boolean fragment arguments. Each toggle
 * updates the hosting MainActivity at once and saves the value to the "Settings" preferences under
 * the same key.
 */
package com.talteno.myapplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

public class InfoAndSettings extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_and_settings, container, false);
        bindSetting(view.findViewById(R.id.physicalKey), "physicalKey");
        bindSetting(view.findViewById(R.id.audioCheck), "audioCheck");
        return view;
    }

    /**
     * Any key other than physicalKey is treated as audioCheck and drives localSpeaker.
     */
    private void bindSetting(CheckBox box, final String key) {
        // Arguments must be set before the view is created; an absent key reads as false.
        box.setChecked(getArguments().getBoolean(key));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The host activity must be a MainActivity, or this cast fails.
                MainActivity main = (MainActivity) getActivity();
                if (key.equals("physicalKey")) {
                    main.physicalKey = isChecked;
                } else {
                    main.localSpeaker = isChecked;
                }
                SharedPreferences.Editor editor = main.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit();
                editor.putBoolean(key, isChecked);
                editor.commit();
            }
        });
    }
}
