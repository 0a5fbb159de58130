/*
 * Holds one scanned APK's display data plus a mutable tick flag, and a comparator that orders such
 * entries by label.
 */
package com.lanrelia.apkinstaller;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

/**
 * One APK file found by the scan: its icon, app label, version name and path, and whether its row
 * is ticked.
 */
public class Apk {

    /**
     * Orders the list by app label.
     */
    public static final Comparator<Apk> apkComparator = new Comparator<Apk>() {
        public int compare(Apk a, Apk b) {
            // String.compareTo is case-sensitive and compares UTF-16 code units, so a label "Zeta"
            // sorts before "alpha" because 'Z' is 90 and 'a' is 97; a null label throws
            // NullPointerException.
            return a.getName().compareTo(b.getName());
        }
    };

    private Drawable icon;
    private String name;
    private String version;
    private String path;
    /**
     * Starts false; only setSelected changes it.
     */
    private boolean selected;

    public Apk(Drawable icon, String name, String version, String path) {
        this.icon = icon;
        this.name = name;
        this.version = version;
        this.path = path;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
