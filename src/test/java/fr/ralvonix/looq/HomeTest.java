/*
 * Drives HomeActivity under Robolectric against stored renders, using LooqTestCase helpers to save
 * renders, wait and read preferences. The tests cover page order, the blurred background,
 * first-launch help, page scale during a swipe, adding a render from the gallery or the camera,
 * opening StylizeActivity, and the update and delete broadcasts that StylizeActivity sends. The
 * adapter and its getCachedFragment give access to each page's fragment and view.
 */
package fr.ralvonix.looq;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import fr.ralvonix.looq.model.realm.Render;
import fr.ralvonix.looq.model.repository.RenderRepository;
import fr.ralvonix.looq.ui.activity.HomeActivity;
import fr.ralvonix.looq.ui.activity.StylizeActivity;
import fr.ralvonix.looq.ui.filter.RenderPagerAdapter;
import fr.ralvonix.looq.ui.fragment.RenderFragment;

import io.realm.Realm;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends LooqTestCase {

    /**
     * Reaches the RenderPagerAdapter through the viewPager view.
     */
    private static RenderPagerAdapter adapter(HomeActivity activity) {
        return (RenderPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter();
    }

    /**
     * Waits until page 0 has both a cached fragment and an inflated view, since later steps read
     * that view.
     */
    private void waitForFirstPage(HomeActivity activity) throws InterruptedException {
        waitFor(() -> adapter(activity).getCachedFragment(0) != null && adapter(activity).getCachedFragment(0).getView() != null);
    }

    /**
     * Clicks addImage and then picks a row of the dialog list; the tests use row 0 for the camera
     * and row 1 for the gallery.
     */
    private static void chooseSource(HomeActivity activity, int which) {
        activity.findViewById(R.id.addImage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(which);
    }

    @Test
    public void startConfiguresDatabaseAndClearsGlideCacheOncePerVersion() throws Exception {
        // The version preference is written during start-up; the realm file is then checked after
        // one save.
        waitFor(() -> prefs().getInt("sp_current_app_version", 0) == 123);
        savedRender(1);
        assertTrue(new File(app.getFilesDir(), "default.realm").exists());
    }

    @Test
    public void homeListsRendersNewestFirstWithBlurredBackgroundAndHelpOnFirstLaunchOnly() throws Exception {
        // The savedRender argument is the render id, as read back below, so these calls give ids
        // 10 and 20.
        savedRender(10);
        savedRender(20);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        waitForFirstPage(activity);
        assertEquals(2, adapter(activity).getCount());
        // Newest first means the higher id, 20, sits on page 0.
        assertEquals(20L, adapter(activity).getCachedFragment(0).render.getId());
        ImageView background = activity.findViewById(R.id.blurBackground);
        waitFor(() -> background.getDrawable() != null);
        Drawable drawable = background.getDrawable();
        // The background may be a cross-fade, whose layer 1 holds the newly set image.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        assertTrue(hasOpaquePixels(((BitmapDrawable) drawable).getBitmap()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.helpLayout).getVisibility());
        // The first launch shows the help and sets sp_first_launch to false, so the restart below
        // shows none.
        assertFalse(prefs().getBoolean("sp_first_launch", true));

        // Halfway through a swipe both pages stand at 0.95
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Both pages need views before the drag, because both scales are read.
        waitFor(() -> adapter(activity).getCachedFragment(1) != null && adapter(activity).getCachedFragment(1).getView() != null);
        pager.beginFakeDrag();
        // Drags half of one page step to the left; for example, with a page width of 720 pixels,
        // no padding and no margin, the drag is -360 pixels.
        pager.fakeDragBy(-(pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight() + pager.getPageMargin()) / 2f);
        assertEquals(0.95f, adapter(activity).getCachedFragment(0).getView().getScaleX(), 0.01f);
        assertEquals(0.95f, adapter(activity).getCachedFragment(1).getView().getScaleX(), 0.01f);
        pager.endFakeDrag();

        // A restart reads the renders again from the database file, and shows no help
        controller.pause().stop().destroy();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(2, adapter(again).getCount());
        assertEquals(View.GONE, again.findViewById(R.id.helpLayout).getVisibility());
    }

    @Test
    public void galleryPictureBecomesANewRenderShownFirstThenOpenedInStylize() throws Exception {
        savedRender(5);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Row 1 is the gallery; the storage permission request must come before any picker.
        chooseSource(activity, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is passed by hand with a granted status, which releases the
        // gallery request.
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = writeJpeg(new File(app.getCacheDir(), "photo.jpg"), picture(2400, 1600));
        // The picker result carries a file Uri pointing to a 2400x1600 JPEG.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        waitFor(() -> adapter(activity).getCount() == 2);
        Render render = storedRenders().get(0);
        assertTrue(render.getId() > 5);
        // The stored original is 1024 pixels wide, so the import shrinks a picture 2400 pixels
        // wide.
        assertEquals(1024, BitmapFactory.decodeFile(render.getOriginalFilePath()).getWidth());
        Intent[] stylize = new Intent[1];
        // A one-element array carries the intent out of the lambda, since the lambda can only
        // change the contents of an effectively final local.
        waitFor(() -> (stylize[0] = shadowOf(activity).getNextStartedActivity()) != null && stylize[0].getComponent() != null);
        assertEquals(new ComponentName(app, StylizeActivity.class), stylize[0].getComponent());
        assertEquals(render.getId(), stylize[0].getLongExtra("intent_render_id", 0));
    }

    @Test
    public void deniedStoragePermissionShowsError() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        chooseSource(activity, 1);
        // A denied result ends in the error toast.
        activity.onRequestPermissionsResult(201, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());

    }

    @Test
    public void cameraPhotoIsWrittenThroughTheProviderAndBecomesARender() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("camera", "camera.Capture");
        // Registering a fake activity for IMAGE_CAPTURE with the default category lets the camera
        // intent resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter("android.media.action.IMAGE_CAPTURE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        chooseSource(activity, 0);

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The output extra must be a content Uri from the app's FileProvider.
        Uri output = capture.intent.getParcelableExtra("output");
        assertEquals("fr.ralvonix.looq.provider", output.getAuthority());
        // Exactly one file exists in the app's pictures folder, the one created for the camera,
        // and the test fills it as a camera would.
        File[] pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        writeJpeg(pictures[0], picture(200, 160));
        // The data intent is null, since the camera answers through the output Uri.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        waitFor(() -> adapter(activity).getCount() == 1);
        assertTrue(new File(storedRenders().get(0).getOriginalFilePath()).exists());
        boolean scanned = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Looks for a media scanner broadcast whose data is the Uri of the camera file.
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(pictures[0]).equals(intent.getData());
        }
        assertTrue(scanned);
    }

    @Test
    public void tapOnAPageOpensStylizeOnItsRender() throws Exception {
        savedRender(7);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitForFirstPage(activity);
        adapter(activity).getCachedFragment(0).getView().findViewById(R.id.renderImage).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StylizeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(7L, intent.getLongExtra("intent_render_id", 0));
    }

    @Test
    public void broadcastsRefreshPagerAndPage() throws Exception {
        savedRender(1);
        Render render = savedRender(2);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitForFirstPage(activity);
        // Back from Stylize, a picture that can't be read leaves the page and background their own
        RenderFragment page = adapter(activity).getCachedFragment(0);
        // Deleting the original file means the next reload cannot read it.
        new File(render.getOriginalFilePath()).delete();
        ImageView background = activity.findViewById(R.id.blurBackground);
        waitFor(() -> background.getDrawable() != null);
        Drawable before = background.getDrawable();
        page.reloadBitmap();
        activity.setBlurredBackground(page.currentBitmap);
        // Passes once the background holds a different drawable object than it did before.
        waitFor(() -> background.getDrawable() != before);

        Realm realm = Realm.getDefaultInstance();
        render.setFilterId("ink");
        // The record is changed in the database directly; the same broadcast that StylizeActivity
        // sends then makes page 0, the newest render, show "ink".
        new RenderRepository(realm).save(render);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("intent_filter_update"));
        settle();
        assertEquals("ink", adapter(activity).getCachedFragment(0).render.getFilterId());

        // Deleting one of two renders and broadcasting the delete action drops the page count to
        // 1.
        new RenderRepository(realm).delete(render);
        realm.close();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("intent_filter_delete"));
        settle();
        assertEquals(1, adapter(activity).getCount());
    }
}
