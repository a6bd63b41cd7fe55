/*
 * Only passes each constructor on to CircleImageView. Image loading, the round clip and the border
 * all come from its parent classes.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 圆形网络图片（头像等）：VNetworkImageView加载地址中的图片，显示时裁成圆形并可加边框。
 */
public class CircleNetworkImageView extends CircleImageView {

    public CircleNetworkImageView(Context context) {
        super(context);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
