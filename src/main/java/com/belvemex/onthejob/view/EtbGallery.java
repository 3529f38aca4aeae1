package com.belvemex.onthejob.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;

import com.belvemex.onthejob.R;

import java.util.concurrent.RejectedExecutionException;

/**
 * Encapsulates a smooth scrolling list-based gallery.
 */
public class EtbGallery extends RecyclerView {
    /**
     * Only a compile-time-style switch for the dumpStack and Log.e calls below; with it false none
     * of them run.
     */
    private static final Boolean DEBUG = false;
    private SpinnerAdapter spinnerAdapter;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    // The following cache can be used if images may be reloaded repeatedly.
    // With the cache, the image loading can be skipped on a cache hit.
    private LruCache<String, Bitmap> imageCache = null;

    /**
     * Called with a null AdapterView, since this gallery is not an AdapterView; listeners must not
     * rely on the parent argument.
     */
    AdapterView.OnItemClickListener onItemClickListener;
    AdapterView.OnItemLongClickListener onItemLongClickListener;
    LinearLayoutManager layoutManager;

    // set when image loads were deferred while the gallery was hidden
    public boolean hasPendingImages = false;

    // set while a showPendingImages run has been posted and not yet completed
    public boolean showPendingImagesDispatched = false;

    /**
     * When true, setAdapter and hideIfNotShowAsap leave the gallery visible and cached bitmaps are
     * bound without an async load.
     */
    public boolean showAsap = false;     // the gallery is allowed to show ASAP

    // constructor method for Java code
    public EtbGallery(Context context) {
        super(context);

        // initialize this gallery
        initView();
    }

    // constructor method for XML (android) code
    public EtbGallery(Context context, AttributeSet attrs) {
        super(context, attrs);

        // initialize this gallery
        initView();
    }

    private void initView() {
        // Keeps four off-screen holders bound so short scroll-backs reuse them without rebinding
        // or reloading.
        setItemViewCacheSize(4);

        // use linear manager
        layoutManager = new LinearLayoutManager(getContext());
        // Horizontal so the gallery scrolls sideways like the Gallery widget it replaces; item
        // width comes from getPictureSize.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        setLayoutManager(layoutManager);

        // register the listener for gallery layout events
        //   nested inside is the showPendingImages() code
        registerLayoutListener();
    }

    // this should be the ImageAdapter class
    public void setAdapter(SpinnerAdapter adapter) {
        // A null adapter clears the view; spinnerAdapter keeps the previous adapter, so methods
        // reading it are only valid while an adapter is set.
        if (adapter == null)
            super.setAdapter(null);
        else {
            // Hidden until the first images are delivered, so half-loaded pages are not shown;
            // deliverImage makes it visible again.
            if (!showAsap)
                setVisibility(View.INVISIBLE);          // hide this gallery...

            // set this gallery adapter
            super.setAdapter(new GalleryAdapter(adapter));
        }
    }

    public void setShowAsap(boolean showAsap) {
        this.showAsap = showAsap;
    }

