package com.belvemex.onthejob.filechooser;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loader that reads the file list from a folder asynchronously and performs
 * a watch on that folder so that the LoaderManager gets updated when something
 * happens.
 */
public class FileListLoader extends AsyncTaskLoader<List<File>> {
	private FileObserver observer;
    private String path;
    private List<File> files;
	
	
	public FileListLoader(Context context,  final String path) {
		super(context);
		this.path = path;
	}
	
	
	/**
	 * Lists matches of FileNameUtils.leadingFilter first, then matches of trailingFilter, each
	 * group sorted on its own by FileNameUtils.comparator. A missing or unreadable folder makes
	 * listFiles return null, which leaves that group empty rather than failing.
	 */
	public List<File> loadFiles() {
        List<File> list = new ArrayList<File>();
        File file = new File(this.path);
       
        File flist[] = file.listFiles(FileNameUtils.leadingFilter);
        if (flist != null) {
        	Arrays.sort(flist, FileNameUtils.comparator);
            for (File f : flist)
                list.add(f);
        }
        File flist1[] = file.listFiles(FileNameUtils.trailingFilter);
        if (flist1 != null) {
        	Arrays.sort(flist1, FileNameUtils.comparator);
	        for (File f : flist1)
	            list.add(f);
        }
        return list;
    }
	
    /**
     * This is where the bulk of our work is done. This function is called in a
     * background thread and should generate a new set of data to be published
     * by the loader.
     */
    @Override
    public List<File> loadInBackground() {
        return loadFiles();
    }
	    
	    /**
	     * Called on the main thread to handle a canceled request.
	     */
	    public void handleCanceled(List<File> data) {
	        super.onCanceled(data);
	        if (!isStarted()) stopObserving(data);
	    }
		  
	    /**
	     * Called when a load was canceled; the canceled result is passed in.
	     */
	    @Override
	    public void onCanceled(List<File> data) {
	    	// A load canceled by a stop also stops watching, so a stopped loader leaves no observer
	    	// running until the next start; one replaced by a newer load keeps watching.
	    	handleCanceled(data);
	    }
	    
	    /**
	     * Called on the main thread to deliver a loaded result.
	     */
	    @Override
	    public void deliverResult(List<File> files) {
	        setResult(files);
	    }	 
	    

	    public void setResult(List<File> files) {
	        // A reset loader keeps no result, so a late result is dropped and the watch is
	        // released.
	        if (isReset()) {
	            // A result came in while the loader is reset
	            stopObserving(files);
	            return;
	        }
	        List<File> lastFiles = this.files;
	        this.files = files;

	        if (isStarted()) {
	            super.deliverResult(files);
	        }

	        // The previous result is replaced; the folder stays watched while the loader is started.
	        if (lastFiles != null && lastFiles != files && !isStarted()) {
	            stopObserving(lastFiles);
	        }
	    } 

		protected void onStartLoading() {
	        if (files != null) {
	            setResult(files);
	        }
	        // Start watching for changes in the list
	        if (observer == null) {
	        	// One observer is reused across starts; any listed event only marks the content as
	        	// changed, which restarts the load while started or is picked up by
	        	// takeContentChanged on the next start.
	        	observer = new FileObserver(path, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
	        			| FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
	        	    @Override
	                public void onEvent(int event, String fileName) {
	        	    	// Called on the observer's own thread; the loader is told on the main thread.
	        	    	new Handler(Looper.getMainLooper()).post(new Runnable() {
	        	    		public void run() {
	        	    			onContentChanged();
	        	    		}
	        	    	});
	                }
	            };
	        }
	        observer.startWatching();
	        // Reloads only when a change arrived while stopped or no result exists yet; otherwise
	        // the cached list delivered above stands.
	        if (takeContentChanged() || files == null) {
	            forceLoad();
	        }
		}
		
	    @Override
	    protected void onStopLoading() {
	        // Attempt to cancel the current load task if possible.
	        cancelLoad();
	    }
	    
	    @Override
	    protected void onReset() {
	        // Ensure the loader is stopped
	        onStopLoading();    	
	        // At this point we can release the resources associated with 'files'.
	        if (files != null) {
	            stopObserving(files);
	            files = null;
	        }
	    }

	    /**
	     * The list argument is ignored; there is one observer for the folder, so any call ends all
	     * watching until onStartLoading creates a new one.
	     */
	    protected void stopObserving(List<File> files) {
	        // Stop monitoring for changes.
	        if (observer != null) {
	            observer.stopWatching();
	            observer = null;
	        }
	    }
}
