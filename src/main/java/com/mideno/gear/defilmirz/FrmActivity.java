package com.mideno.gear.defilmirz;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class FrmActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        // "qs" names the section that the watch asked for; the service writes "battery".
        String qs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("qs", "");
        // Any other value, including the empty default when qs was never written, leaves the view
        // without text.
        if (qs.equals("battery")) {
            view.setText("Battery " + UltimateInfoServiceForGear.level + "%");
        }
        setContentView(view);
    }
}
