/*
 * Reuses ProductList's loading and display, swapping in the purchase request, title and empty
 * text. getRowText turns the server's raw columns into readable text: a state index becomes its
 * PurchaseState name and a millisecond timestamp becomes a local date.
 */
package com.belvemex.onthejob.billing;

import android.text.format.DateFormat;

import com.google.web.bindery.requestfactory.shared.Request;
import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.schema.PurchaseStates;
import com.belvemex.onthejob.sync.shared.BillingRequest;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.Date;
import java.util.List;

/**
 * Lists this account's purchases as the billing service knows them (BillingRequest.getPurchaseList):
 * product, then state and the date it is valid to.
 */
public class PurchaseList extends ProductList {

	@Override
	protected String getListTitle() {
		return "4W My Purchases";
	}

	@Override
	protected Request<List<DataProxy>> createRequest(BillingRequest request) {
		return request.getPurchaseList();
	}

	@Override
	protected String getEmptyText() {
		return "No purchases were found for this account.";
	}

	@Override
	protected String[] getRowText(DataProxy item) {
		String title = value(item, ServerConsts.PURCHASES_PRODUCT_TITLE);
		// Uses the product id when the purchase carries no title, so the first line is never blank
		// unless both are empty.
		if (title.length() == 0)
			title = value(item, ServerConsts.PURCHASES_PRODUCT_ID);
		String state = value(item, ServerConsts.PURCHASES_STATE);
		// A numeric state is taken as an index into PurchaseState and shown by name. Any other
		// text, including "", is shown as it stands.
		String line2 = AppUtils.isNumeric(state) ? PurchaseStates.PurchaseState.fromIndex(Integer.parseInt(state)).name() : state;
		String validTo = value(item, ServerConsts.PURCHASES_VALID_TO);
		// A numeric valid-to value is read as epoch milliseconds and formatted in the device's
		// date format. Anything else leaves the date off.
		if (AppUtils.isNumeric(validTo))
			line2 += "   valid to " + DateFormat.getDateFormat(this).format(new Date(Long.parseLong(validTo)));
		return new String[] { title, line2 };
	}
}
