/*
 * Gives the account framework an authenticator that does no work of its own. Every callback
 * returns at once and never touches the response object, so none of them continues in the
 * background. No state is kept between calls.
 */
package com.belvemex.onthejob;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator that etbAccountAuthenticatorService hands to the system for the account type
 * of res/xml/authenticator.xml ("com.google", the type the sync code looks up). It adds, signs in
 * and checks no accounts itself: every request answers with no result.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * The context only goes to the framework base class. Nothing is stored here.
	 */
	public AccountAuthenticator(Context context) {
		super(context);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		// hasFeatures is the one callback that answers with a Bundle: KEY_BOOLEAN_RESULT false
		// reports that the account has none of the requested features.
		Bundle result = new Bundle();
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
