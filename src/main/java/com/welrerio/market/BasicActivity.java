package com.welrerio.market;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the market's screens: a support FragmentActivity; their theme (the manifest's Holo) gives
 * the platform action bar, so subclasses use getSupportFragmentManager() and getActionBar() together.
 */
public class BasicActivity extends FragmentActivity {
}
