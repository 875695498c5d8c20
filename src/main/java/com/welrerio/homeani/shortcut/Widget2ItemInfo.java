/*
 * Holds the name, type, display name, icon and class name of one item, with its item type fixed at
 * 3. It does not extend ItemInfo, so `super()` reaches Object. getObjectInfo lazily builds an
 * ObjectInfo from the name and class name.
 */
package com.welrerio.homeani.shortcut;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.welrerio.homeani.widget3D.ObjectInfo;

public class Widget2ItemInfo{
    
    private static String TAG = "ItemInfo";
    
    /**
     * String keys that match the name, type, icon, display name and class name fields below.
     */
    public static String W2_NAME="name";
    public static String W2_TYPE="type";
    public static String W2_ICON="icon";
    public static String W2_DISPLAYNAMERES="displayNameRes";
    public static String W2_CLASSNAME="className";
    
    private Context mContext= null;
    
    
    public String mName = null;
    public String mType = null;
    public Drawable mIcon = null;
    public String mDisplayName = null;
    public String mClassName = null;
    
    /**
     * Item type 3 marks this kind of entry, where WidgetItemInfo uses 2.
     */
    public int mItemType = 3;
    
    public ObjectInfo mObjectInfo = null;

    @Override
    public boolean equals(Object o) {
        return false;
    }

    public boolean equals(ItemInfo o){
        return false;
    }

    public Widget2ItemInfo(Context context, String name, String type, String displayname, Drawable icon, String classname)
    {
        super();
        
        mContext = context;
        
        mName = name;
        mType = type;
        mIcon = icon;
        mDisplayName = displayname;
        mClassName = classname;
        
        mItemType = 3;
    }
    
    public ObjectInfo getObjectInfo()
    {
        // The ObjectInfo is built once, on the first call, and then cached, so later changes to
        // mName or mClassName do not reach it.
        if(mObjectInfo == null){
            mObjectInfo= new ObjectInfo();
            mObjectInfo.mName = mName;
            mObjectInfo.mClassName = mClassName;
        }
        
        return mObjectInfo;
    }
}
