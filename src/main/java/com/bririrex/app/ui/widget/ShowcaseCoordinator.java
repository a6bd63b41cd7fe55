/*
 * The Builder collects targets and the listener, and build constructs the coordinator. The
 * constructor inflates the guide, copies each target into its image view, and adds a one-time
 * layout callback per showcase that shifts the moving group onto the target. It then adds the
 * guide over the decor view. A target whose width is still 0 at build time gets no picture.
 */
package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导层：把引导布局盖在界面最上层，点击引导层关闭并回调监听。
 * <p>
 * A showcase copies a view of the screen into the guide: the guide's image view shows a picture of
 * the target, and the group that holds it is moved so the picture sits exactly over the target.
 */
public class ShowcaseCoordinator {

    public interface OnDismissShowcaseLayoutListener {
        void onDismiss();
    }

    private final Activity activity;
    private final ViewGroup showcaseLayout;
    private final OnDismissShowcaseLayoutListener listener;

    private ShowcaseCoordinator(Builder builder, int bottomOffset) {
        activity = builder.activity;
        listener = builder.listener;
        showcaseLayout = (ViewGroup) activity.getLayoutInflater().inflate(builder.layoutId, null);
        // Bottom padding keeps the guide's content above the given offset.
        showcaseLayout.setPadding(0, 0, 0, bottomOffset);
        // Any tap on the guide, showcases included, closes it, and the clickable root takes the
        // touches so the screen below gets none.
        showcaseLayout.setClickable(true);
        showcaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        for (final Showcase s : builder.showcases) {
            final View image = showcaseLayout.findViewById(s.imageId);
            // The picture is skipped when the target has width 0 or the id does not name an
            // ImageView.
            if (s.target.getWidth() > 0 && image instanceof ImageView) {
                Bitmap bm = Bitmap.createBitmap(s.target.getWidth(), s.target.getHeight(), Bitmap.Config.ARGB_8888);
                // Draws the target's current content into a bitmap of its own size.
                s.target.draw(new Canvas(bm));
                ((ImageView) image).setImageBitmap(bm);
            }
            // Placed once the guide is laid out, when both positions are known.
            showcaseLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the shift runs once; on later layout passes it would be
                    // added again.
                    showcaseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int[] to = new int[2], from = new int[2];
                    s.target.getLocationOnScreen(to);
                    image.getLocationOnScreen(from);
                    View move = showcaseLayout.findViewById(s.moveId);
                    // Adds the gap between target and image to any translation already set: target
                    // at x 300 and image at x 120 move the group by 180.
                    move.setTranslationX(move.getTranslationX() + to[0] - from[0]);
                    move.setTranslationY(move.getTranslationY() + to[1] - from[1]);
                }
            });
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(showcaseLayout,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** 引导布局的根视图 */
    public ViewGroup getShowcaseLayout() {
        return showcaseLayout;
    }

    /** 移除引导层并回调OnDismissShowcaseLayoutListener，只在第一次调用时生效 */
    public void dismiss() {
        // No parent means the guide was already removed, so a second call does nothing.
        ViewGroup parent = (ViewGroup) showcaseLayout.getParent();
        if (parent == null) {
            return;
        }
        parent.removeView(showcaseLayout);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    /**
     * One target, plus the ids of its picture and of its moving group in the guide.
     */
    private static class Showcase {
        View target;
        int imageId, moveId;
    }

    public static class Builder {
        private final Activity activity;
        private final int layoutId;
        private final List<Showcase> showcases = new ArrayList<Showcase>();
        private OnDismissShowcaseLayoutListener listener;

        public Builder(Activity activity, int layoutId) {
            this.activity = activity;
            this.layoutId = layoutId;
        }

        /**
         * @param target  界面上要突出的视图
         * @param imageId 引导布局中显示target图像的ImageView
         * @param moveId  引导布局中随之移动的视图（包含imageId）
         */
        public Builder addShowcase(View target, int imageId, int moveId) {
            Showcase s = new Showcase();
            s.target = target;
            s.imageId = imageId;
            s.moveId = moveId;
            // Showcases are handled in the order they were added.
            showcases.add(s);
            return this;
        }

        public Builder setOnDismissShowcaseLayoutListener(OnDismissShowcaseLayoutListener listener) {
            this.listener = listener;
            return this;
        }

        /** 显示引导层 */
        public ShowcaseCoordinator build() {
            return build(0);
        }

        /** @param bottomOffset 底部留出的高度（如虚拟导航栏） */
        public ShowcaseCoordinator build(int bottomOffset) {
            // The guide appears at once, from the constructor.
            return new ShowcaseCoordinator(this, bottomOffset);
        }
    }
}
