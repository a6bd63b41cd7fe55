package com.bririrex.app.ui.third.roadeyes.fragment;

import com.bririrex.app.ui.fragment.MineFragment;

/**
 * RoadEyes独立版的"我的"页签：内容与MineFragment相同，版本差别由
 * GlobalConfig.isRoadEyesVersion()在MineFragment内处理。
 */
public class MineFragmentRE extends MineFragment {
}
