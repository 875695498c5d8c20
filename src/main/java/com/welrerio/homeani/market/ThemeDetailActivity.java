/*
 * Shows the detail screen for one installed theme, picked by the package name and package type
 * passed in the intent extras. onCreate loads the theme through ThemeUtils and finishes at once if
 * none is found. Otherwise the action bar takes the theme's title, and a ThemeDetailFragment built
 * around that theme fills the container.
 */
package com.welrerio.homeani.market;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;

import com.welrerio.homeani.R;
import com.welrerio.homeani.scene.SESceneManager;

public class ThemeDetailActivity extends FragmentActivity {

    ThemeDetailFragment detailFragment = null;
    ThemeUtils.Theme theme = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The detail is built anew from the intent below, so the fragments of an earlier instance
        // are not restored: they would come back without their theme.
        super.onCreate(null);
        setContentView(R.layout.theme_detail_activity);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String packageName = getIntent().getStringExtra("theme_package");
        // A missing type extra falls back to THEME_PKG_TYPE_UNKNOWN, and the lookup below receives
        // that value as it is.
        int packageType = getIntent().getIntExtra("theme_packagetype", ThemeUtils.THEME_PKG_TYPE_UNKNOWN);
        ThemeUtils themeUtils = new ThemeUtils(SESceneManager.getInstance().getContext());
        theme = themeUtils.loadInstalledTheme(packageName, packageType);
        if (theme == null) {
            finish();
        } else {
            if(TextUtils.isEmpty(theme.title)) {
                getActionBar().setTitle(R.string.themes_market);
            } else {
                getActionBar().setTitle(theme.title);
            }

            detailFragment = new ThemeDetailFragment(theme);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, detailFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow just closes the screen, and the event still reaches the
        // superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
