/*
 * Drives the frame-picker activity under Robolectric for each category number 1 to 7, which is
 * passed as the "birthday" extra. The tests check the title, the list size, the images drawn and
 * the extras sent to the photo-frame screen. Helpers open the activity, scroll a row into view,
 * and wait for image loading by alternating real sleeps with main-looper idling. A drawn image is
 * matched to its frame by comparing the centre pixel of the bitmap with that of the decoded frame
 * resource. Network state is switched through the shadow ConnectivityManager to check whether the
 * ad row exists and where rows after it point.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.velradex.greeting.cards.marker.activities.FrameSample;
import com.velradex.greeting.cards.marker.activities.PhotoFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Frame list of each category and its ad row. */
@RunWith(RobolectricTestRunner.class)
public class FrameSampleTest {

    /**
     * Indexed by category minus one, so the order must match FRAMES and the order of the
     * home-screen tiles, where tile i sends category i + 1.
     */
    private static final String[] TITLES = {"Birthday", "Wedding", "Love", "Valentine", "GoodMorning", "GoodNight", "FreeStyle"};
    private static final Integer[][] FRAMES = {CardCategories.birthdayFrames, CardCategories.weddingFrames,
            CardCategories.loveFrames, CardCategories.valentineFrames, CardCategories.goodMorningFrames,
            CardCategories.goodNightFrames, CardCategories.freeStyleFrames};

