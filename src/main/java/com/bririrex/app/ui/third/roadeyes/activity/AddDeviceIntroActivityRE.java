package com.bririrex.app.ui.third.roadeyes.activity;

import com.bririrex.app.ui.activity.CameraGuideActivity;

/**
 * RoadEyes独立版的添加设备引导：相机列表为空时打开，与CameraGuideActivity相同，
 * 引导用户连接相机WiFi后进入设备搜索。
 */
public class AddDeviceIntroActivityRE extends CameraGuideActivity {
}
