/*
 * The adapter keeps the texts, the optional icons and the checked index. Each getView call rebinds
 * one row, new or recycled, from these fields. setCheckedItem moves the check and asks the list to
 * redraw. The two shorter constructors pass null icons to the full one, and the resource form
 * reads the string array once, at creation.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennera.peksunny.R;
import com.bririrex.app.ui.util.VViewInflate;

/**
 * 单选文字列表适配器：每行用传入的布局，文字在R.id.item_tv；R.id.item_im（可无）显示该行图标，
 * 没有图标时作为选中标记只在选中行显示。选中行（checkedItem）标为selected并换高亮文字颜色。
 */
public class MSimpleListAdapter extends BaseAdapter {
    private final Context mContext;
    private final String[] itemTexts;
    private final Drawable[] icons;
    private final int layoutId;
    /**
     * Index of the checked row; a value outside 0..count-1 leaves no row checked.
     */
    private int checkedItem;

    public MSimpleListAdapter(Context context, int textArrayId, int layoutId, int checkedItem) {
        this(context, context.getResources().getStringArray(textArrayId), null, layoutId, checkedItem);
    }

    public MSimpleListAdapter(Context context, String[] texts, int layoutId, int checkedItem) {
        this(context, texts, null, layoutId, checkedItem);
    }

    public MSimpleListAdapter(Context context, String[] texts, Drawable[] icons, int layoutId, int checkedItem) {
        mContext = context;
        itemTexts = texts;
        this.icons = icons;
        this.layoutId = layoutId;
        this.checkedItem = checkedItem;
    }

    @Override
    public int getCount() {
        // The row count follows the texts only; the icons array may be shorter or longer.
        return itemTexts.length;
    }

    @Override
    public Object getItem(int position) {
        return itemTexts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a new row is inflated. A recycled row keeps its old views and is overwritten
            // below, so any state set here must be set for both checked and unchecked rows.
            convertView = VViewInflate.inflate(mContext, layoutId, null);
        }
        boolean checked = position == checkedItem;
        TextView label = (TextView) convertView.findViewById(R.id.item_tv);
        label.setText(itemTexts[position]);
        label.setTextColor(mContext.getResources().getColor(checked ? R.color.blue_2271f2 : R.color.gray_8d959d));
        ImageView icon = (ImageView) convertView.findViewById(R.id.item_im);
        if (icon != null) {
            // The icon is used only when the array reaches this position. Otherwise the image view
            // serves as the check mark, made INVISIBLE rather than GONE, so it keeps its space in
            // the row.
            if (icons != null && icons.length > position) {
                icon.setImageDrawable(icons[position]);
            } else {
                icon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }
        }
        // The selected state lets drawable state lists in the row layout react to the check.
        convertView.setSelected(checked);
        return convertView;
    }

    /** 改变选中行并刷新 */
    public void setCheckedItem(int checkItem) {
        checkedItem = checkItem;
        notifyDataSetChanged();
    }
}
