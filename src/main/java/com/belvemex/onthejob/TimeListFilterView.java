/*
 * Holds the filter controls for a time list: a data-option spinner, assignee, client, job and job
 * item pickers each with a clear button, and from and to date fields with one shared clear button.
 * After construction, init() must run before anything else, since it inflates the layout, finds
 * the views, wires the listeners and loads a FilterSettings. Picker taps start activities through
 * the host FragmentActivity with request codes 63001 to 63004, and the host has to pass the
 * results to handleActivityResult(), which updates the texts and ids. Job and job item are kept as
 * ids whose descriptions are read from the database; 0 means none, and the job item is reset
 * whenever the job changes.
 */
package com.belvemex.onthejob;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvemex.onthejob.items.etbItemsStripJobAsDialog;
import com.belvemex.onthejob.util.EtbDateTimeHelper;

import java.util.Arrays;
import java.util.List;

public class TimeListFilterView extends LinearLayout {
	/**
	 * Public so the owner can read the chosen option; positions 0, 1 and 2 are time and mileage,
	 * time only, and mileage only.
	 */
	public Spinner optionsSpinner;

	private FragmentActivity activity;

	private TextView assigneeText;
	private TextView clientText;
	private TextView jobText;
	private TextView jobItemText;
	private ImageView clearAssigneeButton;
	private ImageView clearClientButton;
	private ImageView clearJobButton;
	private ImageView clearJobItemButton;
	
	private ImageView clearDateRangeButton;

	private String viewTag = "etbTimeListFilterView";
	private SQLiteDatabase database = null;
	
	public EtbDateTimeHelper startDateField;
	public EtbDateTimeHelper endDateField;

	/**
	 * 0 means no job filter; any id above 0 is looked up in tbtJobs for its description.
	 */
	public Long jobId = 0L;
	public Long jobItemId = 0L;

	public TimeListFilterView(Context context) {
		super(context);
	}

