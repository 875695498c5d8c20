/*
 * Builds a full-width popup menu from the custom_menu layout, with four options that share the one
 * click listener the caller passes in. The popup takes focus and closes on touches outside it. The
 * touch and key listeners are attached to the popup and its root view so the caller sees those
 * events. The caller must show the returned popup.
 */
package com.welrerio.homeani;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class CustomMenu {
    private static final String TAG = "CustomMenu";
    
    public static PopupWindow getMenu(Activity activity, View.OnClickListener l,
            View.OnTouchListener tl, View.OnKeyListener kl) {
        
        View v = activity.getLayoutInflater().inflate(R.layout.custom_menu, null);
        // The menu spans the full width and is as tall as its content.
        PopupWindow p = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setAnimationStyle(R.style.PopupAnimation);
        p.setFocusable(true);
        p.setTouchable(true);
        // Outside touches and the back key only dismiss a PopupWindow when it has a background, so
        // an empty BitmapDrawable is set for that purpose.
        p.setBackgroundDrawable(new BitmapDrawable());
        p.setOutsideTouchable(true);
        p.setTouchInterceptor(tl);
        
        // The root view must be focusable in touch mode to receive key events for kl.
        v.setFocusableInTouchMode(true);
        v.setOnKeyListener(kl);
        
        View o0 = v.findViewById(R.id.custom_option_add);
        View o1 = v.findViewById(R.id.custom_option_preferences);
        View o2 = v.findViewById(R.id.custom_option_setting);
        View o3 = v.findViewById(R.id.custom_option_theme);
        
        // One listener serves all four options, so it has to tell them apart by the clicked view's
        // id.
        o0.setOnClickListener(l);
        o1.setOnClickListener(l);
        o2.setOnClickListener(l);
        o3.setOnClickListener(l);
        
        return p;
    } 
}
