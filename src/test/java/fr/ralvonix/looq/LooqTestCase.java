/*
 * Gives the app's Robolectric tests a shared base. Before each test it takes the current
 * Application and empties the billing stubs and the filter SKU labels. After each test it lets
 * pending work run out, then clears Glide and the cached singletons so the next Application starts
 * fresh. Subclasses get helpers that pump the main looper, draw and write sample JPEGs, save and
 * read back Render records through RenderRepository, and look for visible pixels. Every helper
 * that touches files or preferences relies on app, which resetStatics sets.
 */
package fr.ralvonix.looq;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.bumptech.glide.Glide;

import fr.ralvonix.looq.common.PreferenceStore;
import fr.ralvonix.looq.model.Filter;
import fr.ralvonix.looq.model.realm.Render;
import fr.ralvonix.looq.model.repository.RenderRepository;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

// Each test starts from a fresh app: the statics that outlive one Robolectric test are reset
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class LooqTestCase {
    protected Application app;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        // Empty lists and a false flag mean no products, no purchase history and no purchase from
        // a flow; a test that needs any of these sets them after this method runs.
        BillingClient.testSkuDetails = Collections.emptyList();
        BillingClient.testPurchaseHistory = Collections.emptyList();
        BillingClient.testFlowPurchases = false;
        // The label collection is static and outlives a single test, so it is emptied here.
        Filter.skuLabels().clear();
    }

    // The next test's Application opens its own preferences, broadcast manager and provider paths
    @After
    public void tearDown() throws Exception {
        // Settling first lets queued main-looper callbacks and background work finish before the
        // singletons they use are cleared under them.
        settle();
        Glide.tearDown();
        // Nulling these static fields makes the next test's code create new instances for its own
        // Application; getDeclaredField throws if a field is renamed, so teardown fails loudly.
        for (Field field : new Field[] {PreferenceStore.class.getDeclaredField("prefs"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps its resolved paths in this static map; emptying it makes the next
        // share rebuild them from the new Application's directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
    }

    protected SharedPreferences prefs() {
        return PreferenceStore.instance.getPreferences(app);
    }

    // Lets background work and the main looper run until the condition holds
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 second wall-clock limit, so a condition that never holds fails with an
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The real sleep gives background threads time, and idling the paused main looper by
            // 100 ms of simulated time runs callbacks due in that span; the condition is checked
            // again after each round.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    protected void settle() throws InterruptedException {
        // Runs 15 rounds of the same step as waitFor, about 300 ms of real time and 1.5 s of
        // looper time, for cases with no condition to poll.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    // A picture: left half red, right half blue, a white square in the middle
    protected static Bitmap picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        // For 200 by 160 the blue half starts at x 100, and the white square covers x 66.7 to
        // 133.3 and y 53.3 to 106.7, drawn last so it lies over both halves.
        canvas.drawRect(width / 2f, 0, width, height, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(width / 3f, height / 3f, 2 * width / 3f, 2 * height / 3f, paint);
        return bitmap;
    }

    protected static File writeJpeg(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 is lossy, so pixel checks against these files need a tolerance.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    // A render saved through the app's repository, its original picture where the app writes it
    protected Render savedRender(long id) throws IOException {
        Render render = new Render();
        render.setId(id);
        // The file name comes from the render's id, so the id must be set before this line.
        render.setOriginalFilePath(writeJpeg(new File(app.getFilesDir(), render.getOriginalFileName()), picture(200, 160)).getAbsolutePath());
        Realm realm = Realm.getDefaultInstance();
        try {
            // The realm is closed in finally even when the save throws; the caller keeps only the
            // object save returns.
            return new RenderRepository(realm).save(render);
        } finally {
            realm.close();
        }
    }

    protected List<Render> storedRenders() {
        Realm realm = Realm.getDefaultInstance();
        try {
            List<Render> renders = new ArrayList<>();
            // copyFromRealm detaches each result, so the list stays readable after the realm
            // closes below.
            for (Render render : new RenderRepository(realm).findAllSortedById()) renders.add(realm.copyFromRealm(render));
            return renders;
        } finally {
            realm.close();
        }
    }

    protected static boolean hasOpaquePixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The unsigned shift leaves only the alpha byte, so any pixel with nonzero alpha returns
        // true; a fully transparent bitmap returns false after every pixel is checked.
        for (int pixel : pixels) if (pixel >>> 24 != 0) return true;
        return false;
    }
}
