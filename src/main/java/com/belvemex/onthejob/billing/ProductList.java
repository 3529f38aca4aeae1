/*
 * Shows a list read from the sync server's billing service. Subclasses change the title, request,
 * empty text and row text through the protected hooks. onCreate sets up the screen and starts a
 * worker thread. That thread builds a request factory, fires the request from createRequest and
 * passes the result to showRows. showRows builds the row maps on that thread and posts only the
 * adapter change to the UI thread. A null item list stands for failure, and every failure path
 * ends in showRows(null).
 */
package com.belvemex.onthejob.billing;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.belvemex.onthejob.BaseActivity;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.shared.BillingRequest;
import com.belvemex.onthejob.sync.shared.BillingRequestFactory;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the subscription products that the sync server's billing service offers
 * (BillingRequest.getProductList), one row each: title and price, then the description.
 */
public class ProductList extends BaseActivity {

	/**
	 * Built with the activity on the main thread, so runnables posted from the request thread run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	private ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.etb_simple_list);
		Toolbar toolbar = (Toolbar) findViewById(R.id.headerToolbar);
		toolbar.setTitle(getListTitle());
		list = (ListView) findViewById(android.R.id.list);
		// Keeps the network round trip off the UI thread. The only way back is showRows, which
		// hops to the UI through handler.
		new Thread(new Runnable() {
			public void run() {
				loadList();
			}
		}).start();
	}

	protected String getListTitle() {
		return "4W Subscriptions";
	}

	protected Request<List<DataProxy>> createRequest(BillingRequest request) {
		return request.getProductList();
	}

	protected String getEmptyText() {
		return "No subscriptions are offered at this time.";
	}

	/** The two lines of a row. */
	protected String[] getRowText(DataProxy item) {
		return new String[] { value(item, ServerConsts.PRODUCTS_TITLE) + "   " + value(item, ServerConsts.PRODUCTS_PRICE),
				value(item, ServerConsts.PRODUCTS_SHORT_DESCRIPTION) };
	}

	/**
	 * Finds the column's position in getCols and reads getValues at that same position. A null
	 * column list, an absent column or a null value all give "", so row text never shows "null".
	 * Example: cols [title, price] with values [Pro, 4.99] gives "4.99" for price.
	 */
	protected static String value(DataProxy item, String col) {
		List<String> cols = item.getCols();
		int i = cols == null ? -1 : cols.indexOf(col);
		String value = i < 0 ? null : item.getValues().get(i);
		return value == null ? "" : value;
	}

	private void loadList() {
		// A null factory is handled like a failed request: an empty list plus the unreachable
		// toast.
		BillingRequestFactory factory = SyncUtil.createRequestFactory(this, BillingRequestFactory.class, false, null);
		if (factory == null) {
			showRows(null);
			return;
		}
		// Either callback ends in showRows, with null marking failure so the toast appears.
		createRequest(factory.billingRequest()).fire(new Receiver<List<DataProxy>>() {
			@Override
			public void onSuccess(List<DataProxy> items) {
				showRows(items);
			}

			@Override
			public void onFailure(ServerFailure error) {
				showRows(null);
			}
		});
	}

	private void showRows(final List<DataProxy> items) {
		// Built on the calling thread, which is not the UI thread. The UI runnable only wraps the
		// finished rows.
		final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (items != null) {
			for (DataProxy item : items) {
				String[] text = getRowText(item);
				Map<String, String> row = new HashMap<String, String>();
				row.put("text1", text[0]);
				row.put("text2", text[1]);
				rows.add(row);
			}
			// A successful but empty answer gives one row holding getEmptyText with no second
			// line. A failure leaves rows empty, so the toast is the only message.
			if (rows.isEmpty()) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("text1", getEmptyText());
				rows.add(row);
			}
		}
		handler.post(new Runnable() {
			public void run() {
				// The request can finish after the user has left the screen. In that case the list
				// and toast are skipped.
				if (isFinishing())
					return;
				if (items == null)
					Toast.makeText(ProductList.this, "The sync server could not be reached.", Toast.LENGTH_LONG).show();
				// The keys text1 and text2 go into the two TextViews of simple_list_item_2, in
				// that order.
				list.setAdapter(new SimpleAdapter(ProductList.this, rows, android.R.layout.simple_list_item_2,
						new String[] { "text1", "text2" }, new int[] { android.R.id.text1, android.R.id.text2 }));
			}
		});
	}
}
