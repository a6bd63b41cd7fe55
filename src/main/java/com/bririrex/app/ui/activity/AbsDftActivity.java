package com.bririrex.app.ui.activity;

/**
 * 默认页面基类：不需要连接行车记录仪网络的页面继承此类
 */
public abstract class AbsDftActivity extends AbsActionbarActivity {

    @Override
    protected boolean isConnectedApCamera() {
        return false;
    }
}
