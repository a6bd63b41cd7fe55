/*
 * Holds one app's package, launcher class, label and icon for sharing, and sorts entries by
 * sortIndex with the highest first.
 */
package com.bririrex.app.ui.share;

import android.graphics.drawable.Drawable;

/**
 * 应用信息类
 *
 */
public class AppInfo implements Comparable<AppInfo>{
    public String appPkgName;
    public String appLauncherClassName;
    public String appShowName;
    public int sortIndex = -1;
    public Drawable appShowIcon;
	@Override
	public String toString() {
		return "AppInfo [appPkgName=" + appPkgName + ", appLauncherClassName="
				+ appLauncherClassName + ", appShowName=" + appShowName
				+ ", appShowIcon=" + appShowIcon + "]";
	}
	/**
	 * 按sortIndex降序排列
	 */
	@Override
	public int compareTo(AppInfo another) {
		// For example, with indices 5 and 2 this returns -1, so 5 comes first. Equal indices
		// return 0.
		if(sortIndex > another.sortIndex)
			return -1;
		else if(sortIndex < another.sortIndex)
			return 1;
		return 0;
	}
}