	/**
	 * resultCode is not checked, so only a null intent leaves the filter unchanged; each case
	 * matches the code its picker listener started with.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 63001:
			if (intent != null) {
				assigneeText.setText(intent.getStringExtra("etb_extra_name"));
			}
			break;

		case 63002:
			if (intent != null) {
				clientText.setText(intent.getStringExtra("etb_extra_name"));
			}
			break;

		case 63003:
			if (intent != null) {
				// A missing extra reads as 0, which clears the job; for example with jobId 5, a
				// result of 7 clears the job item and shows job 7, while a result of 5 keeps the
				// item.
				long newJobId = intent.getLongExtra("etb_extra_job_id", 0);
				if (newJobId != jobId) {
					jobItemId = 0L;
					setJobItemDescription(jobItemId);
				}
				jobId = newJobId;
				setJobDescription(jobId);
			}
			break;

		case 63004:
			if (intent != null) {
				jobItemId = intent.getLongExtra("etb_extra_job_item_id", 0);
				setJobItemDescription(jobItemId);
			}
			break;
		}
	}

	public void init(FragmentActivity activity, com.belvemex.onthejob.etbTimeListFragment.FilterSettings settings) {
		this.activity = activity;
		// Kept for the description lookups in setJobDescription() and setJobItemDescription().
		database = JobQueries.getDatabase(this.activity);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.etb_time_list_filter, this);

		optionsSpinner = (Spinner) this.findViewById(R.id.dataOptions);
		assigneeText = (TextView) this.findViewById(R.id.assignee);
		clientText = (TextView) this.findViewById(R.id.client);
		jobText = (TextView) this.findViewById(R.id.etbJob);
		jobItemText = (TextView) this.findViewById(R.id.etbJobItem);
		clearAssigneeButton = (ImageView) this.findViewById(R.id.clearAssignee);
		clearClientButton  = (ImageView) this.findViewById(R.id.clearClient);
		clearJobButton = (ImageView) this.findViewById(R.id.clearJob);
		clearJobItemButton = (ImageView) this.findViewById(R.id.clearJobItem);
		
		clearDateRangeButton = (ImageView) this.findViewById(R.id.clearDateRange);
		
		// The order of these strings fixes the spinner positions that
		// FilterSettings.spinnerPosition restores.
		List<String> displayOptions = Arrays.asList(
				"Time and mileage", "Time only", "Mileage only");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this.activity, android.R.layout.simple_spinner_item,
				displayOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsSpinner.setAdapter(adapter);
		
		// start date and end date
        ViewGroup dateItem;
        
        dateItem = (ViewGroup) this.findViewById(R.id.etbStartTime);
        startDateField = new EtbDateTimeHelper();
        // The date rows keep only the date button: hints are removed and the time button and
        // per-field clear are hidden, since the single clearDateRange button clears both fields.
        startDateField.setupWithIdInGroup(this.activity, this,
        		R.id.etbStartTime, "From Date", null, false);
        
        TextView txtv = (TextView) dateItem.findViewById(R.id.etbDateButton);
        txtv.setHint(null);
        
        View view = (View) dateItem.findViewById(R.id.etbTimeButton);
        view.setVisibility(View.GONE);
       
        view = (View) dateItem.findViewById(R.id.etbDateTimeClear);
        view.setVisibility(View.GONE);
        
        dateItem = (ViewGroup) this.findViewById(R.id.etbEndTime);
        endDateField = new EtbDateTimeHelper();
        endDateField.setupWithIdInGroup(this.activity, this,
        		R.id.etbEndTime, "To Date", null, false);
        
        txtv = (TextView) dateItem.findViewById(R.id.etbDateButton);
        txtv.setHint(null);
        
        view = (View) dateItem.findViewById(R.id.etbTimeButton);
        view.setVisibility(View.GONE);
       
        view = (View) dateItem.findViewById(R.id.etbDateTimeClear);
        view.setVisibility(View.GONE);
		
		assigneeText.setOnClickListener(pickAssigneeListener);
		clientText.setOnClickListener(pickClientListener);
		jobText.setOnClickListener(pickJobListener);
		jobItemText.setOnClickListener(pickJobItemListener);
		clearAssigneeButton.setOnClickListener(clearAssigneeListener);
		clearClientButton.setOnClickListener(clearClientListener);
		clearJobButton.setOnClickListener(clearJobListener);
		clearJobItemButton.setOnClickListener(clearJobItemListener);
		clearDateRangeButton.setOnClickListener(clearDateRangeListener);
		
        // Runs last because it needs the views, the date helpers and the database set up above.
        restoreState(settings);
	}
	
	private void restoreState(com.belvemex.onthejob.etbTimeListFragment.FilterSettings settings) {
		// Passing false selects the position without animation.
		this.optionsSpinner.setSelection(settings.spinnerPosition, false);
		this.assigneeText.setText(settings.assignee);
		this.clientText.setText(settings.client);
		this.jobId = settings.jobId;
		setJobDescription(this.jobId);
		this.jobItemId = settings.jobItemId;
		setJobItemDescription(this.jobItemId);

		// Dates are Julian day numbers; 0 or less means no date, and the field keeps whatever
		// setupWithIdInGroup gave it.
		if (settings.fromDateFilter > 0) {
			startDateField.time.setJulianDay(settings.fromDateFilter);
			startDateField.updateButtons();
		}
		
		if (settings.toDateFilter > 0) {
			endDateField.time.setJulianDay(settings.toDateFilter);
			endDateField.updateButtons();
		}
	}

	View.OnClickListener pickAssigneeListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(activity,
					etbAssigneeListAsDialog.class);
			activity.startActivityForResult(intent,
					63001);
		}
	};
	
	View.OnClickListener clearAssigneeListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Assignee and client filters exist only as the displayed text, so clearing the text
			// clears the filter.
			assigneeText.setText(null);
		}
	};

	View.OnClickListener pickClientListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(activity,
					etbSelectClient.class);
			activity.startActivityForResult(intent,
					63002);
		}
	};
	
	View.OnClickListener clearClientListener = new View.OnClickListener() {
		public void onClick(View v) {
			clientText.setText(null);
		}
	};

	View.OnClickListener pickJobListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;
			intent = new Intent(activity,
					etbTimePickJobActivity.class);

			activity.startActivityForResult(intent,
					63003);
		}
	};

	View.OnClickListener clearJobListener = new View.OnClickListener() {
		public void onClick(View v) {
			jobText.setText(null);
			// The job item belongs to the job, so clearing the job clears the item too.
			jobId = 0L;
			jobItemText.setText(null);
			jobItemId = 0L;
		}
	};

	View.OnClickListener pickJobItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent;

			// A job item can only be picked within a job; the dialog is asked for a read-only pick
			// among the items of jobId.
			if (jobId > 0) {
				intent = new Intent(activity,
						etbItemsStripJobAsDialog.class);
				intent.putExtra("etb_extra_job_id", jobId);
				intent.putExtra("etb_extra_context",
						"etb_extra_context_job");
				intent.putExtra(
						"etb_extra_context_action_pick_job_item", true);
				intent.putExtra(
						"etb_extra_context_action_pick_read_only", true);

				activity.startActivityForResult(intent,
						63004);
			} else
				AppUtils.showMessageDialog(activity,
						"Select Job Item", "Please select a job first.",
						null);
		}
	};

	View.OnClickListener clearJobItemListener = new View.OnClickListener() {
		public void onClick(View v) {
			jobItemText.setText(null);
			jobItemId = 0L;
		}
	};
	
	View.OnClickListener clearDateRangeListener = new View.OnClickListener() {
		public void onClick(View v) {
			startDateField.clear();
			endDateField.clear();
		}
	};

	/**
	 * Shows nothing for id 0 or less; otherwise shows the trimmed tbjbDescription of that _id, or
	 * a placeholder when it is null or blank, so a chosen job never shows an empty field.
	 */
	private void setJobDescription(long id) {
		String description, value;
		
		if (id <= 0) {
			description = null;
		} else {
			value = "_id = " + id;
			description = JobQueries.queryString(database, "tbtJobs",
					"tbjbDescription", value);
			if (description != null)
				description = description.trim();
	
			if (TextUtils.isEmpty(description))
				description = "(Job with no description)";
		}
		
		jobText.setText(description);
	}
	
	/**
	 * Same lookup for job items in tbtJobItems, with its own placeholder.
	 */
	private void setJobItemDescription(long id) {
		String description;
		
		if (id <= 0) {
			description = null;
		} else {
			String value = "_id = " + id;
			description = JobQueries.queryString(database, "tbtJobItems",
					"tbjiDescription", value);
			if (description != null)
				description = description.trim();
	
			if (TextUtils.isEmpty(description))
				description = "(Job item with no description)";
		}
		
		jobItemText.setText(description);
	}
}
