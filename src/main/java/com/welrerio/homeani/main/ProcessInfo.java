package com.welrerio.homeani.main;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * One entry of the recent-tasks and running-apps dialogs (RunningTaskDialog): what it shows (name,
 * icon) and what a tap or "clear" needs (the package, and for a recent task its id and the intent
 * that started it).
 */
public class ProcessInfo {
    public Intent baseIntent;
    public Drawable icon;
    public int id;
    public String name;
    public String package_name;
}
