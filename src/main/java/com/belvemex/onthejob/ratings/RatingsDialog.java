/*
 * Shows the rating prompt as an activity whose title, text and three button labels come from the
 * stored control values. Each button calls the helper method that records the user's choice and
 * then closes the activity. The activity is also the target of the reminder notification's delete
 * intent. That launch is recognised by its action in onStart, counted as a dismissal, and closed
 * without the user acting.
 */
package com.belvemex.onthejob.ratings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.R;

import java.util.Map;

public class RatingsDialog extends BaseActivity {
	protected android.database.sqlite.SQLiteDatabase database = null;
	private static final Boolean DEBUG = false;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.etb_ratings_dialog);
		 
		// The show time is stored before the control check, so even a launch that closes at once
		// restarts the later-wait timer.
		RatingsHelper.recordUiShowTime(context);
		
		Map<String, String> control = RatingsHelper.getControlValues(context);
		// With no stored control string there are no texts to show, so the activity closes before
		// any view is filled.
		if (control.size() == 0) {
			finish();
			return;
		}
		
		((TextView) findViewById(R.id.title)).setText(Html.fromHtml(control.get("DialogTitle")));
		((TextView) findViewById(R.id.text)).setText(Html.fromHtml(control.get("DialogText")));
		((TextView) findViewById(R.id.btnLeft)).setText(Html.fromHtml(control.get("DialogNoThanks")));
		((TextView) findViewById(R.id.btnMiddle)).setText(Html.fromHtml(control.get("DialogLater")));
		((TextView) findViewById(R.id.btnRight)).setText(Html.fromHtml(control.get("DialogRate")));
		
		findViewById(R.id.btnLeft).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RatingsHelper.onNoThanksChosen(context);
				finish();
			}
		});
		
		findViewById(R.id.btnMiddle).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RatingsHelper.onLaterChosen(context);
				finish();
			}
		});
		
		findViewById(R.id.btnRight).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RatingsHelper.openMarketRating(context);
				finish();
			}
		});
		
	}
		
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		// onCreate has already run by now; this branch only records the swipe-away and closes.
		if ("ratings_notification_delete_action".equals(intent.getAction())) {
			RatingsHelper.recordLaterDismiss(context);
			finish();
			return;
		}

	}
	
	@Override
	public void onBackPressed() {
		// Backing out counts the same as choosing Later.
		RatingsHelper.onLaterChosen(context);
		super.onBackPressed();
	}

}
