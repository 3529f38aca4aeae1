/*
 * Keeps a bounded log of activity instances in the tbtHistory table so that they can be relaunched
 * with their saved state. A static map keyed by activity class name decides, for each class,
 * whether it is recorded at all, whether its Bundle is stored, and whether view-hierarchy and
 * fragment state are kept. saveHistoryEntry turns the Bundle into Base64 through a Parcel, takes a
 * half-size JPEG of the content view, then updates or inserts a row and runs the registered
 * cleanup callbacks. loadHistoryEntry and getHistoryIntent turn a row back into an Intent that
 * carries the state as extras, and restoreInstanceState later merges those extras into the
 * activity's own saved Bundle. deleteOutdatedHistory removes rows written by a different app
 * version code.
 */
package com.belvemex.onthejob;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;

import com.belvemex.calendar22.EditEvent;
import com.belvemex.calendar22.etbCalMain;
import com.belvemex.onthejob.billing.util.Base64Codec;
import com.belvemex.onthejob.items.etbContactActivity;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbItemsStripJobItem;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Records activity instances (intent, saved state and a screenshot) in tbtHistory
 * so that they can be restored later.
 */
public class ActivityHistory
{	
	/**
	 * Flags for one activity class. saveHistoryEntry and savesInstanceState read savesState and
	 * keepsFragmentState, and a class with no entry in the map is not recorded at all.
	 */
	public static class ActivityConfig
	{
		boolean tracked, savesState, keepsFragmentState, restorable;

		public ActivityConfig (
			boolean tracked, 
			boolean savesState, 
			boolean keepsFragmentState, 
			boolean restorable)
		{
			this.tracked = tracked;
			this.savesState = savesState;	
			this.keepsFragmentState = keepsFragmentState;			
			this.restorable = restorable;
		}
	}
	
	/**
	 * Keyed by getClass().getName(), so a subclass instance does not match its parent's entry.
	 */
	private static final Map<String, ActivityConfig> configs = new HashMap<String, ActivityConfig> ();
	static {
		// Constructor arguments are tracked, savesState, keepsFragmentState, restorable. For
		// example, etbTimeListActivity is recorded but its Bundle is dropped, while etbCompany has
		// an entry but keeps no state.
		configs.put (
			etbJobListActivity.class.getName(),		
				new ActivityConfig (true, true, true, true));
		configs.put (
			etbJobItemListActivity.class.getName(),			
				new ActivityConfig (true, true, true, true));
		configs.put (
			etbTaskList.class.getName(),			
				new ActivityConfig (true, true, true, true));		
		configs.put (
			etbTimeListActivity.class.getName(),		
				new ActivityConfig (true, false, false, true));	
		configs.put (
			etbClientList.class.getName(),		
				new ActivityConfig (true, true, true, true));	
		configs.put (
			etbNoteList.class.getName(),		
				new ActivityConfig (true, true, true, true));	
		configs.put (
			etbItemsStripJob.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbItemsStripJobItem.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbContactActivity.class.getName(),		
				new ActivityConfig (false, true, false, false));				
		configs.put (
			etbNote.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbTask.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbSchedule.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbTimeActivity.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbLocation.class.getName(),		
				new ActivityConfig (false, true, false, false));
		configs.put (
			etbCompany.class.getName(),		
				new ActivityConfig (false, false, false, false));				
		configs.put (
			EditEvent.class.getName(),		
				new ActivityConfig (false, true, false, false));						
	} 
	
	/**
	 * Value holder returned by loadHistoryEntry, where instanceId holds the row's tbhsRecordId.
	 * When no row exists, loadHistoryEntry returns an entry with zero, nulls and tabPosition -1
	 * rather than null.
	 */
	public static class HistoryEntry {
		public HistoryEntry (
			long instanceId, String className, Intent intent, Bundle instanceState, 
			int tabPosition, boolean finished, Bitmap screenshot)
		{
			this.instanceId = instanceId;
			this.className = className;
			this.intent = intent;
			this.instanceState = instanceState;
			this.tabPosition = tabPosition;
			this.finished = finished;
			this.screenshot = screenshot;
		}
		
