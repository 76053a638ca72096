/*
 * Shows an address built from the phone's Wi-Fi IPv4 address and a "port" string extra from the
 * launching intent. If either is missing it shows a toast and closes.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appotronics.appofly.R;

public class UploadActivity extends Activity {
    private TextView ipTextView;
    private Button backButton;

    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (0xFF & (i >> 24));
    }

    @Override
    public void finish() {
        super.finish();
    }

    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        try {
            return intToIp(wifiManager.getConnectionInfo().getIpAddress());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This is both the error result and what intToIp returns for 0; onCreate treats it as no
        // address.
        return "0.0.0.0";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView or the request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.upload);
        ipTextView = (TextView) super.findViewById(R.id.textip);
        backButton = (Button) super.findViewById(R.id.re_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UploadActivity.this.finish();
            }
        });
        String localIp = getLocalIpAddress();
        // Must be a String extra; an int stored under "port" reads as null here and closes the
        // screen.
        String localPort = this.getIntent().getStringExtra("port");

        if (localIp.equals("0.0.0.0") || localPort == null) {
            Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
            // Finishing here does not return early, so super.onCreate below still runs.
            finish();
        } else {
            ipTextView.setText(getString(R.string.wifi_tip) + "\n\nhttp://"
                    + localIp + ":" + localPort);
        }

        super.onCreate(savedInstanceState);
    }
}
