/*
 * Keeps registered IWeakTool objects in a list and calls destroy on each of them when destroy
 * runs.
 */
package com.bririrex.app.ui.util.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * 弱引用工具列表，destroy时逐个释放
 */
public class VWeakMgr implements IWeakMgr {
    private final List<IWeakTool> tools = new ArrayList<IWeakTool>();

    @Override
    public synchronized void addWeakTool(IWeakTool weakTool) {
        // null and already-listed tools are ignored, so each tool is destroyed once per destroy
        // call.
        if (weakTool != null && !tools.contains(weakTool)) {
            tools.add(weakTool);
        }
    }

    @Override
    public synchronized void removeWeakTool(IWeakTool weakTool) {
        tools.remove(weakTool);
    }

    /**
     * 释放所有工具
     * @param clear 释放后是否清空列表
     */
    public synchronized void destroy(boolean clear) {
        // Iterates over a copy, so a tool may remove itself during destroy without breaking the
        // loop.
        for (IWeakTool tool : new ArrayList<IWeakTool>(tools)) {
            tool.destroy();
        }
        // Without clear, the tools stay listed and a later destroy calls them again.
        if (clear) {
            tools.clear();
        }
    }
}