    public void setImageCache(LruCache<String,Bitmap> imageCache) {
        this.imageCache = imageCache;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public void setSelection(int position) {
        layoutManager.scrollToPosition(position);
    }

    public void hideIfNotShowAsap() {
        if (!showAsap)
            setVisibility(View.INVISIBLE);
    }

    ////////////////////////////////////////////////////////////////
    // After layout we check the adapter for images waiting to be
    //     displayed. Those are in the PENDING state, so this code
    //     iterates through all image viewholders, finds the ones in
    //     the PENDING state and forces them to load their images.
    //////////////////////////////////////////////////////////////////

    public void dispatchShowPendingImagesNow() {
        if (DEBUG)
            Thread.dumpStack();
        // Passing true posts a showPendingImages run even if no deferred load has been recorded
        // yet.
        dispatchShowPendingImagesInternal(true);
    }

    private void registerLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        // Runs on every layout pass; the dispatched flag keeps this from posting
                        // more than one run at a time.
                        dispatchShowPendingImagesInternal(false);
                        if (DEBUG)
                            Log.e("EtbGallery", "=========== onGlobalLayout $$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$");
                    }
                });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    ////////////////////////////////////////////////////////////////
    // this method is only called by the main looper Thread
    ////////////////////////////////////////////////////////////////
    private void dispatchShowPendingImagesInternal(final boolean willHaveImages) {
        if (DEBUG)
            Log.e("EtbGallery", "dispatchShowPendingImagesInternal(): mHasPendingImages: "+hasPendingImages
                +"   willHaveImages: "+willHaveImages+"   mShowPendingImagesDispatched: "+showPendingImagesDispatched);

        // we will wait for the showPendingImages() to be called before we reset this flag to false
        if ((hasPendingImages || willHaveImages) && !showPendingImagesDispatched) {
            // Posted rather than run inline so the loads start after the current layout completes
            // and holders are bound.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG)
                        Log.e("EtbGallery", "dispatchShowPendingImages(): Posted showPendingImages() is now running");
                    showPendingImages();
                }
            });
            // Stays true until showPendingImages finds nothing pending or deliverImage finishes
            // the last load, which blocks repeat posts.
            showPendingImagesDispatched = true;
        }
    }

    ////////////////////////////////////////////////////////////////
    // This forces all viewholders of this recycler adapter to check for
    //    PENDING images.
    ////////////////////////////////////////////////////////////////
    private void showPendingImages() {
        GalleryAdapter adapter;
        adapter = (GalleryAdapter)getAdapter();
        if (adapter != null)
            adapter.showPendingImages();
    }

    ////////////////////////////////////////////////////////////////
    private Bitmap loadBitmap(GalleryAdapter.GalleryViewHolder holder) {
        Bitmap bitmap = null;
        String imagePath = null;
        int position = holder.position;

        // if we have a cache
        if (imageCache != null) {
            // Requires the wrapped adapter to be an ImageAdapter; any other SpinnerAdapter fails
            // with a ClassCastException here.
            imagePath = ((com.belvemex.onthejob.view.ImageAdapter) spinnerAdapter).getPicturePath(position);
            bitmap = imageCache.get(imagePath);  // try to load bitmap from cache
        }

        if (bitmap == null) {
            // Runs on the AsyncTask worker thread when called from ImageLoadTask, or on the UI
            // thread for cached binds.
            bitmap = ((com.belvemex.onthejob.view.ImageAdapter) spinnerAdapter).loadBitmap(position);  // load the Bitmap w/ correct scaling
            // If this gallery has a cache, save the image so we don't have to keep regenerating it
            if (imageCache != null && bitmap != null) {
                // Cached only when non-null, so a failed load is retried on the next bind instead
                // of caching a miss.
                imageCache.put(imagePath, bitmap);
            }
        }
        return(bitmap);
    }

    ////////////////////////////////////////////////////////////////
    // this method is only called by the main looper Thread
    ////////////////////////////////////////////////////////////////
    private void bindBitmap(GalleryAdapter.GalleryViewHolder holder, Bitmap bitmap) {
        View convertView, pageView;

        // get the picture view
        convertView = (holder.container.getChildCount() == 1) ? holder.container.getChildAt(0) : null;
        pageView = ((com.belvemex.onthejob.view.ImageAdapter)spinnerAdapter).getPictureView(holder.position, convertView, holder.container, bitmap);
        holder.container.addView(pageView);
        holder.pageView = pageView;
        // Item id is captured at bind time so clicks report the id for the bound position.
        holder.itemId = spinnerAdapter.getItemId(holder.position);
        holder.container.setVisibility(View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////
    public class GalleryAdapter extends RecyclerView.Adapter {
        /**
         * Position to holder map of currently bound holders; maintained only on the UI thread by
         * bind and recycle.
         */
        SparseArray<GalleryViewHolder> holders = new SparseArray<>();

        public GalleryAdapter(SpinnerAdapter adapter) {
            // save the original adapter
            spinnerAdapter = adapter;
        }

        @Override
        public int getItemCount() {
            return spinnerAdapter.getCount();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindHolder((GalleryViewHolder)holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            recycleHolder((GalleryViewHolder)holder);
        }

        public GalleryViewHolder createHolder(ViewGroup parent, int viewType) {
            GalleryViewHolder holder = null;
            FrameLayout container;

            // create the frame layout that holds the page view
            container = new FrameLayout(getContext());
            container.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            holder = new GalleryViewHolder(container);
            return holder;
        }

        ////////////////////////////////////////////////////////////////
        // this is called by the layout notification, so it is only called by the main looper Thread
        ////////////////////////////////////////////////////////////////
        public void bindHolder(GalleryViewHolder holder, int position) {
            boolean bitmapCached = false;
            Bitmap bitmap;

            // cancel the load, otherwise we get stray updates to the gallery
            if (holder.loadTask != null) {
                // A task from the previous position may still finish; cancelling and unlinking it
                // keeps deliverImage from binding the old image here.
                holder.loadTask.cancelLoad();
                holder.loadTask = null;
            }

            // set the current size of the view for the image we're about to bind
            Point size = ((com.belvemex.onthejob.view.ImageAdapter) spinnerAdapter).getPictureSize(position);
            // Size is set before any image arrives so the list lays out at final width and does
            // not jump when bitmaps load.
            holder.container.getLayoutParams().height = size.y;
            holder.container.getLayoutParams().width = size.x;

            // Clears the previous page view; bindBitmap appends a new one, so skipping this would
            // stack views.
            holder.container.removeAllViews();
            holder.position = position;

            // if we have a cache
            if (imageCache != null) {
                // check to see if we have the bitmap cached
                String imagePath = ((com.belvemex.onthejob.view.ImageAdapter) spinnerAdapter).getPicturePath(holder.position);
                // Only probes the cache; loadBitmap repeats the lookup and may still miss if the
                // entry was evicted in between.
                if (imageCache.get(imagePath) != null)
                    bitmapCached = true;
            }

            // if this gallery is set to show ASAP, don't wait for its load complete event
            if (showAsap && bitmapCached)
            {
                setVisibility(View.VISIBLE);
                bitmap = loadBitmap(holder);
                bindBitmap(holder, bitmap);
            }
            else {
                // create a task to load this image on demand
                holder.loadTask = new ImageLoadTask(holder);

                // load now if the gallery may be shown ASAP or is already visible,
                //   otherwise leave the task PENDING until showPendingImages runs
                if (showAsap || getVisibility() == View.VISIBLE)
                {
                    try {
                        // The executor may reject when its queue is full; the task then stays
                        // PENDING but hasPendingImages is not set, so it only starts on a later
                        // showPendingImages run.
                        holder.loadTask.execute();
                    } catch (RejectedExecutionException ex) {
                    }
                }
                else
                    hasPendingImages = true;
            }

            // store this holder by its position
            holders.put(position, holder);
        }

        ////////////////////////////////////////////////////////////////
        public void recycleHolder(GalleryViewHolder holder) {
            // Only removes by position; if another holder was since bound to this position, that
            // entry is dropped too.
            holders.remove(holder.position);
            holder.container.removeAllViews();
            // Unlinks without cancelling, so a running load later finds holder.loadTask != this
            // and discards its result.
            holder.loadTask = null;
        }

        ////////////////////////////////////////////////////////////////
        // This is run by the UI thread, so it is thread safe to access the holders array
        ////////////////////////////////////////////////////////////////
        public void showPendingImages() {
            int N = 0;

            for (int i=0; i<holders.size(); i++) {
                ImageLoadTask loadTask = holders.valueAt(i).loadTask;
                if (loadTask != null) {
                    if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
                        N++;
                        // An AsyncTask can be executed once; only PENDING tasks are started, so
                        // repeated runs never re-execute one.
                        loadTask.execute();
                    }
                }
            }

            // reset this so it can be dispatched by the layout listener
            if (N == 0) {
                hasPendingImages = false;
                showPendingImagesDispatched = false;
            }
            if (DEBUG)
                Log.e("showPendingImages", "showPendingImages ================   PENDING images: "+N);
        }

        ////////////////////////////////////////////////////////////////
        // This is run by the UI thread, so it is thread safe to access the holders array
        ////////////////////////////////////////////////////////////////
        public boolean hasUnfinishedImages(ImageLoadTask task) {
            for (int i=0; i<holders.size(); i++) {
                ImageLoadTask loadTask = holders.valueAt(i).loadTask;
                if (loadTask != null) {
                    // The calling task is still RUNNING inside onPostExecute, so it is excluded or
                    // the gallery would never be shown.
                    if (loadTask.getStatus() == AsyncTask.Status.RUNNING && loadTask != task) {
                        if (DEBUG)
                            Log.e("hasUnfinishedImages", "hasUnfinishedImages ================   Unfinished Image found");
                        return (true);
                    }
                }
            }
            if (DEBUG)
                Log.e("hasUnfinishedImages", "hasUnfinishedImages ================   NO Unfinished Image FOUND");
            return(false);
        }

        ////////////////////////////////////////////////////////////////
        public class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            /**
             * -1 until the first bind; click callbacks before binding report position -1 and id
             * -1.
             */
            public int position = -1;
            public long itemId = -1;
            public ViewGroup container;
            public View pageView;
            public ImageLoadTask loadTask;

            public GalleryViewHolder(ViewGroup itemView) {
                super(itemView);
                container = itemView;
                container.setOnClickListener(this);
                container.setOnLongClickListener(this);
            }

            ////////////////////////////////////////////////////////////////
            @Override
            public void onClick(View v) {
                // if there is no listener, just return
                if (onItemClickListener == null)
                    return;

                onItemClickListener.onItemClick(null, pageView, position, itemId);
            }

            ////////////////////////////////////////////////////////////////
            @Override
            public boolean onLongClick(View v) {
                // if there is no listener, just return
                if (onItemLongClickListener == null)
                    return false;

                return onItemLongClickListener.onItemLongClick(null, pageView, position, itemId);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    /*
     * <p>Represents an asynchronous task used to load the images
     * for the gallery.</p>
     */
    ////////////////////////////////////////////////////////////////
    public class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        private final GalleryAdapter.GalleryViewHolder holder;

        ////////////////////////////////////////////////////////////////
        @Override
        protected Bitmap doInBackground(Uri... params) {
            return loadImage(params);
        }

        ////////////////////////////////////////////////////////////////
        @Override
        protected void onPostExecute(Bitmap result) {
            deliverImage(result);
        }

        ////////////////////////////////////////////////////////////////
        public ImageLoadTask(GalleryAdapter.GalleryViewHolder holder) {
            this.holder = holder;
        }

        ////////////////////////////////////////////////////////////////
        public void cancelLoad() {
            // Interrupts the worker; onPostExecute is then skipped by AsyncTask, so no bind
            // occurs.
            cancel(true);
        }

        ////////////////////////////////////////////////////////////////
        protected Bitmap loadImage(Uri... params) {
            // if this view has been recycled / is being deleted
            if (isCancelled())
                return null;

            Bitmap bitmap = loadBitmap(holder);

            return bitmap;
        }

        ////////////////////////////////////////////////////////////////
        protected void deliverImage(Bitmap bitmap) {
            // if the recycled holder is still bonded with this task
            if (holder.loadTask == this) {
                // unbond 'em
                holder.loadTask = null;

                // pull in and append the page view to the container ViewGroup
                bindBitmap(holder, bitmap);

                // if this gallery is to be shown now (ASAP), or it is still hidden
                if (showAsap || getVisibility() != View.VISIBLE) {
                    // if there are no unfinished images remaining in the gallery
                    if (!((GalleryAdapter) getAdapter()).hasUnfinishedImages(this)) {
                        showPendingImagesDispatched = false;

                        setVisibility(View.VISIBLE);

                        // if there are pending images, do a slow fade in
                        if (hasPendingImages) {
                            Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.abc_fade_in);
                            startAnimation(rotation);
                        }

                        hasPendingImages = false;
                    }
                }
            }
        }
    }

}
