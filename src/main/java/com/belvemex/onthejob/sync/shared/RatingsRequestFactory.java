/*
 * Each ratingsRequest() call returns a new RatingsRequest context to fill and fire.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface RatingsRequestFactory extends RequestFactory {
	RatingsRequest ratingsRequest();
}
