/*
 * Drives the creations grid and the share screen under Robolectric against a media provider that
 * setUp installs before every test. Cards are saved through MediaDeleteHelper.saveBitmap or
 * inserted as rows owned by another package. The tests then use the helpers to poll the grid's
 * loading, advance the paused main looper and click through dialogs. The deletion prompts are
 * checked by request code: 10055 from the grid and 10063 from the share screen. Each prompt's
 * answer is given to the provider first and the activity result is delivered after it.
 */
package com.velradex.greeting.cards.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.google.android.gms.ads.AdSize;
import com.velradex.greeting.cards.marker.activities.LauncherActivity;
import com.velradex.greeting.cards.marker.activities.MyShareActivity;
import com.velradex.greeting.cards.marker.activities.PhotoFrame;
import com.velradex.greeting.cards.marker.activities.ShowCreationsActivity;
import com.velradex.greeting.cards.marker.application.AllGreetingCardsMakerApplication;
import com.velradex.greeting.cards.marker.media.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import io.reactivex.disposables.CompositeDisposable;
import storage.MediaDeleteHelper;

/** My creations grid and the share screen, over the media provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreationsShareTest {

    /**
     * Kept so tests can answer the system deletion prompt before passing its result to an
     * activity.
     */
    private MediaProvider mediaProvider;
    private Context context;

    @Before
    public void setUp() {
        // Installed in setUp, which runs before every test; noCardsShowsNoImagesView relies on
        // this starting with no image rows.
        mediaProvider = MediaProvider.install();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * An 8 x 8 bitmap saved as time.jpg with that time as its date taken. The returned content Uri
     * ends in the row id that openShare parses.
     */
    private Uri saveCard(long time) {
        return MediaDeleteHelper.saveBitmap(context, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), time, new CompositeDisposable());
    }

    /** A card another app saved in the album: the app may not delete it without asking. */
    private Uri foreignCard(String album, String name) {
        // No MIME type is set, and the owner is another package, so the tests expect a deletion to
        // need the user's consent.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // The same Pictures-relative folder form that saveBitmap writes on Q and later.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + album + "/");
        values.put(MediaStore.Images.Media.OWNER_PACKAGE_NAME, "com.other.app");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Counts every image row with no filter, so foreign cards and other albums are included.
     */
    private int storedCards() {
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Runs main-looper tasks due within ms of paused time; idle(0) runs only those already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Loading finishes off the main thread, so this polls for up to about 2 s of real time. It
     * stops once an adapter is attached or the empty view shows. Each sleep gives the loader time,
     * and idle(0) delivers what it posted.
     */
    private ShowCreationsActivity openGrid() throws InterruptedException {
        ShowCreationsActivity grid = Robolectric.buildActivity(ShowCreationsActivity.class).setup().get();
        for (int i = 0; i < 100 && grid(grid).getAdapter() == null
                && grid.findViewById(R.id.no_images).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(20);
            idle(0);
        }
        idle(10);
        return grid;
    }

    private static RecyclerView grid(Activity a) {
        return a.findViewById(R.id.creation_recycle);
    }

    private static int rows(Activity a) {
        // Gives 0 while no adapter is attached, so it can be read before loading ends.
        return grid(a).getAdapter() == null ? 0 : grid(a).getAdapter().getItemCount();
    }

    private static View row(Activity a, int position) {
        // The position must already be laid out; otherwise the holder lookup returns null and this
        // throws.
        return grid(a).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void confirmDialog() {
        // Fails unless the latest dialog is still showing, then presses its positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.confirm_positive).performClick();
    }

    private MyShareActivity openShare(int position, Uri... cards) {
        ArrayList<Media> list = new ArrayList<>();
        for (Uri uri : cards) {
            Media media = new Media();
            media.setPath(uri.toString());
            // The id comes from the Uri's last segment, so a Uri that does not end in a number
            // makes this throw.
            media.setId(Long.parseLong(uri.getLastPathSegment()));
            list.add(media);
        }
        Intent intent = new Intent(context, MyShareActivity.class)
                .putParcelableArrayListExtra("media_list", list).putExtra("imagePosition", position);
        return Robolectric.buildActivity(MyShareActivity.class, intent).setup().get();
    }

    private static Intent click(Activity a, int id, long wait) {
        a.findViewById(id).performClick();
        idle(wait);
        // Null when the click started nothing, which is how the missing-app test checks that no
        // share happened.
        return shadowOf(a).getNextStartedActivity();
    }

    // Jobs

    /** Saves the card the editor shows with its save button, and waits for the share screen. */
    private static void saveFromEditor() throws InterruptedException {
        // Opens the editor on a fixed frame and waits up to 200 rounds of 20 ms looper time plus
        // 10 ms real time for the save to start the share screen.
        Intent card = new Intent(RuntimeEnvironment.getApplication(), PhotoFrame.class).putExtra("frame_type", 3).putExtra("frame_selected", 0);
        PhotoFrame frame = Robolectric.buildActivity(PhotoFrame.class, card).setup().get();
        idle(300);
        frame.findViewById(R.id.save_frame_layout).performClick();
        for (int i = 0; i < 200 && shadowOf(frame).getNextStartedActivity() == null; i++) {
            idle(20);
            Thread.sleep(10);
        }
    }

    @Test
    public void cardsSavedInTheEditorAreListedSharedAndDeleted() throws Exception {
        saveFromEditor();
        saveFromEditor();
        ShowCreationsActivity grid = openGrid();
        assertEquals(2, rows(grid));
        assertEquals(View.GONE, grid.findViewById(R.id.no_images).getVisibility());

        // Row 1 must reach the share screen as imagePosition 1, and the flipper must show that
        // same child.
        row(grid, 1).performClick();
        Intent preview = shadowOf(grid).getNextStartedActivity();
        assertEquals(MyShareActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("imagePosition", -1));
        ArrayList<Media> list = preview.getParcelableArrayListExtra("media_list");
        MyShareActivity share = Robolectric.buildActivity(MyShareActivity.class, preview).setup().get();
        assertEquals(1, ((ViewFlipper) share.findViewById(R.id.viewFlipper)).getDisplayedChild());
        Intent chooser = click(share, R.id.more, 150);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse(list.get(1).getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The send intent has to carry a read grant so the receiving app can open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        click(share, R.id.delete_frame_layout, 150);
        confirmDialog();
        idle(250);
        share.onBackPressed();
        // Robolectric does not hand results between activities by itself, so the share screen's
        // result is given to the grid here.
        shadowOf(grid).receiveResult(preview, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        idle(300);
        assertEquals(1, rows(grid));
        assertEquals(1, storedCards());

        // A long click enters selection with this row. Deleting one card saved by this app
        // finishes with no consent prompt.
        row(grid, 0).performLongClick();
        grid.findViewById(R.id.delete_pics).performClick();
        confirmDialog();
        idle(250);
        assertEquals(0, storedCards());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.no_images).getVisibility());
    }

    @Test
    public void noCardsShowsNoImagesView() throws Exception {
        ShowCreationsActivity grid = openGrid();
        assertEquals(0, rows(grid));
        assertEquals(View.VISIBLE, grid.findViewById(R.id.no_images).getVisibility());
    }

    @Test
    public void swipeLeftShowsTheNextCardWhichIsThenShared() {
        Uri first = saveCard(1000);
        Uri second = saveCard(2000);
        MyShareActivity share = openShare(0, first, second);
        share.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        share.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 300, 0));
        Intent send = click(share, R.id.more, 150).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(second, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void missingAppGivesItsNotInstalledToast() {
        MyShareActivity share = openShare(0, saveCard(1000));
        assertNull(click(share, R.id.whatsapp, 150));
        assertEquals("WhatsApp is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
        assertNull(click(share, R.id.instagram, 150));
        assertEquals("Instagram is not currently installed on your phone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multiSelectDeleteEmptiesGridToNoImagesView() throws Exception {
        saveCard(1000);
        saveCard(2000);
        ShowCreationsActivity grid = openGrid();
        // The long click starts selection, and the plain click then adds the second row, so the
        // counter reads 2.
        row(grid, 0).performLongClick();
        row(grid, 1).performClick();
        assertEquals("2", ((android.widget.TextView) grid.findViewById(R.id.delete_count)).getText().toString());
        grid.findViewById(R.id.delete_pics).performClick();
        confirmDialog();
        idle(250);
        ShadowActivity.IntentSenderRequest request = shadowOf(grid).getLastIntentSenderRequest();
        // Two selected cards go through one batch request even though this app saved both; compare
        // the single card at 596.
        assertEquals(10055, request.requestCode);
        // The answer is given before the result arrives, matching the order the system would use.
        mediaProvider.answerDeleteRequest(true);
        shadowOf(grid).callOnActivityResult(10055, Activity.RESULT_OK, null);
        assertEquals(0, rows(grid));
        assertEquals(0, storedCards());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.no_images).getVisibility());
    }

    // Rules and branches

    @Test
    public void onlyCardsOfTheTwoAlbumsWithImageNamesAreListed() throws Exception {
        saveCard(1000);
        foreignCard("All Greeting Card Maker", "old.png");
        foreignCard("All Greeting Card Maker", "notes.txt");
        foreignCard("Camera", "photo.jpg");
        // The saved jpg and the foreign png in the same album are listed; the text file and the
        // Camera album are not.
        assertEquals(2, rows(openGrid()));
    }

    @Test
    public void cancelledBatchConsentKeepsSelectionAndBackClearsIt() throws Exception {
        saveCard(1000);
        saveCard(2000);
        ShowCreationsActivity grid = openGrid();
        row(grid, 0).performLongClick();
        row(grid, 1).performLongClick();
        grid.findViewById(R.id.delete_pics).performClick();
        confirmDialog();
        idle(250);
        // Cleared so the null check below sees only what the tap starts.
        shadowOf(grid).clearNextStartedActivities();
        mediaProvider.answerDeleteRequest(false);
        shadowOf(grid).callOnActivityResult(10055, Activity.RESULT_CANCELED, null);
        assertEquals(2, storedCards());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.delete_pics).getVisibility());
        // While selection is still on, a tap toggles the row instead of opening the preview.
        row(grid, 0).performClick();
        assertNull(shadowOf(grid).getNextStartedActivity());
        grid.onBackPressed();
        // Back first leaves selection mode instead of closing the grid.
        assertTrue(!grid.isFinishing());
        assertEquals(View.GONE, grid.findViewById(R.id.delete_pics).getVisibility());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.text_creation).getVisibility());
    }

    @Test
    public void singleOwnCardIsDeletedWithoutAskingAndDeselectingLastLeavesSelection() throws Exception {
        saveCard(1000);
        saveCard(2000);
        ShowCreationsActivity grid = openGrid();
        row(grid, 1).performLongClick();
        // Deselecting the only selected row ends selection mode and hides the delete button.
        row(grid, 1).performClick();
        assertEquals(View.GONE, grid.findViewById(R.id.delete_pics).getVisibility());
        row(grid, 1).performLongClick();
        grid.findViewById(R.id.delete_pics).performClick();
        confirmDialog();
        idle(250);
        assertNull(shadowOf(grid).getLastIntentSenderRequest());
        assertEquals(1, rows(grid));
        assertEquals(1, storedCards());
        // The grid's toast has no full stop; the share screen's toast at 653 has one.
        assertEquals("Deleted successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid.findViewById(R.id.delete_pics).getVisibility());
    }

    @Test
    public void cancelButtonClearsSelectionSoATapOpensThePreview() throws Exception {
        saveCard(1000);
        ShowCreationsActivity grid = openGrid();
        row(grid, 0).performLongClick();
        assertEquals(View.VISIBLE, row(grid, 0).findViewById(R.id.done_image_view).getVisibility());
        grid.findViewById(R.id.cancel_image_view).performClick();
        idle(300);
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.done_image_view).getVisibility());
        row(grid, 0).performClick();
        assertNotNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void anotherAppsCardAsksFirstAndACancelledPromptReportsNothing() {
        // The foreign card sits in the second album the grid lists, at position 0, so deleting the
        // shown card needs consent.
        Uri card = foreignCard("All Greeting Card Maker NL", "x.jpg");
        MyShareActivity share = openShare(0, card, saveCard(1000));
        click(share, R.id.delete_frame_layout, 150);
        confirmDialog();
        idle(250);
        assertEquals(10063, shadowOf(share).getLastIntentSenderRequest().requestCode);
        mediaProvider.answerDeleteRequest(false);
        shadowOf(share).callOnActivityResult(10063, Activity.RESULT_CANCELED, null);
        share.onBackPressed();
        // A refused prompt leaves nothing to report back, so the result stays cancelled and both
        // rows remain.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
        assertEquals(2, storedCards());
    }

    @Test
    public void allowedPromptRemovesTheLastCardAndClosesWithIt() {
        Uri card = foreignCard("All Greeting Card Maker NL", "x.jpg");
        MyShareActivity share = openShare(0, card);
        click(share, R.id.delete_frame_layout, 150);
        confirmDialog();
        idle(250);
        mediaProvider.answerDeleteRequest(true);
        shadowOf(share).callOnActivityResult(10063, Activity.RESULT_OK, null);
        // Covers the delay before the screen finishes after its last card is gone.
        idle(600);
        assertEquals("Deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
        ArrayList<Media> deleted = shadowOf(share).getResultIntent().getParcelableArrayListExtra("deleted_list");
        // The grid learns which cards went from the deleted_list extra of the result.
        assertEquals(card.toString(), deleted.get(0).getPath());
        assertEquals(0, storedCards());
    }

    @Test
    public void installedAppGetsTheCardDirectlyAndHomeReturnsToLauncher() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registering the package is enough for the button to send straight to it instead of
        // showing a toast.
        shadowOf(context.getPackageManager()).installPackage(whatsApp);
        Uri card = saveCard(1000);
        MyShareActivity share = openShare(0, card);
        Intent send = click(share, R.id.whatsapp, 150);
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(card, send.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent home = click(share, R.id.home_frame_layout, 150);
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(share.isFinishing());
    }

    @Test
    public void bannerIsAskedOnlyWhenTheLauncherSaysSoAndStaysEmptyWithoutAFill() {
        // A banner size must be set before the grid asks for an ad; no ad is served under
        // Robolectric, so the container stays empty but visible.
        AllGreetingCardsMakerApplication.getInstance().getAdsManager().setBannerAdSize(new AdSize(320, 50));
        Intent withBanner = new Intent(context, ShowCreationsActivity.class).putExtra("showBannerAd", true);
        ShowCreationsActivity grid = Robolectric.buildActivity(ShowCreationsActivity.class, withBanner).setup().get();
        idle(100);
        ViewGroup container = grid.findViewById(R.id.ad_view_container);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(0, container.getChildCount());
        ShowCreationsActivity plain = Robolectric.buildActivity(ShowCreationsActivity.class).setup().get();
        // Without the showBannerAd extra, the ad area stays hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.ad_view_container).getVisibility());
    }

    @Test
    public void offlineShareScreenHidesTheAdAreaAndMissingListCloses() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the share screen count as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MyShareActivity share = openShare(0, saveCard(1000));
        idle(10);
        assertEquals(View.GONE, share.findViewById(R.id.ad_root_layout).getVisibility());
        MyShareActivity empty = Robolectric.buildActivity(MyShareActivity.class).setup().get();
        // With no media_list extra, the share screen closes at once.
        assertTrue(empty.isFinishing());
    }
}
