package com.belvemex.onthejob.items;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belvemex.onthejob.AppUtils;

/**
 * JobItemActivity of the screens that show a client's items grouped by type (ItemsByTypeActivity,
 * and so etbContactActivity): the screen's context and the job chosen in its jobs section.
 */
public abstract class ItemsBaseActivity extends JobItemActivity {
	protected Context context;

	/** The job last chosen in the jobs section; 0 when none. */
	protected Long selectedJobId = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

	/** Opens selectedJobId in the job screen. */
	protected void openJob() {
		Intent intent = AppUtils.getItemsStripIntent(context);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("etb_extra_job_id", selectedJobId.longValue());
		intent.putExtra("etb_extra_context", "etb_extra_context_job");
		AppUtils.launchActivity(this, intent);
	}
}
