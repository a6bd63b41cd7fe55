package com.bririrex.app.ui.widget.dialog;

/**
 * 对话框及耗时操作的结果回调
 */
public interface DlgCallBack {

    /**
     * 结果回调
     * @param value 结果值（多为错误码，0表示成功）
     * @param flag 结果附带的标志，含义由调用方约定
     * @return 由调用方约定
     */
    boolean numCallBack(Object value, boolean flag);

    /** 用户取消 */
    void isCancel();
}
