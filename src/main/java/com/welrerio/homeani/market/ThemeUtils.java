/*
 * Manages home-screen themes from two sources: APK packages that declare an activity for the theme
 * intent action (the app's own package among them, serving as the default theme), and ZIP packages
 * unpacked into one folder per theme id under a private "themedepo" directory. loadInstalledTheme
 * reads a theme's metadata from its ResourceManifest.xml. A plugin table reached through
 * MarketUtils records installed themes, their versions and which one is applied. Applying a theme
 * rebuilds files/themes/theme: APK themes copy an assets zip and unzip it there, while ZIP themes
 * copy the depot's .swf and icons. The current scene's wallpaper is then pointed at
 * theme/wallpaper/wallpaper.xml and the theme id is saved in settings. The install, uninstall and
 * package-change handlers keep the depot, the cached downloads and the plugin table in step with
 * each other.
 */
package com.welrerio.homeani.market;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import com.welrerio.homeani.FileUtils;
import com.welrerio.homeani.HLog;
import com.welrerio.homeani.R;
import com.welrerio.homeani.Tools;
import com.welrerio.homeani.main.SE3DHomeScene;
import com.welrerio.homeani.main.SEHomeUtils;
import com.welrerio.homeani.main.SettingsActivity;
import com.welrerio.homeani.scene.SESceneManager;
import com.welrerio.market.db.PlugInInfo;
import com.welrerio.market.utils.MarketUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * pls pay notices, there are **2** kinds of theme data sources: internal(depo) and external(sd-card).
 * Generally the external comes from theme marketplace, and the internal comes from local project from Assets.
 */
public class ThemeUtils {
    /**
     * Log tag passed to every HLog call in this class.
     */
    private static final String TAG = "ThemeUtils";

    /**
     * Id stored in settings for the built-in theme. loadInstalledTheme maps it to the app's own
     * package for the APK lookup. apply and verifyAndInsertToThemePlugin clear every apply flag in
     * the plugin table for this id instead of marking a row.
     */
    public static final String THEME_ID_DEFAULT = "com.welrerio.homeani.theme.default";

    /**
     * Written into the type column of every plugin row this class builds, whether through
     * ThemePluginInfo or the Theme overload of saveToPluginTable.
     */
    private static final String THEME_TYPE_DEFAULT = "theme";
    private static final String THEME_NAME_DEFAULT = "theme";

    /**
     * Subfolder of the app's files dir. The live theme output goes into themes/theme, and APK
     * theme zips are staged as themes/<title>.zip before being unzipped.
     */
    private static final String THEMES_DIR = "themes";
    /**
     * Subfolder holding one unpacked directory per installed ZIP theme, named by the theme id (the
     * download's product id).
     */
    private static final String THEMEDEPO_DIR = "themedepo";
    /**
     * Theme APKs are found by querying activities for this action, so a package only counts as a
     * theme if it declares it.
     */
    private static final String THEME_ACTION = "com.welrerio.homeani.theme";  // must the same
    /**
     * Asset inside an APK theme that holds its wallpaper resources; copyWallpaperRes copies it out
     * and deCompress unpacks it.
     */
    private static final String THEME_RES = "theme.zip";
    /**
     * Manifest file name. It is read from an APK's assets, or from the root of a ZIP theme's depot
     * folder.
     */
    private static final String THEME_XML = "ResourceManifest.xml";

    /**
     * Tag names the manifest parser matches. The name and description tags only set a context;
     * their text comes from a nested locale tag chosen by langTag.
     */
    private static final String XML_THEME_NAME = "name";
    private static final String XML_THEME_ID = "id";
    private static final String XML_THEME_VERSION_NAME = "versionName";
    private static final String XML_THEME_VERSION_CODE = "version";
    private static final String XML_THEME_COVER = "cover";
    /**
     * Matched with contains on the lower-cased tag, so tags such as screenshot1 and screenshot2
     * each add a preview.
     */
    private static final String XML_THEME_PREVIEW = "screenshot";
    /**
     * The text of this tag is turned into the homeapps list by Tools.getArrayListFromString.
     */
    private static final String XML_THEME_APP = "app";
    private static final String XML_THEME_AUTHOR = "authorName";
    private static final String XML_THEME_DESCRIPTION = "description";   // multiple languages
    private static final String XML_THEME_SUBCATEGORY = "subcategory";
    private static final String XML_THEME_CHARGES = "charges";

    // xyz.apk
    private static final String THEME_PKG_TYPE_TAG_APK = ".apk";
    /**
     * Package type codes returned by getPkgType and stored in Theme.pkgType. They decide how
     * resources are loaded, copied and uninstalled.
     */
    public static final int THEME_PKG_TYPE_APK = 1;

    // abc_def.zip
    private static final String THEME_PKG_TYPE_TAG_ZIP = ".zip";
    public static final int THEME_PKG_TYPE_ZIP = 2;

    /**
     * Passed to loadInstalledTheme, this code means: try the ZIP depot first, then the installed
     * APKs.
     */
    public static final int THEME_PKG_TYPE_UNKNOWN = -1;

    // xyz.swf
    public static final String THEME_RENDERING_FILETAG_SWF = ".swf";


    /**
     * Results of getCurrentThemeRenderingFormat, chosen by whether a wallpaper.swf sits beside the
     * current theme path.
     */
    public static final int THEME_RENDERINGFORMAT_UNKNOWN = -1;
    public static final int THEME_RENDERINGFORMAT_XML = 1;
    public static final int THEME_RENDERINGFORMAT_FLASH = 2;

    public static final String ACTION_MARKET_THEME_UPDATE = "welrerio.market.intent.action.THEME_UPDATE";
    public static final String ACTION_MARKET_THEME_APK_APPLY = "welrerio.market.intent.action.THEME_APK_APPLY";
    public static final String EXTRA_THEMEAPKAPPLY_PACKAGE_NAME = "package_name";


    // operation
    public static final int THEME_RETURNCODE_SUCCESS = 0;
    /**
     * Negative codes are the failure results of apply and installTheme; THEME_RETURNCODE_SUCCESS
     * (0) is the only success value.
     */
    public static final int THEME_RETURNCODE_FAIL_INVALID_RESOURCE = -1; // invalid
    public static final int THEME_RETURNCODE_FAIL_UNSUPPORTED_PKGTYPE = -2; // unsupported package type
    public static final int THEME_RETURNCODE_FAIL_NULL = -3; // null pointer
    public static final int THEME_RETURNCODE_FAIL_EXCEPTION = -4; // exception
    public static final int THEME_RETURNCODE_FAIL_UNKNOWN = -5;


    // default theme config
    private static final String THEME_DEFTHEME_CONFIG_FILE = "theme.conf";
    /**
     * Key read from theme.conf by defThemeUpgrading. A missing or unparsable value leaves the
     * stored version at 1.
     */
    private static final String THEME_DEFTHEME_CONFIG_FILE_KEY_VERSION_CODE = "version_code";

    /**
     * Used for the package manager, assets, settings and the plugin table. Every path below is
     * derived from its files dir.
     */
    private Context mContext;
    /**
     * Absolute path of files/themes: the parent of the live theme folder and of the staged APK
     * zips.
     */
    private String mThemePath;
    /**
     * Absolute path of files/themedepo: the parent of each unpacked ZIP theme's folder.
     */
    private String mThemeDepositPath;

    /**
     * Row data for the plugin table, built from a loaded manifest by getThemePluginInfoByPkgName
     * and getThemePluginInfoByPkgName2. An mIsAapply of 1 is stored as is_apply true; any other
     * value as false.
     */
    class ThemePluginInfo {
        String mProductId = null;
        String mName = null;
        int mVersionCode = 0;
        String mVersionName = null;
        String mType = null;
        int mIsAapply = 0;
        @Override
        public String toString() {
            return "" + mName + "/" + mProductId + "/" + mVersionCode + "/" + mVersionName + "/" + mType + "/" + mIsAapply;
        }
    }

