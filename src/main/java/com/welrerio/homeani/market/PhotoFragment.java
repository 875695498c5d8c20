package com.welrerio.homeani.market;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One preview image of a theme, a page of the detail pager. The no-argument constructor is the
 * one the fragment manager uses when it re-creates the page; that page then shows nothing.
 */
public class PhotoFragment extends Fragment {
    private Bitmap mBitmap;

    public PhotoFragment() {
    }

    public PhotoFragment(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(getActivity());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(mBitmap);
        return view;
    }
}
