/*
 * Lists the items from Widget2Utils.getW2List with icon and name, and reports the chosen one to
 * the caller. initialize builds the list, or an empty-state layout when the list is null or empty.
 * Each tap passes the position and item to the OnItemSelectedListener, then closes the dialog.
 * Cancel and outside touches close it with no callback.
 */
package com.welrerio.homeani;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.homeani.shortcut.Widget2ItemInfo;

import java.util.ArrayList;

public class SingleSelectListDialog extends BaseDialog implements
		DialogInterface.OnDismissListener, View.OnClickListener {
	private static final String TAG = "SingleSelectListDialog";

	private Context context = null;
	private String w2Id = null;

	private TextView btnCancel = null;

	private SingleSelectListViewAdapter adapter = null;

	/**
	 * Called once per tap with the row position and the item at that position in the adapter's
	 * list.
	 */
	public static interface OnItemSelectedListener {
		public void onItemSelectedListener(int position, Widget2ItemInfo item);
	}
	private OnItemSelectedListener l = null;

	public SingleSelectListDialog(Context context, OnItemSelectedListener l) {
		super(context);

		this.context = context;
		this.l = l;

		initialize();
	}

	private void initialize() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.select_dialog_list, null);
		btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
		btnCancel.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.setOnClickListener(this);

		ArrayList<Widget2ItemInfo> als = getW2ItemInfoList();
		// Null and empty lists both show the empty-state layout and leave adapter null.
		if (als != null && als.size() > 0) {
			ListView lv = (ListView) v.findViewById(R.id.lv_w2);
			lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			adapter = new SingleSelectListViewAdapter(context, als);
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// adapter is null only when no list was built, and l may be null; in either
					// case a tap just closes the dialog.
					if (adapter != null && l != null) {
						l.onItemSelectedListener(position, adapter.getItem(position));
					}
					dismiss();
				}

			});

			setOnDismissListener(this);
		} else {
			LinearLayout nonel = (LinearLayout) v.findViewById(R.id.nonel);
			nonel.setVisibility(View.VISIBLE);

			LinearLayout ll = (LinearLayout) v.findViewById(R.id.lvl);
			ll.setVisibility(View.GONE);
		}

		// Zero spacing lets the content fill the dialog, with the shared background from
		// BaseDialog.setView.
		setView(v, 0, 0, 0, 0);
		setTitleTextSize(BaseDialog.TEXTSIZE_TITLE);
		setTitle(context.getString(R.string.select_dialog_add_w2_title));
		setCanceledOnTouchOutside(true);
	}

	public ArrayList<Widget2ItemInfo> getW2ItemInfoList() {
		return Widget2Utils.getW2List();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Serves rows straight from the list it was given; ArrayAdapter's own storage stays empty, so
	 * count and items both come from list.
	 */
	class SingleSelectListViewAdapter extends ArrayAdapter<Widget2ItemInfo> {
		private static final String TAG = "SingleSelectListViewAdapter";

		private Context context = null;
		private ArrayList<Widget2ItemInfo> list = null;
		private LayoutInflater inflater = null;

		public SingleSelectListViewAdapter(Context context,
				ArrayList<Widget2ItemInfo> al) {
			// The resource id is -1 because getView below builds every row itself and never uses
			// ArrayAdapter's inflation.
			super(context, -1);

			this.context = context;
			this.list = al;
			this.inflater = LayoutInflater.from(context);
		}

		/**
		 * Swaps the list without notifying observers, so a list already on screen changes only
		 * after the caller refreshes it.
		 */
		public void set(ArrayList<Widget2ItemInfo> al) {
			this.list = al;
		}

		@Override
		public int getCount() {
			return this.list == null ? -1 : this.list.size();
		}

		@Override
		public Widget2ItemInfo getItem(int position) {
			return this.list == null ? null : this.list.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Widget2ItemInfo w2 = null;
			try {
				w2 = list.get(position);
			} catch (Exception e) {
				return null;
			}
			if (w2 == null) {
				return null;
			}

			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.select_dialog_w2_item,
						null);
				viewHolder = new ViewHolder();

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);
				viewHolder.displayname = (TextView) convertView
						.findViewById(R.id.w2_name);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The icon is cleared when mIcon is null so a recycled row does not keep the previous
			// item's icon.
			if (w2.mIcon != null) {
				viewHolder.icon.setImageDrawable(w2.mIcon);
			} else {
				viewHolder.icon.setImageDrawable(null);
			}
			
			viewHolder.displayname.setText(w2.mDisplayName);

			view = convertView;

			return view;
		}

		class ViewHolder {
			ImageView icon = null;
			TextView displayname = null;
		}
	}
}
