package com.welrerio.homeani;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrerio.homeani.shortcut.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The checkable grid of the add-to-desk and option dialogs: a cell an item, its icon over its
 * label. In multiple choice (the default) a tap checks or unchecks the item, and the listener
 * hears the new count; in single choice a tap picks the item alone, and the listener hears it at
 * once.
 */
public class BaseGridView extends GridView implements AdapterView.OnItemClickListener {
    private List<ItemInfo> mItems = new ArrayList<ItemInfo>();
    // One flag an item, in the order of mItems.
    private List<Boolean> mChecked = new ArrayList<Boolean>();
    private boolean mMultiChoice = true;
    private OnItemCheckListener mOnItemCheckListener;
    private final ItemAdapter mAdapter = new ItemAdapter();

    public interface OnItemCheckListener {
        void onCheck(ItemInfo item, int position, boolean checked, int checkedCount);
    }

    public BaseGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(mAdapter);
        setOnItemClickListener(this);
    }

    /** Shows the items, none of them checked; null shows none. */
    public void setItemList(List<ItemInfo> items) {
        mItems = items == null ? new ArrayList<ItemInfo>() : items;
        mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < mItems.size(); i++) {
            mChecked.add(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /** true: multiple choice with check marks; false: a tap picks one item. Clears the checks. */
    public void setChoiceMode(boolean multiChoice) {
        mMultiChoice = multiChoice;
        setItemList(mItems);
    }

    public void setOnItemCheckListener(BaseGridView.OnItemCheckListener l) {
        mOnItemCheckListener = l;
    }

    /** The checked items in grid order (the one picked, in single choice); empty when none. */
    public List<ItemInfo> getSelectedItems() {
        List<ItemInfo> selected = new ArrayList<ItemInfo>();
        for (int i = 0; i < mItems.size(); i++) {
            if (mChecked.get(i)) {
                selected.add(mItems.get(i));
            }
        }
        return selected;
    }

    /** The dialog is gone: the grid lets go of the items and their icons. */
    public void recycleMemory() {
        for (ItemInfo item : mItems) {
            if (item != null) {
                item.mIcon = null;
            }
        }
        setItemList(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        boolean checked = true;
        if (mMultiChoice) {
            checked = !mChecked.get(position);
        } else {
            for (int i = 0; i < mChecked.size(); i++) {
                mChecked.set(i, false);
            }
        }
        mChecked.set(position, checked);
        mAdapter.notifyDataSetChanged();
        if (mOnItemCheckListener != null) {
            mOnItemCheckListener.onCheck(mItems.get(position), position, checked, getSelectedItems().size());
        }
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public ItemInfo getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.base_gridview_item, parent, false);
            }
            ItemInfo item = mItems.get(position);
            ((ImageView) convertView.findViewById(R.id.gridview_item_image)).setImageDrawable(item == null ? null
                    : item.mIcon);
            ((TextView) convertView.findViewById(R.id.gridview_item_text)).setText(item == null ? null : item.mLabel);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.gridview_item_checkitem);
            check.setVisibility(mMultiChoice ? View.VISIBLE : View.GONE);
            check.setChecked(mChecked.get(position));
            return convertView;
        }
    }
}
