package com.welrerio.homeani.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welrerio.homeani.R;

/**
 * A grid version of the support ListFragment: a grid with an empty text and, below it, the
 * market button (btn_market) that subclasses label and wire. Adapter and empty text may be set
 * before the view exists; they are applied when it is created.
 */
public class GridFragment extends Fragment {
    private ListAdapter mAdapter;
    private CharSequence mEmptyText;
    private GridView mGrid;
    private TextView mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.theme_list, container, false);
        mGrid = (GridView) root.findViewById(R.id.list);
        mEmptyView = (TextView) root.findViewById(R.id.internalEmpty);
        mGrid.setEmptyView(mEmptyView);
        mEmptyView.setText(mEmptyText);
        mGrid.setAdapter(mAdapter);
        return root;
    }

    @Override
    public void onDestroyView() {
        mGrid = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    public void setGridAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mGrid != null) {
            mGrid.setAdapter(adapter);
        }
    }

    /**
     * Shown in place of the grid while the adapter is empty.
     */
    public void setEmptyText(CharSequence text) {
        mEmptyText = text;
        if (mEmptyView != null) {
            mEmptyView.setText(text);
        }
    }
}
