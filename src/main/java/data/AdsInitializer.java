package data;

/**
 * The built-in list of promoted apps shown on the exit page when no exit-ads file is there.
 * Names and links are pairs by index.
 */
public class AdsInitializer {
    public static String[] appNames = {
            "Photo Frames", "Birthday Cards", "Love Cards",
            "Wedding Cards", "Festival Cards", "Quote Maker"
    };

    public static String[] appLinks = {
            "market://details?id=com.example.photoframes",
            "market://details?id=com.example.birthdaycards",
            "market://details?id=com.example.lovecards",
            "market://details?id=com.example.weddingcards",
            "market://details?id=com.example.festivalcards",
            "market://details?id=com.example.quotemaker"
    };
}
