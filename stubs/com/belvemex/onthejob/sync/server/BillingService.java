/*
 * Stands in for the product's sync server, which can't be had here: the billing service that
 * BillingRequest names. It answers unpaid: an account's subscription state is "cqSubsStateNever" unless a
 * test sets another with SyncServer.setSubscriptionState, and no purchase is ever verified.
 */
package com.belvemex.onthejob.sync.server;

import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The methods of BillingRequest over the SyncServer store.
 */
public class BillingService {

    public static List<Data> getProductList(int packageId) {
        return getProductList();
    }

    public static List<Data> getProductList() {
        return new ArrayList<>(SyncServer.current().products);
    }

    /** No purchase is ever verified here, so there are none to list. */
    public static List<Data> getPurchaseList() {
        return new ArrayList<>();
    }

    /**
     * The subscription data of the account in params (the logged-in one when none); userEmail carries the
     * calling device's packed ServerConsts.DeviceInfoParam, added to the account's device list.
     */
    public static List<Data> getSubscribersData(String userEmail, List<String> params) {
        SyncServer s = SyncServer.current();
        String account = SyncServer.email(params == null || params.isEmpty() ? SyncServer.account() : params.get(0));
        if (userEmail != null && !userEmail.isEmpty()) {
            s.deviceInfos.put(account, ServerConsts.DeviceInfo.updateByParam(s.deviceInfos.get(account),
                    new ServerConsts.DeviceInfoParam(userEmail)));
        }
        Data answer = new Data();
        answer.setKeyKind(ServerConsts.USER_DATA_KIND_NAME);
        answer.setKeyName(account);
        answer.setCols(Arrays.asList("cqResultCode", "resultCode", "cqText", "cqSubsState", "cqSubsPaidByAccount",
                ServerConsts.USER_DATA_SUBS_ACCOUNTS, ServerConsts.USER_DATA_SUBS_VALID_TOS,
                ServerConsts.USER_DATA_SUBS_ACCOUNTS_VALID_TOS, ServerConsts.USER_DATA_DEVICE_INFOS));
        answer.setValues(Arrays.asList("cqResultCodeKnown", String.valueOf(ServerConsts.RESULT_SUCCESS), "",
                s.subsStates.getOrDefault(account, "cqSubsStateNever"), null, null, null, null,
                s.deviceInfos.get(account)));
        List<Data> answers = new ArrayList<>();
        answers.add(answer);
        return answers;
    }

    /** Never verifies: the answer is RESULT_FAIL. */
    public static List<Integer> verifyPurchase(String userEmail, String sku, String receipt) {
        List<Integer> answer = new ArrayList<>();
        answer.add(ServerConsts.RESULT_FAIL);
        return answer;
    }

    /** The accounts whose subscription a test has set valid. */
    public static List<String> getSubscribers(List<String> packageIds) {
        List<String> subscribers = new ArrayList<>();
        SyncServer.current().subsStates.forEach((account, state) -> {
            if ("cqSubsStateValid".equals(state)) subscribers.add(account);
        });
        return subscribers;
    }
}
