/*
 * Exercises ImageLoader against a fresh local server per test that serves two blank PNGs, 80 x 40
 * and 8 x 4, covering sampling to a 20 x 20 view, transformations, a thumbnail before the full
 * image, loading from caches with the server stopped, bitmap callbacks, rounded corners and the
 * report for a missing file. Loaded images reach views through the main looper, so the tests sleep
 * and idle it in bounded loops. Each URL carries its own query, so no test picks up another test's
 * cached image.
 */
package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.LocalServer;
import com.elvenor.advlib.__remote__.core.clicache.universe.ImgCache;
import com.elvenor.advlib.__remote__.framework.imageloader.ImageThreadPool;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes bitmaps decode and draw for real, so the tests can assert sizes and
 * pixel alpha.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    /**
     * An instance rule, so each test gets its own server, and stopping it in one test leaves the
     * others untouched.
     */
    @Rule
    public final LocalServer server = new LocalServer();

    @Before
    public void servePngs() throws Exception {
        servePng("/a.png", 80, 40);
        servePng("/small.png", 8, 4);
    }

    private void servePng(String path, int width, int height) throws Exception {
        // A new TYPE_INT_RGB image is all black and opaque; only its size matters to the tests.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        server.files.put(path, png.toByteArray());
    }

    /** An ImageView laid out as 20 x 20. */
    private static ImageView view() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
        return view;
    }

    /** Runs the main looper until the view shows a bitmap. */
    private static Bitmap shown(ImageView view) throws InterruptedException {
        // At most 100 rounds of 100 ms, about ten seconds; each idle runs the work the loader
        // posted to the main thread.
        for (int tries = 0; tries < 100 && view.getDrawable() == null; tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no bitmap shown", view.getDrawable());
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void loadShowsTheImageSampledToTheView() throws Exception {
        ImageView view = view();
        ImageLoader.get().load(server.url("/a.png"), view);
        Bitmap bitmap = shown(view);
        // The 80 x 40 image halved is 40 x 20; halving it again would give 20 x 10, which is
        // shorter than the 20-pixel view.
        assertEquals(40, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
    }

    @Test
    public void withTransformsBeforeShowing() throws Exception {
        ImageView view = view();
        ImageLoader.get().with(server.url("/a.png?with"), view)
                .scaleType(ImageView.ScaleType.FIT_XY)
                .transformation(bitmap -> ImageLoader.getRoundedCornerBitmap(bitmap, 8))
                .start();
        Bitmap bitmap = shown(view);
        // The transformed bitmap is 40 x 20 here, so with a radius of 8 the corner pixel is cut
        // away while the centre at (20, 10) stays opaque.
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(255, Color.alpha(bitmap.getPixel(20, 10)));
        assertEquals(ImageView.ScaleType.FIT_XY, view.getScaleType());
    }

    @Test
    public void aThumbnailIsFollowedByTheFullImage() throws Exception {
        ImageView view = view();
        // The 8 x 4 thumbnail may be shown first, so the loop below keeps idling until the
        // 40-pixel full image replaces it.
        ImageLoader.get().with(server.url("/a.png?full"), view).thumbnail(server.url("/small.png"), null).start();
        server.await("GET /small.png");
        for (int tries = 0; tries < 100 && shown(view).getWidth() != 40; tries++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(40, shown(view).getWidth());
    }

    @Test
    public void preloadedImagesNeedNoServer() throws Exception {
        String url = server.url("/a.png?cached");
        ImageLoader.get().preload(url);
        // Preloading fetches without a view; the loop waits up to ten seconds for ImgCache to
        // return something for the URL, and only then is the server stopped, so the next load must
        // come from what was stored.
        for (int tries = 0; tries < 100 && ImgCache.BlockingStreamPuller(url) == null; tries++) {
            Thread.sleep(100);
        }
        server.stop();
        ImageView fromDisk = view();
        ImageLoader.get().loadForListView(url, fromDisk);
        assertEquals(40, shown(fromDisk).getWidth());

        // With every image thread busy, only the memory cache can answer.
        CountDownLatch busy = new CountDownLatch(1);
        for (int thread = 0; thread < 3; thread++) {
            // Each task parks on the latch for up to ten seconds and holds its thread until the
            // countDown below.
            ImageThreadPool.imageExecutor().submit(() -> busy.await(10, TimeUnit.SECONDS));
        }
        ImageView fromMemory = view();
        ImageLoader.get().loadForListView(url, fromMemory);
        // Idling happens before the latch is released, so only work that needs no image thread can
        // have set the drawable by now.
        shadowOf(Looper.getMainLooper()).idle();
        busy.countDown();
        assertNotNull(fromMemory.getDrawable());
    }

    @Test
    public void getBitmapHandsTheBitmapToTheCallback() throws Exception {
        AtomicReference<Bitmap> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ImageLoader.get().getBitmap(server.url("/a.png?callback"), bitmap -> {
            result.set(bitmap);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // No view is given, so the callback receives the image at its full 80-pixel width.
        assertEquals(80, result.get().getWidth());
    }

    @Test
    public void roundedCornersCanKeepOneSideSquare() {
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        // A radius of 10 on the 40 x 40 red square: the left corners stay red and the right
        // corners become transparent.
        Bitmap rounded = ImageLoader.getRoundedCornerBitmap(square, 10, ImageLoader.EXCLUDE_LEFT);
        assertEquals(Color.RED, rounded.getPixel(0, 0));
        assertEquals(Color.RED, rounded.getPixel(0, 39));
        assertEquals(0, Color.alpha(rounded.getPixel(39, 0)));
        assertEquals(0, Color.alpha(rounded.getPixel(39, 39)));
    }

    @Test
    public void aMissingImageIsReportedAndNotShown() throws Exception {
        ImageView view = view();
        ImageLoader.get().load(server.url("/missing.png"), view);
        // Waits for the error report naming the failed task and the missing path; idling
        // afterwards lets any posted work run before the check that the view shows nothing.
        server.await("http://rcv.adnet.example/trace?", "op1=exp_ImageLoader_DownloadImageTask_run", "missing.png");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
    }
}
