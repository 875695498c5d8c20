/*
 * Holds the attributes of one resource entry read from an XML descriptor: name, type, count, path,
 * one preview image and a preview list. Each field has a plain getter and setter.
 */
package com.welrerio.homeani.market;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class ResourcesInfo {

	private static final String ATTR_NAME = "name";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_NUMBER = "number";
	private static final String ATTR_PATH = "path";
	private static final String ATTR_PREVIEW = "preview";
	private static final String ATTR_PREVIEW_List = "previewList";

	private String mName;
	private String mType;
	private int mNumber;
	private String mPath;
	private String mPreviewImage;
	private String mPreviewImages;
	
	/**
	 * Reads the current start tag's attributes with no namespace, so it must be called while the
	 * parser sits on that tag. Missing attributes stay null, and a missing or empty number stays
	 * 0. A non-numeric number throws NumberFormatException.
	 */
	public static ResourcesInfo CreateFromXml(XmlPullParser parser) {
		ResourcesInfo resources = new ResourcesInfo();
		resources.mName = parser.getAttributeValue(null, ATTR_NAME);
		resources.mType = parser.getAttributeValue(null, ATTR_TYPE);
		String number = parser.getAttributeValue(null, ATTR_NUMBER);
		if (!TextUtils.isEmpty(number)) {
			resources.mNumber = Integer.parseInt(number);
		}
		resources.mPath = parser.getAttributeValue(null, ATTR_PATH);
		resources.mPreviewImage = parser.getAttributeValue(null, ATTR_PREVIEW);
		// Kept as the raw attribute text; nothing here splits it into separate images.
		resources.mPreviewImages = parser.getAttributeValue(null, ATTR_PREVIEW_List);
		return resources;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public int getNumber() {
		return mNumber;
	}

	public void setNumber(int mNumber) {
		this.mNumber = mNumber;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String mPath) {
		this.mPath = mPath;
	}

	public String getPreViewImage() {
		return mPreviewImage;
	}

	public void setPreViewImage(String image) {
		this.mPreviewImage = image;
	}
	public String getPreviewImages() {
		return mPreviewImages;
	}

	public void setPreViewImages(String images) {
		this.mPreviewImages = images;
	}

}
