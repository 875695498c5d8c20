/*
 * Shows local object resources in a grid through a CursorAdapter built with a null cursor, so the
 * grid has no rows until a cursor is supplied. Each bound cell gets the objects background, a
 * preview drawable, a hidden progress area and a visible action button marked as downloaded. On
 * destroy the adapter drops its cursor.
 */
package com.welrerio.homeani.market;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrerio.homeani.R;

public class LocalObjectFragment extends GridFragment{

	private LocalCusorAdapter mLocalCusorAdapter;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String[] resList = null;
		int count = resList == null ? 0 : resList.length;
		if (null != resList && count == 0) {
			setEmptyText(getString(R.string.no_local_object));
		}
		// With a null cursor the adapter reports a count of zero, so the grid starts empty.
		mLocalCusorAdapter = new LocalCusorAdapter(getActivity(), null);
		setGridAdapter(mLocalCusorAdapter);
		// getView is non-null here because onActivityCreated runs after the view is created; the
		// layout must contain btn_market.
		Button btn_market = (Button)getView().findViewById(R.id.btn_market);
		btn_market.setText(getActivity().getString(R.string.more_objects));
		btn_market.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String[] resList = null;
		int count = resList == null ? 0 : resList.length;
		if (null != resList && count == 0) {
			setEmptyText(getString(R.string.no_local_object));
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes any cursor the adapter holds, releasing it with the fragment.
		mLocalCusorAdapter.changeCursor(null);
	}
	
	public class LocalCusorAdapter extends CursorAdapter {

		public LocalCusorAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the grid itself adds the returned view to its parent.
			return inflater.inflate(R.layout.object_adapter, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String path = null;
			ImageView preview = (ImageView) view
					.findViewById(R.id.resource_preview);
			// Background and scale type are reset on every bind because cell views are recycled
			// between rows.
			view.setBackgroundResource(R.drawable.objects_bg);
			preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String filename = path + "/1.png";
			Drawable bd = new BitmapDrawable(Utils.getLocalDrawable(filename)); 
			preview.setBackgroundDrawable(bd);
			((LinearLayout) view.findViewById(R.id.resource_download_progress))
					.setVisibility(View.GONE);
			// The action button is made visible and labelled as downloaded for every row.
			Button action = (Button) view.findViewById(R.id.resource_action);
			action.setVisibility(View.VISIBLE);
			action.setText(R.string.action_downloaded);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

	}
}
