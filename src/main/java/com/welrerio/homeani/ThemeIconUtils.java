/*
 * Finds theme icon files on disk and decodes or writes bitmaps. The static block runs on class
 * load: it takes the app's files directory from SESceneManager's context, appends "themes", and
 * creates that folder if missing, so SESceneManager must already hold a context.
 * getCurrentThemeIconsPath lists the PNG files under themes/theme/icons for SingleSelectDialog,
 * which decodes them with getPrimitiveBitmap.
 */
package com.welrerio.homeani;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.welrerio.homeani.scene.SESceneManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ThemeIconUtils {
	private static final String TAG = "ThemeIconUtils";

	public static final String THEME_ICONS_ZIP = "icons.zip";
	public static final String THEME_ICONS_DIR = "icons";

	private static final String THEMES_DIR_NAME = "themes";
	private static String THEME_DIR_FULLPATH = null;
	private static final String[] THEME_ICON_SUFFIXES = {"png"};

	static {
		final File filesDir = SESceneManager.getInstance().getContext().getFilesDir();
		THEME_DIR_FULLPATH = filesDir.getPath();
		THEME_DIR_FULLPATH += "/" + THEMES_DIR_NAME;
		File themesDir = new File(THEME_DIR_FULLPATH);
		if(!themesDir.exists()) {
			themesDir.mkdirs();
		}
	}

	public static Bitmap getPrimitiveBitmap(Context context, String filePath) {
		// Null context or path gives null; BitmapFactory.decodeFile also returns null when the
		// file cannot be decoded.
		if (filePath != null && context != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Tags the bitmap with DENSITY_HIGH (240), so drawables built from it size by that
			// density. For example, a 72 px icon shows as 48 dp.
			opts.inDensity = DisplayMetrics.DENSITY_HIGH;
			return BitmapFactory.decodeFile(filePath, opts);
		} else {
			return null;
		}
	}

	/**
	 * Creates or overwrites the file as PNG, where the quality value 100 is ignored because PNG is
	 * lossless. Errors are printed and swallowed, so the caller cannot tell that a write failed.
	 */
	public static void writeToFile(Bitmap bitmap, String fileName) {
		if (bitmap == null) {
			return;
		}
		File f = new File(fileName);
		FileOutputStream fos = null;
		try {
			f.createNewFile();
			fos = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * The folder name is fixed as "theme", so the result never depends on context.
	 */
	public static ArrayList<String> getCurrentThemeIconsPath(Context context) {
		final String ctheme = "theme";
		return getCurrentThemeIconsPath(ctheme);
	}

	private static ArrayList<String> getCurrentThemeIconsPath(String themeName) {
		ArrayList<String> al = null;
		if(themeName == null || themeName.equals("")) {
			return al;
		}

		try {
			File f = new File(THEME_DIR_FULLPATH + "/" + themeName + "/" + THEME_ICONS_DIR);
			// If the folder is missing, listFiles returns null and the loop throws; the catch then
			// returns what was collected, here null.
			File[] files = f.listFiles();
			for(int i = 0; i < files.length; i++) {
				File file = files[i];
				String name = file.getName();
				if(isImageType(name)) {
					// The list is created only when the first PNG is found, so a folder without
					// PNGs yields null rather than an empty list.
					if(al == null) {
						al = new ArrayList<String>();
					}
					al.add(file.getPath());
				}
			}
		} catch(Exception e) {
		}

		return al;
	}

	/**
	 * Compares the text after the last dot, case-sensitively: "a.png" matches, while "a.PNG",
	 * "a.png.bak" and "a" do not.
	 */
	private static boolean isImageType(String name) {
		boolean ret = false;
		if(name == null || name.equals("")) {
			return ret;
		}

		for(int i = 0; i < THEME_ICON_SUFFIXES.length; i++) {
			int index = name.lastIndexOf('.');
			if(index >= 0) {
				String suffix = name.substring(index + 1);
				if(suffix != null && !suffix.equals("")) {
					if(suffix.equals(THEME_ICON_SUFFIXES[i])) {
						ret = true;
						break;
					}
				}
			}
		}

		return ret;
	}
}
