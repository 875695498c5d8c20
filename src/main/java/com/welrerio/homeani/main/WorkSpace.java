package com.welrerio.homeani.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.welrerio.homeani.scene.SESceneManager;

/**
 * The home's root view (R.layout.main): it holds the Flash wallpaper view, the 3D scene's view
 * and the app widgets' host views. Every touch goes to the touch listener (the Flash view, while
 * it is the wallpaper) and to the 3D scene; the views inside get none directly.
 */
public class WorkSpace extends FrameLayout {
    private View.OnTouchListener mTouchListener;

    public WorkSpace(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchListener(View.OnTouchListener listener) {
        mTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchListener != null) {
            mTouchListener.onTouch(this, ev);
        }
        SESceneManager.getInstance().dispatchTouchEvent(ev);
        return true;
    }
}
