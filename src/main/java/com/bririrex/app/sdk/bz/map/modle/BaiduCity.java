/*
 * City model whose constructor takes a data string but keeps none of it.
 */
package com.bririrex.app.sdk.bz.map.modle;

public class BaiduCity {

    public BaiduCity(String data) {
    }
}
