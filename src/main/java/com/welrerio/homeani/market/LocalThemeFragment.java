/*
 * Shows the installed themes as a grid of preview tiles and opens a theme's detail screen when a
 * tile is tapped. The theme list is reloaded from ThemeUtils when the activity is created and
 * again on every resume, and each reload swaps in a new LocalAdapter. Each tile's preview comes
 * from an in-memory LRU cache keyed by theme id plus version. On a cache miss, a BitmapWorkerTask
 * decodes the preview off the main thread while an AsyncDrawable shows the shared hold bitmap. The
 * placeholder's weak link to its task lets a finished task check whether its ImageView has since
 * been rebound to another theme.
 */
package com.welrerio.homeani.market;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrerio.homeani.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocalThemeFragment extends GridFragment {

    /**
     * Grid adapter over a theme list. A null list is treated as empty, so getCount returns 0 and
     * the grid shows its empty text.
     */
    public class LocalAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<ThemeUtils.Theme> themeList;

        public LocalAdapter(Context context, ArrayList<ThemeUtils.Theme> themeList) {
            this.themeList = themeList;
            this.context = context;
        }

        public int getCount() {
            return themeList == null ? 0 : themeList.size();
        }

        public Object getItem(int position) {
            return themeList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when the grid passes one. Every view state set here (status icon,
         * click listener, preview drawable) must therefore be reset for the new position, not left
         * over from the previous theme.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View viewitem = convertView;
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                viewitem = li.inflate(R.layout.theme_adapter, parent, false);
            }

            RelativeLayout rl_title = (RelativeLayout) viewitem
                    .findViewById(R.id.bottom);
            rl_title.setVisibility(View.GONE);

            final Button resource_action = (Button) viewitem
                    .findViewById(R.id.resource_action);
            ImageView resource_preview = (ImageView) viewitem
                    .findViewById(R.id.resource_preview);
            ImageView resource_status = (ImageView) viewitem
                    .findViewById(R.id.resource_status);
            resource_status.setVisibility(View.GONE);

            resource_action.setVisibility(View.GONE);

            final ThemeUtils.Theme theme = (ThemeUtils.Theme) getItem(position);

            // Sets the cached preview at once, or a placeholder plus a background decode. It must
            // target this tile's own ImageView so the later task result lands on the right tile.
            LocalThemeFragment.this.loadBitmap(theme, resource_preview);

            viewitem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(),
                            ThemeDetailActivity.class);
                    // APK themes are identified by the package name of their own context and ZIP
                    // themes by their id. Any other package type makes the tap do nothing.
                    if (theme.pkgType == ThemeUtils.THEME_PKG_TYPE_APK) {
                        intent.putExtra("theme_package", theme.context.getPackageName());
                    } else if (theme.pkgType == ThemeUtils.THEME_PKG_TYPE_ZIP) {
                        intent.putExtra("theme_package", theme.id);
                    } else {
                        return;
                    }
                    intent.putExtra("theme_packagetype", theme.pkgType);
                    getActivity().startActivity(intent);
                }
            });

            // The tile is marked applied if the theme reports itself applied for this activity, or
            // if its isApplied flag was already set on this object.
            if(theme.isApplied(getActivity())) {
                resource_status.setVisibility(View.VISIBLE);
            } else {
                if(theme.isApplied) {
                    resource_status.setVisibility(View.VISIBLE);
                } else {
                    resource_status.setVisibility(View.GONE);
                }
            }

            return viewitem;
        }
    }

    private LocalAdapter mLocalAdapter;
    /**
     * Placeholder shown in every tile while its preview decodes. It is decoded once in onCreate
     * and recycled in onDestroy.
     */
    private Bitmap mHoldBitmap;
    /**
     * Preview cache shared by the adapter and the worker tasks, keyed by theme id concatenated
     * with version.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Worked example: with a 64 MB heap, maxMemory is 65536 KB and the cache holds 8192 KB. A
        // 256x256 bitmap at 4 bytes per pixel counts as 256 KB, so about 32 such previews fit
        // before the least recently used one is evicted.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        mHoldBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.resource_preview_bg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null or empty list only sets the empty text. The adapter is still created, and
        // LocalAdapter treats null as zero items.
        ArrayList<ThemeUtils.Theme> themeList = new ThemeUtils(getActivity()).loadInstalledThemes(true);
        if (themeList == null || themeList.size() == 0) {
            setEmptyText(getString(R.string.no_local_theme));
        }

        mLocalAdapter = new LocalAdapter(getActivity(), themeList);
        setGridAdapter(mLocalAdapter);

        // The market button is part of this fragment's layout, so getView() must already be
        // non-null here; a tap hands off to ThemeUtils.gotoMoreThemes.
        Button btn_market = (Button) getView().findViewById(R.id.btn_market);
        btn_market.setText(getActivity().getString(R.string.more_themes));
        btn_market.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new ThemeUtils(getActivity()).gotoMoreThemes();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume so themes installed, removed or applied while away
        // from this screen appear. On the first resume this repeats the load just done in
        // onActivityCreated.
        ArrayList<ThemeUtils.Theme> themeList = new ThemeUtils(getActivity()).loadInstalledThemes(true);
        if (themeList == null || themeList.size() == 0) {
            setEmptyText(getString(R.string.no_local_theme));
        }

        mLocalAdapter = new LocalAdapter(getActivity(), themeList);
        setGridAdapter(mLocalAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear all resource
        if (mHoldBitmap != null && !mHoldBitmap.isRecycled()) {
            mHoldBitmap.recycle();
        }
        mMemoryCache.evictAll();
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored for a key. A null bitmap from a failed decode is never
        // cached, so the next bind tries the decode again.
        if (bitmap != null && getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Reloads the installed themes and swaps in a new adapter only when the count differs from the
     * current one; it returns the new count then, and 0 otherwise. Only the size is compared, and
     * an empty list only sets the empty text, keeping the old adapter and returning 0. Example:
     * the adapter shows 3 themes and the reload finds 4, so the grid is rebuilt and 4 is returned.
     */
    public int tryRefreshingThemes() {
        int delta = 0;
        ArrayList<ThemeUtils.Theme> themeList =
                new ThemeUtils(getActivity()).loadInstalledThemes(true);
        if (themeList == null || themeList.size() == 0) {
            setEmptyText(getString(R.string.no_local_theme));
        } else {
            int size = themeList.size();
            if (size != mLocalAdapter.getCount()) {
                mLocalAdapter = new LocalAdapter(getActivity(), themeList);
                setGridAdapter(mLocalAdapter);
                delta = size;
            }
        }
        return delta;
    }

    public void loadBitmap(ThemeUtils.Theme theme, ImageView imageView) {
        // Must match the key built in doInBackground so a decoded preview is found on the next
        // bind; for example, id "t1" and version "2" give "t12".
        final String imageKey = theme.id + theme.version;

        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // The drawable set on the view is what ties the view to its latest task, since the
            // placeholder holds that task.
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(getResources(),
                    mHoldBitmap, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(theme);
        }

    }
    /**
     * Placeholder drawable that shows the hold bitmap and remembers which task is filling its
     * ImageView. The weak reference yields null once the task has been collected.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    class BitmapWorkerTask extends AsyncTask<ThemeUtils.Theme, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(ThemeUtils.Theme... params) {
            // Only the first theme argument is used, and previews are requested at 256 by 256. An
            // unknown package type returns null, which leaves the placeholder in place.
            final ThemeUtils.Theme theme = params[0];
            final String imageKey = theme.id + theme.version;
            Bitmap bitmap = null;
            if (theme.pkgType == ThemeUtils.THEME_PKG_TYPE_APK) {
                bitmap = Utils.getAssetBitmap(theme.context, theme.cover, 256, 256);
                // Runs on the worker thread. LruCache's get and put are synchronized, so this can
                // overlap with binds on the main thread.
                addBitmapToMemoryCache(imageKey, bitmap);
            } else if (theme.pkgType == ThemeUtils.THEME_PKG_TYPE_ZIP) {
                bitmap = Utils.getZipPkgTypeBitmap(getActivity(), theme.id, theme.cover, 256, 256);
                addBitmapToMemoryCache(imageKey, bitmap);
            }
            return bitmap;
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap keeps the placeholder.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // If the view was recycled for another theme, its drawable now names a different
                // task. If it instead shows a plain cached bitmap, this returns null. Either way,
                // a stale result is dropped instead of overwriting the new theme's preview.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Returns the task attached to the view's current AsyncDrawable. Returns null when the view is
     * null or shows any other drawable.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }
}
