/*
 * Builds the fixed catalogue of face filters and sticker effects for the camera, and keeps a
 * per-sticker "used" flag in a JSON string stored through NetworkUtils. The constructor fills the
 * filter and sticker lists first. Then, unless AppConfig.isFlagSet() is true, it reads the stored
 * JSON and copies each sticker's flag onto its StickerItem. saveUsage and saveUsages write flags
 * back by reading the whole JSON, putting one key per file name and storing the result.
 * readUsageJson is the single read path, and it seeds the store when it holds the marker value
 * "new".
 */
package com.torrorex.faceswaper.effect;

import android.content.Context;
import android.text.TextUtils;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectManager {

    /**
     * One filter choice: a drawable for the thumbnail, a string resource for its label and the
     * name that identifies it. The names used by initItems match filterNames in the same order.
     */
    public static class FilterItem {
        public int iconRes;
        public int labelRes;
        public String name;

        public FilterItem(int iconRes, int labelRes, String name) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.name = name;
        }
    }

    /**
     * One sticker slot in the picker; fileName is also the key in the usage JSON, and used mirrors
     * whether that key holds 1.
     */
    public static class StickerItem {
        public boolean used = false;
        public int iconRes;
        /* 默认为 -1 */
        public int tipsRes = -1;
        public String fileName;

        public StickerItem(int iconRes, int tipsRes, String fileName) {
            this.iconRes = iconRes;
            this.tipsRes = tipsRes;
            this.fileName = fileName;
        }

        /**
         * Used for stickers with no tip string, so tipsRes keeps its field value.
         */
        public StickerItem(int iconRes, String fileName) {
            this.iconRes = iconRes;
            this.fileName = fileName;
        }
    }

    public static final String[] stickerFiles = new String[]{
            "BeagleDog.mp3", "CatSparks.mp3", "ChalkCat2.mp3", "ChalkRabbi.mp3", "ColorCrown.mp3",
            "Crown.mp3", "DaisyPig.mp3", "Deer.mp3", "demon.mp3", "EatRabbi.mp3", "einstein.mp3",
            "face_beautification.mp3", "HappyRabbi.mp3", "hartshorn.mp3", "item0201.mp3", "item0203.mp3",
            "item0204.mp3", "item0205.mp3", "item0208.mp3", "item0209.mp3", "item0210.mp3",
            "item0211.mp3", "item0214.mp3", "item0501.mp3", "item0502.mp3", "item0510.mp3",
            "Mood.mp3", "PrincessCrown.mp3", "seye.mp3", "tears.mp3", "tiara.mp3",
            "wcat.mp3", "YellowEar.mp3",
    };

    public static final String[] filterNames = new String[]{
            "nature", "delta", "electric", "slowlived", "tokyo", "warm"
    };

    /**
     * Both lists are built once by initItems and returned directly by the getters, so callers
     * share these instances and can change them.
     */
    ArrayList<FilterItem> filters;
    ArrayList<StickerItem> stickers;

    Context context;

    public EffectManager(Context context) {
        this.context = context;
        initItems();
        // When the flag is set, loading is skipped and every sticker keeps used = false.
        if (!AppConfig.isFlagSet()) {
            loadUsageFlags();
        }
    }

    public ArrayList<StickerItem> getStickers() {
        return stickers;
    }

    public ArrayList<FilterItem> getFilters() {
        return filters;
    }

    private void initItems() {

        filters = new ArrayList<>();
        filters.add(new FilterItem(R.mipmap.item_filter_00, R.string.res_filter_0, "nature"));
        filters.add(new FilterItem(R.mipmap.item_filter_01, R.string.res_filter_1, "delta"));
        filters.add(new FilterItem(R.mipmap.item_filter_02, R.string.res_filter_2, "electric"));
        filters.add(new FilterItem(R.mipmap.item_filter_03, R.string.res_filter_3, "slowlived"));
        filters.add(new FilterItem(R.mipmap.item_filter_04, R.string.res_filter_4, "tokyo"));
        filters.add(new FilterItem(R.mipmap.item_filter_05, R.string.res_filter_5, "warm"));

        stickers = new ArrayList<>();
        // Two "none" entries pad the start of the list and two more pad the end; they carry a
        // transparent icon and are skipped when usage flags are loaded.
        stickers.add(new StickerItem(R.color.transparent, "none"));
        stickers.add(new StickerItem(R.color.transparent, "none"));
        // The empty file name marks a blank slot, which loadUsageFlags also skips.
        stickers.add(new StickerItem(R.mipmap.res_item_empty, ""));
        stickers.add(new StickerItem(R.mipmap.eatrabbi, "EatRabbi.mp3"));
        stickers.add(new StickerItem(R.mipmap.hartshorn, "hartshorn.mp3"));
        stickers.add(new StickerItem(R.mipmap.catsparks, "CatSparks.mp3"));
        stickers.add(new StickerItem(R.mipmap.chalkcat2, "ChalkCat2.mp3"));
        stickers.add(new StickerItem(R.mipmap.mood, R.string.camera_tips_01, "Mood.mp3"));
        stickers.add(new StickerItem(R.mipmap.chalkrabbi, "ChalkRabbi.mp3"));
        stickers.add(new StickerItem(R.mipmap.wcat, "wcat.mp3"));
        stickers.add(new StickerItem(R.mipmap.tears, R.string.camera_tips_00, "tears.mp3"));
        stickers.add(new StickerItem(R.mipmap.daisypig, "DaisyPig.mp3"));
        stickers.add(new StickerItem(R.mipmap.demon, "demon.mp3"));
        stickers.add(new StickerItem(R.mipmap.happyrabbi, "HappyRabbi.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0201, R.string.camera_tips_00, "item0201.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0205, "item0205.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0211, "item0211.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0214, "item0214.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0501, "item0501.mp3"));
        stickers.add(new StickerItem(R.mipmap.princesscrown, "PrincessCrown.mp3"));
        stickers.add(new StickerItem(R.mipmap.seye, "seye.mp3"));
        stickers.add(new StickerItem(R.mipmap.yellowear, "YellowEar.mp3"));
        stickers.add(new StickerItem(R.mipmap.tiara, "tiara.mp3"));

        stickers.add(new StickerItem(R.mipmap.item0204, "item0203.mp3"));
        stickers.add(new StickerItem(R.mipmap.beagledog, "BeagleDog.mp3"));
        stickers.add(new StickerItem(R.mipmap.colorcrown, "ColorCrown.mp3"));
        stickers.add(new StickerItem(R.mipmap.crown, "Crown.mp3"));
        stickers.add(new StickerItem(R.mipmap.deer, "Deer.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0208, "item0208.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0209, "item0209.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0210, "item0210.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0502, "item0502.mp3"));
        stickers.add(new StickerItem(R.mipmap.item0503, "item0510.mp3"));

        stickers.add(new StickerItem(R.color.transparent, "none"));
        stickers.add(new StickerItem(R.color.transparent, "none"));
    }

    /**
     * Copies stored flags onto stickers. optInt defaults to 0, so a file missing from the JSON, or
     * stored with any value other than 1 (say 2), ends up unused. If the string does not parse,
     * the catch leaves every flag as it was.
     */
    private void loadUsageFlags() {
        String usage = readUsageJson();
        try {
            JSONObject object = new JSONObject(usage);
            for (StickerItem item : stickers) {
                if (TextUtils.isEmpty(item.fileName) || "none".equals(item.fileName))
                    continue;
                int used = object.optInt(item.fileName, 0);
                item.used = used == 1;
            }
        } catch (Exception | Error e) {
        }
    }

    /**
     * Single-name form of saveUsages; an empty or null name writes nothing.
     */
    public void saveUsage(String fileName, int state) {
        if (TextUtils.isEmpty(fileName))
            return;
        ArrayList<String> files = new ArrayList<>();
        files.add(fileName);
        saveUsages(files, state);
    }

    /**
     * Read-modify-write of the whole usage JSON: each name is set to state, overwriting any
     * earlier value. If parsing fails, result still holds the string as read, so that string is
     * written back unchanged. An empty list still rewrites the stored value.
     */
    public void saveUsages(ArrayList<String> files, int state) {
        if (null == files)
            return;
        String usage = readUsageJson();
        String result = usage;
        try {
            JSONObject object = new JSONObject(usage);
            for (String fileName : files) {
                object.put(fileName, state);
            }
            result = object.toString();
        } catch (Exception | Error e) {
        }
        NetworkUtils.saveEffectUsage(context, result);
    }

    /**
     * Returns the stored usage string. The value "new" is replaced by a JSON object that marks
     * item0502.mp3 and item0510.mp3 as 1, and that object is saved at once, so later reads see it
     * instead of the marker.
     */
    private String readUsageJson() {
        String usage = NetworkUtils.getEffectUsage(context);
        if ("new".equals(usage)) {
            JSONObject json = new JSONObject();
            try {
                json.put("item0502.mp3", 1);
                json.put("item0510.mp3", 1);
                usage = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            // Runs even if building the JSON threw, in which case usage still holds "new" and that
            // is what gets saved.
            NetworkUtils.saveEffectUsage(context, usage);
        }
        return usage;
    }
}
