package com.bririrex.app.ui.activity.car;

import com.bririrex.app.ui.activity.MainActivity;

/**
 * 车机版的主界面：与MainActivity相同的页签(相机、影集、我的)，车机版的差别由
 * GlobalConfig.isCarVersion()在各界面内处理。
 */
public class MainActivity4Car extends MainActivity {
}
