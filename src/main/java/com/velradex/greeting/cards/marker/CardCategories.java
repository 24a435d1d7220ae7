package com.velradex.greeting.cards.marker;

import android.content.Context;

import java.io.File;

/**
 * The card catalogue: the frames of each of the seven categories that FrameSample lists and
 * PhotoFrame applies, and the kinds of picker grid CardImageAdapter shows.
 */
public class CardCategories {

    public enum CardCategory {
        STICKERS,
        BACKGROUNDS
    }

    public static final Integer[] birthdayFrames = {
            R.drawable.frame_birthday_1, R.drawable.frame_birthday_2, R.drawable.frame_birthday_3, R.drawable.frame_birthday_4,
            R.drawable.frame_birthday_5, R.drawable.frame_birthday_6, R.drawable.frame_birthday_7, R.drawable.frame_birthday_8
    };

    public static final Integer[] weddingFrames = {
            R.drawable.frame_wedding_1, R.drawable.frame_wedding_2, R.drawable.frame_wedding_3, R.drawable.frame_wedding_4,
            R.drawable.frame_wedding_5, R.drawable.frame_wedding_6, R.drawable.frame_wedding_7, R.drawable.frame_wedding_8
    };

    public static final Integer[] loveFrames = {
            R.drawable.frame_love_1, R.drawable.frame_love_2, R.drawable.frame_love_3, R.drawable.frame_love_4,
            R.drawable.frame_love_5, R.drawable.frame_love_6, R.drawable.frame_love_7, R.drawable.frame_love_8,
            R.drawable.frame_love_9, R.drawable.frame_love_10
    };

    public static final Integer[] valentineFrames = {
            R.drawable.frame_valentine_1, R.drawable.frame_valentine_2, R.drawable.frame_valentine_3, R.drawable.frame_valentine_4,
            R.drawable.frame_valentine_5, R.drawable.frame_valentine_6, R.drawable.frame_valentine_7, R.drawable.frame_valentine_8,
            R.drawable.frame_valentine_9, R.drawable.frame_valentine_10
    };

    public static final Integer[] goodMorningFrames = {
            R.drawable.frame_good_morning_1, R.drawable.frame_good_morning_2, R.drawable.frame_good_morning_3, R.drawable.frame_good_morning_4,
            R.drawable.frame_good_morning_5, R.drawable.frame_good_morning_6, R.drawable.frame_good_morning_7, R.drawable.frame_good_morning_8
    };

    public static final Integer[] goodNightFrames = {
            R.drawable.frame_good_night_1, R.drawable.frame_good_night_2, R.drawable.frame_good_night_3, R.drawable.frame_good_night_4,
            R.drawable.frame_good_night_5, R.drawable.frame_good_night_6, R.drawable.frame_good_night_7, R.drawable.frame_good_night_8
    };

    public static final Integer[] freeStyleFrames = {
            R.drawable.frame_free_style_1, R.drawable.frame_free_style_2, R.drawable.frame_free_style_3, R.drawable.frame_free_style_4,
            R.drawable.frame_free_style_5, R.drawable.frame_free_style_6, R.drawable.frame_free_style_7, R.drawable.frame_free_style_8,
            R.drawable.frame_free_style_9, R.drawable.frame_free_style_10
    };

    public static final Integer[] framesType1 = birthdayFrames;
    public static final Integer[] framesType2 = weddingFrames;
    public static final Integer[] framesType3 = loveFrames;
    public static final Integer[] framesType4 = valentineFrames;
    public static final Integer[] framesType5 = goodMorningFrames;
    public static final Integer[] framesType6 = goodNightFrames;
    public static final Integer[] framesType7 = freeStyleFrames;

    /** The folder, under external storage, that saved cards go to. */
    public static final String FOLDER_NAME = "All Greeting Card Maker";

    /**
     * The app's own storage root: its external files folder, or its internal files folder when no
     * external storage is mounted.
     */
    public static String getStoragePath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }
}
