/*
 * Holds one watermark template read from JSON. parse turns the description text into a model with
 * its list of items, and getFilePath resolves the icon and item image names against the template
 * folder. The model and its nested items are Serializable; serialVersionUID fixes their stream
 * format.
 */
package com.bririrex.app.sdk.bz.ddsport.model;

import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一个运动水印模板：模板目录下的水印描述文件(WaterConstant.WATERMARK_FILENAME)与其引用的图片。
 * 描述文件为JSON，例如
 * {"name":"speed","icon":"icon.png","items":[{"type":0,"image":"bg.png","text":"km/h","data":"speed",
 * "x":60,"y":1500,"width":300,"height":120,"textSize":36,"textColor":"#FFFFFF"}]}，
 * 坐标以WaterConstant.SCREENW x SCREENH为参照。
 */
public class WatermarkModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "WatermarkModel";

    /** 模板名 */
    public String name;
    /** 模板图标文件名(在模板目录下) */
    public String iconName;
    /** 模板目录，以"/"结尾 */
    public String dirPath;
    /** 是否为内置的默认模板 */
    public boolean isDefault;
    /**
     * Items in description order; never null, and empty when the description has no items array.
     */
    public List<Item> items = new ArrayList<Item>();

    /**
     * 水印中的一项：图片、文字或罗盘
     */
    public static class Item implements Serializable {
        private static final long serialVersionUID = 1L;
        /** WaterConstant.TYPE_TEXT_IMAGE、TYPE_COMPRASS、TYPE_COMPRASS_INTERVAL */
        public int type;
        /**
         * Image file name inside the template folder, resolved through getFilePath; "" when the
         * key is absent.
         */
        public String image;
        /**
         * Fixed text drawn with the item, such as the "km/h" unit label in the class example.
         */
        public String text;
        /** 显示的运动数据，如 speed、altitude、direction、time、distance */
        public String data;
        /**
         * Position and size are in pixels of the SCREENW x SCREENH reference frame; a missing key
         * gives 0.
         */
        public int x;
        public int y;
        public int width;
        public int height;
        public int textSize;
        public String textColor;
    }

    /**
     * A file of the template folder; null when the name is empty or the file is missing.
     */
    public String getFilePath(String fileName) {
        // An empty name or an unset folder returns null without touching the file system.
        if (fileName == null || fileName.length() == 0 || dirPath == null) {
            return null;
        }
        // new File(parent, child) joins the two with a separator, so the result is the same
        // whether or not dirPath ends in "/".
        File file = new File(dirPath, fileName);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /**
     * Builds a template from the text of its description file; items without a type count as
     * text+image. Returns null for text that is not a JSON object.
     */
    public static WatermarkModel parse(String json, String dirPath, boolean isDefault) {
        try {
            // Text that is not a JSON object throws here, and the catch below turns that into
            // null.
            JSONObject jo = new JSONObject(json);
            WatermarkModel model = new WatermarkModel();
            // optString returns "" for a missing key, so name and iconName are never null after
            // parse.
            model.name = jo.optString("name");
            model.iconName = jo.optString("icon");
            model.dirPath = dirPath;
            model.isDefault = isDefault;
            JSONArray ja = jo.optJSONArray("items");
            for (int i = 0; ja != null && i < ja.length(); i++) {
                JSONObject ji = ja.optJSONObject(i);
                // Array elements that are not objects are skipped, not treated as failures.
                if (ji == null) {
                    continue;
                }
                Item item = new Item();
                // Without a type the item counts as text+image; other missing fields become "" or
                // 0.
                item.type = ji.optInt("type", WaterConstant.TYPE_TEXT_IMAGE);
                item.image = ji.optString("image");
                item.text = ji.optString("text");
                item.data = ji.optString("data");
                item.x = ji.optInt("x");
                item.y = ji.optInt("y");
                item.width = ji.optInt("width");
                item.height = ji.optInt("height");
                item.textSize = ji.optInt("textSize");
                item.textColor = ji.optString("textColor");
                model.items.add(item);
            }
            return model;
        } catch (Exception e) {
            // Any failure is logged with the folder and leaves only the null return.
            VLog.e(TAG, "parse watermark " + dirPath, e);
        }
        return null;
    }

    @Override
    public String toString() {
        return "WatermarkModel [name=" + name + ", iconName=" + iconName + ", dirPath=" + dirPath + ", items="
                + items.size() + "]";
    }
}