		long instanceId;
		String className;
		Intent intent;
		Bundle instanceState;
		int tabPosition;
		boolean finished;
		Bitmap screenshot;
	}
	
	/**
	 * Shared static list of callbacks, run after saveHistoryEntry changes or adds a row. A task
	 * that throws is removed by runCleanupTasks.
	 */
	private static ArrayList<Runnable> cleanupTasks = new ArrayList<Runnable> ();

	/**
	 * The instanceId argument is not used. The method purges rows from other app versions and
	 * returns the current wall-clock time in milliseconds.
	 */
	public static long cleanHistoryAndGetTime (Activity activity, long instanceId)
	{	
		deleteOutdatedHistory (activity);
		return System.currentTimeMillis ();
	}
	
	/**
	 * instanceId is stored as tbhsRecordId, and newInstanceId is the history key the caller
	 * proposes. The returned key is the one actually written, which may be the newest row's
	 * existing key. Classes missing from configs are skipped and the proposed key comes back
	 * unchanged.
	 */
	public static long saveHistoryEntry (
		Activity activity, long instanceId, long newInstanceId, int tabPosition, 
			boolean finished, Bundle instanceState)
	{	
		SQLiteDatabase db = JobQueries.getDatabase (activity);
		ActivityConfig config = configs.get (activity.getClass ().getName());
		if (config == null)
			return newInstanceId;

		// When the class does not save state, the Bundle is discarded. Otherwise the
		// view-hierarchy and support-fragment keys are removed unless the class keeps them. The
		// removal mutates the caller's Bundle in place.
		if (!config.savesState)
			instanceState = null;
		if (instanceState != null) {
			if (!config.keepsFragmentState) {
				instanceState.remove ("android:viewHierarchyState");
				instanceState.remove ("android:support:fragments");		
			}
		}
		
		// If the screenshot is null, the update below can still change an existing row, but no new
		// row is inserted.
		byte [] jpegData = captureScreenshot (activity);
		if (jpegData != null) {
			int dbg = jpegData.length;
		}
		
		// Stored as a URI string with flag 0, which Intent.parseUri reads back in
		// loadHistoryEntry.
		String intent = activity.getIntent ().toUri (0);
	    String file = null;
	      
		// Parcel.marshall flattens the Bundle to bytes, which are Base64-encoded to fit a text
		// column. Any failure leaves the column null instead of aborting the save, and the Parcel
		// is recycled on every path.
		if (instanceState != null) {
			Parcel p = Parcel.obtain ();
			try {
				instanceState.writeToParcel (p, 0);
				byte [] bytes = p.marshall ();
				String s = new String (bytes);
				file = Base64Codec.encode (bytes);
			}
			catch (Exception e) {
				file = null;
			}
			finally {
				if (p != null)
					p.recycle ();
			}
		}
			    
	    String className = activity.getClass().getName ();
	    
	    // If newInstanceId refers to the most recent entry, is of the same class and
	    // for the same record, then we will overwrite.
	    	    
		Cursor cursor = db.rawQuery (
			"SELECT _id, tbhsInstanceId, tbhsClassName, tbhsRecordId " + 
			"FROM tbtHistory ORDER BY _id DESC LIMIT 1", 
				null);
		// Only the newest row is examined, and an empty table leaves the prev values at zero. For
		// example, if that row holds class X with record 42 and X saves record 42 again, its key
		// is reused.
		long prevId = 0, prevInstanceId = 0;
		String prevClassName = null;
		long prevRecordId = 0;
		if (cursor.moveToFirst ()) {
			prevId = cursor.getLong (0);
			prevInstanceId = cursor.getLong (1);
			prevClassName = cursor.getString (2);
			prevRecordId = cursor.getLong (3);
			if (prevClassName != null && prevClassName.equals (className) && prevRecordId == instanceId)
				newInstanceId = prevInstanceId;
		}
		cursor.close ();
		
		// The first update writes only these columns. Tab position and screenshot are added
		// afterwards, so a save without a screenshot does not blank the stored image or tab of a
		// matched row.
		ContentValues values = new ContentValues ();
			
		values.put ("tbhsClassName", className);
		values.put ("tbhsRecordId", instanceId);
		values.put ("tbhsInstanceId", newInstanceId);
		values.put ("tbhsIsFinished", finished ? 1 : 0);
		values.put ("tbhsIntent", intent);
		values.put ("tbhsInstanceState", file);
		values.put ("tbhsAppVersionCode", AppUtils.getAppVersionCode (activity));
		
		boolean updated = false;
		// Matches by history key. A result of zero means no row has this key yet.
		int result = db.update (
			"tbtHistory", values, "tbhsInstanceId=?", 
				new String[] { "" + newInstanceId });
		if (result > 0)
			updated = true;

		values.put ("tbhsTabPosition", tabPosition);
		values.put ("tbhsScreenshot", jpegData);
		
		// If the key matched the newest row, that row is rewritten by _id with tab and image. If
		// it matched an older row, the first update stands. A new row is inserted only when
		// nothing matched.
		if (jpegData != null && jpegData.length > 0) {	
			boolean insert = true;
			if (result > 0 && prevInstanceId == newInstanceId) {
				db.update ("tbtHistory", values, "_id=?", new String[] { "" + prevId });
				insert = false;
			}
			if (insert && result > 0)
				insert = false;
			if (insert) {				
				db.insert ("tbtHistory", "_id", values);
				// After an insert, the 20th-newest _id becomes the cutoff and all older rows are
				// deleted, so at most 20 rows remain. With fewer than 20 rows, moveToLast lands on
				// the oldest row and nothing is deleted.
				cursor = db.rawQuery (
					"SELECT _id FROM tbtHistory ORDER BY _id DESC LIMIT 20", 
						null);
				if (cursor.moveToLast ())
					db.execSQL ("DELETE FROM tbtHistory WHERE _id < " + cursor.getLong (0));	
				cursor.close ();
				updated = true;
			}
		}
		
		// Runs only when a row was updated or inserted.
		if (updated)
			runCleanupTasks ();
		
		return newInstanceId;
	}
	
