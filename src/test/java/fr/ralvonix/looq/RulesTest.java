/*
 * Checks rules that need no stylize screen: the render size cycle and file paths, the repository's
 * ordering, copies and deletes, opening a schema-zero database, the transform matrix, purchase
 * history unlocking filters, saving a layout to a file, the sample render generator, and the
 * logger together with the Kotlin class mapping. Each test starts from the state LooqTestCase
 * resets. Several set billing stubs or preferences first, then build an activity and settle so its
 * startup work runs before the assertions.
 */
package fr.ralvonix.looq;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import fr.ralvonix.looq.image.ImageMatrix;
import fr.ralvonix.looq.image.Logger;
import fr.ralvonix.looq.model.Filter;
import fr.ralvonix.looq.model.realm.Render;
import fr.ralvonix.looq.model.repository.RenderRepository;
import fr.ralvonix.looq.ui.activity.GenerateRendersActivity;
import fr.ralvonix.looq.ui.activity.HomeActivity;
import fr.ralvonix.looq.ui.view.RenderLayout;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import reflect.ClassMappingKtKt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends LooqTestCase {

    @Test
    public void renderDefinitionCycleMessagesIconsAndFileFallbacks() throws Exception {
        Render render = new Render();
        render.setId(7);
        // From a new render each increaseDefinition call steps 768, 1024, 384, 512, and message
        // and icon follow the new size: 384 is definition 1, 512 is 2, 768 is 3 and 1024 is 4.
        int[] sizes = {768, 1024, 384, 512};
        int[] messages = {R.string.definition_3, R.string.definition_4, R.string.definition_1, R.string.definition_2};
        int[] icons = {R.drawable.ic_size_3, R.drawable.ic_size_4, R.drawable.ic_size_1, R.drawable.ic_size_2};
        for (int i = 0; i < 4; i++) {
            assertEquals(sizes[i], render.increaseDefinition());
            assertEquals(messages[i], render.getDefinitionMessage());
            assertEquals(icons[i], render.getDefinitionResource());
        }
        // A size outside the cycle, here 100, reports definition 1, and the next step goes to 384,
        // the same as stepping from 1024.
        render.setSize(100);
        assertEquals(R.string.definition_1, render.getDefinitionMessage());
        assertEquals(384, render.increaseDefinition());

        assertEquals("looq_7_transformed.jpg", render.getTransformedFileName());
        File original = writeJpeg(new File(app.getFilesDir(), render.getOriginalFileName()), picture(20, 20));
        File transformed = writeJpeg(new File(app.getFilesDir(), render.getTransformedFileName()), picture(20, 20));
        render.setOriginalFilePath(original.getPath());
        // These three steps show getRenderFilePath preferring exported over transformed over
        // original; the exported path wins even though no file was written there.
        assertEquals(original.getPath(), render.getRenderFilePath());
        render.setTransformedFilePath(transformed.getPath());
        assertEquals(transformed.getPath(), render.getRenderFilePath());
        render.setExportedFilePath(new File(app.getFilesDir(), render.getExportedFileName()).getPath());
        assertEquals(render.getExportedFilePath(), render.getRenderFilePath());
        // deleteAllFiles removes both written files and is expected not to fail on the exported
        // path that has no file.
        render.deleteAllFiles();
        assertFalse(original.exists() || transformed.exists());
    }

    @Test
    public void repositoryFindsSavesSortsLiveAndDeletes() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        RenderRepository repository = new RenderRepository(realm);
        // Fetched before any save, these results are live: they grow with each save and shrink
        // after the delete without a new query.
        RealmResults<Render> renders = repository.findAllSortedById();
        Render render = savedRender(2);
        savedRender(9);
        savedRender(4);
        // Ids saved as 2, 9, 4 come back as 9, 4, 2, so the order is descending id.
        assertEquals(Arrays.asList(9L, 4L, 2L), Arrays.asList(renders.get(0).getId(), renders.get(1).getId(), renders.get(2).getId()));

        render.setAlpha(0.25f);
        Render saved = repository.save(render);
        assertEquals(0.25f, repository.findById(2).getAlpha(), 0f);
        // Changing the object save returned leaves the stored alpha at 0.25, so that object is
        // detached and edits need another save.
        saved.setAlpha(0.75f);
        assertEquals(0.25f, repository.findById(2).getAlpha(), 0f);
        assertEquals(3, renders.size());

        repository.delete(render);
        // A second delete of the same render is expected not to throw.
        repository.delete(render);
        assertNull(repository.findById(2));
        assertEquals(2, renders.size());
        realm.close();
    }

    @Test
    public void schemaZeroDatabaseOpensMigrated() throws Exception {
        // Writes the default file at schema 0 through an explicit configuration; storedRenders
        // then opens the default configuration, which must migrate that file.
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().name("default.realm").schemaVersion(0).build());
        Render render = new Render();
        render.setId(3);
        render.setOriginalFilePath("/pictures/3.jpg");
        render.setAlpha(0.4f);
        render.setFilterId("7");
        new RenderRepository(old).save(render);
        old.close();

        Render migrated = storedRenders().get(0);
        // Migration keeps path and alpha but resets the filter id from "7" to the empty string.
        assertEquals("", migrated.getFilterId());
        assertEquals("/pictures/3.jpg", migrated.getOriginalFilePath());
        assertEquals(0.4f, migrated.getAlpha(), 0f);
    }

    @Test
    public void transformMatrixRotatesAboutTheCentreAndScales() {
        // A 200 by 100 image turned 90 degrees into a 50 by 100 view: the rotated 100 by 200
        // scales by 0.5, and the top-left corner, (-100, -50) from the centre, turns to (50,
        // -100), halves to (25, -50) and lands at (50, 0) after adding the view centre (25, 50).
        Matrix rotate = ImageMatrix.createTransformMatrix(200, 100, 50, 100, 90, false);
        float[] corner = {0, 0};
        rotate.mapPoints(corner);
        assertArrayEquals(new float[] {50, 0}, corner, 0.01f);

        // With fill true the larger ratio 300/480 = 0.625 is used on both axes, so (640, 480) maps
        // to (400, 300), wider than the view; with fill false each axis gets its own ratio,
        // 300/640 and 300/480, and the corner lands on (300, 300).
        Matrix fill = ImageMatrix.createTransformMatrix(640, 480, 300, 300, 0, true);
        float[] far = {640, 480};
        fill.mapPoints(far);
        assertArrayEquals(new float[] {400, 300}, far, 0.01f);
        Matrix stretch = ImageMatrix.createTransformMatrix(640, 480, 300, 300, 0, false);
        stretch.mapPoints(far = new float[] {640, 480});
        assertArrayEquals(new float[] {300, 300}, far, 0.01f);
    }

    @Test
    public void purchaseHistoryReplacesStoredPurchasesAndUnlocksFilters() throws Exception {
        // Index 1 is available from the start, while index 9 stays locked until bought.
        Filter coral = Filter.getAllFiltersLazy().get(9);
        Filter slate = Filter.getAllFiltersLazy().get(10);
        assertTrue(Filter.getAllFiltersLazy().get(1).isAvailable(app));
        assertFalse(coral.isAvailable(app));
        // A purchase stored only in preferences; after HomeActivity's startup reads the history
        // holding coral alone, slate is expected to be locked again, so history replaces what was
        // stored.
        prefs().edit().putString(slate.getSku(), "{}").apply();
        BillingClient.testPurchaseHistory = Collections.singletonList(new Purchase(coral.getSku(), "{}"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        assertTrue(coral.isAvailable(app));
        assertFalse(slate.isAvailable(app));

        // History holding only the all-filters product unlocks both paid filters and removes the
        // stored single coral entry.
        BillingClient.testPurchaseHistory = Collections.singletonList(new Purchase("fr.ralvonix.looq.premium", "{}"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        settle();
        assertFalse(prefs().contains(coral.getSku()));
        assertTrue(coral.isAvailable(app) && slate.isAvailable(app));
    }

    @Test
    public void saveToFileWritesOnlyWithAnOriginal() throws Exception {
        RenderLayout layout = new RenderLayout(Robolectric.buildActivity(HomeActivity.class).setup().get());
        // With no original bitmap set, saveToFile returns a File that is never written.
        File none = layout.saveToFile("none", app.getCacheDir(), false, true);
        assertFalse(none.exists());

        Bitmap picture = picture(60, 40);
        layout.setOriginalBitmap(picture);
        File plain = layout.saveToFile("plain", app.getCacheDir(), false, true);
        Bitmap written = BitmapFactory.decodeFile(plain.getPath());
        // The pixel at (58, 38) is in the blue half away from the white square; the delta allows
        // for JPEG loss.
        assertEquals(picture.getPixel(58, 38), written.getPixel(58, 38), 0x030303);

        // A style of another size is blended over the whole of its picture
        layout.setTransformedBitmap(picture(60, 40));
        Bitmap tall = picture(40, 60);
        Bitmap green = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        layout.setOriginalBitmap(tall);
        layout.setTransformedBitmap(green);
        // Last argument false here, unlike the calls above; pixel (5, 55) of the tall picture was
        // red and is expected to read green in the saved file.
        written = BitmapFactory.decodeFile(layout.saveToFile("tall", app.getCacheDir(), false, false).getPath());
        assertEquals(Color.GREEN, written.getPixel(5, 55), 0x030303);
    }

    @Test
    public void generateRendersPaintsSamplePicturesOneFilterAfterAnother() throws Exception {
        ActivityController<GenerateRendersActivity> controller = Robolectric.buildActivity(GenerateRendersActivity.class).setup();
        // Polls until the first sample picture has at least two renders in the cache directory,
        // within waitFor's limit.
        waitFor(() -> app.getCacheDir().list((dir, name) -> name.startsWith("looq_portrait_1_")).length >= 2);
        controller.pause().stop().destroy();
        String[] renders = app.getCacheDir().list((dir, name) -> name.startsWith("looq_portrait_1_"));
        // The first two filters to test: Moss, then Fern
        assertTrue(Arrays.stream(renders).anyMatch(name -> name.startsWith("looq_portrait_1_filter_moss_")));
        assertTrue(Arrays.stream(renders).anyMatch(name -> name.startsWith("looq_portrait_1_filter_fern_")));
        // Decoding the first listed render and finding a non-transparent pixel shows a real image
        // was written.
        assertTrue(hasOpaquePixels(BitmapFactory.decodeFile(new File(app.getCacheDir(), renders[0]).getPath())));
    }

    @Test
    public void loggerPrefixesItsCallerAndClassMappingBoxesPrimitives() {
        // The message is expected to start with the calling class's simple name, RulesTest,
        // followed by the formatted text, and to be logged at WARN level.
        new Logger("looq", null).warn("%d filters", 25);
        assertEquals("RulesTest: 25 filters", ShadowLog.getLogsForTag("looq").get(0).msg);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("looq").get(0).type);
        // Kotlin's class for primitive int maps back to the boxed Integer, while String maps to
        // itself.
        assertEquals(Integer.class, ClassMappingKtKt.toJavaClass(JvmClassMappingKt.getKotlinClass(int.class)));
        assertEquals(String.class, ClassMappingKtKt.toJavaClass(JvmClassMappingKt.getKotlinClass(String.class)));
    }
}
