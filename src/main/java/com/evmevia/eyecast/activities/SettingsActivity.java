/*
 * Lets the user edit the server base URL, port and app name kept in LocalPref. The screen shows
 * the stored values when it opens and writes them back when Save is pressed.
 */
package com.evmevia.eyecast.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evmevia.eyecast.LocalPref;
import com.evmevia.eyecast.R;

public class SettingsActivity extends ActionBarActivity {

    EditText et_url,et_port,et_appName;
    LocalPref pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        pref = new LocalPref(getApplicationContext());
        et_url = (EditText)findViewById(R.id.et_url);
        et_port = (EditText)findViewById(R.id.et_port);
        Button btn_save = (Button)findViewById(R.id.btn_save);
        et_appName = (EditText)findViewById(R.id.et_appName);

        et_url.setText(pref.getBaseUrl());
        // The port is stored as an int and turned into text for the field.
        et_port.setText(pref.getPort() + "");
        et_appName.setText(pref.getAppName());

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = et_url.getText().toString();
                String Port = et_port.getText().toString();
                String AppName = et_appName.getText().toString();

                // If any field is empty, the click does nothing and the screen stays open.
                if((!url.isEmpty()) && (!Port.isEmpty()) && (!AppName.isEmpty())){
                    // Parsing comes before any setter, so for text that is not a whole number in
                    // int range none of the three values is saved and the screen stays open.
                    int portNo;
                    try {
                        portNo = Integer.parseInt(Port);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    pref.setBaseURL(url);
                    pref.setPort(portNo);
                    pref.saveAppName(AppName);

                    // The screen closes only after all three values have been saved.
                    finish();
                }
            }
        });
    }
}
