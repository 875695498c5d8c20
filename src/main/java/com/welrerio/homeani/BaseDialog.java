/*
 * Builds an AlertDialog whose title area is a custom view holding a title line and an info line,
 * both in white, and whose content views get a shared background color. Both constructors call
 * init, which inflates the title layout once and installs it with setCustomTitle. The title and
 * info setters here then write into those TextViews rather than into the platform title.
 * Subclasses add their body through one of the setView overloads.
 */
package com.welrerio.homeani;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BaseDialog extends AlertDialog {
	private static final String TAG = "BaseDialog";

	public static final int TEXTSIZE_TITLE = 20;
	public static final int TEXTSIZE_TITLE_INFO = 16;
	public static final int TEXTSIZE_BUTTON = 17;
	public static final int TEXTSIZE_ITEM = 18;
	
	private Context context = null;

    private LayoutInflater inflater = null;
    private TextView titleV = null;
    private TextView infoV = null;

	public BaseDialog(Context context) {
		super(context);

		init(context);
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme); 

		init(context);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    /**
     * Runs from both constructors right after super, so titleV and infoV are set before any setter
     * below can use them, since every setter dereferences them directly.
     */
    private void init(Context context) {
    	this.context = context;
    	
    	inflater = LayoutInflater.from(context);
    	View v = inflater.inflate(R.layout.select_dialog_title, null);
    	titleV = (TextView)v.findViewById(R.id.dialog_title);
    	infoV = (TextView)v.findViewById(R.id.dialog_info);
    	titleV.setTextColor(Color.WHITE);
    	infoV.setTextColor(Color.WHITE);
    	setCustomTitle(v);
    }

    /**
     * Paints the given view with the shared content background before handing it to AlertDialog,
     * so view must not be null.
     */
    public void setView(View view) {
    	 view.setBackgroundColor(
         		this.getContext().getResources().getColor(R.color.general_dialog_content_bg_color));
         
         super.setView(view);
    }

    public void setView(View view, int viewSpacingLeft, int viewSpacingTop, int viewSpacingRight, int viewSpacingBottom) {
    	view.setBackgroundColor(
         		this.getContext().getResources().getColor(R.color.general_dialog_content_bg_color));
         
         super.setView(view, viewSpacingLeft, viewSpacingTop, viewSpacingRight, viewSpacingBottom);
    }

    /**
     * Replacing the custom title takes titleV and infoV off screen, so later setTitle or setInfo
     * calls change views that are no longer shown.
     */
    public void setCustomTitleView(View v) {
    	setCustomTitle(v);
    }

    /**
     * With a non-null root, LayoutInflater attaches the inflated layout to root and returns root,
     * so root becomes the title view.
     */
    public void setCustomTitleView(int res, ViewGroup root) {
    	setCustomTitle(inflater.inflate(res, root));
    }

    /**
     * Both setTitle overloads write to the custom title TextView, not to AlertDialog's own title.
     */
    public void setTitle(int res) {
    	titleV.setText(res);
    }

    public void setTitle(String title) {
    	titleV.setText(title);
    }

    /**
     * TextView.setTextSize(float) reads the value in scaled pixels, so TEXTSIZE_TITLE gives 20 sp.
     */
    public void setTitleTextSize(int size) {
    	titleV.setTextSize(size);
    }

    public void setInfo(String info) {
    	infoV.setText(info);
    }

    /**
     * GONE removes the info line from layout entirely, so the title area shrinks to the title
     * alone, unlike INVISIBLE, which would keep its space.
     */
    public void setInfoVisible(boolean visible) {
    	if(visible) {
    		infoV.setVisibility(View.VISIBLE);
    	} else {
    		infoV.setVisibility(View.GONE);
    	}
    }

    public void setInfoTextSize(int size) {
    	infoV.setTextSize(size);
    }

    
}
