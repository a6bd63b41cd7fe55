/*
 * Lets one drawing option give the matching native option object for Google or Baidu maps.
 */
package com.bririrex.app.sdk.bz.map.modle;

/**
 * 地图绘制选项：同一份选项分别给出Google与百度地图的原生选项对象
 */
public interface VOption<Google, Baidu> {

    Google getGoogle();

    Baidu getBaidu();
}
