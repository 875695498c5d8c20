/*
 * Creates, seeds and migrates the SQLite database behind the 3D home screen. onCreate builds the
 * scene, camera, object, vessel, model, image, theme, app-drawer and ignore-task tables and three
 * delete triggers, then fills them from asset XML files, an XML resource and ThemeUtils. onUpgrade
 * falls through a chain of one-step migrations from the stored version up to 20, then reseeds
 * either only missing models or the whole default set, depending on whether object_info has rows.
 * onDowngrade drops the listed tables and runs onCreate again. One shared instance is handed out
 * by getInstance, and it keeps the context for asset, resource and theme access.
 */
package com.welrerio.homeani.main;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.XmlUtils;
import com.welrerio.homeani.market.ThemeUtils;
import com.welrerio.homeani.scene.SESceneInfo;
import com.welrerio.homeani.widget3D.ObjectInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SEHomeDataBaseHelper extends SQLiteOpenHelper {
	private static final String TAG = SEHomeDataBaseHelper.class.getSimpleName();
	/**
	 * Shared instance created on the first getInstance call and reused afterwards.
	 */
	private static SEHomeDataBaseHelper mSEHomeDataBaseHelper;
	private static final String EVENTS_CLEANUP_TRIGGER_SQL_MODELS = "DELETE FROM image_info WHERE _id=old._id;";
	private static final String EVENTS_CLEANUP_TRIGGER_SQL_SCENES = "DELETE FROM camrea_info WHERE _id= old._id;";
	private static final String EVENTS_CLEANUP_TRIGGER_SQL_OBJECTS = "DELETE FROM vessel WHERE objectID=old._id;";

	/**
	 * Maps a model name to the asset path of its config. loadModelInfo compares the key with
	 * model_info.name when it checks for existing rows, and turns each path into one model_info
	 * insert. HashMap iteration order is unspecified, so the insert order is not fixed.
	 */
	private static HashMap<String, String> MODEL_XMLS = new HashMap<String, String>();
	static {
		MODEL_XMLS.put("group_clock",          "base/clock/models_config.xml");
		MODEL_XMLS.put("desk",                 "base/desk/models_config.xml");
		MODEL_XMLS.put("group_dockbox",        "base/dockbox/models_config.xml");
		MODEL_XMLS.put("woodfolderclose",      "base/woodfolderclose/models_config.xml");
		MODEL_XMLS.put("woodfolderopen",       "base/woodfolderopen/models_config.xml");
		MODEL_XMLS.put("imageframe",            "base/imageframe/models_config.xml");
        MODEL_XMLS.put("tv",                    "base/tv/models_config.xml");
	}

	/**
	 * Only the values (asset paths) are read, by loadSceneInfo; the keys are not used there.
	 */
	private static HashMap<String, String> SCENE_XMLS = new HashMap<String, String>();
	static {
		SCENE_XMLS.put("home8", "base/scene_config_files/octa_scene.xml");
	}

	private Context mContext;
	/**
	 * Database file "3DHome.db" at version 20. SQLiteOpenHelper compares this number with the
	 * stored one to choose onCreate, onUpgrade or onDowngrade, so raising it needs a matching new
	 * case in onUpgrade.
	 */
	private SEHomeDataBaseHelper(Context context) {
		super(context, "3DHome.db", null, 20);
		mContext = context;
	}

	/**
	 * Only the context passed on the first call is kept; later calls return the existing instance
	 * and ignore their argument.
	 */
	public static SEHomeDataBaseHelper getInstance(Context context){
		if (mSEHomeDataBaseHelper == null) {
			mSEHomeDataBaseHelper = new SEHomeDataBaseHelper(context);
		}
		return mSEHomeDataBaseHelper;
	}

	/**
	 * Called by SQLiteOpenHelper only when the database file does not yet exist. Tables are
	 * created before the triggers that are declared on them, and all tables exist before any
	 * seeding runs.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Create scene info table.
		db.execSQL("CREATE TABLE scene_info ("
				+ "_id"              + " INTEGER PRIMARY KEY,"
				+ "className"        + " TEXT NOT NULL,"
				+ "sceneName"        + " TEXT NOT NULL,"
				+ "wall_num"         + " INTEGER NOT NULL DEFAULT 12,"
				+ "wall_spanX"       + " INTEGER NOT NULL DEFAULT 4,"
				+ "wall_spanY"       + " INTEGER NOT NULL DEFAULT 4,"
				+ "wall_sizeX"       + " FLOAT,"
				+ "wall_sizeY"       + " FLOAT,"
				+ "wall_height"      + " FLOAT NOT NULL DEFAULT 50,"
				+ "wall_radius"      + " FLOAT NOT NULL DEFAULT 1000,"
				+ "sky_radius"       + " FLOAT NOT NULL DEFAULT 750,"
				+ "desk_height"      + " FLOAT NOT NULL DEFAULT 100,"
				+ "desk_radius"      + " FLOAT NOT NULL DEFAULT 140,"
				+ "desk_num"         + " INTEGER NOT NULL DEFAULT 6,"
				+ "wall_angle"         + " FLOAT NOT NULL DEFAULT 0"
				+ ");");

		//Create camere info table.
		db.execSQL("CREATE TABLE camrea_info ("
				+ "camera_id"     + " INTEGER PRIMARY KEY,"
				+ "_id"           + " INTEGER,"
				+ "fov"           + " FLOAT NOT NULL DEFAULT 60,"
				+ "near"          + " FLOAT NOT NULL DEFAULT 1,"
				+ "far"           + " FLOAT NOT NULL DEFAULT 2000,"
				+ "location"      + " TEXT NOT NULL,"
				+ "zaxis"         + " TEXT NOT NULL,"
				+ "up"            + " TEXT NOT NULL"
				+ ");");

		//Create object info table.
		db.execSQL("CREATE TABLE object_info ("
				+ "_id"            + " INTEGER PRIMARY KEY,"
				+ "name"           + " TEXT NOT NULL,"
				+ "type"           + " TEXT,"
				+ "shaderType"     + " INTEGER NOT NULL DEFAULT 0,"
				+ "sceneName"      + " TEXT,"
				+ "componentName"  + " TEXT,"
				+ "slotType"       + " INTEGER NOT NULL DEFAULT 0,"
				+ "className"      + " TEXT,"
				+ "shortcutIcon"   + " BLOB,"
				+ "shortcutUri"    + " TEXT,"
				+ "isNativeObj"    + " INTEGER NOT NULL DEFAULT 0,"
				+ "widgetId"       + " INTEGER NOT NULL DEFAULT -1,"
				+ "objectIndex"    + " INTEGER NOT NULL DEFAULT 0,"
				+ "customLabel"    + " TEXT"
				+ ");");

		//Create vessel table.
		db.execSQL("CREATE TABLE vessel ("
				+ "vesselID"        + " INTEGER,"
				+ "objectID"        + " INTEGER,"
				+ "slot_Index"      + " INTEGER NOT NULL DEFAULT 0,"
				+ "slot_StartX"     + " INTEGER NOT NULL DEFAULT 0,"
				+ "slot_StartY"     + " INTEGER NOT NULL DEFAULT 0,"
				+ "slot_SpanX"      + " INTEGER NOT NULL DEFAULT 0,"
				+ "slot_SpanY"      + " INTEGER NOT NULL DEFAULT 0"
				+ ");");

		//Create model info table.
		createTableModelInfo(db);

		//Create image info table.
		db.execSQL("CREATE TABLE image_info ("
				+ "image_id"      + " INTEGER PRIMARY KEY,"
				+ "_id"           + " INTEGER,"
				+ "themeName"     + " TEXT,"
				+ "imageName"     + " TEXT,"
				+ "imagePath"     + " TEXT,"
				+ "imageNewPath"  + " TEXT"
				+ ");");

		//Create triggers.
		db.execSQL("CREATE TRIGGER objects_cleanup_delete DELETE ON object_info BEGIN "
				+ "DELETE FROM vessel WHERE objectID=old._id;"
				+ "END");

		// camrea_info._id holds the owning scene's id (camera_id is its own key), so deleting a
		// scene also removes its camera rows.
		db.execSQL("CREATE TRIGGER scenes_cleanup_delete DELETE ON scene_info BEGIN "
				+ "DELETE FROM camrea_info WHERE _id= old._id;"
				+ "END");

		// image_info._id holds the owning model's id. Migration steps below that delete a
		// model_info row therefore also drop that model's images, before loadModelInfo inserts
		// fresh ones.
		db.execSQL("CREATE TRIGGER models_cleanup_delete DELETE ON model_info BEGIN "
				+ "DELETE FROM image_info WHERE _id=old._id;"
				+ "END");

		// This call uses the private overload, which seeds scenes, then models without the
		// duplicate check, then objects.
		createTableTheme(db);
		loadDefaultData(db);
		createAppsDrawer(db);
		createIgnoreTasks(db);
		// Theme data is handled last, through ThemeUtils with the stored context rather than this
		// db handle.
		loadDefaultThemeData();
	}
	/**
	 * Holds the full current column set. A fresh database gets here the columns that upgrade steps
	 * 2 and 13 add with ALTER, so a column added in a new step must also be added here.
	 */
	public void createTableModelInfo(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE model_info ("
				+ "_id"            + " INTEGER PRIMARY KEY,"
				+ "name"           + " TEXT NOT NULL,"
				+ "componentName"  + " TEXT,"
				+ "type"           + " TEXT NOT NULL,"
				+ "sceneFile"      + " TEXT,"
				+ "basedataFile"   + " TEXT,"
				+ "assetsPath"     + " TEXT,"
				+ "className"      + " TEXT,"
				+ "sceneName"      + " TEXT,"
				+ "keyWords"       + " TEXT,"
				+ "childNames"     + " TEXT,"
				+ "slotType"       + " INTEGER NOT NULL DEFAULT 0,"
				+ "plug_in"        + " INTEGER NOT NULL DEFAULT 0,"
				+ "version_name"   + " TEXT,"
				+ "version_code" + " INTEGER,"
				+ "product_id"      + " TEXT,"
				+ "spanX"         + " INTEGER NOT NULL DEFAULT 0,"
				+ "spanY"         + " INTEGER NOT NULL DEFAULT 0,"
				+ "modelSizeX"         + " FLOAT NOT NULL DEFAULT -1,"
				+ "modelSizeY"         + " FLOAT NOT NULL DEFAULT -1,"
				+ "compensationTrans"         + " TEXT"
				+ ");");
	}

	//Create theme table.
	public void createTableTheme(SQLiteDatabase db) {
		// name is UNIQUE, so a second plain insert with the same theme name fails.
		db.execSQL("CREATE TABLE theme ("
				+ "_id"           + " INTEGER PRIMARY KEY,"
				+ "name"          + " TEXT NOT NULL,"
				+ "file_path"     + " TEXT,"
				+ "type"          + " INTEGER DEFAULT 0,"
				+ "is_apply"      + " INTEGER DEFAULT 0,"
				+ "config"        + " TEXT,"
				+ "version_name"   + " TEXT,"
				+ "version_code" + " INTEGER,"
				+ "product_id"      + " TEXT,"
				+ " UNIQUE (" + "name" + ")"
				+ ");");
	}

	/**
	 * Called only from upgradeDatabaseToVersion2. onCreate never creates this table, and
	 * upgradeDatabaseToVersion20 drops it.
	 */
	public void createTablePlugIn(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE plugin ("
				+ "_id"           + " INTEGER PRIMARY KEY,"
				+ "product_id"          + " TEXT,"
				+ "name"          + " TEXT,"
				+ "version_code"          + " INTEGER,"
				+ "version_name"          + " TEXT,"
				+ "type"          + " TEXT,"
                + "is_apply"      + " INTEGER DEFAULT 0 "
				+ ");");
	}
	/**
	 * The cases have no break, so entry at oldVersion runs that step and every later one in order.
	 * For example, oldVersion 17 runs the steps to 18, 19 and 20. A version with no case, such as
	 * 20, reaches default and migrates nothing. Seeding below runs in every case.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
		case 1:
			upgradeDatabaseToVersion2(db);
		case 2:
			upgradeDatabaseToVersion3(db);
		case 3:
			upgradeDatabaseToVersion4(db);
		case 4:
			upgradeDatabaseToVersion5(db);
		case 5:
			upgradeDatabaseToVersion6(db);
		case 6:
			upgradeDatabaseToVersion7(db);
		case 7:
			// This step takes no db; it works only through ThemeUtils and mContext.
			upgradeDatabaseToVersion8();
		case 8:
			upgradeDatabaseToVersion9(db);
		case 9:
			upgradeDatabaseToVersion10(db);
		case 10:
			upgradeDatabaseToVersion11(db);
		case 11:
			upgradeDatabaseToVersion12(db);
		case 12:
			upgradeDatabaseToVersion13(db);
		case 13:
			upgradeDatabaseToVersion14(db);
		case 14:
			upgradeDatabaseToVersion15(db);
		case 15:
			upgradeDatabaseToVersion16(db);
		case 16:
			upgradeDatabaseToVersion17(db);
		case 17:
			upgradeDatabaseToVersion18(db);
		case 18:
			upgradeDatabaseToVersion19(db);
        case 19:
            upgradeDatabaseToVersion20(db);
		default:
			break;
		}
		// Runs after the chain, so it sees the migrated schema.
		loadDefaultData(db, oldVersion);
	}

	/**
	 * All user data is lost: the tables are dropped and rebuilt with default data. SQLite table
	 * names are case-insensitive, so "Vessel" drops vessel. SQLite drops a table's triggers along
	 * with it, which lets onCreate create them again.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "scene_info");
		db.execSQL("DROP TABLE IF EXISTS " + "camrea_info");
		db.execSQL("DROP TABLE IF EXISTS " + "object_info");
		db.execSQL("DROP TABLE IF EXISTS " + "model_info");
		db.execSQL("DROP TABLE IF EXISTS " + "image_info");
		db.execSQL("DROP TABLE IF EXISTS " + "file_url_info");
		db.execSQL("DROP TABLE IF EXISTS " + "theme");
		db.execSQL("DROP TABLE IF EXISTS " + "Vessel");
		db.execSQL("DROP TABLE IF EXISTS " + "plugin");
		db.execSQL("DROP TABLE IF EXISTS " + "appdrawer");
		db.execSQL("DROP TABLE IF EXISTS " + "ignore_tasks");
		onCreate(db);
	}

	/**
	 * oldVersion is not read here. If object_info has any row, only model names that are missing
	 * from model_info are inserted (check = true). If it has none, the full default set is loaded.
	 * The cursor is closed in both branches before loading starts.
	 */
	public void loadDefaultData(SQLiteDatabase db, int oldVersion) {
		String table = "object_info";
		String[] columns = {"_id"};
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				loadModelInfo(db, true);
			}
			else {
				cursor.close();
				loadDefaultData(db);
			}
		}
	}

	/**
	 * Check-free loading is meant for a database whose model_info is empty, as after onCreate.
	 */
	private void loadDefaultData(SQLiteDatabase db) {
		loadSceneInfo(db);
		loadModelInfo(db, false);
		loadObjectInfo(db);
	}

	/**
	 * Each configured scene file is parsed from assets, with a root element "scene", and saved
	 * through SESceneInfo. A parse or IO error is printed, and the loop moves on to the next
	 * entry.
	 */
	private void loadSceneInfo(SQLiteDatabase db) {
		String path;
		XmlPullParser parser;
		InputStream is;
		Iterator<Map.Entry<String, String>> iter = SCENE_XMLS.entrySet().iterator(); 
		while (iter.hasNext()) { 
			Map.Entry<String, String> entry = iter.next(); 
			path = entry.getValue(); 
			try {
				parser = Xml.newPullParser();
				is = mContext.getAssets().open(path);
				parser.setInput(is, "utf-8");
				XmlUtils.beginDocument(parser, "scene");
				SESceneInfo config = SESceneInfo.CreateFromXml(parser);
				config.saveToDB(db);
				is.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When check is true, a name that already has a model_info row is skipped. For example, after
	 * upgradeDatabaseToVersion19 deletes "tv", the "tv" entry finds no row and is reloaded from
	 * base/tv/models_config.xml, while "desk" finds its row and is skipped.
	 */
	private void loadModelInfo(SQLiteDatabase db, boolean check) {
		String name;
		String path;
		Iterator<Map.Entry<String, String>> iter = MODEL_XMLS.entrySet().iterator();

		while (iter.hasNext()) {
			boolean save = true;
			Map.Entry<String, String> entry = iter.next();
			name = entry.getKey();
			path = entry.getValue();
			if (check) {
				String table = "model_info";
				String[] columns = {"_id"};
				String selection = "name" + "='" + name + "'";
				String[] selectionArgs = null;
				String groupBy = null;
				String having = null;
				String orderBy = null;
				Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
				if (cursor != null) {
					// moveToFirst succeeds when at least one row has that name, so any count of
					// one or more prevents the insert.
					if (cursor.moveToFirst()) {
						cursor.close();
						save = false;
					}
					else {
						cursor.close();
					}
				}
			}
			if (save) {
				try {
					InputStream is = mContext.getAssets().open(path);
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(is, "utf-8");
					XmlUtils.beginDocument(parser, "config");
					ModelInfo config = ModelInfo.CreateFromXml(parser);
					config.saveToDB(db);
					is.close(); 
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads the objects_config resource. The loop saves one ObjectInfo for each consecutive
	 * "config" element, and the first element with any other name, including a null one, ends it.
	 * An error is printed and stops the remaining inserts.
	 */
	private void loadObjectInfo(SQLiteDatabase db) {
		try {
			XmlResourceParser parser = mContext.getResources().getXml(R.xml.objects_config);
			XmlUtils.beginDocument(parser, "configs");
			do {
				XmlUtils.nextElement(parser);
				String name = parser.getName();
				if ("config".equals(name)) {
					ObjectInfo config = ObjectInfo.CreateFromXml(parser);
					config.saveToDB(db);
				}
				else {
					break;
				}
			} while (true);
			parser.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the version and product columns to theme and model_info, and creates the plugin table,
	 * inside one transaction. Any Throwable is logged, not rethrown, and the transaction ends
	 * without being marked successful.
	 */
	public void upgradeDatabaseToVersion2(SQLiteDatabase db) {

		db.beginTransaction();
		try {
			// add columns to theme table
			db.execSQL("ALTER TABLE " + "theme" + " ADD " + "product_id" + " TEXT;");
			db.execSQL("ALTER TABLE " + "theme" + " ADD " + "version_code" + " INTEGER;");
			db.execSQL("ALTER TABLE " + "theme" + " ADD " + "version_name" + " TEXT;");

			// add 3 column of model_info table
			db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "product_id" + " TEXT;");
			db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "version_code" + " INTEGER;");
			db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "version_name" + " TEXT;");
			// add plug_in column of model_info table
			db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "plug_in" + " INTEGER;");
			createTablePlugIn(db);
			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			HLog.e(TAG, ex.getMessage(), ex);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * appdrawer first exists in version 3.
	 */
	public void upgradeDatabaseToVersion3(SQLiteDatabase db) {
		createAppsDrawer(db);
	}

	/**
	 * ignore_tasks first exists in version 4.
	 */
	public void upgradeDatabaseToVersion4(SQLiteDatabase db) {
		createIgnoreTasks(db);
	}

	public void upgradeDatabaseToVersion5(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL("ALTER TABLE " + "object_info" + " ADD " + "customLabel" + " TEXT");
			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			HLog.e(TAG, ex.getMessage(), ex);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Replaces the group_dockbox object and model rows in one transaction. Deleting the model row
	 * fires models_cleanup_delete, which removes its image_info rows, and deleting the object row
	 * fires objects_cleanup_delete, which removes its vessel rows. Both are then inserted again
	 * from the current configs.
	 */
	public void upgradeDatabaseToVersion6(SQLiteDatabase db) {
		String where = null;
		String table = null;
		db.beginTransaction();
		try {
			where = "name" + "='group_dockbox'";
			table = "object_info";
			db.delete(table, where, null);
			table = "model_info";
			db.delete(table, where, null);

			XmlPullParser parser = mContext.getResources().getXml(R.xml.objects_config);
			XmlUtils.beginDocument(parser, "configs");
			do {
				XmlUtils.nextElement(parser);
				String name = parser.getName();
				if ("config".equals(name)) {
					ObjectInfo config = ObjectInfo.CreateFromXml(parser);
					// Every config element is parsed, so that the parser moves past it, but only
					// the group_dockbox one is saved.
					if ("group_dockbox".equals(config.mName))
						config.saveToDB(db);
				}
				else {
					break;
				}
			} while (true);

			// This is the same asset path as the group_dockbox entry in MODEL_XMLS.
			InputStream is = mContext.getAssets().open("base/dockbox/models_config.xml");
			parser = Xml.newPullParser();
			parser.setInput(is, "utf-8");
			XmlUtils.beginDocument(parser, "config");
			ModelInfo config = ModelInfo.CreateFromXml(parser);
			config.saveToDB(db);
			is.close(); 

			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			HLog.e(TAG, ex.getMessage());
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Points the group_dockbox model at the iconbox01 scene and basedata files. For each such
	 * model it then moves its three image_info rows from the box01_basedata.cbf suffix to
	 * iconbox01_basedata.cbf.
	 */
	public void upgradeDatabaseToVersion7(SQLiteDatabase db) {
		db.beginTransaction();
		try{

			//update data from model_info, modify sceneFile,basedataFile,childNames
			String where = "name" + "='group_dockbox'";
			String table = "model_info";
			ContentValues values = new ContentValues();
			values.put("sceneFile", "iconbox01_scene.cbf");
			values.put("basedataFile", "iconbox01_basedata.cbf");
			values.put("childNames", "box01@iconbox01,box01_iconwall@iconbox01,box01_icon@iconbox01");
			db.update(table, values, where, null);

			String[] columns = {"_id"};
			// where still holds the group_dockbox name filter at this point; it is reassigned only
			// inside the loop, after the query is built.
			Cursor cursor = db.query(table, columns, where, null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					int model_id = cursor.getInt(0);

					//update image names and paths in image_info for the new basedata file
					where = "_id" + "=" + model_id + " AND " + "imageName" + "='Box01_icon.jpg@box01_basedata.cbf'";
					table = "image_info";
					ContentValues values1 = new ContentValues();
					values1.put("imageName", "box01_fhq.jpg@iconbox01_basedata.cbf");
					values1.put("imagePath", "assets/base/dockbox/box01_fhq.jpg");
					values1.put("imageNewPath", "assets/base/dockbox/box01_fhq.jpg");
					db.update(table, values1, where, null);
					where = "_id" + "=" + model_id + " AND " + "imageName" + "='box01_fhq.jpg@box01_basedata.cbf'";
					table = "image_info";
					ContentValues values2 = new ContentValues();
					values2.put("imageName", "Box01_icon.jpg@iconbox01_basedata.cbf");
					values2.put("imagePath", "assets/base/dockbox/Box01_icon.jpg");
					values2.put("imageNewPath", "assets/base/dockbox/Box01_icon.jpg");
					db.update(table, values2, where, null);
					where = "_id" + "=" + model_id + " AND " + "imageName" + "='wall03.png@box01_basedata.cbf'";
					table = "image_info";
					ContentValues values3 = new ContentValues();
					values3.put("imageName", "wall03.png@iconbox01_basedata.cbf");
					values3.put("imagePath", "assets/base/dockbox/wall03.png");
					values3.put("imageNewPath", "assets/base/dockbox/wall03.png");
					db.update(table, values3, where, null);
				}
				cursor.close();
			}
			db.setTransactionSuccessful();
		} catch (Throwable ex) {
			HLog.e(TAG, ex.getMessage());
		} finally {
			db.endTransaction();
		}

	}

	public void upgradeDatabaseToVersion8() {
		loadDefaultThemeData();
	}

	/**
	 * Shifts each group_dockbox object's objectIndex up by one, for example from 0 to 1, updating
	 * each row by its own _id.
	 */
	public void upgradeDatabaseToVersion9(SQLiteDatabase db) {
		String where = "name" + "='group_dockbox'";
		String table = "object_info";
		String[] columns = {"_id", "objectIndex"};
		Cursor cursor = db.query(table, columns, where, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int id = cursor.getInt(0);
				int index = cursor.getInt(1);
				where = "_id" + "=" + id;
				ContentValues values = new ContentValues();
				values.put("objectIndex", index + 1);
				db.update(table, values, where, null);
			}
			cursor.close();
		}
	}

	/**
	 * Clears the stored icon blob of every App or Shortcut row.
	 */
	public void upgradeDatabaseToVersion10(SQLiteDatabase db) {
		if (db != null) {
			db.execSQL("UPDATE " + "object_info" + " SET " + 
					"shortcutIcon" + " = null  where " + 
					"type" + " = \'" + "App" + "\' OR " + 
					"type" + " = \'" + "Shortcut" + "\'");
		}
	}

	/**
	 * Removing the recycle model also removes its images through models_cleanup_delete.
	 */
	public void upgradeDatabaseToVersion11(SQLiteDatabase db) {
		String table = "model_info";
		String where = "name" + "='recycle'";
		db.delete(table, where, null);
	}

	/**
	 * Dropping and recreating appdrawer discards all stored launch counts.
	 */
	public void upgradeDatabaseToVersion12(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + "appdrawer");
		createAppsDrawer(db);
	}

	/**
	 * New size columns default to -1, and only three model names then get explicit sizes. For
	 * example, woodfolderclose becomes 150 x 150 and group_picframe becomes 220 x 400.
	 */
	public void upgradeDatabaseToVersion13(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "modelSizeX" + " FLOAT NOT NULL DEFAULT -1;");
		db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "modelSizeY" + " FLOAT NOT NULL DEFAULT -1;");
		db.execSQL("ALTER TABLE " + "model_info" + " ADD " + "compensationTrans" + " TEXT;");
		ContentValues values = new ContentValues();
		values.put("modelSizeX", 150);
		values.put("modelSizeY", 150);
		String where = "name" + "='woodfolderclose'";
		db.update("model_info", values, where, null);

		ContentValues values1 = new ContentValues();
		values1.put("modelSizeX", 220);
		values1.put("modelSizeY", 220);
		where = "name" + "='group_clock'";
		db.update("model_info", values1, where, null);

		ContentValues values2 = new ContentValues();
		values2.put("modelSizeX", 220);
		values2.put("modelSizeY", 400);
		where = "name" + "='group_picframe'";
		db.update("model_info", values2, where, null);
	}

	/**
	 * group_picframe is deleted and is not re-added, because it is not a key in MODEL_XMLS.
	 * loadModelInfo then inserts imageframe if it is missing, and existing group_picframe objects
	 * are renamed to the imageframe type and class.
	 */
	public void upgradeDatabaseToVersion14(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("modelSizeX", 142);
		values.put("modelSizeY", 142);
		values.put("compensationTrans", "0,0,-32,0,0,0,1,1,1,1");
		String where = "name" + "='woodfolderclose'";
		db.update("model_info", values, where, null);

		where = "name" + "='group_picframe'";
		db.delete("model_info", where, null);
		loadModelInfo(db, true);

		ContentValues values3 = new ContentValues();
		where = "name" + "='group_picframe'";
		values3.put("name", "imageframe");
		values3.put("type", "imageframe");
		values3.put("className", "com.welrerio.homeani.widget3D.ImageFrame");
		db.update("object_info", values3, where, null);
	}

	/**
	 * Deleting group_clock and imageframe makes loadModelInfo reload both from their current asset
	 * configs. Existing clock objects then get the type "clock".
	 */
	public void upgradeDatabaseToVersion15(SQLiteDatabase db) {
		ContentValues values2 = new ContentValues();
		String where = "name" + "='group_clock'";
		db.delete("model_info", where, null);

		where = "name" + "='imageframe'";
		db.delete("model_info", where, null);
		loadModelInfo(db, true);

		where = "name" + "='group_clock'";

		ContentValues values3 = new ContentValues();
		values3.put("type", "clock");
		db.update("object_info", values3, where, null);
	}

	/**
	 * Reloads the imageframe model from its asset and removes all imageframe objects.
	 */
	public void upgradeDatabaseToVersion16(SQLiteDatabase db) {
		ContentValues values2 = new ContentValues();
		String where = "name" + "='imageframe'";
		db.delete("model_info", where, null);

		loadModelInfo(db, true);
		where = "name" + "='imageframe'";
		db.delete("object_info", where, null);
	}

	/**
	 * Same steps as version 16, so a database upgraded from 15 or below reloads imageframe once
	 * for each of these steps.
	 */
	public void upgradeDatabaseToVersion17(SQLiteDatabase db) {
		ContentValues values2 = new ContentValues();
		String where = "name" + "='imageframe'";
		db.delete("model_info", where, null);

		loadModelInfo(db, true);
		where = "name" + "='imageframe'";
		db.delete("object_info", where, null);
	}

	public void upgradeDatabaseToVersion18(SQLiteDatabase db) {
		ContentValues values2 = new ContentValues();
		String where = "name" + "='imageframe'";
		db.delete("model_info", where, null);

		loadModelInfo(db, true);
		where = "name" + "='imageframe'";
		db.delete("object_info", where, null);
	}

	/**
	 * tv is reloaded because it is a key in MODEL_XMLS, and group_tv is not, so it stays deleted.
	 * All objects with either name are then removed.
	 */
	public void upgradeDatabaseToVersion19(SQLiteDatabase db) {
		ContentValues values2 = new ContentValues();
		String where = "name" + "='tv'";
		db.delete("model_info", where, null);
		where = "name" + "='group_tv'";
		db.delete("model_info", where, null);

		loadModelInfo(db, true);
		where = "name" + "='tv'";
		db.delete("object_info", where, null);
        where = "name" + "='group_tv'";
        db.delete("object_info", where, null);
    }

    public void upgradeDatabaseToVersion20(SQLiteDatabase db) {
       db.execSQL("DROP TABLE IF EXISTS plugin");
    }

	/**
	 * componentName is UNIQUE, so each component has at most one launch-count row. There is no IF
	 * NOT EXISTS, so this fails if the table is already present; upgrade step 12 drops it first.
	 */
	public void createAppsDrawer(SQLiteDatabase db){
		db.execSQL("CREATE TABLE " + "appdrawer" + " ("
				+ "_id" + " INTEGER PRIMARY KEY,"
				+ "componentName" + " TEXT,"
				+ "launchercount" + " INTEGER DEFAULT 0,"
				+ " UNIQUE (" + "componentName" + ")"
				+ ");");
	}

	/**
	 * packageName is UNIQUE, so each package is listed at most once.
	 */
	public void createIgnoreTasks(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "ignore_tasks" + " ("
				+ "_id" + " INTEGER PRIMARY KEY,"
				+ "packageName" + " TEXT,"
				+ " UNIQUE (" + "packageName" + ")"
				+ ");");
	}
	/**
	 * Does nothing when ThemeUtils reports the default theme data as already ready, so its calls
	 * from onCreate and the version 8 step do not repeat that work.
	 */
	private void loadDefaultThemeData() {
		ThemeUtils themeUtils = new ThemeUtils(mContext);
		if (!themeUtils.isDefaultThemeDataReady()) {
			themeUtils.processDefaultThemeData();
		}
	}

}
