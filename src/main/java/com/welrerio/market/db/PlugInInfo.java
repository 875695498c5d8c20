package com.welrerio.market.db;

/**
 * One row of the market's plugin table: an installed theme, keyed by its product id (the theme id
 * of its ResourceManifest.xml). is_apply marks the theme that is applied; ThemeUtils keeps at most
 * one row marked.
 */
public class PlugInInfo {
    public boolean is_apply;
    public String name;
    public String product_id;
    public String type;
    public int version_code;
    public String version_name;
}
