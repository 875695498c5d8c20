/*
 * Shows one theme's metadata as labelled text rows: title, version, author, category, charges,
 * home apps, applied state and description. The theme is passed to the constructor and read in
 * onCreateView. There, every empty field falls back to the "none" string, and all labels and
 * values get one text size. setApplyStatus later updates the applied row in place once the view
 * exists.
 */
package com.welrerio.homeani.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrerio.homeani.R;
import com.welrerio.homeani.Tools;

public class ThemeDescriptionFragment extends Fragment {
	/**
	 * Passed to setTextSize(float), which reads it as scaled pixels (sp).
	 */
	public static final int FONT_DEFAULT = 17;
	public static final String TAG = "ThemeDescriptionFragment";
	/**
	 * Empty constructor for when the framework recreates the fragment. The theme then stays null,
	 * and onCreateView returns the layout without filling any field.
	 */
	public ThemeDescriptionFragment(){
		
	}
	private ThemeUtils.Theme theme;
	public ThemeDescriptionFragment(ThemeUtils.Theme theme) {
		this.theme = theme;
	}

	public interface ClickListener {
		public void onclick();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {

		// Inflated without a parent, so layout parameters on the root of theme_info_fragment are
		// not applied against the container.
		View view = inflater.inflate(R.layout.theme_info_fragment, null);
		if (theme != null) {
			((TextView) view.findViewById(R.id.tv_title))
					.setText(TextUtils.isEmpty(theme.title) ? getActivity()
							.getString(R.string.none) : theme.title);

			((TextView) view.findViewById(R.id.tv_version))
					.setText(TextUtils.isEmpty(theme.version) ? getActivity()
							.getString(R.string.none) : theme.version);

			((TextView) view.findViewById(R.id.tv_author))
					.setText(TextUtils.isEmpty(theme.author) ? getActivity()
							.getString(R.string.none) : theme.author);

			((TextView) view.findViewById(R.id.tv_category))
					.setText(TextUtils.isEmpty(theme.category) ? getActivity()
							.getString(R.string.none) : theme.category);

			((TextView) view.findViewById(R.id.tv_charges))
					.setText(TextUtils.isEmpty(theme.charges) ? getActivity()
							.getString(R.string.none) : theme.charges);

			// A null or empty home-app list shows "none"; otherwise Tools.toString formats the
			// list. The applied row below asks the theme with the activity rather than reading its
			// isApplied field.
			if (theme.homeapps != null && theme.homeapps.size() > 0) {
				((TextView) view.findViewById(R.id.tv_homeapps))
						.setText(Tools.toString(theme.homeapps));
			} else {
				((TextView) view.findViewById(R.id.tv_homeapps))
						.setText(getActivity().getString(R.string.none));
			}
			((TextView) view.findViewById(R.id.tv_isapplied))
			.setText(theme.isApplied(getActivity()) ?
					getActivity().getString(R.string.yes)
                    : getActivity().getString(R.string.no));

			// Only one description block is made visible here: the empty-description block when
			// there is no text, otherwise the block holding tv_desc.
			if (TextUtils.isEmpty(theme.description)) {
				((LinearLayout) view.findViewById(R.id.description_l_none))
						.setVisibility(View.VISIBLE);
			} else {
				((LinearLayout) view.findViewById(R.id.description_l))
						.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.tv_desc))
						.setText(theme.description);
			}

			((TextView) view.findViewById(R.id.tv_title))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_version))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_author))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_category))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_charges))
					.setTextSize(FONT_DEFAULT);

			((TextView) view.findViewById(R.id.tv_homeapps))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_isapplied))
			.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_desc))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.tv_desc_none))
					.setTextSize(FONT_DEFAULT);

			((TextView) view.findViewById(R.id.label_title))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_version))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_author))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_category))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_charges))
					.setTextSize(FONT_DEFAULT);

			((TextView) view.findViewById(R.id.label_homeapps))
					.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_isapplied))
			.setTextSize(FONT_DEFAULT);
			((TextView) view.findViewById(R.id.label_desc))
					.setTextSize(FONT_DEFAULT);

		}
		return view;
	}
	
	/**
	 * Sets the theme's flag before touching the view, so the flag changes even if the view lookup
	 * fails. Any exception is swallowed and nothing is shown. Examples are a NullPointerException
	 * when called before onCreateView or after the view is destroyed (getView() returns null), or
	 * when theme is null.
	 */
	public void setApplyStatus(boolean isApplied){
		try{
			theme.isApplied = isApplied;
			TextView textView =	(TextView) getView().findViewById(R.id.tv_isapplied);
			textView.setText(theme.isApplied ?
					getActivity().getString(R.string.yes)
                    : getActivity().getString(R.string.no));
		}catch(Exception e){
			//ignore
		}
	}
}
