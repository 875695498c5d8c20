package com.welrerio.market;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

/**
 * Base of the market's screens: a support FragmentActivity that also has the platform action bar,
 * so subclasses use getSupportFragmentManager() and getActionBar() (tabs, Up) together.
 */
public class BasicActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set up by the superclass.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
    }
}
