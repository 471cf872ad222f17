/*
 * Fixed settings with no state. musicFiles maps each music slot to the file name its default track
 * is stored under. DataLoaderImpl walks it from slot 1, skipping the empty slot 0, and strips the
 * extension for the shown name, so "EatRabbi.mp3" appears as "EatRabbi". isFlagSet is a constant
 * switch.
 */
package com.torrorex.faceswaper;

/** Fixed app settings. */
public class AppConfig {

    /**
     * The default music of each sticker, by music slot (effect position - 2), as file names in
     * filesDir/aac_music. Slot 0 is the empty sticker.
     */
    public static final String[] musicFiles = new String[]{
            "", "EatRabbi.mp3", "hartshorn.mp3", "CatSparks.mp3", "ChalkCat2.mp3", "Mood.mp3",
            "ChalkRabbi.mp3", "wcat.mp3", "tears.mp3", "DaisyPig.mp3", "demon.mp3", "HappyRabbi.mp3",
            "item0201.mp3", "item0205.mp3", "item0211.mp3", "item0214.mp3", "item0501.mp3",
            "PrincessCrown.mp3", "seye.mp3", "YellowEar.mp3", "tiara.mp3", "item0203.mp3",
            "BeagleDog.mp3", "ColorCrown.mp3", "Crown.mp3", "Deer.mp3", "item0208.mp3",
            "item0209.mp3", "item0210.mp3", "item0502.mp3", "item0510.mp3"
    };

    /** Whether the sticker locks are switched off. They never are: every lock applies. */
    public static boolean isFlagSet() {
        return false;
    }
}
