/*
 * Lets the user browse external storage as a stack of FileListFragment screens and returns the
 * chosen file or files to the launching activity as a result. onCreate wires the spinner and
 * buttons, then shows a top-level directory fragment. openDirectory pushes a back-stack entry
 * named after each subdirectory, and onBackStackChanged reads that name back into currentPath, the
 * title and the spinner. Row clicks arrive through onFileSelected: directories are opened, and
 * files either finish at once or, in multi-select mode, collect in selectedUris until Done is
 * pressed. The spinner jumps between the storage root, the Download folder and a system content
 * picker whose result is passed straight back to the caller.
 */
package com.belvemex.onthejob.filechooser;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts the directory fragments and receives their row clicks through FileListCallbacks.
 */
@SuppressLint("NewApi")
public class FileChooserActivity extends BaseActivity implements
		FragmentManager.OnBackStackChangedListener, FileListFragment.FileListCallbacks {
	public static final String sdcardPath;
	public static final String downloadPath;
	private FragmentManager fragmentManager;

	/**
	 * Path of the visible directory. It doubles as that fragment's tag and back-stack entry name,
	 * which is how selectAllListener finds the visible list with findFragmentByTag(currentPath).
	 */
	private String currentPath = sdcardPath;

	private Spinner chooserSpinner;
	/**
	 * Set just before the spinner is changed from code, so the next onItemSelected callback is
	 * swallowed instead of being treated as a user choice.
	 */
	private boolean ignoreSpinnerSelection;
	/**
	 * True when a label for the current subdirectory sits at spinner position 0, which shifts
	 * every fixed option down by one.
	 */
	private boolean hasExtraSpinnerItem;
	/**
	 * Spinner position to restore after the content picker option is chosen, so that option does
	 * not stay selected.
	 */
	private int lastSpinnerPosition;
	/**
	 * Fixed spinner options. spinnerListener treats their order as storage root, Download, then
	 * the external picker.
	 */
	private static List<String> optionLabels;
	private Context context;

	public View selectMultipleContainer;
	private ImageView selectAllIcon;
	public boolean multiSelectMode = false;
	private Set<Uri> selectedUris = new HashSet<Uri>();
	private View doneButton;
	private View cancelButton;
	/**
	 * Gates invalidateOptionsMenu and the action bar setup to API 11 and above.
	 */
	private static final boolean actionBarAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	static {
		sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Both paths are computed once, when the class is loaded.
		downloadPath = sdcardPath + "/Download";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		optionLabels = Arrays.asList(getResources().getStringArray(
				R.array.chooser_option_labels));
		setContentView(R.layout.etb_file_chooser);
		chooserSpinner = (Spinner) findViewById(R.id.chooserOptions);
		selectMultipleContainer = findViewById(R.id.selectMultipleContainer);
		selectAllIcon = (ImageView) findViewById(R.id.selectMultipleImage);
		doneButton = findViewById(R.id.btnDone);
		cancelButton = findViewById(R.id.btnCancel);

		chooserSpinner.setOnItemSelectedListener(spinnerListener);
		doneButton.setOnClickListener(doneListener);
		cancelButton.setOnClickListener(cancelListener);
		selectMultipleContainer.setOnClickListener(selectAllListener);

		doneButton.setVisibility(View.GONE);
		Intent launchIntent = getIntent();
		// EXTRA_ALLOW_MULTIPLE only controls whether the single/multiple toggle is shown;
		// multi-select mode itself still starts off.
		boolean allowMultiple = launchIntent.getBooleanExtra(
				Intent.EXTRA_ALLOW_MULTIPLE, false);
		findViewById(R.id.singleOrMultiple).setVisibility(
				allowMultiple ? View.VISIBLE : View.GONE);

		fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);

		// On a fresh start the root fragment is added. After recreation the fragment manager has
		// already restored the fragments, so only topFragment is looked up again by its saved tag,
		// because adding a new one would duplicate it.
		if (savedInstanceState == null) {
			currentPath = sdcardPath;
			showInitialFragment();
		} else {
			currentPath = savedInstanceState.getString("path");
			topFragment = (FileListFragment) fragmentManager
					.findFragmentByTag(savedInstanceState
							.getString("mTopFragmentName"));
			updateSpinner();
		}
		setTitle(currentPath);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is registered in onResume and unregistered here, so it only listens while
		// the activity is in the foreground.
		unregisterStorageReceiver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStorageReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("path", currentPath);
		// The top-level fragment's tag is its own path, which onCreate later uses to find it
		// again.
		outState.putString("mTopFragmentName", topFragment.getTag());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackStackChanged() {
		// Back-stack entry names are directory paths, so the newest entry names the directory now
		// shown. With an empty stack, the top-level fragment's tag gives its path instead.
		int backStackEntryCount = fragmentManager.getBackStackEntryCount();
		if (backStackEntryCount > 0) {
			currentPath = fragmentManager.getBackStackEntryAt(
					backStackEntryCount - 1).getName();
		} else {
			currentPath = topFragment.getTag();
		}
		setTitle(currentPath);
		updateSpinner();
		// Re-runs onCreateOptionsMenu so the Up arrow matches the new back-stack depth.
		if (actionBarAvailable)
			invalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode != RESULT_OK)
			return;
		// 62101 is the request code the spinner's picker option uses. That picker's result intent
		// is returned to our caller unchanged.
		if (requestCode == 62101) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * Adds rather than replaces the fragment, so a caller switching roots must first clear the old
	 * one with popFragment.
	 */
	private void showInitialFragment() {
		FileListFragment fileList = FileListFragment.newInstance(currentPath);
		fragmentManager.beginTransaction()
				.add(R.id.content, fileList, currentPath).commit();
		topFragment = fileList;
		updateSpinner();
	}

	/**
	 * Replaces the list and pushes a back-stack entry named by the path. The resulting
	 * onBackStackChanged then refreshes the title and spinner again.
	 */
	private void openDirectory(File dir) {
		currentPath = dir.getAbsolutePath();
		FileListFragment fileList = FileListFragment.newInstance(currentPath);
		fragmentManager
				.beginTransaction()
				.replace(R.id.content, fileList, currentPath)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.addToBackStack(currentPath).commit();
		updateSpinner();
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once. Removing the top-level
	 * fragment afterwards leaves the content area empty for showInitialFragment.
	 */
	private void popFragment() {
		getSupportFragmentManager().popBackStackImmediate(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fragmentManager.beginTransaction().remove(topFragment).commit();
	}

	/**
	 * Rebuilds the spinner adapter from scratch on every call. For example, with the root at
	 * /sdcard and currentPath /sdcard/DCIM/Camera, "DCIM/Camera" is inserted at index 0 and
	 * selected. At top level, index 0 (root) is selected when at the root, and index 1 (Download)
	 * otherwise.
	 */
	private void updateSpinner() {
		boolean atTopLevel = fragmentManager.getBackStackEntryCount() == 0;
		List<String> entries = new ArrayList<String>(optionLabels);
		if (!atTopLevel) {
			// insert address where content is coming
			entries.add(
					0,
					currentPath.length() > sdcardPath.length() + 1 ? currentPath
							.substring(sdcardPath.length() + 1) : currentPath);
		}
		// Set before setAdapter and setSelection, because the spinner may report the new
		// selection, and that report must not navigate.
		ignoreSpinnerSelection = true;
		hasExtraSpinnerItem = !atTopLevel;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, entries);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		chooserSpinner.setAdapter(adapter);
		int newSelection = !atTopLevel || sdcardPath.equals(currentPath) ? 0
				: 1;
		chooserSpinner.setSelection(newSelection, false);
	}

	/**
	 * Toggles multi-select mode. Notifying the visible list's adapter rebinds its rows, so
	 * checkbox visibility follows the new mode.
	 */
	OnClickListener selectAllListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			multiSelectMode = !multiSelectMode;
			selectAllIcon.setImageResource(multiSelectMode ? R.drawable.select_all_cancel
					: R.drawable.select_all);
			doneButton.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
			FileListFragment currentDir = (FileListFragment) getSupportFragmentManager()
					.findFragmentByTag(currentPath);
			currentDir.adapter.notifyDataSetChanged();
		}
	};

	OnClickListener doneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithResult(null, selectedUris);
		}
	};

	OnClickListener cancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			finishWithResult(null, null);
		}
	};

	/**
	 * Picks one of three outcomes. With multi-select on and a non-empty set, the first URI becomes
	 * the data and every URI goes into EXTRA_STREAM. With a single file, its file URI is returned.
	 * Anything else, including Done with nothing checked, cancels.
	 */
	private void finishWithResult(File file, Set<Uri> uris) {
		if (multiSelectMode && (uris != null) && (uris.size() > 0)) {
			ArrayList<Uri> contentUris = new ArrayList<Uri>(uris);
			Intent result = new Intent().setData(contentUris.get(0));
			result.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
					contentUris);
			if (Build.VERSION.SDK_INT >= 16) {
				String[] mimeTypes = new String[] { "*/*" };
				if (result.hasExtra(Intent.EXTRA_MIME_TYPES))
					mimeTypes = result.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
				else if (getIntent().getType() != null)
					mimeTypes = new String[] { getIntent().getType() };
				ClipData clipData = new ClipData(null, mimeTypes,
						new Item(contentUris.get(0)));
				// The first URI seeds the ClipData constructor, so the loop adds only the
				// remaining ones.
				for (int i = 1; i < contentUris.size(); i++)
					clipData.addItem(new Item(contentUris.get(i)));
				result.setClipData(clipData);
				result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			}
			setResult(RESULT_OK, result);
			finish();

		} else if (file != null) {
			Uri fileUri = Uri.fromFile(file);
			Intent result = new Intent().setData(fileUri);
			setResult(RESULT_OK, result);
			finish();

		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public void onFileSelected(File file, boolean checked) {
		// A null file only shows an error toast. The checked flag matters only for non-directory
		// files in multi-select mode.
		if (file != null) {
			if (file.isDirectory())
				openDirectory(file);
			else {
				if (multiSelectMode) {
					Uri fileUri = Uri.fromFile(file);
					if (checked)
						selectedUris.add(fileUri);
					else
						selectedUris.remove(fileUri);
				} else
					finishWithResult(file, null);
			}

		} else {
			Toast.makeText(FileChooserActivity.this,
					R.string.error_selecting_file, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Subtracts the extra label's offset so the case numbers always name the fixed options. For
	 * example, in a subdirectory position 2 maps to case 1, Download. Choosing the root or
	 * Download while already there does nothing.
	 */
	private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (ignoreSpinnerSelection) {
				ignoreSpinnerSelection = false;
				lastSpinnerPosition = position;
				return;
			}
			switch (position - (hasExtraSpinnerItem ? 1 : 0)) {
			case 0:
				if (!sdcardPath.equals(currentPath)) {
					popFragment();
					currentPath = sdcardPath;
					showInitialFragment();
					lastSpinnerPosition = position;
				}
				break;
			case 1:
				if (!downloadPath.equals(currentPath)) {
					popFragment();
					currentPath = downloadPath;
					showInitialFragment();
					lastSpinnerPosition = position;
				}
				break;
			case 2:
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				startActivityForResult(intent, 62101);
				// After a 350 ms delay, puts the spinner back on its previous position with the
				// callback suppressed, so the picker option does not stay selected.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ignoreSpinnerSelection = true;
						chooserSpinner.setSelection(lastSpinnerPosition, false);
					}
				}, 350L);
				break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Removing the storage medium shows a toast and closes the activity with RESULT_CANCELED.
	 */
	private BroadcastReceiver storageRemovedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, R.string.storage_removed, Toast.LENGTH_LONG)
					.show();
			finishWithResult(null, null);
		}
	};

	/**
	 * Top-level directory fragment added by showInitialFragment; its tag is its path.
	 */
	private FileListFragment topFragment;

	private void registerStorageReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		registerReceiver(storageRemovedReceiver, filter);
	}

	private void unregisterStorageReceiver() {
		unregisterReceiver(storageRemovedReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (actionBarAvailable) {
			// True when the back stack has entries, so Up is enabled only inside a subdirectory.
			boolean backStackEmpty = fragmentManager.getBackStackEntryCount() > 0;
			ActionBar ab = getSupportActionBar();
			ab.setDisplayHomeAsUpEnabled(backStackEmpty);
			ab.setHomeButtonEnabled(backStackEmpty);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up pops a single level, and onBackStackChanged then updates the path, title and
			// spinner.
			fragmentManager.popBackStack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
