-- Version 5 to 6: the per-job and per-contact summaries of events and contacts that the
-- calendar screens open with.
CREATE VIEW tbvEventsWithJobIdAggr AS SELECT tbevJobId, count(*) AS eventCount, max(_id) AS _id, tbevAndroidId, group_concat(tbevAndroidId) AS androidIdList, group_concat(CASE WHEN ifnull(tbevAndroidRrule, '') != '' THEN quote(tbevAndroidSyncKey) END) AS androidRepeatSyncIdList FROM tbvEventsWithJobId WHERE tbevActive = 1 GROUP BY tbevJobId;

CREATE VIEW tbvEventsWithContactIdAggr AS SELECT tbevContactId, count(*) AS eventCount, max(_id) AS _id, tbevAndroidId, group_concat(tbevAndroidId) AS androidIdList, group_concat(CASE WHEN ifnull(tbevAndroidRrule, '') != '' THEN quote(tbevAndroidSyncKey) END) AS androidRepeatSyncIdList FROM tbvEventsWithContactIdAll WHERE tbevActive = 1 GROUP BY tbevContactId;

CREATE VIEW tbvContactsWithJobIdAggr AS SELECT tbcnJobId, count(*) AS contactCount, group_concat(tbcnAndroidId) AS contactIdList FROM tbvContactsWithJobId GROUP BY tbcnJobId;
