/*
 * Lets screens register and unregister the weak-reference tools they release on destroy.
 */
package com.bririrex.app.ui.util.widget;

/**
 * 弱引用工具的管理者（activity、fragment），销毁时释放登记的工具
 */
public interface IWeakMgr {

    void addWeakTool(IWeakTool weakTool);

    void removeWeakTool(IWeakTool weakTool);
}