	/**
	 * Renders the content view through its drawing cache on a white background, copies the bitmap,
	 * and puts the view's cache settings back. It then scales to half size and encodes JPEG at
	 * quality 75, so a 1080×1920 view yields 540×960. Returns null when the cache yields no
	 * bitmap.
	 */
	private static byte [] captureScreenshot (Activity activity)
	{		
		Bitmap bitmap = null;
		View view = activity.findViewById (android.R.id.content); 
		
		// The cache flag and background colour are saved here and restored after capture.
		boolean cacheOk = view.isDrawingCacheEnabled ();
		int cacheColor = view.getDrawingCacheBackgroundColor ();
		view.setDrawingCacheEnabled (true);
		view.setDrawingCacheBackgroundColor (Color.WHITE);
		view.buildDrawingCache (true);
		bitmap = view.getDrawingCache ();
		if (bitmap != null) {
			// The cache bitmap belongs to the view, so a copy is taken before the cache is
			// destroyed below.
			Bitmap b = Bitmap.createBitmap (bitmap);
			bitmap.recycle ();
			bitmap = b;
		}
		view.setDrawingCacheBackgroundColor (cacheColor);
		view.destroyDrawingCache (); 
		view.setDrawingCacheEnabled (cacheOk);	
		if (bitmap == null)
			return null;
			
		int width = bitmap.getWidth ();
		int height = bitmap.getHeight ();
		float factor = 0.5f; 
		
		Matrix matrix = new Matrix ();
		matrix.postScale (factor, factor);
		Bitmap b = Bitmap.createBitmap (bitmap, 0, 0, width, height, matrix, false);
		bitmap.recycle ();
		bitmap = b;
		
		ByteArrayOutputStream s = new ByteArrayOutputStream ();
		bitmap.compress (Bitmap.CompressFormat.JPEG, 75, s);
		
		return s.toByteArray ();
	}
	
