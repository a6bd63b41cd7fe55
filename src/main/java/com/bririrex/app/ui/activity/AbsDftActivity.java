/*
 * Base of screens that need neither the camera network nor engine setup. It plays a horizontal
 * slide animation when a screen opens and when it finishes, and it reports no camera connection.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.IAnimAdapter;

/**
 * 默认页面基类：不需要连接行车记录仪网络、也不依赖引擎初始化的页面（启动页、相机引导页）继承此类。
 * 它只负责打开与关闭页面的动画；不检查初始化状态（启动页正是做初始化的页面），当前页面由子类自己记录。
 */
public abstract class AbsDftActivity extends AppCompatActivity implements IAnimAdapter {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plays the open pair as the screen starts; a subclass changes the animations by
        // overriding the four getters.
        overridePendingTransition(getOpenEnter(), getOpenExit());
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so that the close pair replaces the default animation for
        // leaving this screen.
        overridePendingTransition(getCloseEnter(), getCloseExit());
    }

    /**
     * False here, so these screens count as not needing the camera's Wi-Fi.
     */
    protected boolean isConnectedApCamera() {
        return false;
    }

    @Override
    public int getOpenEnter() {
        return R.anim.window_horizontal_open_enter;
    }

    @Override
    public int getOpenExit() {
        return R.anim.window_horizontal_open_exit;
    }

    @Override
    public int getCloseEnter() {
        return R.anim.window_horizontal_close_enter;
    }

    @Override
    public int getCloseExit() {
        return R.anim.window_horizontal_close_exit;
    }
}
