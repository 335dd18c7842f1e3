package com.ralnoro.mkt.mobile.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.SASCollector;

/**
 * Launcher activity of the example app: MonitoredApplication has initialised the SDK before it
 * starts; it shows the device id and sends an app event.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SASCollector sdk = SASCollector.getInstance();
        TextView text = new TextView(this);
        // Checked first, so the device id is shown only when MonitoredApplication's setup took
        // effect before this activity started.
        text.setText(sdk.isInitialized() ? "Device " + sdk.getDeviceID() : "The SDK is not initialized");
        setContentView(text);
        sdk.addAppEvent("example_started", null);
    }
}
