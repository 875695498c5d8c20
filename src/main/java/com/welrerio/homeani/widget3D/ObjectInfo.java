package com.welrerio.homeani.widget3D;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.event.SECommand;
import com.welrerio.homeani.main.ModelInfo;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.scene.ModelObjectsManager;
import com.welrerio.homeani.scene.SESceneManager;

import java.net.URISyntaxException;

import org.xmlpull.v1.XmlPullParser;

/**
 * The record of one scene object: its row in object_info and, in mObjectSlot, its row in vessel
 * (which vessel holds it and where). mID is the object_info _id; the objects a vessel holds have
 * that id as their vesselID, and the scene's root has vesselID -1.
 *
 * The database methods work at once on the calling thread (the GL thread, the loader thread or a
 * dialog's thread), so mID is set when saveToDB() returns.
 */
public class ObjectInfo {
    private static final String TAG = "ObjectInfo";
    private static final String TABLE_OBJECTS = "object_info";
    private static final String TABLE_VESSEL = "vessel";

    public int mID;
    public String mName;
    public String mType;
    public String mSceneName;
    public String mClassName;
    public ComponentName mComponentName;
    public int mSlotType;
    /** Index of the engine object (name, index) in its scene. */
    public int mIndex;
    /** True for objects that are instances of a 3D model (mModelInfo). */
    public boolean mIsNativeObject;
    public int mAppWidgetId = -1;
    /** A shortcut's intent uri; the image frame keeps its picture's file name here. */
    public String mShortcutUrl;
    public Bitmap mShortcutIcon;
    public String mCustomLabel;
    public ModelInfo mModelInfo;
    public ObjectInfo.ObjectSlot mObjectSlot = new ObjectSlot();

    /**
     * In objects_config a child names its vessel by name and index (vesselName, vesselIndex);
     * saveToDB(db) turns that into the vessel's _id, which exists as the file lists vessels
     * before what they hold.
     */
    private String mVesselName;
    private int mVesselIndex;

    /**
     * Reads a config element of objects_config. Its attributes are the object_info columns (name,
     * type, sceneName, className, componentName as "package/class", slotType, isNativeObj,
     * widgetId, objectIndex, shortcutUri, customLabel) and the vessel columns (vesselID, slot_Index,
     * slot_StartX, slot_StartY, slot_SpanX, slot_SpanY), with vesselName and vesselIndex in place
     * of a vesselID.
     */
    public static ObjectInfo CreateFromXml(XmlPullParser parser) {
        ObjectInfo info = new ObjectInfo();
        info.mName = parser.getAttributeValue(null, "name");
        info.mType = parser.getAttributeValue(null, "type");
        info.mSceneName = parser.getAttributeValue(null, "sceneName");
        info.mClassName = parser.getAttributeValue(null, "className");
        String componentName = parser.getAttributeValue(null, "componentName");
        if (!TextUtils.isEmpty(componentName)) {
            info.mComponentName = ComponentName.unflattenFromString(componentName);
        }
        info.mSlotType = intAttribute(parser, "slotType", 0);
        String isNative = parser.getAttributeValue(null, "isNativeObj");
        info.mIsNativeObject = "true".equals(isNative) || "1".equals(isNative);
        info.mAppWidgetId = intAttribute(parser, "widgetId", -1);
        info.mIndex = intAttribute(parser, "objectIndex", 0);
        info.mShortcutUrl = parser.getAttributeValue(null, "shortcutUri");
        info.mCustomLabel = parser.getAttributeValue(null, "customLabel");

        ObjectSlot slot = info.mObjectSlot;
        slot.mVesselID = intAttribute(parser, "vesselID", 0);
        info.mVesselName = parser.getAttributeValue(null, "vesselName");
        info.mVesselIndex = intAttribute(parser, "vesselIndex", 0);
        slot.mSlotIndex = intAttribute(parser, "slot_Index", 0);
        slot.mStartX = intAttribute(parser, "slot_StartX", 0);
        slot.mStartY = intAttribute(parser, "slot_StartY", 0);
        slot.mSpanX = intAttribute(parser, "slot_SpanX", 0);
        slot.mSpanY = intAttribute(parser, "slot_SpanY", 0);
        return info;
    }