    /**
     * Runs main-looper tasks due within the next ms of looper time; scrolling, layout and image
     * callbacks only happen while this runs.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Goes offline and gives the network that was active, to go back online with. */
    static NetworkInfo goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before clearing so a test can hand the same NetworkInfo back later; it is null if
        // no network was active.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return online;
    }

    private static FrameSample open(int category) {
        // The category number always travels under the key "birthday"; the 200 ms idle lets the
        // list bind and lay out before the test reads it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameSample.class).putExtra("birthday", category);
        FrameSample activity = Robolectric.buildActivity(FrameSample.class, intent).setup().get();
        idle(200);
        return activity;
    }

    private static RecyclerView grid(FrameSample activity) {
        return activity.findViewById(R.id.grid_recycler);
    }

    /** Scrolls the row to the top and returns it once laid out. */
    private static View row(RecyclerView grid, int position) {
        ((LinearLayoutManager) grid.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        idle(50);
        // Returns null, and so throws a NullPointerException here, if the row is still not
        // attached after the 50 ms idle.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits for Glide, then gives the colour at the centre of the image it drew. */
    static int drawnColour(ImageView image) throws InterruptedException {
        // Each pass sleeps 20 ms of real time for the background decode and idles 20 ms of looper
        // time for delivery, so the wait is at most about 2 s. If the drawable is still null after
        // that, the line below throws.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        return centre(((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /**
     * Samples one pixel, e.g. (100, 50) for a 200x100 bitmap; the same point is used for the
     * reference bitmap in frameColour.
     */
    private static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static int frameColour(int resId) {
        return centre(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), resId));
    }

    private static Intent tapFrame(FrameSample activity, int position) {
        // Clicks the card view inside the row, then returns the next started Intent, or null if
        // nothing was started.
        row(grid(activity), position).findViewById(R.id.frame_card_view).performClick();
        idle(300);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachCategoryOpensWithItsTitleAndItsOwnFrames() throws Exception {
        for (int category = 1; category <= 7; category++) {
            FrameSample activity = open(category);
            Integer[] frames = FRAMES[category - 1];
            assertEquals(TITLES[category - 1], ((TextView) activity.findViewById(R.id.text1)).getText().toString());
            // the frames plus the ad row
            assertEquals(frames.length + 1, grid(activity).getAdapter().getItemCount());
            ImageView first = row(grid(activity), 0).findViewById(R.id.grid_image);
            // Row 0 shows the category's first frame, so the ad row is not placed at the top.
            assertEquals(frameColour(frames[0]), drawnColour(first));
        }
    }

    @Test
    public void tappingSecondLoveFrameOpensPhotoFrame() {
        // Category 3 is Love; position 1 comes before the ad row, so frame_selected equals the
        // adapter position.
        Intent started = tapFrame(open(3), 1);
        assertEquals(PhotoFrame.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("frame_type", 0));
        assertEquals(1, started.getIntExtra("frame_selected", -1));
    }

    @Test
    public void adRowStaysEmptyAndTapsPastItGiveTheFrameIndex() throws Exception {
        FrameSample activity = open(3);
        RecyclerView grid = grid(activity);
        // View type 1 marks the ad row; for category 3 while online it sits at position 4, after
        // four frames.
        assertEquals(1, grid.getAdapter().getItemViewType(4));
        ViewGroup adContainer = row(grid, 4).findViewById(R.id.popup_ad_placeholder);
        // No NativeAd loads here, so the placeholder has no children.
        assertEquals(0, adContainer.getChildCount());

        ImageView seventhRow = row(grid, 6).findViewById(R.id.grid_image);
        // Rows after the ad are shifted by one: position 6 shows loveFrames[5] and sends 5, while
        // position 3, before the ad, sends 3 unchanged.
        assertEquals(frameColour(CardCategories.loveFrames[5]), drawnColour(seventhRow));
        assertEquals(5, tapFrame(activity, 6).getIntExtra("frame_selected", -1));
        assertEquals(3, tapFrame(activity, 3).getIntExtra("frame_selected", -1));
    }

    @Test
    public void offlineListHasNoAdRowAndTapsKeepTheirIndex() {
        // The network is gone before the activity opens, so the list is built without the ad row.
        goOffline();
        FrameSample activity = open(4);
        assertEquals(CardCategories.valentineFrames.length, grid(activity).getAdapter().getItemCount());
        // Position 4 is an ordinary frame (type 0), so position 6 maps straight to frame 6.
        assertEquals(0, grid(activity).getAdapter().getItemViewType(4));
        assertEquals(6, tapFrame(activity, 6).getIntExtra("frame_selected", -1));
    }

    @Test
    public void adRowKeepsItsPlaceWhenTheNetworkComesOrGoes() throws Exception {
        FrameSample activity = open(3);
        // Going offline after opening leaves the ad row at 4, and taps past it still subtract one.
        NetworkInfo online = goOffline();
        assertEquals(1, grid(activity).getAdapter().getItemViewType(4));
        assertEquals(5, tapFrame(activity, 6).getIntExtra("frame_selected", -1));

        // rows bound offline, then the network comes back while the list scrolls
        activity = open(4);
        RecyclerView grid = grid(activity);
        // Binds the rows up to position 4 while offline, before the network returns.
        row(grid, 4);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online);
        grid.scrollToPosition(6);
        idle(50);
        // Once the network is back, the list has the ad row at 4, and rows 5 and 6 show
        // valentineFrames[4] and [5].
        assertEquals(CardCategories.valentineFrames.length + 1, grid.getAdapter().getItemCount());
        assertEquals(1, grid.getAdapter().getItemViewType(4));
        for (int position = 5; position <= 6; position++) {
            ImageView image = row(grid, position).findViewById(R.id.grid_image);
            assertEquals(frameColour(CardCategories.valentineFrames[position - 1]), drawnColour(image));
        }
        assertEquals(5, tapFrame(activity, 6).getIntExtra("frame_selected", -1));
    }

    @Test
    public void destroyReleasesTheLoadedNativeAd() {
        ActivityController<FrameSample> controller = Robolectric.buildActivity(FrameSample.class).setup();
        boolean[] destroyed = {false};
        // Puts a stub into the private field "nativeAd" by name; setField throws if the activity
        // has no field of that name.
        ReflectionHelpers.setField(controller.get(), "nativeAd", new NativeAd() {
            public String getHeadline() { return "Ad"; }
            public String getBody() { return ""; }
            public String getCallToAction() { return ""; }
            public Image getIcon() { return null; }
            // A one-element array is used because the anonymous class can only capture effectively
            // final locals.
            public void destroy() { destroyed[0] = true; }
        });
        controller.destroy();
        assertTrue(destroyed[0]);
    }

    @Test
    public void backButtonAndBackLeave() {
        FrameSample activity = open(1);
        activity.findViewById(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());

        // A second instance is needed, since the first one is already finishing.
        activity = open(2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
