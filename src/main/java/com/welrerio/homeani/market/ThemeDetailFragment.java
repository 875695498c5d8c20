/*
 * Shows one theme's detail in a swipeable pager whose first page describes the theme and whose
 * other pages show its preview images, with a row of dots marking the current page and buttons to
 * apply, uninstall or look for more themes. The theme arrives only through the one-argument
 * constructor. onCreateView sets button visibility from the theme's state, and refreshUI builds
 * the pager adapter and one dot per page. The page-change listener keeps the dots in step with the
 * pager, and onClick hands the buttons' work to the ThemeUtils created in the constructor.
 */
package com.welrerio.homeani.market;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welrerio.homeani.R;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.scene.SESceneManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThemeDetailFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "ThemeDetailFragment";
    private static final String FLAG_DATA = "FLAG_DATA";
    protected PhotoAdapter mAdapter;
    protected ViewPager mPager;
    protected LinearLayout mPage;
    protected Button mApplyButton;
    protected Button mUninstallButton;
    protected Button mMoreThemesButton;

    protected Activity mActivity;

    /**
     * The theme shown. It stays null when the no-argument constructor is used, and then
     * onCreateView returns no view.
     */
    private ThemeUtils.Theme mData = null;
    protected static final int PRODUCT_STATUS_DOWNLOADED = 3;
    protected static final int PRODUCT_STATUS_NEED_UPDATE = 4;
    protected static final int PRODUCT_STATUS_APPLYED = 5;
    protected int PRODUCT_STATUS = PRODUCT_STATUS_DOWNLOADED;

    ThemeUtils themeUtils = null;

    public ThemeDetailFragment() {

    }


    public ThemeDetailFragment(ThemeUtils.Theme data) {
        mData = data;
        themeUtils = new ThemeUtils(SESceneManager.getInstance().getContext());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the system wallpaper setting calls made after a successful apply.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mConvertView = inflater.inflate(R.layout.theme_detail_fragment, container, false);
        mPager = (ViewPager) mConvertView.findViewById(R.id.mPager);
        mPage = (LinearLayout) mConvertView.findViewById(R.id.pages);
        mApplyButton= (Button) mConvertView.findViewById(R.id.btn_apply);
        mUninstallButton= (Button) mConvertView.findViewById(R.id.btn_uninstall);
        mMoreThemesButton = (Button) mConvertView.findViewById(R.id.btn_morethemes);

        mApplyButton.setOnClickListener(this);
        mUninstallButton.setOnClickListener(this);
        mMoreThemesButton.setOnClickListener(this);
        if (mData == null) {
            mConvertView = null;
        } else {
            // The applied flag is read afresh each time the view is built, so the apply button
            // reflects the theme's current state.
            mData.isApplied = mData.isApplied(getActivity());
            if(mData.isApplied)
                mApplyButton.setVisibility(View.GONE);
            // The default theme cannot be uninstalled, so its button is hidden; onClick also
            // ignores it.
            if(mData.isDefault)
                mUninstallButton.setVisibility(View.GONE);

            if(mData != null) {
                refreshUI();
            }

            adjust();

            mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(final int position) {
                    // Only the dot at the selected position is drawn as visible. This relies on
                    // refreshUI having added one dot per adapter page, in page order.
                    for(int i = 0 ; i < mPage.getChildCount() ; i ++){
                        ImageView mImageview = (ImageView) mPage.getChildAt(i);
                        if(i == position){
                            mImageview.setBackgroundResource(R.drawable.dot_visible);
                        }else {
                            mImageview.setBackgroundResource(R.drawable.dot_invisible);
                        }
                    }
                }
                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }
                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        }

        return mConvertView;
    }


    /**
     * Decodes one preview image. For the APK package type the path is opened from the given
     * context's assets; otherwise it is read from the theme's depot directory joined with a slash
     * and the path. Returns null when opening or reading fails, and closes any stream it opened.
     */
    public Bitmap getBitmap(Context context, String id, int pkgType, String path) {

        Bitmap bitmap = null;
        InputStream ins = null;
        try {
            // package type 1 is bundled in the assets
            if (pkgType == ThemeUtils.THEME_PKG_TYPE_APK) {
                ins = context.getAssets().open(path);
            } else {
                ThemeUtils uils = new ThemeUtils(getActivity());
                String dirPath = uils.getAThemeDepoDirPath(id);
                String bitmapPath = dirPath + "/" + path;
                ins = new FileInputStream(new File(bitmapPath));
            }
            bitmap = BitmapFactory.decodeStream(ins);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (ins != null)
                    ins.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * 刷新界面
     */
    private void refreshUI() {
        if (mData == null) {
            return;
        }
        // The adapter is created once and bound to the pager; later calls only notify it that the
        // data changed.
        if (mAdapter == null) {
            mAdapter = new PhotoAdapter(getFragmentManager());
            mPager.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
        // Dots are rebuilt from scratch, one per page, with the first one highlighted because the
        // pager starts at page 0. A theme with three previews gets four dots.
        mPage.removeAllViews();
        for (int i = 0 ; i < mAdapter.getCount(); i++) {
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ImageView mImageView = new ImageView(getActivity());
            if(i == 0){
                mImageView.setBackgroundResource(R.drawable.dot_visible);
            }else {
                mImageView.setBackgroundResource(R.drawable.dot_invisible);
            }
            mPage.addView(mImageView, mParams);
        }
    }

    private void adjust() {
        if(mApplyButton.getVisibility() == View.GONE && mUninstallButton.getVisibility() == View.GONE) {
        }
    }

    @Override public void onClick(View v) {

        int id = v.getId();
        if(id == R.id.btn_uninstall) {
            // The default theme is never uninstalled, even if its button were shown.
            if (mData.isDefault == true) {
                return;
            }
            boolean ok = themeUtils.uninstall(mData, mData.pkgType);
            if(ok) {

            }
            // The screen closes after any uninstall attempt, whether or not it succeeded.
            getActivity().finish();
        } else if(id == R.id.btn_apply) {
            int ret = themeUtils.apply(mData);
            if(ret == ThemeUtils.THEME_RETURNCODE_SUCCESS) {
                // On success the theme is marked applied both here and on the description page,
                // and the apply button is hidden so it cannot be pressed again.
                mData.isApplied = true; //change the status
                mDescFragment.setApplyStatus(mData.isApplied);
                mApplyButton.setVisibility(View.GONE);
                if (mData.isDefault == true) {
                    mUninstallButton.setVisibility(View.GONE);
                }

                adjust();

                boolean isSysWallEnabled = SettingsActivity.isSysWallpaperEnabled(mActivity);
                // When the system wallpaper option is on, it is turned off in the stored setting
                // and through updateSysWallpaperStatus.
                if (isSysWallEnabled) {
                    SettingsActivity.setSysWallpaperEnabled(mActivity, false);
                    SettingsActivity.updateSysWallpaperStatus(mActivity, false);
                }

                Toast.makeText(getActivity(), getActivity().getString(R.string.theme_detail_apply_sucessfully), Toast.LENGTH_SHORT).show();
             } else if(ret == ThemeUtils.THEME_RETURNCODE_FAIL_INVALID_RESOURCE) {
                 // An invalid-resource failure gets the general failure text plus the reason in
                 // parentheses; every other return code gets the general text alone.
                 Toast.makeText(getActivity(), getActivity().getString(R.string.theme_detail_apply_failed)
                         + " (" + getActivity().getString(R.string.theme_applying_failed_invalid_resource) + ")"
                         , Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.theme_detail_apply_failed)
                        , Toast.LENGTH_SHORT).show();
            }
        } else {
            // Any other click lands here; of the three registered buttons, only the more-themes
            // button reaches this branch.
            themeUtils.gotoMoreThemes();
        }
    }

    /**
     * Created lazily by the adapter for page 0 and kept so that onClick can update its apply
     * status.
     */
    private ThemeDescriptionFragment mDescFragment = null;

    /**
     * Supplies the pager pages: page 0 is the description, and page n is the preview at index n -
     * 1.
     */
    class PhotoAdapter extends FragmentPagerAdapter {

        public PhotoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page for the description plus one per preview. Without a previews list there is
            // only the description page, and a theme with three previews gives four pages.
            return (mData == null || mData.previews == null ) ? 1 : mData.previews.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            if(position == 0) {
                if(mDescFragment == null) {
                    mDescFragment = new ThemeDescriptionFragment(mData);
                }
                fragment = mDescFragment;
            } else {
                // Each preview page decodes its bitmap right here on the calling thread, using the
                // theme's context, id and package type.
                fragment = new PhotoFragment(getBitmap(mData.context, mData.id, mData.pkgType, mData.previews.get(position - 1)));
            }
            return fragment;
        }

    }

}