    /**
     * In-memory theme record, filled either from a manifest or from a plugin table row. For APK
     * themes, context is the theme package's context and is used to open its assets; ZIP themes
     * leave it null. pkgType decides how apply and copyWallpaperRes fetch the resources.
     */
    class Theme {
        String title;
        String cover;
        ArrayList<String> previews = new ArrayList<String>();
        int versionCode = 0;
        String version;
        Context context;
        boolean isDefault = false;
        String id = null;
        String author = null;
        boolean isApplied = false;
        String description = null;
        ArrayList<String> homeapps;
        String pkgName = null;
        String category = null;
        String charges = null;
        int pkgType = THEME_PKG_TYPE_UNKNOWN;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (String t : previews) {
                sb.append(t);
                sb.append(",");
            }
            return title + ", " + cover + ", " + version + ", vcode = " + versionCode + ", default = " + isDefault + ", id = " + id + ", isApplied = " +
                    isApplied + ", desc = " + description + ", pkgname = " +
                    pkgName + ", cat = " + category + ", charges = " + charges + ", pkgtype = " + pkgType;
        }

        /**
         * Checks the live settings value, unlike the isApplied field, which only mirrors the
         * plugin table. Returns false when no current id is stored.
         */
        public boolean isApplied(Context context) {
            String currentId = SettingsActivity.getCurrentThemeId(context);
            if (TextUtils.isEmpty(currentId)) {
                return false;
            }

            return currentId.equals(id) ? true : false;
        }

        /**
         * A theme is kept only when its manifest produced a non-empty id; loadInstalledTheme turns
         * invalid results into null.
         */
        public boolean isValid() {
            if (!TextUtils.isEmpty(id)) {
                return true;
            }

            return false; 
        }

