/*
 * Robolectric tests of the app's screens: splash, launcher, frame list, creations list and share
 * screen. Before each test, two 8×8 JPEGs are written to the creations folder with fixed
 * modification times, so the newest-first order is known. Most tests build one screen, click or
 * press back, and check the intent it starts through its shadow instead of launching the next
 * screen. Where a result matters, it is fed back with receiveResult. The RecyclerView helper
 * forces a 1080×1920 layout, so adapter positions have holders to click.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velradex.greeting.cards.marker.activity.CreationsActivity;
import com.velradex.greeting.cards.marker.activity.FrameSample;
import com.velradex.greeting.cards.marker.activity.LauncherActivity;
import com.velradex.greeting.cards.marker.activity.MyShareActivity;
import com.velradex.greeting.cards.marker.activity.PhotoFrame;
import com.velradex.greeting.cards.marker.activity.SplashActivity;
import com.velradex.greeting.cards.marker.exitpage_new.ExitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The other version's screens in activity/, each started by an explicit intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionScreensTest {

    private File older;
    private File newer;

    @Before
    public void writeTwoCards() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), CardCategories.FOLDER_NAME);
        folder.mkdirs();
        // Modified 1,000,000 ms after the epoch; the newer card gets 2,000,000 ms, so it sorts
        // first.
        older = writeJpeg(new File(folder, "Image-1.jpg"), 1_000_000L);
        newer = writeJpeg(new File(folder, "Image-2.jpg"), 2_000_000L);
    }

    private static File writeJpeg(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 8×8 image; only the file and its time matter.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        file.setLastModified(modified);
        return file;
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Measures exactly and lays out, so the holders for visible positions exist. Calling it again
     * after a scroll lays the list out anew.
     */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView recycler = activity.findViewById(id);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private static Intent shareIntent(ArrayList<String> paths, int pos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyShareActivity.class);
        intent.putExtra("pos", pos);
        intent.putExtra("share_path", paths.get(pos));
        intent.putExtra("share_path_list", paths);
        return intent;
    }

    @Test
    public void splashHandsOverToLauncher() throws Exception {
        // Offline the splash leaves at its second tick, without waiting for an ad.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls for up to 10 s of real time, sleeping 50 ms between looper runs, so time-based
        // ticks can pass between checks.
        for (long end = System.currentTimeMillis() + 10000; next == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // Advances the looper clock 2.1 s before checking that the splash has finished.
        idleFor(2100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashOnlineHandsOverOnceWhenTheMainThreadIsBusyOverTheFifthTick() throws Exception {
        // Online with no interstitial: ticks 5 and 6 are counted before their checks run.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Reads the splash's private elapsedSeconds counter by reflection and runs the looper
        // until it reaches 4.
        while ((int) ReflectionHelpers.getField(splash, "elapsedSeconds") < 4) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Sleeping 2.5 s without running the looper keeps the main thread busy while the fifth and
        // sixth ticks fall due.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second poll finds nothing, so the launcher was started exactly once.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void birthdayTileOpensFrameSampleWithTheBirthdayFrames() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.birthday).performClick();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(FrameSample.class.getName(), next.getComponent().getClassName());
        // The birthday tile passes the extra birthday = 1.
        assertEquals(1, next.getIntExtra("birthday", 0));

        FrameSample frames = Robolectric.buildActivity(FrameSample.class, next).setup().get();
        // Lets the frame screen fill its list before it is measured.
        idleFor(150);
        assertEquals("Birthday", ((TextView) frames.findViewById(R.id.text1)).getText().toString());
        RecyclerView.Adapter<?> adapter = list(frames, R.id.grid_recycler).getAdapter();
        // Online, the native-ad row sits at index 4 among the eight birthday frames.
        assertEquals(CardCategories.birthdayFrames.length + 1, adapter.getItemCount());
    }

    @Test
    public void launcherOpensCreationsRateUsAndOnBackTheExitPageThenFinishes() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // At start the storage permission is asked for.
        assertNotNull(shadowOf(launcher).getLastRequestedPermission());
        launcher.findViewById(R.id.creations).performClick();
        assertEquals(CreationsActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        launcher.findViewById(R.id.rateus).performClick();
        Intent rate = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(launcher.getString(R.string.app_url), rate.getDataString());

        // Back does not finish the launcher; it starts the exit page for a result with request
        // code 40.
        launcher.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(ExitActivity.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(40, exit.requestCode);
        assertFalse(launcher.isFinishing());
        // A cancelled exit-page result finishes the launcher.
        shadowOf(launcher).receiveResult(exit.intent, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void frameTapAfterTheAdRowOpensPhotoFrameWithTheFrameIndex() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameSample.class).putExtra("birthday", 1);
        FrameSample frames = Robolectric.buildActivity(FrameSample.class, intent).setup().get();
        idleFor(150);
        RecyclerView recycler = list(frames, R.id.grid_recycler);
        // Scrolls position 5 into view; the second list() call lays out again so its holder
        // exists.
        recycler.scrollToPosition(5);
        list(frames, R.id.grid_recycler);
        // Adapter position 5 comes after the ad row at 4, so it stands for frame index 4, as the
        // frame_selected assertion shows.
        recycler.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.frame_card_view).performClick();
        idleFor(300);
        Intent next = shadowOf(frames).getNextStartedActivity();
        assertEquals(PhotoFrame.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("frame_type", 0));
        assertEquals(4, next.getIntExtra("frame_selected", -1));

        // gone offline, the ad row stays one
        FrameSampleTest.goOffline();
        // The row at 4 keeps view type 1 after going offline, so positions do not shift.
        assertEquals(1, recycler.getAdapter().getItemViewType(4));
    }

    @Test
    public void comingOnlineWhileScrollingAddsTheAdRowAndRowsOpenTheFrameTheyShow() throws Exception {
        // The NetworkInfo that goOffline returns is kept and set back later to come online again.
        NetworkInfo online = FrameSampleTest.goOffline();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrameSample.class).putExtra("birthday", 1);
        FrameSample frames = Robolectric.buildActivity(FrameSample.class, intent).setup().get();
        idleFor(150);
        RecyclerView recycler = frames.findViewById(R.id.grid_recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(5, 0);
        idleFor(50);

        // Back online, the next scroll adds the ad row at 4, and row 6 holds the sixth frame.
        ConnectivityManager connectivity = (ConnectivityManager) frames.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A small upward scroll is what brings the list up to date with the network state.
        recycler.scrollBy(0, -10);
        idleFor(100);
        assertEquals(CardCategories.birthdayFrames.length + 1, recycler.getAdapter().getItemCount());
        View row = recycler.findViewHolderForAdapterPosition(6).itemView;
        // With the ad row at 4, adapter position 6 shows birthdayFrames[5], and tapping it sends
        // frame_selected 5.
        assertEquals(FrameSampleTest.frameColour(CardCategories.birthdayFrames[5]), FrameSampleTest.drawnColour(row.findViewById(R.id.grid_image)));
        row.findViewById(R.id.frame_card_view).performClick();
        idleFor(300);
        assertEquals(5, shadowOf(frames).getNextStartedActivity().getIntExtra("frame_selected", -1));
    }

    @Test
    public void creationsListsBothCardsAndDeletingOneInShareLeavesOne() {
        CreationsActivity creations = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        idleFor(100);
        RecyclerView recycler = list(creations, R.id.creations_recycler_view);
        // Both cards written before the test are listed.
        assertEquals(2, recycler.getAdapter().getItemCount());

        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview).performClick();
        ShadowActivity.IntentForResult started = shadowOf(creations).getNextStartedActivityForResult();
        assertEquals(MyShareActivity.class.getName(), started.intent.getComponent().getClassName());
        // Creations starts the share screen for a result with request code 1000.
        assertEquals(1000, started.requestCode);
        // Newest first.
        assertEquals(newer.getAbsolutePath(), started.intent.getStringExtra("share_path"));

        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, started.intent).setup().get();
        share.findViewById(R.id.delete_frame_layout).performClick();
        idleFor(100);
        // Delete asks first; the file goes only after the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
        idleFor(300);
        assertFalse(newer.exists());
        share.onBackPressed();
        // After a deletion, back returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        // Feeding that result back makes the creations screen reload, leaving one card.
        shadowOf(creations).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(share).getResultIntent());
        assertEquals(1, list(creations, R.id.creations_recycler_view).getAdapter().getItemCount());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheSelectedCard() {
        CreationsActivity creations = Robolectric.buildActivity(CreationsActivity.class).setup().get();
        idleFor(100);
        RecyclerView recycler = list(creations, R.id.creations_recycler_view);
        // Position 1 is the older card, since the list is newest first.
        recycler.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cardview).performLongClick();
        assertEquals(View.VISIBLE, creations.findViewById(R.id.delete_layout).getVisibility());
        // The count shows the single card selected.
        assertEquals("(1)", ((TextView) creations.findViewById(R.id.count_of_selected_images)).getText().toString());

        creations.findViewById(R.id.delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_positive).performClick();
        idleFor(200);
        assertFalse(older.exists());
        assertTrue(newer.exists());
        // The list drops the deleted card, and the delete bar hides once nothing is selected.
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(View.GONE, creations.findViewById(R.id.delete_layout).getVisibility());
    }

    @Test
    public void moreSharesTheCardInViewThroughTheFileProviderAndHomeLeaves() {
        // The newer card is at position 0, which the share screen shows first.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(newer.getAbsolutePath(), older.getAbsolutePath()));
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, shareIntent(paths, 0)).setup().get();
        // After the card in view is deleted, the next share sends the one now shown.
        share.findViewById(R.id.delete_frame_layout).performClick();
        idleFor(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
        idleFor(300);

        // More opens a chooser that wraps an ACTION_SEND with a read-permission grant.
        share.findViewById(R.id.more).performClick();
        idleFor(100);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI whose authority is the app's provider string.
        assertEquals(share.getString(R.string.provider), uri.getAuthority());
        // The newer card was deleted, so the card now shown, and sent, is the older one.
        assertTrue(uri.getPath().endsWith("/" + older.getName()));

        // Home goes back to the launcher with CLEAR_TOP and finishes the share screen.
        share.findViewById(R.id.home_frame_layout).performClick();
        idleFor(100);
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(share.isFinishing());
    }
}
