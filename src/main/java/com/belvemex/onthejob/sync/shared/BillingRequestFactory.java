/*
 * Each billingRequest() call returns a new BillingRequest context to fill and fire.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface BillingRequestFactory extends RequestFactory {
	BillingRequest billingRequest();
}
