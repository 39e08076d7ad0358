/*
 * Drives StylizeActivity end to end on renders saved through the app's repository. The tests
 * choose free and paid filters, drag the alpha and compare sliders, cycle the definition,
 * download, share, delete, rate and step through the first-run help. Each test opens the activity
 * with the render id as an extra and records the local broadcasts it sends. It then reads the
 * stored record back to see what the activity saved. Rendering runs in the background, so checks
 * that depend on it use waitFor or settle.
 */
package fr.ralvonix.looq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import fr.ralvonix.looq.model.Filter;
import fr.ralvonix.looq.model.realm.Render;
import fr.ralvonix.looq.ui.activity.StylizeActivity;
import fr.ralvonix.looq.ui.filter.FilterAdapter;
import fr.ralvonix.looq.ui.view.RenderLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StylizeTest extends LooqTestCase {
    /**
     * Holds the actions of the received local broadcasts; JUnit makes a new test instance, and so
     * a new list, for each test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    private StylizeActivity stylize(Render render) {
        IntentFilter filter = new IntentFilter("intent_filter_update");
        filter.addAction("intent_filter_delete");
        // Registered before the activity starts, so broadcasts sent during setup are caught; the
        // broadcast manager instance is cleared after each test, which drops this receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The activity looks its render up by this extra, so the render must already be saved.
        Intent intent = new Intent(app, StylizeActivity.class).putExtra("intent_render_id", render.getId());
        return Robolectric.buildActivity(StylizeActivity.class, intent).setup().get();
    }

    // A render that already has a style: its transformed file is the picture turned green
    private Render styledRender(long id) throws Exception {
        Render render = savedRender(id);
        Bitmap green = picture(200, 160);
        // One green over the whole bitmap, so the transformed file differs from the red and blue
        // original at every pixel.
        green.eraseColor(0xFF00AA00);
        render.setTransformedFilePath(writeJpeg(new File(app.getFilesDir(), render.getTransformedFileName()), green).getAbsolutePath());
        // Saved again so the record holds the transformed path and filter id; the returned object
        // is the one the tests use.
        render.setFilterId("ink");
        io.realm.Realm realm = io.realm.Realm.getDefaultInstance();
        render = new fr.ralvonix.looq.model.repository.RenderRepository(realm).save(render);
        realm.close();
        return render;
    }

    private static View filterItem(StylizeActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.filterRecyclerView);
        // Scrolling alone does not bind a holder; measuring and laying out at 720 by 224 px, the
        // 360dp width at xhdpi, binds the item so findViewHolderForAdapterPosition does not return
        // null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(224, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 224);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        // Every event has the same time and y 100, and x moves in six equal steps with no looper
        // time passing, so the view sees a plain horizontal drag and no long press.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        for (int i = 1; i <= 6; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 6, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    private Render stored() {
        // storedRenders sorts by descending id, so this is the saved render with the highest id.
        return storedRenders().get(0);
    }

    @Test
    public void freeFilterRendersSavesAndMarksItsEntryAndOriginalClearsIt() throws Exception {
        Render render = savedRender(3);
        StylizeActivity activity = stylize(render);
        // Position 0 is the original entry and position 1 the ink filter, as the stored filter id
        // below shows.
        View ink = filterItem(activity, 1);
        ink.findViewById(R.id.filterCardView).performClick();

        // The transformed path stays empty until the background render finishes and is saved.
        waitFor(() -> stored().getTransformedFilePath().length() > 0);
        Render styled = stored();
        assertEquals("ink", styled.getFilterId());
        Bitmap original = BitmapFactory.decodeFile(styled.getOriginalFilePath());
        Bitmap transformed = BitmapFactory.decodeFile(styled.getTransformedFilePath());
        assertEquals(original.getWidth(), transformed.getWidth());
        // The same width shows the style keeps the picture size; a different pixel shows it
        // changed the image.
        assertNotEquals(original.getPixel(10, 10), transformed.getPixel(10, 10));
        assertTrue(broadcasts.contains("intent_filter_update"));
        settle();
        // Settling lets the adapter's update reach the item before its selected mark is checked.
        assertEquals(View.VISIBLE, filterItem(activity, 1).findViewById(R.id.selected).getVisibility());

        // The original entry removes the style
        filterItem(activity, 0).findViewById(R.id.filterCardView).performClick();
        settle();
        assertEquals("", stored().getTransformedFilePath());
        assertEquals("", stored().getFilterId());
        assertEquals(View.GONE, filterItem(activity, 1).findViewById(R.id.selected).getVisibility());

        // A highlight that moves to another entry leaves the first one
        FilterAdapter adapter = (FilterAdapter) ((RecyclerView) activity.findViewById(R.id.filterRecyclerView)).getAdapter();
        // Each filterItem call after updateSelection lays the list out again, so the change
        // reaches the item views.
        adapter.updateSelection(1, true, null);
        filterItem(activity, 1);
        adapter.updateSelection(2, true, null);
        filterItem(activity, 2);
        settle();
        assertEquals(0f, filterItem(activity, 1).findViewById(R.id.progressBar).getAlpha(), 0f);
        assertEquals(1f, filterItem(activity, 2).findViewById(R.id.progressBar).getAlpha(), 0f);
    }

    @Test
    public void twoFiltersPaintTwoDifferentPictures() throws Exception {
        StylizeActivity activity = stylize(savedRender(4));
        filterItem(activity, 1).findViewById(R.id.filterCardView).performClick();
        // Position 2 is the ember filter; waiting on the filter id rather than the path matters
        // because the path is already set from ink.
        waitFor(() -> "ink".equals(stored().getFilterId()));
        // The ink picture is decoded before the second click, so its pixels are kept whatever the
        // next render writes.
        Bitmap ink = BitmapFactory.decodeFile(stored().getTransformedFilePath());
        filterItem(activity, 2).findViewById(R.id.filterCardView).performClick();
        waitFor(() -> "ember".equals(stored().getFilterId()));
        Bitmap ember = BitmapFactory.decodeFile(stored().getTransformedFilePath());
        assertNotEquals(ink.getPixel(20, 20), ember.getPixel(20, 20));
    }

    @Test
    public void alphaAndCompareDragsAreStoredAndClamped() throws Exception {
        StylizeActivity activity = stylize(styledRender(5));
        RenderLayout layout = activity.findViewById(R.id.renderLayout);
        // The drag distances below are fractions of this width, so the checks hold at any layout
        // size.
        float width = layout.getWidth();

        // A long press shows the original while held, and stores nothing
        View transformed = layout.findViewById(R.id.transformedImageView);
        long time = SystemClock.uptimeMillis();
        // Down and a move with no up; once settle passes the long-press delay, the transformed
        // view is hidden so the original shows.
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 300, 100, 0));
        settle();
        assertEquals(0f, transformed.getAlpha(), 0f);
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 300, 100, 0));
        settle();
        assertEquals(1f, transformed.getAlpha(), 0f);
        assertEquals(1f, stored().getAlpha(), 0f);

        // A leftward drag of width/2.4 from 90% of the width takes the stored alpha from 1 to 0.5,
        // and the label shows it as a percentage with a space before the sign.
        drag(layout, width * 0.9f, width * 0.9f - width / 2.4f);
        assertEquals(0.5f, stored().getAlpha(), 0.01f);
        assertEquals("50 %", ((TextView) layout.findViewById(R.id.valueTextView)).getText().toString());
        // Dragging all the way to x 0 would take alpha below zero, and it is expected to stop at
        // 0.
        drag(layout, width * 0.9f, 0);
        assertEquals(0f, stored().getAlpha(), 0f);

        // In compare mode the same leftward drag moves the ratio to 0.5 instead and leaves alpha
        // at 0.
        activity.findViewById(R.id.compareButton).performClick();
        drag(layout, width * 0.9f, width * 0.9f - width / 2.4f);
        assertEquals(0.5f, stored().getRatio(), 0.01f);
        // A rightward drag of 0.8 of the width would pass 1, and the ratio stops at 1.
        drag(layout, width * 0.1f, width * 0.9f);
        assertEquals(1f, stored().getRatio(), 0f);
        assertEquals(0f, stored().getAlpha(), 0f);
    }

    @Test
    public void definitionCyclesAndRendersAgain() throws Exception {
        Render render = styledRender(6);
        StylizeActivity activity = stylize(render);
        // Deleting the transformed file lets the wait below see it written again at the new size.
        new File(render.getTransformedFilePath()).delete();
        ImageView definition = activity.findViewById(R.id.definitionButton);
        definition.performClick();
        // The first click steps from the default size to 768 and saves it at once, with the
        // matching toast and icon.
        assertEquals(768, stored().getSize());
        assertEquals(app.getString(R.string.definition_3), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_size_3, shadowOf(definition.getDrawable()).getCreatedFromResId());
        waitFor(() -> new File(render.getTransformedFilePath()).exists());
        // The later clicks go on through the cycle without waiting for each render.
        for (int size : new int[] {1024, 384, 512}) {
            definition.performClick();
            assertEquals(size, stored().getSize());
        }
    }

    @Test
    public void downloadExportsMarkedPictureOnceAsksForRatingAndShareSendsATemporaryExport() throws Exception {
        StylizeActivity activity = stylize(styledRender(8));
        RenderLayout layout = activity.findViewById(R.id.renderLayout);
        activity.findViewById(R.id.downloadButton).performClick();
        // Downloads go to the public pictures directory as looq_<id>_exported.jpg.
        File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "looq_8_exported.jpg");
        assertEquals(exported.getAbsolutePath(), stored().getExportedFilePath());
        Bitmap marked = BitmapFactory.decodeFile(exported.getAbsolutePath());
        Bitmap plain = layout.getCurrentBitmap();
        // The dark LOOQ label sits in the bottom-right corner only
        assertTrue(Color.green(plain.getPixel(195, 155)) - Color.green(marked.getPixel(195, 155)) > 40);
        assertEquals(Color.green(plain.getPixel(10, 10)), Color.green(marked.getPixel(10, 10)), 12);
        // A media scanner broadcast for the exported file's URI is expected after the download.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(exported).equals(i.getData())));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rateLayout).getVisibility());
        // The default true in this lookup means a missing key fails the check, so the first
        // download must store false.
        assertFalse(prefs().getBoolean("sp_first_download", true));

        activity.findViewById(R.id.shareButton).performClick();
        // Share starts a chooser wrapping ACTION_SEND, whose stream is a content URI under the
        // app's provider authority pointing at a .jpg.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("fr.ralvonix.looq.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith(".jpg"));
    }

    @Test
    public void deleteRemovesFilesAndRecordThenCloses() throws Exception {
        Render render = styledRender(9);
        StylizeActivity activity = stylize(render);
        activity.findViewById(R.id.deleteButton).performClick();
        // Files and record are gone right after the click, before any settle; the broadcast and
        // finishing are checked only after settling.
        assertFalse(new File(render.getOriginalFilePath()).exists());
        assertFalse(new File(render.getTransformedFilePath()).exists());
        assertTrue(storedRenders().isEmpty());
        settle();
        assertTrue(broadcasts.contains("intent_filter_delete"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpShowsOnFirstStylizeOnlyAndStepsThroughSixSteps() throws Exception {
        StylizeActivity activity = stylize(savedRender(10));
        View help = activity.findViewById(R.id.helpLayout);
        settle();
        assertEquals(View.VISIBLE, help.getVisibility());
        Button next = help.findViewById(R.id.next);
        TextView text = help.findViewById(R.id.help);
        // Five Next clicks reach the sixth and last step, whose button shows the start label
        // instead of Next.
        for (int i = 0; i < 5; i++) next.performClick();
        assertEquals(app.getString(R.string.help_stylize_share), text.getText().toString());
        assertEquals(app.getString(R.string.lets_start), next.getText().toString());
        // Previous goes back one step, to the download step.
        help.findViewById(R.id.previous).performClick();
        assertEquals(app.getString(R.string.help_stylize_download), text.getText().toString());
        // One click returns to the last step, and one more closes the help.
        next.performClick();
        next.performClick();
        settle();
        assertEquals(View.GONE, help.getVisibility());
        // A second render opened later shows no help, so the first run is remembered across
        // activities.
        assertEquals(View.GONE, stylize(savedRender(11)).findViewById(R.id.helpLayout).getVisibility());
    }

    @Test
    public void paidFilterShowsInAppWithPricesStaysLockedUnpaidAndUnlocksOnATestPurchase() throws Exception {
        // Prices for the coral product and the all-filters product, which the in-app panel's
        // buttons show.
        BillingClient.testSkuDetails = Arrays.asList(new SkuDetails("fr.ralvonix.looq.coral", "1,99 €"), new SkuDetails("fr.ralvonix.looq.premium", "4,99 €"));
        StylizeActivity activity = stylize(savedRender(12));
        settle();
        Filter coral = Filter.getAllFiltersLazy().get(9);
        // Position 9 in the list is index 9 in the filter list, the locked coral filter, which
        // carries the premium layer.
        assertEquals(View.VISIBLE, filterItem(activity, 9).findViewById(R.id.premiumLayout).getVisibility());
        filterItem(activity, 9).findViewById(R.id.filterCardView).performClick();
        settle();
        View inApp = activity.findViewById(R.id.inAppLayout);
        assertEquals(View.VISIBLE, inApp.getVisibility());
        Button buyOne = inApp.findViewById(R.id.buyOne);
        // Each button label gets its price as " (price)".
        assertEquals(app.getString(R.string.buy_one_filter, " (1,99 €)"), buyOne.getText().toString());
        assertEquals(app.getString(R.string.buy_all_filters, " (4,99 €)"), ((Button) inApp.findViewById(R.id.buyAll)).getText().toString());

        // With testFlowPurchases still false the purchase flow returns no purchase, so the filter
        // stays locked and the panel stays open.
        buyOne.performClick();
        settle();
        assertFalse(coral.isAvailable(app));
        assertEquals(View.VISIBLE, inApp.getVisibility());

        BillingClient.testFlowPurchases = true;
        buyOne.performClick();
        // Once the flow returns a purchase the filter unlocks and is applied, as the stored filter
        // id shows, and both the panel and the premium mark hide.
        waitFor(() -> "coral".equals(stored().getFilterId()));
        assertTrue(coral.isAvailable(app));
        assertEquals(View.GONE, inApp.getVisibility());
        assertEquals(View.GONE, filterItem(activity, 9).findViewById(R.id.premiumLayout).getVisibility());
    }

    @Test
    public void rateOpensTheStoreOrItsWebPage() throws Exception {
        StylizeActivity activity = stylize(styledRender(13));
        activity.findViewById(R.id.downloadButton).performClick();
        settle();
        activity.findViewById(R.id.rateLayout).findViewById(R.id.yes).performClick();
        // The rating yes button opens the store app URI first.
        assertEquals(Uri.parse("market://details?id=fr.ralvonix.looq"), shadowOf(activity).getNextStartedActivity().getData());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=fr.ralvonix.looq"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browse";
        // Only the web page intent gets a resolver; with checkActivities on, starting the store
        // URI fails, so openStore is expected to fall back to the web address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        activity.openStore();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