    private static int intAttribute(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    /**
     * Reads a row of ProviderUtils.ObjectInfoColumns.OBJECT_LEFT_JOIN_ALL. A model object gets its
     * ModelInfo from the scene's loaded models.
     */
    public static ObjectInfo CreateFromDB(Cursor cursor) {
        ObjectInfo info = new ObjectInfo();
        info.mID = getInt(cursor, "_id", 0);
        info.mName = getString(cursor, "name");
        info.mType = getString(cursor, "type");
        info.mSceneName = getString(cursor, "sceneName");
        info.mClassName = getString(cursor, "className");
        String componentName = getString(cursor, "componentName");
        if (!TextUtils.isEmpty(componentName)) {
            info.mComponentName = ComponentName.unflattenFromString(componentName);
        }
        info.mSlotType = getInt(cursor, "slotType", 0);
        info.mIsNativeObject = getInt(cursor, "isNativeObj", 0) != 0;
        info.mAppWidgetId = getInt(cursor, "widgetId", -1);
        info.mIndex = getInt(cursor, "objectIndex", 0);
        info.mShortcutUrl = getString(cursor, "shortcutUri");
        info.mCustomLabel = getString(cursor, "customLabel");
        info.mShortcutIcon = decodeIcon(getBlob(cursor, "shortcutIcon"));

        ObjectSlot slot = info.mObjectSlot;
        slot.mVesselID = getInt(cursor, "vesselID", 0);
        slot.mSlotIndex = getInt(cursor, "slot_Index", 0);
        slot.mStartX = getInt(cursor, "slot_StartX", 0);
        slot.mStartY = getInt(cursor, "slot_StartY", 0);
        slot.mSpanX = getInt(cursor, "slot_SpanX", 0);
        slot.mSpanY = getInt(cursor, "slot_SpanY", 0);

        if (info.mIsNativeObject) {
            ModelObjectsManager models = SESceneManager.getInstance().getModelObjectsManager();
            if (models != null) {
                info.mModelInfo = models.findModelInfo(info.mName);
            }
        }
        return info;
    }

    private static int getInt(Cursor cursor, String column, int defaultValue) {
        int i = cursor.getColumnIndex(column);
        return i < 0 || cursor.isNull(i) ? defaultValue : cursor.getInt(i);
    }

    private static String getString(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return i < 0 ? null : cursor.getString(i);
    }

    private static byte[] getBlob(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return i < 0 || cursor.isNull(i) ? null : cursor.getBlob(i);
    }

    private static Bitmap decodeIcon(byte[] data) {
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Takes a model's description: the object becomes an instance of that model.
     */
    public void setModelInfo(ModelInfo modelInfo) {
        mModelInfo = modelInfo;
        mName = modelInfo.mName;
        mType = modelInfo.mType;
        mClassName = modelInfo.mClassName;
        mSceneName = modelInfo.mSceneName;
        mSlotType = modelInfo.mSlotType;
        mObjectSlot.mSpanX = modelInfo.mSpanX;
        mObjectSlot.mSpanY = modelInfo.mSpanY;
        mIsNativeObject = true;
    }

    /** The component the binding dialog starts from (the bound app); may be null. */
    public ComponentName getCategoryComponentName() {
        return mComponentName;
    }

    /**
     * What a click starts: the stored shortcut intent, else the bound app's launcher intent;
     * null when the object has neither.
     */
    public Intent getIntent() {
        if (!TextUtils.isEmpty(mShortcutUrl)) {
            try {
                return Intent.parseUri(mShortcutUrl, 0);
            } catch (URISyntaxException e) {
                HLog.e(TAG, "bad shortcut uri " + mShortcutUrl, e);
            }
        }
        if (mComponentName == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(mComponentName);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /** The installed activity of mComponentName, or null when it is gone. */
    public ResolveInfo getResolveInfo() {
        return SEHomeUtils.findResolveInfoByComponent(getContext(), mComponentName);
    }

    public int getSlotIndex() {
        return mObjectSlot.mSlotIndex;
    }

    private static Context getContext() {
        return SESceneManager.getInstance().getContext();
    }

    private static SQLiteDatabase getDatabase() {
        return SESceneManager.getWritableDatabases();
    }

    /** Inserts the object and its slot, and sets mID. */
    public void saveToDB() {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            saveToDB(db);
        }
    }

    /**
     * Inserts the object, then runs finish on the GL thread, where the caller adds the object to
     * the scene.
     */
    public void saveToDB(final Runnable finish) {
        saveToDB();
        if (finish != null) {
            new SECommand(SESceneManager.getInstance().getCurrentScene()) {
                @Override
                public void run() {
                    finish.run();
                }
            }.execute();
        }
    }

    /** Inserts the object_info row and the vessel row into db, and sets mID. */
    public void saveToDB(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (mVesselName != null) {
                Cursor cursor = db.query(TABLE_OBJECTS, new String[] { "_id" },
                        "name=? AND objectIndex=? AND sceneName=?",
                        new String[] { mVesselName, String.valueOf(mVesselIndex), mSceneName }, null, null, null);
                if (cursor.moveToFirst()) {
                    mObjectSlot.mVesselID = cursor.getInt(0);
                } else {
                    HLog.e2(TAG, mName + ": no vessel " + mVesselName + " " + mVesselIndex);
                }
                cursor.close();
            }
            ContentValues values = new ContentValues();
            values.put("name", mName);
            values.put("type", mType);
            values.put("sceneName", mSceneName);
            values.put("componentName", mComponentName == null ? null : mComponentName.flattenToString());
            values.put("slotType", mSlotType);
            values.put("className", mClassName);
            if (mShortcutIcon != null) {
                SEHomeUtils.writeBitmap(values, mShortcutIcon);
            }
            values.put("shortcutUri", mShortcutUrl);
            values.put("isNativeObj", mIsNativeObject ? 1 : 0);
            values.put("widgetId", mAppWidgetId);
            values.put("objectIndex", mIndex);
            values.put("customLabel", mCustomLabel);
            mID = (int) db.insert(TABLE_OBJECTS, null, values);

            ContentValues slot = mObjectSlot.toValues();
            slot.put("objectID", mID);
            db.insert(TABLE_VESSEL, null, slot);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the object's row; the objects_cleanup_delete trigger deletes its vessel row. */
    public void releaseDB() {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.delete(TABLE_OBJECTS, "_id=?", new String[] { String.valueOf(mID) });
        }
    }

    /** Stores mObjectSlot (vessel and place) as the object's vessel row. */
    public void updateSlotDB() {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.update(TABLE_VESSEL, mObjectSlot.toValues(), "objectID=?", new String[] { String.valueOf(mID) });
        }
    }

    private void updateObjectRow(ContentValues values) {
        SQLiteDatabase db = getDatabase();
        if (db != null) {
            db.update(TABLE_OBJECTS, values, "_id=?", new String[] { String.valueOf(mID) });
        }
    }

    public void updateComponentName(ComponentName componentName) {
        mComponentName = componentName;
        ContentValues values = new ContentValues();
        values.put("componentName", componentName == null ? null : componentName.flattenToString());
        updateObjectRow(values);
    }

    /** Stores a new icon and label chosen in the option dialog. */
    public void updateDisplayInfoToDB(Bitmap icon, String label) {
        mShortcutIcon = icon;
        mCustomLabel = label;
        ContentValues values = new ContentValues();
        SEHomeUtils.writeBitmap(values, icon);
        values.put("customLabel", label);
        updateObjectRow(values);
    }

    /**
     * Stores a new target chosen in the option dialog: the component, the shortcut intent and the
     * icon and label of the new target that the dialog put into this info.
     */
    public void updateDisplayInfoWithCpNameToDB(ComponentName componentName) {
        mComponentName = componentName;
        ContentValues values = new ContentValues();
        values.put("componentName", componentName == null ? null : componentName.flattenToString());
        values.put("shortcutUri", mShortcutUrl);
        SEHomeUtils.writeBitmap(values, mShortcutIcon);
        values.put("customLabel", mCustomLabel);
        updateObjectRow(values);
    }

    public void updateIconUrlToDB(String iconUrl) {
        mShortcutUrl = iconUrl;
        ContentValues values = new ContentValues();
        values.put("shortcutUri", iconUrl);
        updateObjectRow(values);
    }

    /** Drops the stored icon, so the bound app's own icon shows again. */
    public void removeIconFromDB() {
        ContentValues values = new ContentValues();
        values.putNull("shortcutIcon");
        updateObjectRow(values);
    }

    /** The icon stored with the object's row, or null when it has none. */
    public Drawable getCustomImageFromDB() {
        SQLiteDatabase db = getDatabase();
        if (db == null) {
            return null;
        }
        Bitmap icon = null;
        Cursor cursor = db.query(TABLE_OBJECTS, new String[] { "shortcutIcon" }, "_id=?",
                new String[] { String.valueOf(mID) }, null, null, null);
        if (cursor.moveToFirst()) {
            icon = decodeIcon(getBlob(cursor, "shortcutIcon"));
        }
        cursor.close();
        return icon == null ? null : new BitmapDrawable(getContext().getResources(), icon);
    }

    /**
     * Where an object sits: in the vessel whose _id is mVesselID, at mSlotIndex (a wall of the
     * house, a place on the desk) and, on a wall, in the cells mStartX, mStartY, mSpanX x mSpanY.
     */
    public static class ObjectSlot {
        public int mVesselID;
        public int mSlotIndex;
        public int mStartX;
        public int mStartY;
        public int mSpanX;
        public int mSpanY;

        public void set(ObjectInfo.ObjectSlot other) {
            mVesselID = other.mVesselID;
            mSlotIndex = other.mSlotIndex;
            mStartX = other.mStartX;
            mStartY = other.mStartY;
            mSpanX = other.mSpanX;
            mSpanY = other.mSpanY;
        }

        @Override
        public ObjectInfo.ObjectSlot clone() {
            ObjectSlot slot = new ObjectSlot();
            slot.set(this);
            return slot;
        }

        /** Two slots are equal when they name the same place in the same vessel. */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ObjectSlot)) {
                return false;
            }
            ObjectSlot s = (ObjectSlot) o;
            return mVesselID == s.mVesselID && mSlotIndex == s.mSlotIndex && mStartX == s.mStartX
                    && mStartY == s.mStartY && mSpanX == s.mSpanX && mSpanY == s.mSpanY;
        }

        @Override
        public int hashCode() {
            int h = mVesselID;
            h = 31 * h + mSlotIndex;
            h = 31 * h + mStartX;
            h = 31 * h + mStartY;
            h = 31 * h + mSpanX;
            return 31 * h + mSpanY;
        }

        private ContentValues toValues() {
            ContentValues values = new ContentValues();
            values.put("vesselID", mVesselID);
            values.put("slot_Index", mSlotIndex);
            values.put("slot_StartX", mStartX);
            values.put("slot_StartY", mStartY);
            values.put("slot_SpanX", mSpanX);
            values.put("slot_SpanY", mSpanY);
            return values;
        }
    }
}
