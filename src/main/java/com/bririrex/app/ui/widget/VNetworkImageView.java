/*
 * Subclass of the image view of the same name in the file cache package that adds nothing: each
 * constructor passes its arguments straight to the parent, so layouts can name this package's
 * class.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 界面使用的网络图片控件；加载与缓存都在com.beltetix.filecache.widget.VNetworkImageView中，
 * 这里只让布局与界面代码用本包的名字引用它
 */
public class VNetworkImageView extends com.beltetix.filecache.widget.VNetworkImageView {

    public VNetworkImageView(Context context) {
        super(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
