/*
 * Shows one directory's contents as a list. The path from the arguments feeds a FileListLoader,
 * and the loaded files are handed to a FileRowBuilder adapter. Clicks are forwarded to the hosting
 * activity through FileListCallbacks. Inside FileChooserActivity, a long press switches
 * multi-select mode and ticks the row. When a fling ends, thumbnail tasks that were postponed for
 * the visible rows are started.
 */
package com.belvemex.onthejob.filechooser;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.belvemex.onthejob.R;

import java.io.File;
import java.util.List;

public class FileListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<File>> {
	private String currentPath;
	public FileRowBuilder adapter;
	private FileListCallbacks callbacks;

	/**
	 * The path is stored in the arguments, which onCreate reads back.
	 */
	public static FileListFragment newInstance(String path) {
		FileListFragment fragment = new FileListFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement FileListCallbacks; otherwise attaching fails with a
			// descriptive ClassCastException.
			callbacks = (FileListCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FileListFragment.Callbacks");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new FileRowBuilder(getActivity());
		// Without arguments the list falls back to the external storage root.
		currentPath = (getArguments() != null) ? getArguments().getString(
				"path") : Environment.getExternalStorageDirectory()
				.getAbsolutePath();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		setEmptyText(getString(R.string.empty_directory));
		setListAdapter(adapter);
		// Shows the progress indicator until the loader delivers data to showFiles.
		setListShown(false);
		if (getActivity() instanceof FileChooserActivity) {
			// Clicks the select-multiple container to toggle the mode, then clicks this row's
			// checkbox, whose listener in FileRowBuilder records the selection.
			getListView().setOnItemLongClickListener(
					new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent,
								View view, int position, long id) {
							((FileChooserActivity) getActivity()).selectMultipleContainer
									.performClick();
							view.findViewById(R.id.selected).performClick();
							return true;
						}
					});
		}
		// Loader id 0; onCreateLoader builds it from currentPath.
		getLoaderManager().initLoader(0, null, this);

		// During a fling the adapter's isScrolling flag makes bindView create thumbnail tasks
		// without running them. When the fling stops, each visible row's task that is tagged on
		// icon_thumb and still PENDING is executed. Tasks that are running or finished are
		// skipped, since an AsyncTask can be executed only once.
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					adapter.isScrolling = true;
				} else {
					if (adapter.isScrolling == true) {
						adapter.isScrolling = false;
						ListView list = getListView();
						for (int i = 0; i < list.getChildCount(); i++) {
							View thumb = list.getChildAt(i).findViewById(
									R.id.icon_thumb);
							Object tag = thumb.getTag();
							FileRowBuilder.ThumbnailTask thumbRead;
							if (tag != null
									&& tag instanceof FileRowBuilder.ThumbnailTask) {
								thumbRead = (FileRowBuilder.ThumbnailTask) tag;
								if (thumbRead.getStatus() == AsyncTask.Status.PENDING) {
									thumbRead.execute(new Uri[0]);
								}
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		FileRowBuilder adapterView = (FileRowBuilder) l.getAdapter();
		if (adapterView == null)
			return;

		FragmentActivity activity = getActivity();
		File clicked = adapterView.getFile(position);
		currentPath = clicked.getAbsolutePath();

		if (activity instanceof FileChooserActivity) {
			final FileChooserActivity sa = (FileChooserActivity) activity;
			// In multi-select mode the click toggles the checkbox, which fires the adapter's
			// listener. The checkbox state read back afterwards is also passed on.
			if (sa.multiSelectMode) {
				v.findViewById(R.id.selected).performClick();
				callbacks
						.onFileSelected(clicked,
								((CheckBox) v.findViewById(R.id.selected))
										.isChecked());
				return;
			}
		}
		// Outside multi-select mode every click is reported as checked.
		callbacks.onFileSelected(clicked, true);
	}

	@Override
	public Loader<List<File>> onCreateLoader(int id, Bundle args) {
		return new FileListLoader(getActivity(), currentPath);
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
		showFiles(loader, data);
	}

	/**
	 * Hands the loaded list to the adapter and replaces the progress indicator with the list.
	 */
	public void showFiles(Loader<List<File>> loader, List<File> data) {
		adapter.setFiles(data);
		if (isResumed()) {
			setListShownNoAnimation(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<File>> arg0) {
		// Empties the adapter so it keeps no rows from the reset loader.
		adapter.clear();
	}

	/**
	 * Implemented by the hosting activity. The boolean is the row's checked state, which matters
	 * only in multi-select mode.
	 */
	public interface FileListCallbacks {
		public void onFileSelected(File which,
				boolean checkedNeedsSyncWithSelectionReq);
	}
}
