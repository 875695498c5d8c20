/*
 * Shows one process entry as an icon and a label by inflating the process_item layout into itself.
 * The public constructor stores the context and data, and init then inflates the layout, finds the
 * two child views and calls initUI to fill them. updateDataInfo swaps the data and refills the
 * same views without inflating again, which lets the adapter reuse one instance for another row.
 */
package com.welrerio.homeani.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.homeani.R;

public class AppItemView extends LinearLayout {
    private Context mContext;

    private ProcessInfo mData;

    private ImageView app_icon;
    private TextView app_name;

    private AppItemView(Context context) {
        super(context);
    }

    public AppItemView(Context context, ProcessInfo data) {
        super(context);
        mContext = context;
        mData = data;

        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        // Clears earlier children so that a second call to init does not stack two copies of the
        // layout.
        removeAllViews();

        View convertView = LayoutInflater.from(mContext).inflate(R.layout.process_item,
                null);
        addView(convertView);

        app_icon = (ImageView) convertView.findViewById(R.id.app_icon);
        app_name = (TextView) convertView.findViewById(R.id.app_name);

        initUI();
    }

    private void initUI() {
        // With no data the views keep whatever the layout defines, and a missing icon falls back
        // to the unknow_icon drawable.
        if (mData != null) {
            if (null != mData.icon) {
                app_icon.setImageDrawable(mData.icon);
            } else {
                app_icon.setImageResource(R.drawable.unknow_icon);
            }
            app_name.setText(mData.name);
        }
    }

    public void updateDataInfo(ProcessInfo data) {
        mData = data;

        initUI();
    }

    public ProcessInfo getDataInfo() {
        return mData;
    }


}