	/**
	 * Looks up the row through JobQueries.queryById. With no row it returns an empty entry instead
	 * of null. The screenshot blob is decoded only when loadBitmap is true.
	 */
	public static HistoryEntry loadHistoryEntry (
		Activity activity, long instanceId, boolean loadBitmap)
	{
		SQLiteDatabase db = JobQueries.getDatabase (activity);		
		Cursor cursor = JobQueries.queryById (db, "tbtHistory", instanceId);
		if (!cursor.moveToFirst ()) {
			cursor.close ();
			return new HistoryEntry (0, null, null, null,  -1, false, null);
		}

		long recordId = cursor.getLong (cursor.getColumnIndexOrThrow ("tbhsRecordId"));
		String className = cursor.getString (
			cursor.getColumnIndexOrThrow ("tbhsClassName"));
		Intent intent = null;
		String uri = cursor.getString (
			cursor.getColumnIndexOrThrow ("tbhsIntent"));
		if (uri != null) {
			try {
				// An unparsable URI leaves the intent null, and getHistoryIntent then returns
				// null.
				intent = Intent.parseUri (uri, 0);
			} catch (Exception e) {
				intent = null;
			}
		}
		
		Bundle instanceState = null;
		String base64 = cursor.getString (
			cursor.getColumnIndexOrThrow ("tbhsInstanceState"));
		if (base64 != null) {
			Parcel p = null;
			try {
				byte [] bytes = Base64Codec.decode (base64);
				p = Parcel.obtain (); 
				p.unmarshall (bytes, 0, bytes.length);
				p.setDataPosition (0);
				// The activity's class loader is passed so that Parcelable values inside the
				// Bundle can be instantiated.
				instanceState = p.readBundle (activity.getClass().getClassLoader());					
			}
			catch (Exception e) {
				// unreadable saved state: drop the whole history
				Thread.dumpStack ();
				db.execSQL ("DELETE FROM tbtHistory");
			}
			finally {
				if (p != null)
					p.recycle ();
			}
		}
		
		int tabPosition = cursor.getInt (
			cursor.getColumnIndexOrThrow ("tbhsTabPosition"));
		// saveHistoryEntry stores this as 1 or 0.
		boolean finished = cursor.getInt (
			cursor.getColumnIndexOrThrow ("tbhsIsFinished")) == 1 ? true : false;
		byte [] jpegData = cursor.getBlob (
			cursor.getColumnIndexOrThrow ("tbhsScreenshot"));
		Bitmap bitmap = null;
		if (loadBitmap)
			bitmap = BitmapFactory.decodeByteArray (jpegData, 0, jpegData.length);
		
		cursor.close ();
		
		HistoryEntry entry = new HistoryEntry (
			recordId, className, intent, instanceState, tabPosition, finished, bitmap);		
		return entry;
	}
	
	public static ActivityConfig getConfig (Object instance)
	{		
		ActivityConfig config = configs.get (instance.getClass().getName());
		return config;
	}
	
	/**
	 * Returns true for any class in configs whatever its tracked flag, and also for etbCalMain and
	 * etbWhen, which have no config entry.
	 */
	public static boolean isTrackedActivity (String className)
	{
		ActivityConfig config = configs.get (className);
		if (config != null)
			return true;
		if (className.equals (etbCalMain.class.getName()))
			return true;
		if (className.equals (etbWhen.class.getName()))
			return true;
		return false;
	}
	
	public static boolean savesInstanceState (Object instance)
	{
		ActivityConfig config = configs.get (instance.getClass().getName());
		if (config == null)
			return false;
		return config.savesState;
	}
		
