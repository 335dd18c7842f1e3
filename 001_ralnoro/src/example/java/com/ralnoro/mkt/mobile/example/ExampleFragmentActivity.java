package com.ralnoro.mkt.mobile.example;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

/**
 * An activity of the example app built on Jetpack fragments: the SDK shows its in-app messages
 * here as fragments, and on plain activities such as ExampleActivity as views.
 */
public class ExampleFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is one label, and this code adds no fragment; any fragment on screen is added
        // by other code.
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Offers");
        setContentView(text);
    }
}