        /**
         * Copies package-derived fields (context, cover, type, author, description, category,
         * charges) from a freshly loaded theme onto a plugin-table record with the same id. Title,
         * version and isApplied stay as the table had them. A null argument, an empty id or a
         * different id leaves this record untouched.
         */
        public void extend(Theme other) {
            if (other == null || TextUtils.isEmpty(other.id) || !other.id.equals(id)) {
                return;
            }

            context = other.context;
            cover = other.cover;
            pkgType = other.pkgType;
            author = other.author;
            description = other.description;
            category = other.category;
            charges = other.charges;
        }
    }


    /**
     * Builds both storage paths under the app's files dir and creates the folders when they are
     * absent, so later copies and unzips have a parent to write into.
     */
    public ThemeUtils(Context context) {
        this.mContext = context;

        mThemePath = mContext.getFilesDir().getAbsolutePath() + "/" + THEMES_DIR;
        File resDir = new File(mThemePath);
        if (!resDir.exists()) {
            resDir.mkdirs();
        }

        mThemeDepositPath = mContext.getFilesDir().getAbsolutePath() + "/" + THEMEDEPO_DIR;
        File depoDir = new File(mThemeDepositPath);
        if (!depoDir.exists()) {
            depoDir.mkdirs();
        }
    }

    /**
     * Starts from the plugin table rows, fills each one with package data via
     * loadInstalledTheme(id, UNKNOWN), and, when includeDef is set, appends the default theme read
     * from the app's own package. Without includeDef, an empty table returns null rather than an
     * empty list. With includeDef, a list is always returned, even an empty one.
     */
    public ArrayList<Theme> loadInstalledThemes(boolean includeDef) {
        // External
        ArrayList<Theme> themeList = queryAllPlugIns();
        if (includeDef) {
            if (themeList == null) {
                themeList = new ArrayList<Theme>();
            }
        } else {
            if (themeList == null || themeList.size() <= 0) {
                return null;
            }
        }

        Theme extatheme;
        for (Theme theme : themeList) {
            // extend ignores a null result, so rows whose package no longer loads keep only their
            // table fields, with pkgType UNKNOWN.
            extatheme = loadInstalledTheme(theme.id, THEME_PKG_TYPE_UNKNOWN);
            theme.extend(extatheme);
        }


        // Internal
        if (includeDef) {
            // The app's own package answers THEME_ACTION too; its manifest supplies the default
            // theme's id, title and version.
            Theme otheme = loadInstalledTheme("com.welrerio.homeani", THEME_PKG_TYPE_APK);
            if (otheme != null) {
                themeList.add(otheme);
            }
        }

        return themeList;
    }


    /**
     * Logs one line per theme. A null or empty list logs just "null" or its size (0) and returns.
     */
    public static void debugShow(ArrayList<Theme> themes) {
        HLog.i(TAG, " ");
        HLog.i(TAG, "================================> debugShow - theme_list <========================");
        if (themes == null || themes.size() <= 0) {
            HLog.i(TAG, "              " + (themes == null ? "null" : ""+themes.size()));
            return;
        }

        int c = 0;
        for (Theme theme : themes) {
            HLog.i(TAG, "               [" + c +"]: " + theme.toString());
            c++;
        }
        HLog.i(TAG, "================================> debugShow - end");
        HLog.i(TAG, " ");
    }

    // for the internal theme (assets dir) the package is the app's own one
    public Theme loadInstalledTheme(String packageName, int pkgType) {
        // For APK, scans every activity answering THEME_ACTION and keeps the first one from
        // packageName whose assets manifest parses without an exception. For ZIP, parses
        // themedepo/<packageName>/ResourceManifest.xml. UNKNOWN tries ZIP, then APK. A parsed
        // theme without an id is returned as null, and a valid one is tagged with the package type
        // that loaded it.
        Theme theme = null;

        if (pkgType == THEME_PKG_TYPE_APK) {

            // id convert
            if (packageName.equals(THEME_ID_DEFAULT)) {
                // The default theme id is not a package name, so it is replaced by the app's own
                // package before matching.
                packageName = "com.welrerio.homeani";
            }

            final String themePackageName = packageName;
            PackageManager pkMgr = mContext.getPackageManager();
            Intent intent = new Intent(THEME_ACTION);
            // Every theme activity on the device is returned; the loop below keeps only those from
            // the requested package.
            final List<ResolveInfo> infoList = pkMgr.queryIntentActivities(intent, 0);
            // If no activity matches, this empty theme has no id, fails isValid below, and null is
            // returned.
            theme = new Theme();

            for (ResolveInfo info : infoList) {
                InputStream is = null;
                try {
                    // filter
                    if (!info.activityInfo.packageName.equals(themePackageName)) {
                        continue;
                    }

                    // CONTEXT_IGNORE_SECURITY lets this process build a context for the theme
                    // package, whose AssetManager then opens that package's manifest.
                    theme.context = mContext.createPackageContext(info.activityInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
                    if (info.activityInfo.packageName.equals("com.welrerio.homeani")) {
                        // Only the app's own package marks a theme as default; uninstall refuses
                        // themes with this flag.
                        theme.isDefault = true;
                    }
                    theme.pkgName = info.activityInfo.packageName;

                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    is = theme.context.getResources().getAssets().open(THEME_XML);
                    xmlPullParser.setInput(is, "utf-8");

                    int eventType = xmlPullParser.getEventType();
                    // Holds "name" or "description" after such a tag opens, so the next locale
                    // tag's text goes into title or description. Example with an English locale:
                    // <name><en_US>Ocean</en_US><zh_CN>…</zh_CN></name> sets currentName, the
                    // en_US tag reads "Ocean" into title and clears currentName, and zh_CN matches
                    // no branch and is skipped.
                    String currentName = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG: {
                                String tag = xmlPullParser.getName();
                                if (tag.equals(XML_THEME_NAME)) {
                                    currentName = XML_THEME_NAME;
                                    break;
                                }

                                if (tag.equals(XML_THEME_DESCRIPTION)) {
                                    currentName = XML_THEME_DESCRIPTION;
                                    break;
                                }

                                // langTag must match exactly, so a manifest without the locale tag
                                // for the device language leaves title and description null.
                                if (tag.equals(langTag())) {
                                    if (currentName != null && currentName.equals(XML_THEME_NAME)) {
                                        theme.title = xmlPullParser.nextText();
                                        currentName = null;
                                    }

                                    if (currentName != null && currentName.equals(XML_THEME_DESCRIPTION)) {
                                        theme.description = xmlPullParser.nextText();
                                        currentName = null;
                                    }

                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_ID)) {
                                    // Only the first id tag counts; later id tags are read past
                                    // without changing the id.
                                    if (theme.id == null) {
                                        theme.id = xmlPullParser.nextText();
                                    }
                                    break;
                                }

                                if (tag.equals(XML_THEME_AUTHOR)) {
                                    theme.author = xmlPullParser.nextText();
                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_VERSION_NAME)) {
                                    theme.version = xmlPullParser.nextText();
                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_VERSION_CODE)) {
                                    // Text that is not numeric falls back to the 0 passed as the
                                    // default, which makes the theme look older than any stored
                                    // version.
                                    theme.versionCode = Tools.getIntFromString(xmlPullParser.nextText(), 0);
                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_COVER)) {
                                    theme.cover = xmlPullParser.nextText();
                                    break;
                                }

                                // Empty texts are skipped and duplicates kept only once, so the
                                // previews list stays in manifest order without repeats.
                                if (tag.toLowerCase().contains(XML_THEME_PREVIEW)) {
                                    String preview = xmlPullParser.nextText();
                                    if (!TextUtils.isEmpty(preview)) {
                                        if (!theme.previews.contains(preview)) {
                                            theme.previews.add(preview);
                                        }
                                    }
                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_SUBCATEGORY)) {
                                    theme.category = xmlPullParser.nextText();
                                    break;
                                }
                                if (tag.equalsIgnoreCase(XML_THEME_CHARGES)) {
                                    theme.charges = xmlPullParser.nextText();
                                    break;
                                }

                                if (tag.equalsIgnoreCase(XML_THEME_APP)) {
                                    theme.homeapps = Tools.getArrayListFromString(xmlPullParser.nextText());
                                    break;
                                }

                                break;
                            }

                            case XmlPullParser.END_TAG: {
                                break;
                            }

                            default:
                                break;
                        }

                        eventType = xmlPullParser.next();
                    }

                    // After a clean parse the stream is closed here. On an exception the catch
                    // closes it and moves on to the next activity entry.
                    is.close();
                } catch (Exception e) {
                    // unloadable
                    HLog.i(TAG, "=====================> loadingtheme [1] e = " + e);
                    try {
                        if (is != null)
                            is.close();
                    } catch (IOException ioe) {
                    }
                    continue;
                }

                // Reached only after a full parse, so the first successfully loaded activity of
                // the package ends the search.
                break;
            }

            HLog.i(TAG, "=====================> loadingtheme [1] = [" + theme.toString() + "]");

            // theme was created before the loop and is never null here; only a missing id discards
            // it.
            if (theme != null && !theme.isValid()) {
                theme = null;
            } else {
                theme.pkgType = THEME_PKG_TYPE_APK;
            }

        } else if (pkgType == THEME_PKG_TYPE_ZIP) {
            // The ZIP branch needs no package context: everything comes from the depot folder.
            theme = new Theme();

            InputStream is = null;
            try {
                theme.context = null;

                XmlPullParser xmlPullParser = Xml.newPullParser();
                is = new FileInputStream(new File(getAThemeDepoDirPath(packageName) + "/" + THEME_XML));
                xmlPullParser.setInput(is, "utf-8");

                int eventType = xmlPullParser.getEventType();
                String currentName = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG: {
                            String tag = xmlPullParser.getName();
                            if (tag.equals(XML_THEME_NAME)) {
                                currentName = XML_THEME_NAME;
                                break;
                            }

                            if (tag.equals(XML_THEME_DESCRIPTION)) {
                                currentName = XML_THEME_DESCRIPTION;
                                break;
                            }

                            if (tag.equals(langTag())) {
                                if (currentName != null && currentName.equals(XML_THEME_NAME)) {
                                    theme.title = xmlPullParser.nextText();
                                    currentName = null;
                                }

                                if (currentName != null && currentName.equals(XML_THEME_DESCRIPTION)) {
                                    theme.description = xmlPullParser.nextText();
                                    currentName = null;
                                }

                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_ID)) {
                                if (theme.id == null) {
                                    theme.id = xmlPullParser.nextText();
                                }
                                break;
                            }

                            if (tag.equals(XML_THEME_AUTHOR)) {
                                theme.author = xmlPullParser.nextText();
                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_VERSION_NAME)) {
                                theme.version = xmlPullParser.nextText();
                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_VERSION_CODE)) {
                                theme.versionCode = Tools.getIntFromString(xmlPullParser.nextText(), 0);
                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_COVER)) {
                                theme.cover = xmlPullParser.nextText();
                                break;
                            }

                            if (tag.toLowerCase().contains(XML_THEME_PREVIEW)) {
                                String preview = xmlPullParser.nextText();
                                if (!TextUtils.isEmpty(preview)) {
                                    if (!theme.previews.contains(preview)) {
                                        theme.previews.add(preview);
                                    }
                                }
                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_SUBCATEGORY)) {
                                theme.category = xmlPullParser.nextText();
                                break;
                            }
                            if (tag.equalsIgnoreCase(XML_THEME_CHARGES)) {
                                theme.charges = xmlPullParser.nextText();
                                break;
                            }

                            if (tag.equalsIgnoreCase(XML_THEME_APP)) {
                                theme.homeapps = Tools.getArrayListFromString(xmlPullParser.nextText());
                                break;
                            }

                            break;
                        }

                        case XmlPullParser.END_TAG: {
                            break;
                        }

                        default:
                            break;
                    }

                    eventType = xmlPullParser.next();
                }

                is.close();

            } catch (Exception e) {
                // unloadable
                HLog.i(TAG, "=====================> loadingtheme [2] e = " + e);
                try {
                    if (is != null)
                        is.close();
                } catch (IOException ioe) {
                }
            }

            HLog.i(TAG, "=====================> loadingtheme [2] = [" + theme.toString() + "]");

            if (theme != null && !theme.isValid()) {
                theme = null;
            } else {
                theme.pkgType = THEME_PKG_TYPE_ZIP;
            }

        } else if (pkgType == THEME_PKG_TYPE_UNKNOWN) {
            // A theme id with a valid depot manifest is treated as ZIP even if a package with the
            // same name is installed.
            theme = loadInstalledTheme(packageName, THEME_PKG_TYPE_ZIP);
            if (theme == null) {
                theme = loadInstalledTheme(packageName, THEME_PKG_TYPE_APK);
            }

        }

        return theme;
    }

    /**
     * Verifies ZIP themes' depot signatures first and returns INVALID_RESOURCE when the check
     * fails. Then it clears themes/theme and copies the resources, unzipping the staged archive
     * for APK themes. On success it repoints the scene wallpaper, saves the current id and updates
     * the plugin table's apply flags. Resource failures give FAIL_UNKNOWN and thrown exceptions
     * give FAIL_EXCEPTION.
     */
    public int apply(Theme theme) {
        HLog.i(TAG, "=====================> apply: theme ptype = " + theme.pkgType);

        if (theme.pkgType == THEME_PKG_TYPE_ZIP) {
            boolean verified = verifyThemeResourceById(theme.id);
            HLog.e2(TAG, "=====================> apply: verifying - " + verified);
            if (!verified) {
                return THEME_RETURNCODE_FAIL_INVALID_RESOURCE;
            }
        }

        // check: applied already?
        if (queryIsThemeApplyingFromPluginTable(mContext, theme.id)) {
            HLog.i(TAG, "=====================> apply: theme (" + theme.id + ")  applying, do nothing!");
        }

        int result = THEME_RETURNCODE_SUCCESS;
        try {
            // The old output is removed first so files from the previous theme do not linger
            // beside the new ones.
            File themePathFile = new File(mThemePath + "/theme");
            if (themePathFile.exists()) {
                Utils.deleteAll(mThemePath + "/theme");
            }

            // For ZIP themes this already writes the .swf and icons into themes/theme; for APK
            // themes it only stages themes/<title>.zip.
            boolean success = copyWallpaperRes(theme);
            if (success) {
                // decompress wallpaper_res files
                boolean deCompressWallPaperResSuc = false;
                if (theme.pkgType == THEME_PKG_TYPE_APK) {
                    // Entries are extracted relative to mThemePath, and the wallpaper path below
                    // reads theme/wallpaper/wallpaper.xml from that tree. The staged zip is
                    // deleted whatever the unzip result.
                    deCompressWallPaperResSuc = deCompress(theme.title);
                    // delete zip
                    Utils.deleteAll(mThemePath + "/" + theme.title + ".zip");
                } else if (theme.pkgType == THEME_PKG_TYPE_ZIP) {
                    // ZIP resources were copied in place by copyWallpaperRes, so there is nothing
                    // left to unpack.
                    deCompressWallPaperResSuc = true;
                }
                if (!deCompressWallPaperResSuc) {
                    result = THEME_RETURNCODE_FAIL_UNKNOWN;
                } else {
                    String path = mThemePath + "/theme/wallpaper/wallpaper.xml";
                    // The cast expects the current scene to be an SE3DHomeScene; any exception
                    // here is caught below and reported as FAIL_EXCEPTION.
                    SE3DHomeScene scene = (SE3DHomeScene)SESceneManager.getInstance().getCurrentScene();
                    scene.setWallpaper(path, true);
                    SettingsActivity.setCurrentThemeId(mContext, theme.id);

                    // write to plugin table
                    if (theme.id.equals(THEME_ID_DEFAULT)) {
                        cleanApplyValueToPluginTable(mContext);
                    } else {
                        setApplyValueExclusivelyToPluginTable(mContext, theme.id, true);
                    }
                }
            } else {
                result = THEME_RETURNCODE_FAIL_UNKNOWN;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = THEME_RETURNCODE_FAIL_EXCEPTION;
        }

        return result;
    }

    /**
     * Resets the live theme to the built-in one from the app's own assets. now is handed to
     * setWallpaper as its second argument. Returns true only when the copy and the unzip both
     * succeed.
     */
    public boolean applyDefaultTheme(boolean now) {
        File themePathFile = new File(mThemePath + "/" + "theme");
        if (themePathFile.exists()) {
            Utils.deleteAll(mThemePath + "/" + "theme");
        }

        // This already copies, unzips and records the default id once; the steps below repeat the
        // copy and unzip, then also update the scene and the plugin table.
        processDefaultThemeData();

        Theme def = new Theme();
        def.context = mContext;
        def.title = "default";
        def.isDefault = true;
        def.id = THEME_ID_DEFAULT;
        def.pkgType = THEME_PKG_TYPE_APK;

        // def carries the app's own context, so copyWallpaperRes opens theme.zip from this app's
        // assets and stages it as themes/default.zip.
        boolean success = copyWallpaperRes(def);
        if (success) {
            // decompress wallpaper_res files
            boolean deCompressWallPaperResSuc = deCompress(def.title);
            // delete zip
            Utils.deleteAll(mThemePath + "/" + def.title + ".zip");
            if (deCompressWallPaperResSuc) {
                String path = mThemePath + "/theme/wallpaper/wallpaper.xml";
                SE3DHomeScene scene = (SE3DHomeScene) SESceneManager.getInstance().getCurrentScene();
                scene.setWallpaper(path, now);
                SettingsActivity.setCurrentThemeId(mContext, def.id);
                cleanApplyValueToPluginTable(mContext);
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Removes a non-default theme and falls back to the default when the removed theme is current.
     * For APK themes this only starts the system uninstall activity, so the package may still be
     * present when the method returns. ZIP themes are removed in-process through themesApkUpdate2.
     * Returns false for null or default themes; otherwise true, unless the default could not be
     * applied. pkgType is only logged.
     */
    public boolean uninstall(Theme theme, int pkgType) {
        boolean uninstalled = false;

        HLog.i(TAG, "====================> uninstall theme! [" + pkgType + "]");
        if (theme != null && !theme.isDefault) {
            // uninstall theme package
            if (theme.pkgType == THEME_PKG_TYPE_APK) {
                if (!TextUtils.isEmpty(theme.pkgName)) {
                    Uri packageURI = Uri.parse("package:" + theme.pkgName);
                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                    uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(uninstallIntent);
                }
            } else if (theme.pkgType == THEME_PKG_TYPE_ZIP) {
                if (!TextUtils.isEmpty(theme.id)) {
                    // When this theme is current, themesApkUpdate2 already switches to the default
                    // theme. The isApplied check below then finds the default id and does nothing
                    // more.
                    themesApkUpdate2(theme.id, Intent.ACTION_PACKAGE_REMOVED);
                }
            }

            // apply default when uninstall applyed theme
            boolean retcode = true;
            if (theme.isApplied(mContext)) {
                retcode = applyDefaultTheme(true);
                if (!retcode) {
                    HLog.e(TAG, "=========================> uninstall: apply default error!");
                }
            }

            uninstalled = retcode;
        }

        return uninstalled;
    }

    /**
     * The stub theme uses the id as its package name, so removing an APK theme this way needs its
     * id to equal its package name. An empty id returns false.
     */
    public boolean uninstall(String themeId, int pkgType) {
        boolean uninstalled = false;

        HLog.i(TAG, "====================> uninstall theme by theme-id!");
        if (!TextUtils.isEmpty(themeId)) {
            Theme theme = new Theme();
            theme.id = themeId;
            theme.pkgName = themeId;
            theme.isDefault = false;
            theme.pkgType = pkgType;

            uninstalled = uninstall(theme, pkgType);
        }

        return uninstalled;
    }

    // dinfo.mLocalPath: local full path of the downloaded file
    public int installTheme(MarketChangerReceiver.DownloadInfo dinfo, int pkgType) {
        int retcode = THEME_RETURNCODE_SUCCESS;

        HLog.i(TAG, "====================> installTheme theme!");
        if (dinfo == null) {
            return THEME_RETURNCODE_FAIL_NULL;
        }

        if (pkgType == THEME_PKG_TYPE_APK) {
            return THEME_RETURNCODE_FAIL_UNSUPPORTED_PKGTYPE;
        } else if (!TextUtils.isEmpty(dinfo.mLocalPath)) {
            try {
                File fsrc = new File(dinfo.mLocalPath);

                if (pkgType == THEME_PKG_TYPE_ZIP) {
                    boolean verified = verifyThemeResourceByZip(dinfo.mLocalPath);
                    HLog.e2(TAG, "=====================> installTheme: verifying - " + verified);
                    if (!verified) {
                        return THEME_RETURNCODE_FAIL_INVALID_RESOURCE;
                    }
                }

                // for internal storage
                try {
                    // The destination is keyed by product id; reinstalling the same id replaces
                    // the folder's contents.
                    String destDir = getAThemeDepoDirPath(dinfo.mProductId);
                    File fdes = new File(destDir);  // create/cover

                    if (fdes.exists()) {
                        FileUtils.removeFilesUnderDir(destDir);
                    }

                    // A null onlyDir disables the filter, so every entry is extracted.
                    unZipFile(fsrc, destDir, null);
                } catch (Exception e2) {
                    HLog.i(TAG, "====================> installTheme e2 = " + e2);
                    return THEME_RETURNCODE_FAIL_EXCEPTION;
                }


                // The download is deleted only after a successful unzip; the earlier returns leave
                // it in place.
                FileUtils.deleteFile(dinfo.mLocalPath);

            } catch (Exception e) {
                HLog.i(TAG, "====================> installTheme e1 = " + e);
                return THEME_RETURNCODE_FAIL_EXCEPTION;
            }

            themesApkUpdate2(dinfo.mProductId, Intent.ACTION_PACKAGE_ADDED);

        } else {
            retcode = THEME_RETURNCODE_FAIL_UNKNOWN;
        }

        return retcode;
    }

    /**
     * Lifecycle handler for ZIP themes, keyed by theme id. It returns false when the id is empty
     * or no current theme id is stored; in that case no cleanup happens even for REMOVED. CHANGED
     * is ignored and also returns false. REMOVED falls back to the default when the theme is
     * current, then drops the plugin row, the cached download and the depot folder. ADDED drops
     * the cached download, then writes the row from the depot manifest.
     */
    public boolean themesApkUpdate2(String id, String action) {
        boolean handled = false;

        HLog.i(TAG, "=========================> themesApkUpdate2 id/action = " + id + "/" + action);
        if (!TextUtils.isEmpty(id)) {
            String currid = SettingsActivity.getCurrentThemeId(mContext);
            if (TextUtils.isEmpty(currid)) {
                HLog.e(TAG, "=========================> themesApkUpdate2 current id invalid, error!");
                return handled;
            }

            if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {   // nothing to do

            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // apply back to default theme on uninstall
                if (currid.equals(id)) {
                    boolean retcode = applyDefaultTheme(true);
                    if (!retcode) {
                        HLog.e(TAG, "=========================> themesApkUpdate2 apply-back default error!");
                    }
                }
                processThemePlugin2(id, 3 /*delete*/);
                processThemePlugin2(id, 4 /*externel delete*/);
                processThemePlugin2(id, 5 /*internal delete*/);
                handled = true;
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // op 4 deletes <cache>/<id>.zip; op 1 loads the depot manifest and inserts the
                // row, or raises its stored version.
                processThemePlugin2(id, 4/*delete*/);
                processThemePlugin2(id, 1/*update*/);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Reads the package name straight from an archive file. Returns null for an empty path or when
     * the package manager cannot parse the file.
     */
    public String getPackageNameByApkFile(String apkPath) {
        String pname = null;
        if (!TextUtils.isEmpty(apkPath)) {
            PackageManager pkMgr = mContext.getPackageManager();
            PackageInfo info = pkMgr.getPackageArchiveInfo(apkPath, 0);
            if (info != null) {
                pname = info.packageName;
            }
        }

        return pname;
    }

    /**
     * Builds the built-in theme from the app's assets. It copies theme.zip to themes/default.zip,
     * unzips it into themes, deletes the staged zip, and records the default id as current when
     * both steps succeed. Failures are printed and swallowed; callers get no result.
     */
    public void processDefaultThemeData() {
        Theme def = new Theme();
        def.context = mContext;
        def.title = "default";
        def.isDefault = true;
        def.id = THEME_ID_DEFAULT;
        def.pkgType = THEME_PKG_TYPE_APK;

        try {
            boolean success = copyWallpaperRes(def);

            if (success) {
                // decompress wallpaper_res files
                success = deCompress(def.title);

                // delete zip
                Utils.deleteAll(mThemePath + "/" + def.title + ".zip");

                if (success) {
                    SettingsActivity.setCurrentThemeId(mContext, def.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: a null or empty name gives <files>/themes/theme/wallpaper/wallpaper.xml, the live
     * theme; "ocean" gives <files>/themes/ocean/wallpaper/wallpaper.xml.
     */
    public String getWallpaperConfigFileFullPath(String themeName) {
        if (themeName == null || themeName.equals("")) {
            return mThemePath + "/theme/wallpaper/wallpaper.xml";
        }

        return mThemePath + "/" + themeName + "/wallpaper/wallpaper.xml";
    }

    /**
     * Copies a theme's resources. APK: theme.zip from theme.context's assets goes to
     * themes/<title>.zip, and the result is true when copyFile returns 0. ZIP: a .swf found under
     * the depot folder goes to themes/theme/wallpaper/wallpaper.swf, then an icons folder or
     * icons.zip is copied to themes/theme/icons/. A null theme or any other package type returns
     * false.
     */
    private boolean copyWallpaperRes(Theme theme) {
        if (theme != null) {
            if (theme.pkgType == THEME_PKG_TYPE_APK) {
                try {
                    // A theme with a null context throws here; the catch prints it and the method
                    // returns false.
                    InputStream fin = theme.context.getResources().getAssets().open(THEME_RES);
                    String toFile = mThemePath + "/" + theme.title + ".zip";

                    int error_code = copyFile(fin, toFile);

                    return error_code == 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (theme.pkgType == THEME_PKG_TYPE_ZIP) {
                try {
                    // Returns false when the depot folder holds no .swf file, so a ZIP theme
                    // cannot apply without one.
                    String fromFile = FileUtils.getSpecificFileFullPathUnderDir(getAThemeDepoDirPath(theme.id), THEME_RENDERING_FILETAG_SWF, true);
                    String toFile = mThemePath + "/theme" + "/wallpaper" + "/wallpaper.swf";

                    if (TextUtils.isEmpty(fromFile)) {
                        return false;
                    }
                    if (TextUtils.isEmpty(toFile)) {
                        return false;
                    }
                    File from = new File(fromFile);
                    File to = new File(toFile);
                    // The parents must be created because apply has just deleted themes/theme.
                    to.getParentFile().mkdirs();
                    boolean success = FileUtils.copyFile(from, to);
                    if (!success) {
                        HLog.e(TAG, "=========================> copyWallpaperRes error1");
                        return false;
                    }

                    // copy icons
                    try {
                        boolean folder = false;
                        String iconsf = getAThemeDepoDirPath(theme.id);
                        if (TextUtils.isEmpty(iconsf)) {
                            return true;
                        }
                        File ticons = new File(iconsf + "/" + "icons");
                        String toicons = mThemePath + "/theme" + "/icons" + "/";
                        if ( ticons.exists() && ticons.isDirectory() ) {
                            folder = true;

                            new File(toicons).mkdirs();

                            FileUtils.copyFiles(ticons, new File(toicons));
                        } else {
                            // Falls back to an icons.zip archive in the depot, unpacked into the
                            // same icons folder.
                            ticons = new File(iconsf + "/" + "icons.zip");
                            if (ticons.exists() && !ticons.isDirectory()) {
                                folder = true;

                                new File(toicons).mkdirs();

                                unZipFile(ticons, toicons, null);
                            }
                        }
                        HLog.i(TAG, "=========================> copyWallpaperRes icons(z): " + folder);

                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Unpacks themes/<themeTitle>.zip into mThemePath. Returns false when the file does not exist
     * or an IOException reaches this level.
     */
    private boolean deCompress(String themeTitle) {
        boolean success = false;

        File from = new File(mThemePath + "/" + themeTitle + ".zip");

        if (from.exists()) {
            try {
                unZipFile(from);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Extracts only the entries whose names contain "assets" into desDirPath. Returns false for an
     * empty argument, a missing file or an IOException.
     */
    private boolean deCompressAssetsFromFileToDir(String srcFilePath, String desDirPath) {
        boolean success = false;

        if (TextUtils.isEmpty(srcFilePath) || TextUtils.isEmpty(desDirPath)) {
            return success;
        }

        File from = new File(srcFilePath);

        if (from.exists()) {
            try {
                unZipFile(from, desDirPath, "assets");
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Copies the stream in 1 KB chunks and closes both streams. Returns 0 on success and -1 on any
     * exception. The loop ends when read returns 0 or -1.
     */
    public int copyFile(InputStream fosfrom, String toFile) {
        try {
            int byteread = 0;
            OutputStream fosto = new FileOutputStream(toFile);
            byte[] bt = new byte[1024];
            while ((byteread = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, byteread);
            }
            fosfrom.close();
            fosto.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Unzip the theme file(res) to the default path
     **/
    private void unZipFile(File from) throws IOException {
        // Extracts every entry of the archive relative to mThemePath, keeping the entry paths as
        // they are.
        ZipInputStream zin = new ZipInputStream(new FileInputStream(from));
        ZipEntry entry;

        while ((entry = zin.getNextEntry()) != null) {
            // Canonical paths turn a name such as "../x" into its real location; any entry
            // resolving outside mThemePath aborts the extraction with an IOException, leaving
            // earlier entries on disk.
            if (!isInsideDir(mThemePath, new File(mThemePath, entry.getName()))) {
                zin.close();
                throw new IOException("invalid zip entry: " + entry.getName());
            }

            // Directory entries only create folders; mkdirs failing on a missing folder aborts
            // with an IOException.
            if (entry.isDirectory()) {
                File directory = new File(mThemePath, entry.getName());
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        throw new IOException("can not create directory");
                    }
                }
                zin.closeEntry();
                continue;
            }

            String foutPath = mThemePath + "/" + entry.getName();
            if (!TextUtils.isEmpty(foutPath)) {
                // Archives may list files without their directory entries, so any missing parent
                // folders are created first.
                createParentFile(foutPath);
            }
            FileOutputStream fout = new FileOutputStream(foutPath);
            DataOutputStream dout = new DataOutputStream(fout);

            byte[] buffer = new byte[1024];
            int len;

            // A read error closes the zip stream without rethrowing; the next getNextEntry call on
            // the closed stream then throws, which ends the extraction.
            try {
                while ((len = zin.read(buffer, 0, buffer.length)) != -1) {
                    dout.write(buffer, 0, len);
                }
            } catch (IOException ex) {
                zin.closeEntry();
                zin.close();
            } finally {
                dout.close();
                fout.close();
            }
        }

        // Reached after the last entry, when getNextEntry returns null.
        zin.closeEntry();
        zin.close();
    }

    /**
     * String-path overload; it forwards to the File version.
     */
    private void unZipFile(String from, String toDir, String onlyDir) throws IOException {
        unZipFile(new File(from), toDir, onlyDir);
    }

    /**
     * Same extraction as the single-argument version, but into toDir and with an optional name
     * filter. The filter is a substring match: onlyDir "assets" keeps "assets/a.png" but also
     * "res/myassets/b.png".
     */
    private void unZipFile(File from, String toDir, String onlyDir) throws IOException {
        ZipInputStream zin = new ZipInputStream(new FileInputStream(from));
        ZipEntry entry;
        boolean filter = TextUtils.isEmpty(onlyDir) ? false : true;

        while ((entry = zin.getNextEntry()) != null) {

            // filter
            if (filter && !entry.getName().contains(onlyDir)) {
                continue;
            }

            // Same containment rule as above, measured against toDir.
            if (!isInsideDir(toDir, new File(toDir, entry.getName()))) {
                zin.close();
                throw new IOException("invalid zip entry: " + entry.getName());
            }

            if (entry.isDirectory()) {
                File directory = new File(toDir, entry.getName());
                if (!directory.exists()) {
                    if (!directory.mkdirs()) {
                        throw new IOException("can not create directory");
                    }
                }
                zin.closeEntry();
                continue;
            }

            String foutPath = toDir + "/" + entry.getName();
            if (!TextUtils.isEmpty(foutPath)) {
                createParentFile(foutPath);
            }
            FileOutputStream fout = new FileOutputStream(foutPath);
            DataOutputStream dout = new DataOutputStream(fout);

            byte[] buffer = new byte[1024];
            int len;

            try {
                while ((len = zin.read(buffer, 0, buffer.length)) != -1) {
                    dout.write(buffer, 0, len);
                }
            } catch (IOException ex) {
                zin.closeEntry();
                zin.close();
            } finally {
                dout.close();
                fout.close();
            }
        }

        zin.closeEntry();
        zin.close();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator stops
     * a sibling such as /x/themes2 from matching base /x/themes. An entry that resolves to the
     * base itself is accepted.
     */
    private static boolean isInsideDir(String dir, File target) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Walks up until an existing ancestor is found, then creates each level top-down on the way
     * back, one mkdir at a time.
     */
    private void createParentFile(String path) {
        File desFile = new File(path);
        File parentFile = desFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            createParentFile(parentFile.getAbsolutePath());
            parentFile.mkdir();
        }
    }


    /**
     * True when the themes folder has any entry at all: the live theme folder, a staged zip or
     * anything else. Errors and a missing folder give false.
     */
    public boolean isDefaultThemeDataReady() {
        boolean result = false;

        try {
            File test = new File(mThemePath);
            File[] files = test.listFiles();
            if (files != null && files.length > 0) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * APK counterpart of themesApkUpdate2, keyed by package name. The current id is compared with
     * the package name directly. REMOVED falls back to the default when they match and deletes the
     * plugin row. ADDED removes cache files prefixed with the package name, then writes the row
     * from the package's manifest. The same empty-name and missing-current-id early returns apply.
     */
    public boolean themesApkUpdate(String packageName, String action) {
        boolean handled = false;

        HLog.i(TAG, "=========================> themesApkUpdate pname/action = " + packageName + "/" + action);
        if (!TextUtils.isEmpty(packageName)) {
            String id = SettingsActivity.getCurrentThemeId(mContext);
            if (TextUtils.isEmpty(id)) {
                HLog.e(TAG, "=========================> themesApkUpdate current id invalid, error!");
                return handled;
            }

            if (action.equals(Intent.ACTION_PACKAGE_CHANGED)) {   // nothing to do

            } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                // apply back to default theme on uninstall
                if (id.equals(packageName)) {
                    boolean retcode = applyDefaultTheme(true);
                    if (!retcode) {
                        HLog.e(TAG, "=========================> themesApkUpdate apply-back default error!");
                    }
                }
                processThemePlugin(packageName, 3 /*delete*/);

                handled = true;
            } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                processThemePlugin(packageName, 4/*delete*/);
                processThemePlugin(packageName, 1/*update*/);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * An existing row only has its version raised, and only when the stored version_code is lower;
     * name, type and apply flag are not touched. A missing row is inserted with every field from
     * info.
     */
    private void saveToPluginTable(Context context, ThemePluginInfo info) {
        Cursor cs = MarketUtils.queryPlugIn(context, info.mProductId);

        // update
        if (cs != null && cs.moveToFirst()) {
            int versionC = cs.getInt(cs.getColumnIndexOrThrow("version_code"));

            if (versionC < info.mVersionCode) {
                MarketUtils.updatePlugInVersion(context, info.mProductId, info.mVersionCode, info.mVersionName);
            }
        }
        // add
        else {
            PlugInInfo plugin = new PlugInInfo();
            plugin.name = info.mName;
            plugin.product_id = info.mProductId;
            plugin.version_name = info.mVersionName;
            plugin.version_code = info.mVersionCode;
            plugin.type = info.mType;
            plugin.is_apply = info.mIsAapply == 1 ? true : false;

            MarketUtils.insertPlugIn(context, plugin);
        }

        if (cs != null) {
            cs.close();
        }
    }

    // return: 1 -- inserted,  0 -- version updated,  -1 -- unchanged
    private int saveToPluginTable(Context context, Theme theme) {
        int ret = -1;

        Cursor cs = MarketUtils.queryPlugIn(context, theme.id);

        // update
        if (cs != null && cs.moveToFirst()) {
            int versionC = cs.getInt(cs.getColumnIndexOrThrow("version_code"));

            if (versionC < theme.versionCode) {
                MarketUtils.updatePlugInVersion(context, theme.id, theme.versionCode, theme.version);
                ret = 0;
            }
        }
        // add
        else {
            PlugInInfo plugin = new PlugInInfo();
            plugin.name = theme.title;
            plugin.product_id = theme.id;
            plugin.version_name = theme.version;
            plugin.version_code = theme.versionCode;
            plugin.type = THEME_TYPE_DEFAULT;
            // Uses the isApplied field carried on the Theme, not the settings value that
            // Theme.isApplied(Context) reads.
            plugin.is_apply = theme.isApplied;

            MarketUtils.insertPlugIn(context, plugin);
            ret = 1;
        }

        if (cs != null) {
            cs.close();
        }

        return ret;
    }

    /**
     * True only when the row exists and its is_apply column equals 1. A missing row or a null
     * cursor gives false. The initial true is replaced on every path.
     */
    private boolean queryIsThemeApplyingFromPluginTable(Context context, String id) {
        boolean query_result = true;

        Cursor cs = MarketUtils.queryPlugIn(context, id);

        if (cs != null && cs.moveToFirst()) {
            int is_apply = cs.getInt(cs.getColumnIndexOrThrow("is_apply"));

            cs.close();

            return is_apply == 1 ? true : false;
        } else {
            if (cs != null) {
                cs.close();
            }

            query_result = false;
        }

        return query_result;
    }

    /**
     * Returns null in every case.
     */
    private String queryCurrentThemeIdFromPluginTable(Context context) {
        String current_theme_id = null;
        return current_theme_id;
    }

    /**
     * Deletes the plugin row for id through MarketUtils and reports true.
     */
    private boolean removeFromPluginTable(String id) {
        MarketUtils.deletePlugIn(mContext, id);

        return true;
    }

    /**
     * Turns each plugin row into a Theme holding the table's name, id, versions and apply flag,
     * with pkgType UNKNOWN. The type column is read but not kept. Returns null, never an empty
     * list, when the cursor is null or has no rows.
     */
    private ArrayList<Theme> queryAllPlugIns() {
        Cursor cs = MarketUtils.queryAllPlugIns(mContext);

        ArrayList<Theme> themes= null;
        if (cs != null) {
            while (cs.moveToNext()) {
                String name = cs.getString(cs.getColumnIndexOrThrow("name"));
                String versionName = cs.getString(cs.getColumnIndexOrThrow("version_name"));
                int versionC =  cs.getInt(cs.getColumnIndexOrThrow("version_code"));
                String id = cs.getString(cs.getColumnIndexOrThrow("product_id"));
                cs.getString(cs.getColumnIndexOrThrow("type"));
                int isApplied = cs.getInt(cs.getColumnIndexOrThrow("is_apply"));

                Theme theme = new Theme();
                theme.context = mContext;
                theme.title = name;
                theme.isDefault = false;
                theme.id = id;
                theme.version = versionName;
                theme.versionCode = versionC;
                theme.isApplied = isApplied != 0 ? true : false;
                theme.pkgType = THEME_PKG_TYPE_UNKNOWN;

                if (themes == null) {
                    themes = new ArrayList<Theme>();
                }
                themes.add(theme);
            }
        }

        if (cs != null) {
            cs.close();
        }

        HLog.i(TAG, "=========================> queryAllPlugIns: " + (themes == null ? -1 : themes.size()));
        return themes;
    }

    /**
     * When the row exists, apply=true first clears every row's flag, so id ends up as the only
     * applied row; apply=false just clears this row. A missing row returns false and changes
     * nothing.
     */
    private boolean setApplyValueExclusivelyToPluginTable(Context context, String id, boolean apply) {
        boolean result = true;

        Cursor cs = MarketUtils.queryPlugIn(context, id);

        if (cs != null && cs.moveToFirst()) {
            if (apply) {
                cleanApplyValueToPluginTable(context);
            }

            MarketUtils.updatePlugIn(context, id, apply);

            if (cs != null) {
                cs.close();
            }
        } else {
            if (cs != null) {
                cs.close();
            }

            result = false;
        }

        return result;
    }

    /**
     * Clears the apply flag on every row and always reports true.
     */
    private boolean cleanApplyValueToPluginTable(Context context) {
        MarketUtils.updatePlugInApplies(context, false);  // will set all apply to false

        return true;
    }

    // op: 1-- update(install, apply), 2-- apply, 3-- delete, 4-- delete cached files
    public void processThemePlugin(String pkgName, int op) {
        // APK-theme operations keyed by package name; an empty name does nothing. op 1 reads the
        // package manifest and saves its row. op 2 only loads the info, and no table change
        // follows. op 3 deletes the row. op 4 removes the files under the theme cache path whose
        // names start with pkgName. Any other op does nothing.
        HLog.i(TAG, "=========================> processThemePlugin [" + pkgName + "], " + op);

        if (TextUtils.isEmpty(pkgName)) {
            return;
        }

        // update
        if (op == 1) {
            // obtain themeplugin
            ThemePluginInfo info = getThemePluginInfoByPkgName(pkgName);

            if (info != null) {
                HLog.i(TAG, "===================> info = " + (info == null ? "null" : info.toString()));

                // save to plugin table
                saveToPluginTable(mContext, info);
            }
        }
        // apply
        else if (op == 2) {
            // obtain themeplugin
            ThemePluginInfo info = getThemePluginInfoByPkgName(pkgName);
            if (info == null) {
                return;
            }
        }

        // delete
        else if (op == 3) {
            try {
                removeFromPluginTable(pkgName);
                HLog.i(TAG, "===================> deleted!");
            } catch (Exception e) {
                // unloadable
            }
        }
        // externel zip delete
        else if (op == 4) {
            int n = FileUtils.removeFilesPrefixedBy(SEHomeUtils.THEMEFILE_CACHE_PATH, pkgName);
            HLog.i(TAG, "================================> removed cache files: " + n);
        }
    }


    // op: 1-- update(install, apply), 2-- apply, 3-- delete(uninstall), 4-- delete(externel zip), 5--delete(internel zip)
    public void processThemePlugin2(String id, int op) {
        // ZIP-theme operations keyed by theme id. op 1 saves the row from the depot manifest. op 2
        // only loads the info. op 3 deletes the row. op 4 deletes the cached download
        // <cache>/<id>.zip. op 5 deletes the whole depot folder. Errors in ops 3 to 5 are caught
        // so the remaining ops still run.
        HLog.i(TAG, "=========================> processThemePlugin2 [" + id + "], " + op);

        if (TextUtils.isEmpty(id)) {
            return;
        }

        // update
        if (op == 1) {
            // obtain themeplugin
            ThemePluginInfo info = getThemePluginInfoByPkgName2(id);

            if (info != null) {
                HLog.i(TAG, "===================> info = " + (info == null ? "null" : info.toString()));

                // save to plugin table
                saveToPluginTable(mContext, info);
            }
        }
        // apply
        else if (op == 2) {
            // obtain themeplugin
            ThemePluginInfo info = getThemePluginInfoByPkgName2(id);
            if (info == null) {
                return;
            }
        }
        // delete(plugin)
        else if (op == 3) {
            try {
                removeFromPluginTable(id);
                HLog.i(TAG, "===================> deleted!");
            } catch (Exception e) {
                // unloadable
            }
        }
        // delete(external theme file)
        else if (op == 4) {
            try {
                File fout = new File(getAThemeLocalFNameFullPath2(id));
                if (fout.exists()) {
                    fout.delete();
                }
                HLog.i(TAG, "================================> removed theme files! [external]");
            } catch (Exception e) {
                HLog.e(TAG, "================================> removed theme files [ext], e = " + e);
            }
        }
        // delete (internal theme data)
        else if (op == 5) {
            try {
                FileUtils.deleteDir(getAThemeDepoDirPath(id));
                HLog.i(TAG, "================================> removed theme files! [internal]");
            } catch (Exception e) {
                HLog.e(TAG, "================================> removed theme files [int], e = " + e);
            }
        }

    }

    /**
     * Writes each plugin-table theme, refreshed by loadInstalledThemes, back through
     * saveToPluginTable. Returns how many calls inserted or updated a row (result 0 or 1). It then
     * aligns the table's apply flags with the current id in settings. With an empty table it
     * returns 0 and the flags are not touched.
     */
    public int verifyAndInsertToThemePlugin() {
        int c = 0;

        // update plugin data
        ArrayList<Theme> themes = loadInstalledThemes(false);
        if (themes != null && themes.size() > 0) {
            int r = -1;

            // external itmes
            c = 0;
            for (Theme theme : themes) {
                r = saveToPluginTable(mContext, theme);
                if (r >= 0) {
                    c++;
                }
            }

            // set default theme
            String themeId = SettingsActivity.getCurrentThemeId(mContext);
            if (!TextUtils.isEmpty(themeId)) {
                if (themeId.equals(THEME_ID_DEFAULT)) {
                    cleanApplyValueToPluginTable(mContext);
                } else {
                    setApplyValueExclusivelyToPluginTable(mContext, themeId, true);
                }
            }
        }

        return c;
    }

    /**
     * Delegates the signature check on the depot folder to Tools; an empty id is reported as
     * unverified without a check.
     */
    public boolean verifyThemeResourceById(String id) {
        return TextUtils.isEmpty(id) ? false : Tools.verifyThemeSignatureByDir(getAThemeDepoDirPath(id), mContext);
    }

    /**
     * Same check run on a downloaded archive before it is unpacked; an empty path is reported as
     * unverified.
     */
    private boolean verifyThemeResourceByZip(String zipf) {
        return TextUtils.isEmpty(zipf) ? false : Tools.verifyThemeSignatureByZip(zipf);
    }

    // 0 -- equal, do nothing;  1 -- upgrade;  -1  -- no current theme id;  -2 -- deforiginal absent
    public int defThemeUpgrading() {
        // Compares the default theme's manifest version with version_code in
        // themes/theme/theme.conf; a missing or unreadable file counts as 1. Example: manifest 3
        // and conf 2 delete themes/theme and return 1; manifest 1 returns 0 without reading the
        // conf; no conf and manifest 2 return 1. A current theme other than the default returns 0.
        HLog.i(TAG, "================================> defThemeUpgrading()");
        String currid = SettingsActivity.getCurrentThemeId(mContext);
        if (TextUtils.isEmpty(currid)) {
            return -1;
        } else {
            if (currid.equals(THEME_ID_DEFAULT)) {
                Theme def = loadInstalledTheme("com.welrerio.homeani", THEME_PKG_TYPE_APK);
                if (def == null) {
                    return -2;
                }

                int vc = def.versionCode;
                HLog.i(TAG, "================================> defThemeUpgrading() it is def, vc = " + vc);
                // A manifest version of 1 can never exceed the fallback stored version of 1, so
                // the config file is not read.
                if (vc == 1) {
                    return 0;
                }

                int oldvc = 1;
                try {
                    Properties props = new Properties();
                    String propsFile = mThemePath + "/theme" +  "/" + THEME_DEFTHEME_CONFIG_FILE;
                    if (FileUtils.isFileOrDirExists(propsFile)) {
                        FileInputStream fis = new FileInputStream(propsFile);

                        if (fis != null) {
                            props.load(fis);
                            fis.close();
                            String vals = (String) props.get(THEME_DEFTHEME_CONFIG_FILE_KEY_VERSION_CODE);
                            oldvc = Integer.parseInt(vals);
                        }
                    }
                } catch (Exception e) {
                }
                HLog.i(TAG, "================================> defThemeUpgrading() vc/oldvc = " + vc + "/" + oldvc);

                if (vc > oldvc) {
                    FileUtils.deleteDir(mThemePath + "/theme");

                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Builds a stub from a download: only pkgName and isDefault are set, so the result has no id
     * and fails isValid.
     */
    private Theme getThemeInfoByDownloadInfo(MarketChangerReceiver.DownloadInfo info) {
        Theme theme = new Theme();

        theme.pkgName = info.mProductId;

        theme.isDefault = false;

        return theme;
    }

    // builds plugin info from an installed apk theme
    private ThemePluginInfo getThemePluginInfoByPkgName(String pkgName) {
        // Loads the installed APK package's manifest and copies its id, title and versions into
        // plugin row data. The apply flag comes from settings. Returns null when the package does
        // not load or has no id.
        ThemePluginInfo pi = null;

        Theme theme = loadInstalledTheme(pkgName, THEME_PKG_TYPE_APK);

        if (theme != null && theme.isValid()) {
            pi = new ThemePluginInfo();
            pi.mProductId = theme.id;
            pi.mName = theme.title;
            pi.mVersionCode = theme.versionCode;
            pi.mVersionName = theme.version;
            pi.mType = THEME_TYPE_DEFAULT;
            pi.mIsAapply = theme.isApplied(mContext) ? 1 : 0;

        }

        return pi;
    }

    // builds plugin info from an installed theme zip
    private ThemePluginInfo getThemePluginInfoByPkgName2(String id) {
        // Same as the APK variant, but reads the manifest from the ZIP theme's depot folder.
        ThemePluginInfo pi = null;

        Theme theme = loadInstalledTheme(id, THEME_PKG_TYPE_ZIP);

        if (theme != null && theme.isValid()) {
            pi = new ThemePluginInfo();
            pi.mProductId = theme.id;
            pi.mName = theme.title;
            pi.mVersionCode = theme.versionCode;
            pi.mVersionName = theme.version;
            pi.mType = THEME_TYPE_DEFAULT;
            pi.mIsAapply = theme.isApplied(mContext) ? 1 : 0;

        }

        return pi;
    }

    /**
     * The default id is answered with newDefalutTheme without reading any manifest; other ids go
     * through loadInstalledTheme with UNKNOWN, trying ZIP then APK. Returns null when no id is
     * stored or the theme no longer loads.
     */
    public Theme getCurrentTheme() {
        String id = SettingsActivity.getCurrentThemeId(mContext);
        Theme theme = null;
        if (TextUtils.isEmpty(id)) {
            return theme;
        }

        int pktype = THEME_PKG_TYPE_UNKNOWN;

        if (id.equals(THEME_ID_DEFAULT)) {
            theme = newDefalutTheme();
        } else {
            theme = loadInstalledTheme(id, pktype);
        }

        return theme;
    }

    /**
     * Each call builds a new ThemeUtils, which also creates the themes folders when they are
     * missing.
     */
    public static String getCurrentThemeName(Context context) {
        ThemeUtils themeUtils = new ThemeUtils(context);
        Theme theme = themeUtils.getCurrentTheme();
        return theme == null ? null : theme.title;
    }

    /**
     * Returns null for every id.
     */
    public static String getThemeNameById(Context context, String Id) {
        return null;
    }


    /**
     * Default theme built without its manifest: the title comes from a string resource, and
     * versionCode stays 0 with no previews.
     */
    private Theme newDefalutTheme() {
        Theme theme = new Theme();
        theme.context = mContext;
        theme.title = mContext.getString(R.string.theme_default_name);
        theme.isDefault = true;
        theme.id = THEME_ID_DEFAULT;
        theme.pkgType = THEME_PKG_TYPE_APK;

        return theme;
    }

    /**
     * Opens the market listing for the "theme" category with this app's package name; any
     * exception is ignored.
     */
    public void gotoMoreThemes() {
        try {
            MarketUtils.startMarketIntent(mContext, mContext.getPackageName(), "theme", false);
        } catch (Exception e) {

        }
    }

    /**
     * Same as gotoMoreThemes, but for the "object" category.
     */
    public void gotoMoreObjects() {
        try {
            MarketUtils.startMarketIntent(mContext, mContext.getPackageName(), "object", false);
        } catch (Exception e) {

        }
    }

    /**
     * Chooses the manifest locale tag: "zh_CN" for any Chinese-language default locale, otherwise
     * "en_US". No other language is looked up.
     */
    public String langTag() {
        return ifZH() ? "zh_CN" : "en_US";
    }

    /**
     * Each listed Locale constant reports the language "zh", so this is true exactly when the
     * default locale's language is "zh". Example: zh_TW gives true and fr_FR gives false.
     */
    public static boolean ifZH() {
        String language = Locale.getDefault().getLanguage();

        return language != null && (language.equals(Locale.CHINA.getLanguage())
                || language.equals(Locale.CHINESE.getLanguage())
                || language.equals(Locale.SIMPLIFIED_CHINESE.getLanguage())
                || language.equals(Locale.TAIWAN.getLanguage())
                || language.equals(Locale.TRADITIONAL_CHINESE.getLanguage()))
                ? true : false;
    }

    /**
     * The suffix check ignores case. Example: "Ocean.ZIP" gives ZIP, "a.apk" gives APK, and
     * "a.tar", null or "" give UNKNOWN.
     */
    public static int getPkgType(String fileName) {
        int type = THEME_PKG_TYPE_UNKNOWN;

        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.toLowerCase().endsWith(THEME_PKG_TYPE_TAG_APK)) {
                type = THEME_PKG_TYPE_APK;
            } else if  (fileName.toLowerCase().endsWith(THEME_PKG_TYPE_TAG_ZIP)) {
                type = THEME_PKG_TYPE_ZIP;
            }
        }

        return type;
    }

    /**
     * Example: id "x" and name "y" give <files>/themedepo/x/y.
     */
    public String getAThemeDepoFullPath(String id, String localFName) {
        return mThemeDepositPath + "/" + id  + "/" + localFName;
    }

    public String getAThemeDepoDirPath(String id) {
        return mThemeDepositPath + "/" + id;
    }

    /**
     * Location of a downloaded theme archive in the shared cache path; processThemePlugin2 op 4
     * deletes it.
     */
    private String getAThemeLocalFNameFullPath2(String id) {
        return SEHomeUtils.THEMEFILE_CACHE_PATH + "/" + id + ".zip";
    }

    /**
     * UNKNOWN when settings hold no current theme path. FLASH when a wallpaper.swf exists in the
     * directory FileUtils.getDirPath derives from that path. XML otherwise.
     */
    public static int getCurrentThemeRenderingFormat(Context context) {
        int format = THEME_RENDERINGFORMAT_XML;

        String currentPath = SettingsActivity.getCurrentThemePath(context);
        if (TextUtils.isEmpty(currentPath)) {
            format = THEME_RENDERINGFORMAT_UNKNOWN;
        } else {
            String flashfile = FileUtils.getDirPath(currentPath) + "/wallpaper.swf";
            if (FileUtils.isFileOrDirExists(flashfile)) {
                format = THEME_RENDERINGFORMAT_FLASH;
            }
        }

        return format;
    }
}
