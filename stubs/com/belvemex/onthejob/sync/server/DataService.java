/*
 * Stands in for the product's sync server, which can't be had here: the data service that DataRequest
 * names, over the in-memory store of SyncServer.
 */
package com.belvemex.onthejob.sync.server;

import com.belvemex.onthejob.sync.shared.ServerConsts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The methods of DataRequest. The rules it keeps:
 * <ul>
 * <li>A record is a table row: keyKind (the table), keyName (the row's uuid), cols/values. Its owner is
 * remoteOwnerEmail, or the uploader when that is null; owner, table and keyName identify it. On each change the
 * server sets id (kept for the row's life), changedBy and readTransId (a time in millis, strictly increasing).
 * New and Update merge the columns sent into the stored row (New starts from none); Delete keeps the row as a
 * tombstone with that action. Viewer lists, sourceId, size and sqliteDataVersion are kept as last sent.</li>
 * <li>An account may read a record it owns, one whose jobViewers, sysViewers or jobRecordsViewers name it, or,
 * where none of those lists is given, any record of an owner whose updateReaders list names it. It may write a
 * record it may read (before and after the change); the edit roles are the client's.</li>
 * <li>Queries answer the records readable by userEmail: changed after localVersion (queryMode
 * READ_TYPE_NORMAL), the same but only its own (READ_TYPE_OWNER), or every live row whatever its time
 * (READ_TYPE_RESTORE); only tables named in schemaNames when given, plus the server kinds ("_..."); oldest
 * change first, at most MAX_QUERY_RECORDS (read on from the last readTransId). Own uploads come back too: a
 * client skips those with its own sourceId. Chat messages delivered this way send a ChatDelivery push to
 * their senders.</li>
 * <li>reset removes the owner's records and leaves a _DataResetLog record (action Reset, keyName the owner)
 * that its readers then read.</li>
 * <li>An account without a valid subscription gets result 1003 (firstUploadLock: LOCK_FAIL_INVALID_SUBS) from
 * the uploads, queries and reset.</li>
 * <li>Packed lists: records joined by ServerConsts' B_RECORD_SEPARATOR; a record is the 17 DataProxy
 * properties in the order keyKind, id, keyName, changedBy, result, readTransId, remoteOwnerEmail, sourceId,
 * action, size, sqliteDataVersion, cols, values, jobViewers, updatedViewers, sysViewers, jobRecordsViewers,
 * joined by B_FIELD_SEPARATOR; a list is its elements, each followed by B_LIST_SEPARATOR; null is
 * B_NULL_VALUE.</li>
 * </ul>
 */
public class DataService {
    /** The result that makes the client show the subscription prompt. */
    static final int RESULT_INVALID_SUBS = 1003;
    static final long LOCK_TIMEOUT_MILLIS = 30 * 60 * 1000;
    private static final String REC = "\u0005\u0005\u0005", FLD = "\u0004\u0004\u0004", LST = "\u0003\u0003\u0003",
            NUL = "\u0001\u0001\u0001";
    private static final String CHAT_MESSAGES = "tbtChatMessages";

    public static List<Data> updateTasks(String userEmail, List<Data> updated, Boolean isAdmin) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        if (!s.hasValidSubscription(user)) return invalidSubs();
        List<Data> results = new ArrayList<>();
        for (Data in : updated) {
            results.add(store(s, user, in));
        }
        return results;
    }

    public static String updatePackedTasks(String userEmail, String packedAndSerializedTasks, Boolean isAdmin) {
        return pack(updateTasks(userEmail, unpack(packedAndSerializedTasks), isAdmin));
    }

    public static List<Data> queryTasks(String userEmail, int queryMode, String lastMessageFireTime, long localVersion,
            List<String> schemaNames, boolean isAdmin) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        if (!s.hasValidSubscription(user)) return invalidSubs();
        return query(s, user, queryMode, localVersion, schemaNames, null);
    }

    public static String queryPackedTasks(String userEmail, int queryMode, String lastMessageFireTime, long localVersion,
            List<String> schemaNames, boolean isAdmin) {
        return pack(queryTasks(userEmail, queryMode, lastMessageFireTime, localVersion, schemaNames, isAdmin));
    }

    /** Reads on from the time in lastMessageFireTime; only records owned by requiredReaders when given. */
    public static String queryPackedTasks(String userEmail, int queryMode, String lastMessageFireTime,
            List<String> requiredReaders, boolean isAdmin) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        if (!s.hasValidSubscription(user)) return pack(invalidSubs());
        long since = lastMessageFireTime == null || lastMessageFireTime.isEmpty() ? 0 : Long.parseLong(lastMessageFireTime);
        return pack(query(s, user, queryMode, since, null, requiredReaders));
    }

    /**
     * The first upload's lock of the logged-in account, one device (sourceId) at a time; a lock not renewed for
     * LOCK_TIMEOUT_MILLIS lapses. The answer's result is a LOCK_* value; sourceId names the holder.
     */
    public static Data firstUploadLock(String sourceId, int queryMode, String lastMessageFireTime) {
        SyncServer s = SyncServer.current();
        String user = SyncServer.account();
        Data answer = new Data();
        answer.setSourceId(sourceId);
        Object[] lock = s.uploadLocks.get(user);
        if (lock != null && System.currentTimeMillis() - (Long) lock[1] > LOCK_TIMEOUT_MILLIS) {
            s.uploadLocks.remove(user);
            lock = null;
        }
        boolean mine = lock != null && Objects.equals(lock[0], sourceId);
        if (!s.hasValidSubscription(user)) {
            answer.setResult(ServerConsts.LOCK_FAIL_INVALID_SUBS);
        } else if (queryMode == ServerConsts.FIRST_LOAD_ACTION_RELEASE) {
            if (mine) s.uploadLocks.remove(user);
            answer.setResult(mine ? ServerConsts.LOCK_OK : ServerConsts.LOCK_FAIL);
        } else if (lock != null && !mine) {
            answer.setResult(ServerConsts.LOCK_FAIL_LOCKED);
            answer.setSourceId((String) lock[0]);
        } else if (!mine && queryMode == ServerConsts.FIRST_LOAD_ACTION_LOCK_IF_NO_DATA && ownData(s, user, false)) {
            answer.setResult(ownData(s, user, true) ? ServerConsts.LOCK_HAS_DATA : ServerConsts.LOCK_HAS_SETUP_DATA);
        } else {
            s.uploadLocks.put(user, new Object[] {sourceId, System.currentTimeMillis()});
            answer.setResult(mine ? ServerConsts.LOCK_OK_AND_CONTINUE : ServerConsts.LOCK_OK);
        }
        return answer;
    }

    /** Drops the owner's records; with isNotified its readers get a Reset push. */
    public static Data reset(String userEmail, Boolean isNotified) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        Data answer = new Data();
        if (!s.hasValidSubscription(user)) {
            answer.setResult(RESULT_INVALID_SUBS);
            return answer;
        }
        s.records.values().removeIf(d -> user.equals(d.getRemoteOwnerEmail()));
        Data marker = new Data();
        marker.setKeyKind(ServerConsts.DATA_RESET_LOG_KIND_NAME);
        marker.setKeyName(user);
        marker.setRemoteOwnerEmail(user);
        marker.setChangedBy(user);
        marker.setAction(ServerConsts.RESET);
        marker.setId(s.nextId());
        marker.setReadTransId(s.nextTransId());
        s.records.put(key(marker), marker);
        if (Boolean.TRUE.equals(isNotified)) {
            for (String reader : s.readers.getOrDefault(user, Set.of())) {
                s.push(reader, ServerConsts.RESET, user, "");
            }
        }
        answer.setResult(ServerConsts.RESULT_SUCCESS);
        answer.setReadTransId(marker.getReadTransId());
        return answer;
    }

    /**
     * A shared resource is created once: the first to ask (RESOURCE_REQUEST_CREATE) is told RESOURCE_DO_CREATE,
     * others RESOURCE_REQUEST_CREATE (ask again later) until the creator reports RESOURCE_CREATED with its
     * values (answered RESOURCE_CREATED_DONE); from then on askers get RESOURCE_CREATED and those values.
     */
    public static List<Data> requestResourceWrite(String userEmail, List<Data> tasks) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        List<Data> answers = new ArrayList<>();
        for (Data task : tasks) {
            if (task.getRemoteOwnerEmail() == null) task.setRemoteOwnerEmail(user);
            String key = key(task);
            Data claim = s.resources.get(key);
            Data answer = new Data();
            answer.setKeyKind(task.getKeyKind());
            answer.setKeyName(task.getKeyName());
            answer.setRemoteOwnerEmail(task.getRemoteOwnerEmail());
            if (ServerConsts.RESOURCE_CREATED.equals(task.getAction())) {
                task.setChangedBy(user);
                s.resources.put(key, task);
                answer.setAction(ServerConsts.RESOURCE_CREATED_DONE);
            } else if (claim != null && ServerConsts.RESOURCE_CREATED.equals(claim.getAction())) {
                answer.setCols(claim.getCols());
                answer.setValues(claim.getValues());
                answer.setChangedBy(claim.getChangedBy());
                answer.setAction(ServerConsts.RESOURCE_CREATED);
            } else if (claim == null || user.equals(claim.getChangedBy())
                    || System.currentTimeMillis() - claim.getReadTransId() > LOCK_TIMEOUT_MILLIS) {
                task.setChangedBy(user);
                task.setAction(ServerConsts.RESOURCE_REQUEST_CREATE);
                task.setReadTransId(System.currentTimeMillis());
                s.resources.put(key, task);
                answer.setAction(ServerConsts.RESOURCE_DO_CREATE);
            } else {
                answer.setChangedBy(claim.getChangedBy());
                answer.setAction(ServerConsts.RESOURCE_REQUEST_CREATE);
            }
            answers.add(answer);
        }
        return answers;
    }

    /** Sends a ChatRead push to the senders of the chat messages (uuids) viewed; answers the uuids found. */
    public static String reportChatMsgViewed(String userEmail, String msgIdsCSV) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        List<String> ids = Arrays.asList(msgIdsCSV == null ? new String[0] : msgIdsCSV.split(","));
        Map<String, List<String>> bySender = new LinkedHashMap<>();
        for (Data d : s.records.values()) {
            if (CHAT_MESSAGES.equals(d.getKeyKind()) && ids.contains(d.getKeyName()) && !user.equals(d.getChangedBy())
                    && canRead(s, user, d)) {
                bySender.computeIfAbsent(d.getChangedBy(), k -> new ArrayList<>()).add(d.getKeyName());
            }
        }
        List<String> found = new ArrayList<>();
        bySender.forEach((sender, viewed) -> {
            s.push(sender, ServerConsts.CHAT_READ, user, String.join(",", viewed));
            found.addAll(viewed);
        });
        return String.join(",", found);
    }

    /** The accounts that may read userEmail's records (those without viewer lists). */
    public static void updateReaders(String userEmail, List<String> readerEmails) {
        Set<String> readers = new HashSet<>();
        for (String reader : readerEmails) {
            readers.add(SyncServer.email(reader));
        }
        SyncServer.current().readers.put(user(userEmail), readers);
    }

    /**
     * A C2DM push to every other account that may read one of the records named (keyName or id), or, with
     * none named, one of userEmail's records.
     */
    public static void sendC2dm(String userEmail, List<String> newTaskIds) {
        SyncServer s = SyncServer.current();
        String user = user(userEmail);
        boolean all = newTaskIds == null || newTaskIds.isEmpty();
        Set<String> to = new TreeSet<>();
        for (Data d : s.records.values()) {
            if (all ? !user.equals(d.getRemoteOwnerEmail())
                    : !newTaskIds.contains(d.getKeyName()) && !newTaskIds.contains(String.valueOf(d.getId()))) {
                continue;
            }
            Set<String> candidates = new HashSet<>(s.readers.getOrDefault(d.getRemoteOwnerEmail(), Set.of()));
            candidates.add(d.getRemoteOwnerEmail());
            for (List<String> viewers : Arrays.asList(d.getJobViewers(), d.getSysViewers(), d.getJobRecordsViewers())) {
                if (viewers != null) candidates.addAll(viewers);
            }
            for (String candidate : candidates) {
                if (canRead(s, candidate, d)) to.add(candidate);
            }
        }
        to.remove(user);
        for (String account : to) {
            s.push(account, ServerConsts.C2DM, user, all ? "" : String.join(",", newTaskIds));
        }
    }

    private static Data store(SyncServer s, String user, Data in) {
        Data rec = new Data();
        rec.setKeyKind(in.getKeyKind());
        rec.setKeyName(in.getKeyName());
        rec.setRemoteOwnerEmail(SyncServer.email(in.getRemoteOwnerEmail() == null ? user : in.getRemoteOwnerEmail()));
        String key = key(rec);
        Data old = s.records.get(key);
        boolean fresh = old == null || ServerConsts.NEW.equals(in.getAction());
        List<String> cols = fresh ? new ArrayList<>() : new ArrayList<>(old.getCols());
        List<String> values = fresh ? new ArrayList<>() : new ArrayList<>(old.getValues());
        for (int i = 0; in.getCols() != null && i < in.getCols().size(); i++) {
            int at = cols.indexOf(in.getCols().get(i));
            if (at < 0) {
                cols.add(in.getCols().get(i));
                values.add(in.getValues().get(i));
            } else {
                values.set(at, in.getValues().get(i));
            }
        }
        rec.setCols(cols);
        rec.setValues(values);
        rec.setAction(in.getAction() == null ? ServerConsts.UPDATE : in.getAction());
        rec.setJobViewers(emails(in.getJobViewers(), old == null ? null : old.getJobViewers()));
        rec.setSysViewers(emails(in.getSysViewers(), old == null ? null : old.getSysViewers()));
        rec.setJobRecordsViewers(emails(in.getJobRecordsViewers(), old == null ? null : old.getJobRecordsViewers()));
        rec.setUpdatedViewers(emails(in.getUpdatedViewers(), null));
        rec.setSourceId(in.getSourceId());
        rec.setSize(in.getSize());
        rec.setSqliteDataVersion(in.getSqliteDataVersion());
        rec.setChangedBy(user);

        Data answer = new Data();
        answer.setKeyKind(rec.getKeyKind());
        answer.setKeyName(rec.getKeyName());
        answer.setRemoteOwnerEmail(rec.getRemoteOwnerEmail());
        answer.setAction(rec.getAction());
        if (!canRead(s, user, rec) || (old != null && !canRead(s, user, old))) {
            answer.setResult(ServerConsts.RESULT_SINGLE_FAIL);
            return answer;
        }
        rec.setId(old == null ? s.nextId() : old.getId());
        rec.setReadTransId(s.nextTransId());
        s.records.remove(key);
        s.records.put(key, rec);
        answer.setId(rec.getId());
        answer.setReadTransId(rec.getReadTransId());
        answer.setResult(ServerConsts.RESULT_SUCCESS);
        return answer;
    }

    private static List<Data> query(SyncServer s, String user, int queryMode, long since, List<String> kinds,
            List<String> owners) {
        List<Data> found = new ArrayList<>();
        for (Data d : s.records.values()) {
            boolean serverKind = d.getKeyKind().startsWith("_");
            if (queryMode == ServerConsts.READ_TYPE_RESTORE
                    ? serverKind || ServerConsts.DELETE.equals(d.getAction()) : d.getReadTransId() <= since) continue;
            if (kinds != null && !kinds.isEmpty() && !kinds.contains(d.getKeyKind()) && !serverKind) continue;
            if (owners != null && !owners.isEmpty() && !emails(owners, null).contains(d.getRemoteOwnerEmail())) continue;
            if (queryMode == ServerConsts.READ_TYPE_OWNER && !user.equals(d.getRemoteOwnerEmail())) continue;
            if (canRead(s, user, d)) found.add(d);
        }
        found.sort(Comparator.comparing(Data::getReadTransId));
        if (found.size() > ServerConsts.MAX_QUERY_RECORDS) {
            found = new ArrayList<>(found.subList(0, ServerConsts.MAX_QUERY_RECORDS));
        }
        Map<String, List<String>> delivered = new LinkedHashMap<>();
        for (Data d : found) {
            if (CHAT_MESSAGES.equals(d.getKeyKind()) && !user.equals(d.getChangedBy())) {
                delivered.computeIfAbsent(d.getChangedBy(), k -> new ArrayList<>()).add(d.getKeyName());
            }
        }
        delivered.forEach((sender, ids) -> s.push(sender, ServerConsts.CHAT_DELIVERY, user, String.join(",", ids)));
        return found;
    }

    static boolean canRead(SyncServer s, String account, Data d) {
        if (account.equals(d.getRemoteOwnerEmail())) return true;
        boolean listed = false;
        for (List<String> viewers : Arrays.asList(d.getJobViewers(), d.getSysViewers(), d.getJobRecordsViewers())) {
            if (viewers == null || viewers.isEmpty()) continue;
            if (viewers.contains(account)) return true;
            listed = true;
        }
        return !listed && s.readers.getOrDefault(d.getRemoteOwnerEmail(), Set.of()).contains(account);
    }

    /** Whether the account owns live rows (of tables other than the sync setup ones, with nonSetupOnly). */
    private static boolean ownData(SyncServer s, String user, boolean nonSetupOnly) {
        for (Data d : s.records.values()) {
            if (user.equals(d.getRemoteOwnerEmail()) && !d.getKeyKind().startsWith("_")
                    && !ServerConsts.DELETE.equals(d.getAction())
                    && !(nonSetupOnly && d.getKeyKind().startsWith("tbtSyncContact"))) return true;
        }
        return false;
    }

    private static String user(String userEmail) {
        return SyncServer.email(userEmail == null ? SyncServer.account() : userEmail);
    }

    private static String key(Data d) {
        return d.getRemoteOwnerEmail() + FLD + d.getKeyKind() + FLD + d.getKeyName();
    }

    private static List<String> emails(List<String> list, List<String> orElse) {
        if (list == null) return orElse;
        List<String> emails = new ArrayList<>();
        for (String email : list) {
            emails.add(SyncServer.email(email));
        }
        return emails;
    }

    private static List<Data> invalidSubs() {
        Data answer = new Data();
        answer.setResult(RESULT_INVALID_SUBS);
        return new ArrayList<>(List.of(answer));
    }

    static String pack(List<Data> list) {
        StringBuilder sb = new StringBuilder();
        for (Data d : list) {
            if (sb.length() > 0) sb.append(REC);
            Object[] fields = {d.getKeyKind(), d.getId(), d.getKeyName(), d.getChangedBy(), d.getResult(),
                    d.getReadTransId(), d.getRemoteOwnerEmail(), d.getSourceId(), d.getAction(), d.getSize(),
                    d.getSqliteDataVersion(), d.getCols(), d.getValues(), d.getJobViewers(), d.getUpdatedViewers(),
                    d.getSysViewers(), d.getJobRecordsViewers()};
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) sb.append(FLD);
                if (fields[i] instanceof List) {
                    for (Object element : (List<?>) fields[i]) {
                        sb.append(element == null ? NUL : element).append(LST);
                    }
                } else {
                    sb.append(fields[i] == null ? NUL : fields[i]);
                }
            }
        }
        return sb.toString();
    }

    static List<Data> unpack(String packed) {
        List<Data> list = new ArrayList<>();
        if (packed == null || packed.isEmpty()) return list;
        for (String record : packed.split(REC, -1)) {
            String[] f = record.split(FLD, -1);
            Data d = new Data();
            d.setKeyKind(text(f[0]));
            d.setId(number(f[1]));
            d.setKeyName(text(f[2]));
            d.setChangedBy(text(f[3]));
            d.setResult(Integer.parseInt(f[4]));
            d.setReadTransId(number(f[5]));
            d.setRemoteOwnerEmail(text(f[6]));
            d.setSourceId(text(f[7]));
            d.setAction(text(f[8]));
            d.setSize(number(f[9]));
            d.setSqliteDataVersion(number(f[10]));
            d.setCols(list(f[11]));
            d.setValues(list(f[12]));
            d.setJobViewers(list(f[13]));
            d.setUpdatedViewers(list(f[14]));
            d.setSysViewers(list(f[15]));
            d.setJobRecordsViewers(list(f[16]));
            list.add(d);
        }
        return list;
    }

    private static String text(String field) {
        return NUL.equals(field) ? null : field;
    }

    private static Long number(String field) {
        return NUL.equals(field) ? null : Long.valueOf(field);
    }

    private static List<String> list(String field) {
        if (NUL.equals(field)) return null;
        String[] elements = field.split(LST, -1);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < elements.length - 1; i++) {
            list.add(text(elements[i]));
        }
        return list;
    }
}
