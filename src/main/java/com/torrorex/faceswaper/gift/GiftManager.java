/*
 * Keeps one decoded Drawable per gift resource and hands out fresh copies of it. init preloads all
 * of them, and loadGift accepts any other resource id too, which is then cached as well.
 */
package com.torrorex.faceswaper.gift;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.arcsoft.faceswap.app.R;

/**
 * The gift animations. A gift's id is a 1-based index into {@link #gifts}: id 1 plays gifts[0].
 */
public class GiftManager {
    public static int[] gifts = {R.drawable.gift_res_pop0, R.drawable.gift_res_pop1,
            R.drawable.gift_res_pop2, R.drawable.gift_res_pop6};

    private static final SparseArray<Drawable> cache = new SparseArray<>();

    /** Loads every gift's art once, so a gift plays at once when it is sent. */
    public static void init(Context context) {
        for (int resId : gifts) {
            loadGift(context, resId);
        }
    }

    public static Drawable loadGift(Context context, int resId) {
        // SparseArray isn't thread-safe, so the lookup and the insert happen under one lock.
        synchronized (cache) {
            Drawable drawable = cache.get(resId);
            if (drawable == null) {
                drawable = context.getApplicationContext().getResources().getDrawable(resId);
                cache.put(resId, drawable);
            }
            // A new Drawable from the cached one's constant state shares the decoded image, while
            // each caller gets its own Drawable object with its own bounds.
            return drawable.getConstantState().newDrawable();
        }
    }
}
