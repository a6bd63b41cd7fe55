package com.bririrex.app.ui.activity;

/**
 * 媒体（头像、图片、视频）浏览页面的基类
 */
public abstract class AbsMediaPageActivity extends AbsActionbarActivity {
}
