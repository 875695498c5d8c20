/*
 * Shows the PNG icons of the theme folder in a grid and lets the user pick one as an app icon.
 * initialize fills the grid through an adapter that decodes each icon file the first time its cell
 * is drawn and keeps the bitmap. Tapping a cell hands that cached bitmap to the parent dialog when
 * it is an AppOptionDialog, then closes. When no icons are found, an empty-state layout replaces
 * the grid. The title adds the theme name, looked up from themeId or, when themeId is empty, from
 * the current theme.
 */
package com.welrerio.homeani;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.homeani.market.ThemeUtils;

import java.util.ArrayList;

public class SingleSelectDialog extends BaseDialog implements
		DialogInterface.OnDismissListener, View.OnClickListener {
	private static final String TAG = "SingleSelectDialog";

	private Context context = null;
	/**
	 * Only an AppOptionDialog parent receives the chosen icon; any other dialog is held but given
	 * nothing.
	 */
	private Dialog parentDialog = null;
	private String themeId = null;

	private GridView gv = null;
	private TextView btnCancel = null;

	private SingleSelectGridViewAdapter adapter = null;

	public SingleSelectDialog(Context context, Dialog parentDialog,
			String themeId) {
		super(context);

		this.context = context;
		this.parentDialog = parentDialog;
		this.themeId = themeId;

		initialize();
	}

	private void initialize() {
		View v = LayoutInflater.from(context).inflate(
				R.layout.select_dialog_themeicon, null);
		btnCancel = (TextView) v.findViewById(R.id.btn_cancel);
		btnCancel.setTextSize(BaseDialog.TEXTSIZE_BUTTON);
		btnCancel.setTextColor(Color.WHITE);
		btnCancel.setOnClickListener(this);

		ArrayList<String> als = getThemeIconList();
		// getThemeIconList yields null when the folder holds no PNG files or cannot be listed, so
		// null and empty both take the empty-state branch and leave adapter null.
		if (als != null && als.size() > 0) {
			gv = (GridView) v.findViewById(R.id.gv_select_theme_icon);
			adapter = new SingleSelectGridViewAdapter(context, als);
			gv.setAdapter(adapter);

			gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							if (parentDialog instanceof AppOptionDialog
									&& adapter != null) {
								// getBitmap returns null if that position was never drawn or its
								// file failed to decode; the icon is then left unchanged, but the
								// dialog still closes.
								Bitmap bitmap = adapter.getBitmap(position);
								if (bitmap != null) {
									((AppOptionDialog) parentDialog).setAppIcon(bitmap);
								}
							}
							dismiss();
						}

					});

			setOnDismissListener(this);
		} else {
			LinearLayout nonel = (LinearLayout) v.findViewById(R.id.nonel);
			nonel.setVisibility(View.VISIBLE);

			LinearLayout ll = (LinearLayout) v.findViewById(R.id.gvl);
			ll.setVisibility(View.GONE);
		}

		String themeName = getThemeName();
		// Zero spacing lets the content fill the dialog edge to edge, with the background color
		// applied by BaseDialog.setView.
		setView(v, 0, 0, 0, 0);
		setTitleTextSize(BaseDialog.TEXTSIZE_TITLE);
		// For a theme named Ocean the title is the resource string followed by " (Ocean)"; a null
		// name adds nothing.
		setTitle(context.getString(R.string.appoptions_dialog_setting_themeicon_title) + (themeName == null ? "" : " (" + themeName + ")"));
		setCanceledOnTouchOutside(true);
	}

	public ArrayList<String> getThemeIconList() {
		return ThemeIconUtils.getCurrentThemeIconsPath(context);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}

	/**
	 * A null or empty themeId falls back to the current theme's name.
	 */
	private String getThemeName() {
		return (themeId == null || themeId.equals("")) ? ThemeUtils.getCurrentThemeName(context) : 
			ThemeUtils.getThemeNameById(context, themeId);		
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
	 * Holds icon paths in list and a parallel dwList of decoded bitmaps of the same length, each
	 * null until its position is first drawn.
	 */
	class SingleSelectGridViewAdapter extends ArrayAdapter<String> {
		private static final String TAG = "SingleSelectGridViewAdapter";

		private Context context = null;
		private ArrayList<String> list = null;
		private ArrayList<Bitmap> dwList = null;
		private LayoutInflater inflater = null;

		public SingleSelectGridViewAdapter(Context context,
				ArrayList<String> al) {
			// The resource id is -1 because getView below never calls ArrayAdapter's own row
			// inflation; ArrayAdapter's internal storage also stays empty, so count and items come
			// from list.
			super(context, -1);

			this.context = context;
			this.list = al;
			this.dwList = new ArrayList<Bitmap>();
			this.inflater = LayoutInflater.from(context);

			for (int i = 0; i < list.size(); i++) {
				dwList.add(null);
			}
		}

		/**
		 * Resets the cache to nulls sized to the new list so no old bitmap is shown at another
		 * position; it does not call notifyDataSetChanged.
		 */
		public void set(ArrayList<String> al) {
			this.list = al;
			if (dwList != null) {
				dwList.clear();
			}
			dwList = new ArrayList<Bitmap>();
			for (int i = 0; i < list.size(); i++) {
				dwList.add(null);
			}
		}

		@Override
		public int getCount() {
			return this.list == null ? -1 : this.list.size();
		}

		@Override
		public String getItem(int position) {
			return this.list == null ? null : this.list.get(position);
		}

		public Bitmap getBitmap(int position) {
			return this.dwList == null ? null : this.dwList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			String s = null;
			try {
				s = list.get(position);
			} catch (Exception e) {
				return null;
			}
			if (s == null) {
				return null;
			}

			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.select_dialog_themeicon_item, null);
				viewHolder = new ViewHolder();

				viewHolder.icon = (ImageView) convertView
						.findViewById(R.id.icon);

				// The holder lets a recycled cell skip findViewById.
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Bitmaps are decoded lazily and cached per position
			if (dwList.get(position) != null) {
				viewHolder.icon.setImageBitmap(dwList.get(position));
			} else {
				// A failed decode stores null, so that position is tried again the next time it is
				// drawn.
				dwList.set(position, ThemeIconUtils.getPrimitiveBitmap(context, s));
				viewHolder.icon.setImageBitmap(dwList.get(position));
			}

			view = convertView;

			return view;
		}

		class ViewHolder {
			ImageView icon = null;
		}
	}

}