	/**
	 * Replaces the contents of the saved Bundle with the state carried in the launching intent. It
	 * removes mHistoryInstanceId and sets etb_instance_state_done, so a later call with this
	 * Bundle does nothing. savedInstanceState must be non-null whenever the intent carries state,
	 * because it is cleared and refilled in place.
	 */
	public static void restoreInstanceState (Activity activity, Bundle savedInstanceState)
	{
		Bundle bundle = getExtraInstanceState (activity, savedInstanceState);
		if (bundle != null) {
			savedInstanceState.clear ();
			savedInstanceState.putAll (bundle);
			savedInstanceState.remove ("mHistoryInstanceId");
			savedInstanceState.putBoolean ("etb_instance_state_done", true);
		}
	}
	
	/**
	 * Returns the Bundle that getHistoryIntent put under etb_extra_instance_state. Returns null
	 * once the done marker is set or when the intent has no extras.
	 */
	public static Bundle getExtraInstanceState (Activity activity, Bundle savedInstanceState)
	{
		if (savedInstanceState != null && savedInstanceState.getBoolean ("etb_instance_state_done"))
			return null;

		Intent intent = activity.getIntent ();
		Bundle extras = intent.getExtras ();
		if (extras != null) {
			Bundle bundle = extras.getBundle ("etb_extra_instance_state");
			return bundle;
		}
		return null;
	}
	
	public static boolean hasExtraInstanceState (Activity activity, Bundle savedInstanceState)
	{
		Bundle extras = getExtraInstanceState (activity, savedInstanceState);
		if (extras != null)
			return true;
		return false;
	}
	
	/**
	 * Marks the stored intent as coming from history and attaches the saved Bundle and tab
	 * position. It removes the parent and start-super extras and clears all flags. An
	 * ACTION_INSERT intent whose record id is positive is relaunched as ACTION_EDIT.
	 */
	public static Intent getHistoryIntent (Activity activity, long instanceId)
	{
		HistoryEntry entry = loadHistoryEntry (activity, instanceId, false);
		if (entry == null || entry.intent == null)
			return null;
		Intent i = entry.intent;
		i.putExtra ("etb_extra_called_by_history", true);
		i.putExtra ("etb_extra_instance_state", entry.instanceState);
		i.putExtra ("etb_extra_history_tab_position", entry.tabPosition);
		i.removeExtra ("etb_extra_called_by_parent");
		i.removeExtra ("etb_extra_start_super");
		i.setFlags (0);
		if (i.ACTION_INSERT.equals (i.getAction()) && entry.instanceId > 0)
			i.setAction (i.ACTION_EDIT);
		return i;
	}
	
	public static void addCleanupTask (Runnable runnable)
	{		
		cleanupTasks.add (runnable);
	}
	
	public static void removeCleanupTask (Runnable runnable)
	{
		cleanupTasks.remove (runnable);
	}
	
	/**
	 * Iterates over a copy, so a task may register or unregister tasks, itself included, while
	 * running. A task that throws is unregistered and the remaining tasks still run.
	 */
	private static void runCleanupTasks ()
	{
		for (Runnable task : new ArrayList<Runnable> (cleanupTasks)) {
			try {
				task.run ();
			} catch (Exception e) {
				removeCleanupTask (task);
			}
		}
	}
	
	/**
	 * Does nothing while the database still needs an upgrade.
	 */
	public static void deleteOutdatedHistory (Activity activity)
	{
		if (OnTheJobDbHelper.needsUpgrade (activity))
			return;
		SQLiteDatabase db = JobQueries.getDatabase (activity);
		// Deletes every row whose tbhsAppVersionCode differs from the running app's, so stored
		// state is read back only by the version that wrote it.
		if (db != null)
			db.execSQL ("DELETE FROM tbtHistory WHERE " + 
				"tbhsAppVersionCode != " + AppUtils.getAppVersionCode (activity));	
	}
}
