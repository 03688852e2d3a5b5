/*
 * Downloads images from URLs on a shared executor and either shows them in an ImageView on the
 * main thread or hands the decoded bitmap to a callback. Every download asks ImgCache first and
 * opens a network connection only when ImgCache returns null; bytes fetched from the network are
 * pushed back to ImgCache. DownloadImageTask downsamples to the view's size, applies optional
 * transformations, can keep the result in a static LRU memory cache that loadForListView reads,
 * and plays GIF data in ExImageView. Both task types finish by passing timing, byte count, source,
 * error type and four CDN response headers to BlockReportUtil.randomReportInfo. A static helper
 * draws rounded-corner copies of bitmaps.
 */
package com.elvenor.advlib.__remote__.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.elvenor.advlib.__remote__.core.ICliUtils;
import com.elvenor.advlib.__remote__.core.bugman.BugMan;
import com.elvenor.advlib.__remote__.core.clicache.universe.ImgCache;
import com.elvenor.advlib.__remote__.core.coreutils.BlockReportUtil;
import com.elvenor.advlib.__remote__.core.coreutils.CoreConstant;
import com.elvenor.advlib.__remote__.core.proto.response.AdsObject;
import com.elvenor.advlib.__remote__.framework.imageloader.ImageThreadPool;
import com.elvenor.advlib.__remote__.ui.elements.ExImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ImageLoader {
    public static final int EXCLUDE_NONE = -1;
    public static final int EXCLUDE_LEFT = 0;
    public static final int EXCLUDE_RIGHT = 1;
    /**
     * Bound to the main looper, so every view update posted through it runs on the UI thread
     * whatever thread the task ran on.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, yet assigned only in the private constructor, so the executor and memory cache stay
     * null until get() has created the instance.
     */
    private static ExecutorService mService;
    private static ImageLoader mLoader;
    private static LruCache<String, Bitmap> memoryCache;
    public static String HOST_IMG_CDN = "http://cdn.imghost.example/nsdk/res/imgstatic/";

    public static ImageLoader get() {
        if (mLoader == null) {
            mLoader = new ImageLoader();
        }
        return mLoader;
    }

    public interface BitmapCallback {
        public void onBitmap(Bitmap bitmap);
    }

    private ImageLoader() {
        mService = ImageThreadPool.imageExecutor();

        // Runtime.totalMemory is the heap currently allocated, not the maximum; dividing by 1024
        // gives kilobytes, e.g. a 64 MB heap gives 65536 KB and a cache limit of 8192 KB.
        final int totalMemoryKb = (int) (Runtime.getRuntime().totalMemory() / 1024);

        final int cacheSize = totalMemoryKb / 8;

        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Measured in kilobytes to match the cache limit's unit, e.g. a 100x100 ARGB_8888
                // bitmap is 40000 bytes and counts as 39 after integer division.
                return value.getByteCount() / 1024;
            }
        };
    }

    /**
     * A memory hit is still posted to the main thread, so the caller may be on any thread; a miss
     * submits a task with memory caching on, which is what fills the cache for the next call with
     * the same URL.
     */
    public void loadForListView(final String url, final ImageView imageView) {
        final Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {

            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            });
        } else {
            mService.submit(new DownloadImageTask(url, imageView, true));
        }
    }

    /**
     * Memory caching stays off here and the report is tagged with load type "load".
     */
    public void load(String url, ImageView imageView) {
        mService.submit(new DownloadImageTask(url, imageView, "load"));
    }

    /**
     * With no view, processBitmap returns null and nothing is shown, but network bytes are still
     * pushed to ImgCache so a later load of the URL is served from there.
     */
    public void preload(String url) {
        mService.submit(new DownloadImageTask(url, null, "preload"));
    }

    /**
     * Returns an unsubmitted task for chained configuration; nothing happens until start() is
     * called.
     */
    public DownloadImageTask with(String url, ImageView imageView) {
        return new DownloadImageTask(url, imageView);
    }

    /**
     * The callback runs on the executor thread, not the main thread; the Future lets the caller
     * wait for or cancel the task.
     */
    public Future getBitmap(String url, BitmapCallback callback) {
        return mService.submit(new DownloadBitmapTask(url, callback));
    }

    /**
     * Decodes the image at full size with no downsampling and no memory cache, then reports the
     * load like DownloadImageTask does.
     */
    class DownloadBitmapTask implements Runnable {
        private String mUrl;
        private BitmapCallback mCallback;
        private String mLoadType = "load";
        private HashMap<String, String> mReportData = new HashMap<>();

        public DownloadBitmapTask(String url, BitmapCallback callback) {
            mUrl = url;
            mCallback = callback;
        }

        @Override
        public void run() {
            String event;
            int imageLength = 0;
            boolean fromNet = false;
            int errorType = 0;
            long lastTime = System.currentTimeMillis();
            Map<String, List<String>> headers = null;
            try {
                // Blocks this worker thread on the cache lookup; null means a miss and selects the
                // network path.
                Bitmap cacheBitmap = ImgCache.BlockingBitmapPuller(mUrl);
                if (cacheBitmap == null) {
                    fromNet = true;
                    URL urlhandle = new URL(mUrl);
                    URLConnection conn = urlhandle.openConnection();
                    // Read before the body so the CDN headers can be reported; on a cache hit they
                    // stay null.
                    headers = conn.getHeaderFields();
                    InputStream inputStream = conn.getInputStream();

                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int len;
                    // read returns -1 only at end of stream, so the loop copies 1 KB chunks until
                    // then and counts every byte for the report.
                    while ((len = inputStream.read(buffer)) > -1) {
                        baos.write(buffer, 0, len);
                        imageLength += len;
                    }
                    baos.flush();

                    // decodeStream returns null for bytes it cannot decode, in which case the
                    // callback receives null and null is also passed to ImgCache.
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()));

                    if (mCallback != null) {
                        mCallback.onBitmap(bitmap);
                    }

                    ImgCache.AsyncBitmapPusher(mUrl, bitmap);

                    baos.close();
                    inputStream.close();
                } else {
                    fromNet = false;
                    if (mCallback != null) {
                        mCallback.onBitmap(cacheBitmap);
                    }
                }

                event = BlockReportUtil.RENDER_VIEW_IMAGELOADER;
            } catch (Exception e) {
                e.printStackTrace();
                event = BlockReportUtil.RENDER_VIEW_IMAGELOADER_ERROR;
                // errorType stays 0 on success, becomes 1 for FileNotFoundException (which an HTTP
                // connection throws for responses such as 404) and 2 for any other exception.
                if (e instanceof FileNotFoundException) {
                    BugMan.asyncReportException(this, "FileNotFoundException_ImageLoader_DownloadBitmapTask", e);
                    errorType = 1;
                } else {
                    BugMan.asyncReportException(this, "exp_ImageLoader_DownloadBitmapTask", e);
                    errorType = 2;
                }
            }

            // Built after the try block so failures are reported too, with imageLength holding the
            // bytes read before the failure.
            Map<String, String> data = new ICliUtils.MapFactory<String, String>()
                    .append("opt_image_length", String.valueOf(imageLength))
                    .append("opt_image_url", String.valueOf(mUrl))
                    .append("opt_image_loadtype", mLoadType)
                    .append("opt_image_load_from_net", fromNet)
                    .append("opt_error", errorType)
                    .append(mReportData)
                    .getMap();

            String cdnIp = ICliUtils.HTTPUtils.getHeader("qtt_node_forwarded_for", headers);
            String cdnId = ICliUtils.HTTPUtils.getHeader("qtt_cdn_provider", headers);
            String cdnSip = ICliUtils.HTTPUtils.getHeader("qtt_user_forwarded_for", headers);
            String cdnHy = ICliUtils.HTTPUtils.getHeader("qtt_huiyuan", headers);

            data.put("opt_cdnip", cdnIp);
            data.put("opt_cdnid", cdnId);
            data.put("opt_cdnhy", cdnHy);
            data.put("opt_cdnsip", cdnSip);

            // lastTime was taken at the start of run, so the report covers the whole task
            // including the cache lookup.
            BlockReportUtil.randomReportInfo(event, lastTime, data);
        }
    }

    /**
     * One request for one image, configured through the chained setters and then run on the
     * executor; run may call requestUrl twice, first for a thumbnail and then for the main URL.
     */
    public class DownloadImageTask implements Runnable {
        private String mUrl;
        private String mThumbnail;

        /**
         * Held weakly so a queued task does not keep a discarded view alive; get() can return null
         * at any time and each use checks for it.
         */
        private WeakReference<ImageView> mImageView;
        private Transformation mTransformation;
        private Transformation mThumbnailTransformation;
        private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;
        /**
         * Set by requestUrl when it chooses the thumbnail URL and cleared when that fetch fails,
         * which both drives the second call in run and gates the thumbnail transformation in
         * processBitmap.
         */
        private boolean isThumbnail = false;
        private boolean mAutoPlay = true;
        /**
         * False unless set by the boolean constructor or cache(true); only then does showImage
         * store the decoded bitmap in memoryCache.
         */
        private boolean mIsMemCache;
        private boolean mRepeatPlay = true;
        /**
         * Overwritten by each requestUrl call, so after a thumbnail-then-full run the report shows
         * the source and headers of the main image.
         */
        private boolean fromNet = false;
        private String mEvent;
        private Map<String, List<String>> mHeaders;
        private String mLoadType = "load";
        private int mErrorType;
        private HashMap<String, String> mReportData = new HashMap<>();

        public DownloadImageTask(String url, ImageView imageView) {
            mUrl = url;
            mImageView = new WeakReference<>(imageView);
        }

        public DownloadImageTask(String url, ImageView imageView, String loadType) {
            mUrl = url;
            mImageView = new WeakReference<>(imageView);
            mLoadType = loadType;
        }

        public DownloadImageTask(String url, ImageView imageView, boolean isCache) {
            mUrl = url;
            mImageView = new WeakReference<>(imageView);
            mIsMemCache = isCache;
        }

        public DownloadImageTask cache(boolean isCache) {
            mIsMemCache = isCache;
            return this;
        }

        public DownloadImageTask scaleType(ImageView.ScaleType scaleType) {
            mScaleType = scaleType;
            return this;
        }

        public DownloadImageTask thumbnail(String url, Transformation transformation) {
            mThumbnail = url;
            mThumbnailTransformation = transformation;
            return this;
        }

        /**
         * Acts at once on the calling thread, so it must be called on the main thread; showImage
         * later clears this background to transparent once a bitmap is set.
         */
        public DownloadImageTask placeHolder(Drawable drawable) {
            if (mImageView != null) {
                ImageView imageView = mImageView.get();
                if (imageView != null) {
                    imageView.setBackgroundDrawable(drawable);
                }
            }
            return this;
        }

        public DownloadImageTask transformation(Transformation transformation) {
            mTransformation = transformation;
            return this;
        }

        public DownloadImageTask isGifAutoPlay(boolean autoPlay) {
            mAutoPlay = autoPlay;
            return this;
        }

        public DownloadImageTask isGifRepeatPlay(boolean repeatPlay) {
            mRepeatPlay = repeatPlay;
            return this;
        }

        /**
         * Extra pairs are merged into the main load report only, not the RENDER_VIEW report.
         */
        public DownloadImageTask repoerData(String key, String value) {
            mReportData.put(key, value);
            return this;
        }

        public void start() {
            mService.submit(this);
        }

        @Override
        public void run() {
            int length = 0;
            long lastTime = System.currentTimeMillis();
            try {
                // The second call replaces length, so the report carries only the main image's
                // byte count.
                length = requestUrl();
                // After the thumbnail, a second call loads the full image.
                if (isThumbnail) {
                    length = requestUrl();
                }

                // Reached only when every requestUrl call succeeded; any exception leaves the
                // error event set in the catch block.
                mEvent = BlockReportUtil.RENDER_VIEW_IMAGELOADER;

            } catch (Exception e) {
                e.printStackTrace();
                mEvent = BlockReportUtil.RENDER_VIEW_IMAGELOADER_ERROR;
                BugMan.asyncReportException(getClass(), "exp_ImageLoader_DownloadImageTask_run", "url is " + mUrl + "message:" + e.getMessage(), e);
                if (e instanceof FileNotFoundException) {
                    mErrorType = 1;
                } else {
                    mErrorType = 2;
                }
            }

            Map<String, String> data = new ICliUtils.MapFactory<String, String>()
                    .append("opt_image_length", String.valueOf(length))
                    .append("opt_image_url", String.valueOf(mUrl))
                    .append("opt_image_loadtype", mLoadType)
                    .append("opt_image_load_from_net", fromNet)
                    .append("opt_error", mErrorType)
                    .append(mReportData)
                    .getMap();

            String cdnIp = ICliUtils.HTTPUtils.getHeader("qtt_node_forwarded_for", mHeaders);
            String cdnId = ICliUtils.HTTPUtils.getHeader("qtt_cdn_provider", mHeaders);
            String cdnSip = ICliUtils.HTTPUtils.getHeader("qtt_user_forwarded_for", mHeaders);
            String cdnHy = ICliUtils.HTTPUtils.getHeader("qtt_huiyuan", mHeaders);

            data.put("opt_cdnip", cdnIp);
            data.put("opt_cdnid", cdnId);
            data.put("opt_cdnhy", cdnHy);
            data.put("opt_cdnsip", cdnSip);

            BlockReportUtil.randomReportInfo(mEvent, lastTime, data);
            // CoreConstant.renderView is looked up by the main URL; a nonzero render time adds a
            // RENDER_VIEW report timed from that value instead of lastTime.
            AdsObject adsObject = CoreConstant.renderView.get(mUrl);
            if (adsObject != null && adsObject.getRenderViewTime() != 0) {

                Map<String, String> renderData = new ICliUtils.MapFactory<String, String>()
                        .append("opt_adslot_id", adsObject.getAdslotId())
                        .getMap();

                BlockReportUtil.randomReportInfo(BlockReportUtil.RENDER_VIEW, adsObject.getRenderViewTime(), renderData);
            }
        }

        /**
         * Returns the number of bytes read for the chosen URL, or 0 when that URL is empty;
         * ImgCache's stored stream is tried first and the network only on a miss.
         */
        public int requestUrl() throws Exception {
            int len = 0;
            int totalLen = 0;
            String url = mUrl;
            InputStream inputStream = null;
            InputStream gifInputStream = null;
            // A thumbnail URL replaces the main URL on the first call only; isThumbnail then
            // records that the thumbnail was taken, so the next call loads the main URL.
            if (!TextUtils.isEmpty(mThumbnail) && !isThumbnail) {
                url = mThumbnail;
                isThumbnail = true;
            }
            if (!TextUtils.isEmpty(url)) {
                inputStream = ImgCache.BlockingStreamPuller(url);
                try {
                    if (inputStream != null) {
                        fromNet = false;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] data = new byte[1024];
                        while ((len = inputStream.read(data)) > -1) {
                            baos.write(data, 0, len);
                            totalLen += len;
                        }
                        baos.flush();
                        // The bitmap is shown before the GIF check, so a GIF first appears as the
                        // static first frame that BitmapFactory decodes.
                        showImage(baos, mImageView, url, mIsMemCache);
                        // On the cache path a separate entry under url + "gif" decides GIF
                        // playback, rather than inspecting the bytes.
                        gifInputStream = ImgCache.BlockingStreamPuller(url + "gif");
                        if (gifInputStream != null) {
                            Movie gifMovie = Movie.decodeStream(gifInputStream);
                            showGif(gifMovie);
                        }
                        baos.close();
                        inputStream.close();
                    } else {
                        fromNet = true;

                        URL urlhandle = new URL(url);
                        URLConnection conn = urlhandle.openConnection();
                        try {
                            mHeaders = conn.getHeaderFields();
                            try {
                                inputStream = conn.getInputStream();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Only a failed thumbnail falls back to the main URL; a failure on
                                // the main URL is rethrown to run, which records the error.
                                if (isThumbnail) {
                                    // Thumbnail failed: fall back to the full image
                                    isThumbnail = false;
                                    // With isThumbnail now false, run makes no second call and
                                    // processBitmap applies the thumbnail transformation to this
                                    // full image.
                                    url = mUrl;
                                    inputStream = ImgCache.BlockingStreamPuller(url);
                                    if (inputStream == null) {
                                        // The first connection is closed before a second is
                                        // opened; conn is reassigned, so the finally block
                                        // disconnects only the second one.
                                        if (conn instanceof HttpURLConnection) {
                                            ((HttpURLConnection) conn).disconnect();
                                        }
                                        URL urlhandle2 = new URL(url);
                                        conn = urlhandle2.openConnection();
                                        inputStream = conn.getInputStream();
                                    }
                                } else {
                                    throw e;
                                }
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                            byte[] data = new byte[1024];
                            while ((len = inputStream.read(data)) > -1) {
                                baos.write(data, 0, len);
                                totalLen += len;
                            }

                            baos.flush();

                            // Stored before decoding so the next request for this URL takes the
                            // cache path even if decoding fails.
                            ImgCache.AsyncStreamPusher(url, new ByteArrayInputStream(baos.toByteArray()));

                            showImage(baos, mImageView, url, mIsMemCache);
                            // Each reader gets a fresh ByteArrayInputStream copy, because
                            // isGifStream reads and closes the stream it is given.
                            boolean isGif = isGifStream(new ByteArrayInputStream(baos.toByteArray()));
                            if (isGif) {
                                Movie gifMovie = Movie.decodeStream(new ByteArrayInputStream(baos.toByteArray()));
                                showGif(gifMovie);
                                // This extra entry is what the cache path looks up at url + "gif"
                                // to replay the animation.
                                ImgCache.AsyncStreamPusher(url + "gif", new ByteArrayInputStream(baos.toByteArray()));
                            }

                            inputStream.close();
                            baos.close();
                        } finally {
                            try {
                                if (conn instanceof HttpURLConnection) {
                                    ((HttpURLConnection) conn).disconnect();
                                }
                            } catch (Throwable tt) {
                            }
                        }
                    }
                } finally {
                    // Closes the streams on every exit path, including exceptions thrown before
                    // the explicit close calls above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (gifInputStream != null) {
                        try {
                            gifInputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return totalLen;
        }

        /**
         * getHeight is 0 before layout, so the layout params height is used instead; it can be
         * negative for MATCH_PARENT (-1) or WRAP_CONTENT (-2).
         */
        private int tryImageViewHeight(ImageView imageView) {
            int imageViewHeight = imageView.getHeight();
            if (imageViewHeight == 0 && imageView.getLayoutParams() != null) {
                imageViewHeight = imageView.getLayoutParams().height;
            }
            return imageViewHeight;
        }

        private int tryImageViewWidth(ImageView imageView) {
            int imageViewWidth = imageView.getWidth();
            if (imageViewWidth == 0 && imageView.getLayoutParams() != null) {
                imageViewWidth = imageView.getLayoutParams().width;
            }
            return imageViewWidth;
        }

        /**
         * Chooses the smaller of the two rounded ratios so the decoded image stays at least about
         * the view's size in one dimension, e.g. 1000x500 into 200x200 gives width ratio 5, height
         * ratio round(2.5) = 3, so inSampleSize 3.
         */
        private int caculateInSampleSize(BitmapFactory.Options options, int desWidth, int desHeight) {
            int inSampleSize = 1;
            int orgWidth = options.outWidth;
            int orgHeight = options.outHeight;

            if (orgWidth > desWidth || orgHeight > desHeight) {
                int widthRatio = (int) Math.round(orgWidth * 1.0 / desWidth);
                int heightRatio = (int) Math.round(orgHeight * 1.0 / desHeight);

                if (widthRatio > heightRatio) {
                    inSampleSize = heightRatio;
                } else {
                    inSampleSize = widthRatio;
                }
            }

            // Clamps the zero or negative results that negative layout sizes produce, e.g. a
            // desired width of -1 gives a width ratio of about -1000.
            if (inSampleSize <= 0) {
                inSampleSize = 1;
            }

            return inSampleSize;
        }

        /**
         * Decoding happens on the worker thread; only the view update is posted to the main
         * thread.
         */
        private void showImage(ByteArrayOutputStream baos, WeakReference<ImageView> imageView, String url, boolean isCache) {
            final Bitmap bitmap = processBitmap(baos);
            if (isCache && bitmap != null) {
                // Keyed by the URL actually loaded, which is the thumbnail URL while the thumbnail
                // is being shown.
                memoryCache.put(url, bitmap);
            }
            sHandler.post(new ICliUtils.SafeRunnable() {
                @Override
                public void Run() {
                    if (imageView != null) {
                        ImageView iv = imageView.get();
                        if (iv != null && bitmap != null) {
                            iv.setScaleType(mScaleType);
                            // A String tag must equal the main URL before the bitmap is set, so a
                            // reused list row now tagged for another image ignores this late
                            // result; a null or non-String tag always accepts it.
                            Object tag = iv.getTag();
                            if (tag instanceof String) {
                                if (tag.equals(mUrl)) {
                                    // Clears the placeholder background set by placeHolder so it
                                    // does not show around the image.
                                    iv.setBackgroundColor(Color.TRANSPARENT);
                                    iv.setImageBitmap(bitmap);
                                }
                            } else {
                                iv.setBackgroundColor(Color.TRANSPARENT);
                                iv.setImageBitmap(bitmap);
                            }
                        }
                    }
                }
            });
        }

        /**
         * First pass with inJustDecodeBounds only fills outWidth and outHeight without allocating
         * pixels, and the second pass decodes at the computed sample size; with no live view the
         * method returns null and decodes nothing.
         */
        private Bitmap processBitmap(ByteArrayOutputStream baos) {
            Bitmap bitmap = null;
            ImageView imageView = null;
            if (mImageView != null) {
                imageView = mImageView.get();
            }
            if (imageView != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options);

                int imageViewWidth = tryImageViewWidth(imageView);
                int imageViewHeight = tryImageViewHeight(imageView);
                int inSampleSize = caculateInSampleSize(options, imageViewWidth, imageViewHeight);

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, options);
                // The thumbnail transformation applies only when isThumbnail is false, that is to
                // a full image loaded in place of a failed thumbnail.
                if (!isThumbnail && mThumbnailTransformation != null && bitmap != null) {
                    bitmap = mThumbnailTransformation.transform(bitmap);
                }
                if (mTransformation != null && bitmap != null) {
                    bitmap = mTransformation.transform(bitmap);
                }
            }

            return bitmap;
        }

        /**
         * Only an ExImageView plays the movie; any other view keeps the static bitmap from
         * showImage.
         */
        private void showGif(final Movie movie) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mImageView != null) {
                        ImageView imageView = mImageView.get();
                        if (imageView != null && movie != null) {
                            if (imageView instanceof ExImageView) {
                                ((ExImageView) imageView).playSetting(mAutoPlay, mRepeatPlay);
                                ((ExImageView) imageView).loadGif(movie);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Closes the stream it is given and returns false on any read error.
         */
        private boolean isGifStream(InputStream inputStream) {
            int[] array = new int[5];
            try {
                array[0] = inputStream.read();
                array[1] = inputStream.read();
                array[2] = inputStream.read();
                array[3] = inputStream.read();
                inputStream.skip(inputStream.available() - 1);
                array[4] = inputStream.read();
                inputStream.close();
                // "GIF8" header
                if (array[0] == 71 && array[1] == 73 && array[2] == 70 && array[3] == 56) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * EXCLUDE_NONE rounds all four corners.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float rx) {
        return getRoundedCornerBitmap(bitmap, rx, EXCLUDE_NONE);
    }

    /**
     * Extends the drawn rectangle by rx beyond the excluded edge so that side's rounded corners
     * fall outside the canvas, e.g. width 100, rx 10 and EXCLUDE_LEFT give a rect from -10 to 100,
     * leaving the left edge square.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float rx, int exclued) {
        if (bitmap == null) {
            return null;
        }

        float eleft = 0f;
        float eright = 0f;

        if (exclued == EXCLUDE_LEFT) {
            eleft = rx;
        }

        if (exclued == EXCLUDE_RIGHT) {
            eright = rx;
        }

        Bitmap output = Bitmap.createBitmap(
                bitmap.getWidth(),
                bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Rect rect = new Rect((int) -eleft, 0, (int) (bitmap.getWidth() + eright), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Clears to transparent so that, under SRC_IN, bitmap pixels survive only where the round
        // rect set alpha; the paint colour matters only for its alpha.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, rx, rx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The input bitmap is recycled here, so the caller must not use it after this call and
        // should keep only the returned copy.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }

        return output;
    }
}
