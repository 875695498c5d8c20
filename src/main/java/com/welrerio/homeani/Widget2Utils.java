/*
 * Builds the list of widget entries described by the w2_config XML resource, using the context
 * held by the scene manager singleton. For each element it reads name, type, icon, label-resource
 * and class attributes, loads the icon from assets, and resolves a display label. Elements lacking
 * a name or type are skipped. The loop ends by an exception, which returns the entries gathered so
 * far; a null context or an earlier failure yields null.
 */
package com.welrerio.homeani;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.homeani.shortcut.Widget2ItemInfo;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Widget2Utils {
	private static final String TAG = "Widget2ItemInfoUtils";
	public static ArrayList<Widget2ItemInfo> getW2List(){
		ArrayList<Widget2ItemInfo> mList = new ArrayList<Widget2ItemInfo>();
		try{
			Context context = SESceneManager.getInstance().getContext();
			if(context != null){
				XmlPullParser parser = context.getResources().getXml(R.xml.w2_config);
				XmlUtils.beginDocument(parser, "configs");
				// Reads elements until the parser fails at the end of the document
				while(true){
					try {
						XmlUtils.nextElement(parser);
						String name = parser.getAttributeValue(null,
								Widget2ItemInfo.W2_NAME);
						String type = parser.getAttributeValue(null,
								Widget2ItemInfo.W2_TYPE);
						String iconName = parser.getAttributeValue(null,
								Widget2ItemInfo.W2_ICON);
						String label_res = parser.getAttributeValue(null,
								Widget2ItemInfo.W2_DISPLAYNAMERES);
						String bindClassName = parser.getAttributeValue(null,
								Widget2ItemInfo.W2_CLASSNAME);
						// Skipped elements do not end the loop; parsing continues with the next
						// element.
						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type))
							continue;
						if (mList == null) {
							mList = new ArrayList<Widget2ItemInfo>();
						}

						// A missing or unreadable asset, including a null iconName, leaves the
						// icon null but still keeps the entry.
						Drawable iconBitmp = null;
						try {
							InputStream in = context.getResources().getAssets().open(iconName);
							iconBitmp = Drawable.createFromStream(in, null);
							in.close();
						} catch (Exception e) {
						}

						String label = null;
						// label_res is a string resource name, not an id; getIdentifier returns 0
						// when no such name exists, so the label falls back to name.
						if (TextUtils.isEmpty(label_res)) {
							label = name;
						} else {
							int id = context.getResources().getIdentifier(
									label_res, "string",
									context.getPackageName());
							if (id != 0) {
								label = context.getResources().getString(id);
							} else {
								label = name;
							}
						}

						mList.add(new Widget2ItemInfo(context, name, type,
								label, iconBitmp, bindClassName));
					} catch (Exception e) {
						// An exception anywhere in one element's handling, not only at document
						// end, stops parsing and returns the partial list.
						return mList;
					}
				}
			}
			// Reached only when the context is null.
			mList = null;
		}catch(Exception e){
		}
		
		return mList;
		
	}
}
