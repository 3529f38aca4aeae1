/*
 * Stands in for the product's sync server, which can't be had here: the ratings prefs service that
 * RatingsRequest names (servlet /ratingsPrefs), answering the control values kept in the SyncServer store.
 */
package com.belvemex.onthejob.sync.server;

import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;

/**
 * The methods of RatingsRequest.
 */
public class RatingsService {

    /** The prefs are set on the stand-in with SyncServer.setRatingsPref; there is nothing to set here. */
    public static void setPrefs() {
    }

    /** The stored control values as cols/values of the RatingsPrefs.V1 record. */
    public static Data getPrefs(int sessionRunsCount, int hoursSinceFirstRun, String ratingRequested,
            String ratingChaptered) {
        SyncServer s = SyncServer.current();
        Data prefs = new Data();
        prefs.setKeyKind(ServerConsts.RATINGS_KIND_NAME);
        prefs.setKeyName(ServerConsts.RATINGS_KEY_NAME);
        prefs.setCols(new ArrayList<>(s.ratingsPrefs.keySet()));
        prefs.setValues(new ArrayList<>(s.ratingsPrefs.values()));
        return prefs;
    }
}
