/*
 * Offers three drawer sort options as a single-choice list, with the option at the given index
 * checked, and reports the tapped option to the caller. Rows come from a plain ArrayAdapter with a
 * checked text row. The check mark is set from the selected field in getView, not from ListView's
 * choice mode. A tap passes position and label to the listener, then closes the dialog.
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
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SortAppListDialog extends BaseDialog implements
		DialogInterface.OnDismissListener, View.OnClickListener {
	private static final String TAG = "SortAppListDialog";

	private Context context = null;

	private TextView btnCancel = null;

	public static interface OnItemSelectedListener {
		public void onItemSelectedListener(int position, String item);
	}

	private OnItemSelectedListener l = null;
	private int selected = 0;

	public SortAppListDialog(Context context, int selected,
			OnItemSelectedListener l) {
		super(context);

		this.context = context;
		this.l = l;
		// Negative indices become 0, so the first option is checked; an index past the end, such
		// as 5, matches no row and checks none.
		this.selected = selected < 0 ? 0 : selected;

		initialize();
	}

	private void initialize() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.select_dialog_list, null);
		btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
		btnCancel.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.setOnClickListener(this);

		ArrayList<String> als = getSortByList();
		// getSortByList here returns three labels, so this class reaches the empty-state branch
		// only if that method is overridden to return none.
		if (als != null && als.size() > 0) {
			ListView lv = (ListView) v.findViewById(R.id.lv_w2);
			lv.setOverScrollMode(View.OVER_SCROLL_NEVER);
			 ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, 
			 		R.layout.select_dialog_singlechoice, R.id.select_dialog_singlechoice_tv,
	                als)  {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// super inflates or recycles the row and fills its text; the check state is
					// reset on every call so a recycled row does not keep a stale check.
					View v = super.getView(position, convertView, parent);
					CheckedTextView ctv = (CheckedTextView)v.findViewById(R.id.select_dialog_singlechoice_tv);
					if(getItem(position) != null) {
						ctv.setText(getItem(position));
						// With selected 2, only the third row, the frequency option, is checked.
						if(SortAppListDialog.this.selected == position) {
							ctv.setChecked(true);
						} else {
							ctv.setChecked(false);
						}
					}
					return v;
				}
	            
	        };
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (l != null) {
						// The item is the label string; positions 0, 1 and 2 follow the order in
						// getSortByList: name, install, frequency.
						l.onItemSelectedListener(position, (String)parent.getItemAtPosition(position));
					}
					dismiss();
				}

			});
			lv.setDivider(null);

			setOnDismissListener(this);
		} else {
			LinearLayout nonel = (LinearLayout) v.findViewById(R.id.nonel);
			nonel.setVisibility(View.VISIBLE);

			LinearLayout ll = (LinearLayout) v.findViewById(R.id.lvl);
			ll.setVisibility(View.GONE);
		}

		setView(v, 0, 0, 0, 0);
		setTitleTextSize(BaseDialog.TEXTSIZE_TITLE);
		setTitle(context.getString(R.string.title_select_drawer_sort));
		setCanceledOnTouchOutside(true);
	}

	public ArrayList<String> getSortByList() {
		ArrayList<String> sl = new ArrayList<String>();
		sl.add(context.getString(R.string.drawer_sort_option_name));
		sl.add(context.getString(R.string.drawer_sort_option_install));
		sl.add(context.getString(R.string.drawer_sort_option_frequency));

		return sl;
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
}
