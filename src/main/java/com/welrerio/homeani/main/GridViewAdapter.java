/*
 * Adapts a list of ProcessInfo to grid cells made of AppItemView. getView reuses a recycled
 * AppItemView by taking it from its ViewHolder tag and calling updateDataInfo, and creates a new
 * one only when nothing can be reused. notifyDataSetChanged with a list swaps the backing list
 * before notifying the view.
 */
package com.welrerio.homeani.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class GridViewAdapter extends BaseAdapter {

    static class ViewHolder {
        public AppItemView view;
    }

    private Context mContext;

    private ArrayList<ProcessInfo> mDatas;

    public GridViewAdapter(Context context, ArrayList<ProcessInfo> datas) {
        mContext = context;
        mDatas = datas;
    }

    @Override
    public int getCount() {
        return null != mDatas ? mDatas.size() : 0;
    }

    @Override
    public ProcessInfo getItem(int position) {
        // A position at or past the end returns null, and getView then hands back convertView
        // unchanged.
        if (position >= getCount()) {
            return null;
        }

        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProcessInfo userinfo = getItem(position);

        if (userinfo != null) {
            AppItemView av = null;

            // Only views this adapter created carry a ViewHolder tag, which is why the instanceof
            // check comes before the cast.
            if (convertView != null && convertView instanceof AppItemView) {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                av = holder.view;
                av.updateDataInfo(userinfo);
            } else {
                av = new AppItemView(mContext, userinfo);

                ViewHolder holder = new ViewHolder();
                holder.view = av;
                convertView = av;

                av.setTag(holder);
            }
        }

        return convertView;
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show up after the
     * next notify.
     */
    public void notifyDataSetChanged(ArrayList<ProcessInfo> datas) {
        mDatas = datas;
        super.notifyDataSetChanged();
    }
}
