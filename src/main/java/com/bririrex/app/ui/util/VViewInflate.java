/*
 * Inflates layouts and reads strings, using the application context when no context is given.
 */
package com.bririrex.app.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bririrex.app.VApplication;

/**
 * 布局加载与字符串读取；不带上下文时使用应用上下文
 */
public class VViewInflate {

    public static View inflate(int layoutId, ViewGroup root) {
        return inflate(VApplication.getContext(), layoutId, root);
    }

    public static View inflate(Context context, int layoutId, ViewGroup root) {
        // With a non-null root, the new view is also attached to root and root is returned, as
        // LayoutInflater.inflate(int, ViewGroup) does.
        return LayoutInflater.from(context).inflate(layoutId, root);
    }

    public static String getString(int resId) {
        return VApplication.getContext().getString(resId);
    }
}
