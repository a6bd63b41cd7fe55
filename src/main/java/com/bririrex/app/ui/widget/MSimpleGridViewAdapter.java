/*
 * Adapts a text array, optionally paired with normal and selected icon arrays, to grid cells,
 * drawing one checked item differently. getView picks a layout for each new cell and caches its
 * views in a ViewHolder stored as the view tag. On every bind it rewrites the text, background,
 * text color and icon, so recycled cells carry nothing over. setCheckedItem moves the highlight
 * and rebinds the grid.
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

public class MSimpleGridViewAdapter extends BaseAdapter {
    private static final String TAG = "MSimpleGridViewAdapter";
    private String[] itemTexts;
    private Drawable[] imageIcons;
    private Drawable[] selectImageIcons;
    private Context mContext;
    /**
     * Index drawn as selected; the three-argument constructor leaves it at 0, so the first cell
     * starts highlighted.
     */
    private int checkedItem;

    public MSimpleGridViewAdapter(Context context, String[] texts,
                Drawable[] icon, int chooseIndex) {
        mContext = context;
        itemTexts = texts;
        checkedItem = chooseIndex;
        imageIcons = icon;
    }

    public MSimpleGridViewAdapter(Context context, String[] texts,
                Drawable[] icon, Drawable[] select, int chooseIndex) {
        mContext = context;
        itemTexts = texts;
        imageIcons = icon;
        selectImageIcons = select;
        checkedItem = chooseIndex;
    }

    public MSimpleGridViewAdapter(Context context, String[] texts,
                Drawable[] icon) {
        mContext = context;
        itemTexts = texts;
        imageIcons = icon;
    }

    public int getCount() {
        // The count follows itemTexts only; the icon arrays may be shorter or null, and getView
        // checks each access.
        return itemTexts.length;
    }

    public Object getItem(int position) {
        return itemTexts[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            //没有图片时使用无图布局
            if(selectImageIcons == null && imageIcons == null){
                convertView = VViewInflate.inflate(mContext,
                            R.layout.comm_gridview_item_no_img, null);
            }else {
                convertView = VViewInflate.inflate(mContext,
                            R.layout.comm_gridview_item, null);
            }
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.item_tv);
            // findViewById may return null here, which is why every icon access below checks
            // holder.icon.
            holder.icon = (ImageView) convertView.findViewById(R.id.item_im);
            holder.itemView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.label.setText(itemTexts[position]);
            
        //先显示带背景色的
        if (position == checkedItem) {
            holder.label.setTextColor(mContext.getResources().getColor(R.color.white_e6ecf2));
            holder.itemView.setBackgroundResource(R.drawable.comm_grid_view_item_selected_bg); 
            if(holder.icon != null){
                // Made visible on each bind because a recycled cell may have had its icon hidden.
                holder.icon.setVisibility(View.VISIBLE);
                //背景色图片不为空
                if(selectImageIcons != null && selectImageIcons.length > position && selectImageIcons[position] != null ){
                    holder.icon.setImageDrawable(selectImageIcons[position]);
                    return convertView;
                }else if(imageIcons != null && imageIcons.length > position && imageIcons[position] != null){//带背景色图片为空，但是非背景色图片不为空
                    holder.icon.setImageDrawable(imageIcons[position]);
                    return convertView;
                }

            }
        }else {
        	holder.label.setTextColor(mContext.getResources().getColor(R.color.gray_8d959d));
        	holder.itemView.setBackgroundResource(R.drawable.comm_grid_view_item_un_selected_bg);
            //非选择状态
            if(holder.icon != null){
                holder.icon.setVisibility(View.VISIBLE);
                if(imageIcons != null && imageIcons.length > position && imageIcons[position] != null){
                    holder.icon.setImageDrawable(imageIcons[position]);
                    return convertView;
                }
                
            }
        }
        // Reached when no icon was set above; with no icon arrays at all, the icon is hidden.
        if(holder.icon != null && selectImageIcons == null && imageIcons == null){//两张图片都为空
            holder.icon.setVisibility(View.GONE);
            return convertView;
        }
        if(holder.icon != null){
            // Otherwise the icon stays visible but is cleared, so a recycled cell does not show
            // another item's drawable.
            holder.icon.setImageDrawable(null);
        }
        
        return convertView;
    }
    static class ViewHolder {
        TextView label;
        ImageView icon;
        View itemView;
    }

    public void setCheckedItem(int checkItem) {
        checkedItem = checkItem;
        // notifyDataSetChanged makes the grid call getView again, moving the highlight to the new
        // index.
        notifyDataSetChanged();
    }
}
