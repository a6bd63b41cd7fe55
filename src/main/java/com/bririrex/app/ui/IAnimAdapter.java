/*
 * Supplies the four animation resources a screen plays as it opens and closes.
 */
package com.bririrex.app.ui;

/**
 * 页面切换动画适配：打开与关闭页面时的进入、退出动画资源
 */
public interface IAnimAdapter {

    int getOpenEnter();

    int getOpenExit();

    int getCloseEnter();

    int getCloseExit();
}
