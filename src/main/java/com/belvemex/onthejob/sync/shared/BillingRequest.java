/*
 * Declares the client-side RequestFactory context whose calls run on the server billing service
 * named in the annotation. Each method only builds a Request, and the caller must fire it to get
 * the result.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

import java.util.List;

@ServiceName(value = "com.belvemex.onthejob.sync.server.BillingService")
public interface BillingRequest extends RequestContext {
	/**
	 * The overload that takes packageId maps to the server method with the matching int parameter.
	 */
	Request<List<DataProxy>> getProductList(int packageId);
	Request<List<DataProxy>> getProductList();
	Request<List<DataProxy>> getPurchaseList();
	Request<List<DataProxy>> getSubscribersData(String userEmail, List<String> params);
	Request<List<Integer>> verifyPurchase(String userEmail, String sku, String receipt);
    Request<List<String>> getSubscribers(List<String> packageIds);
}
