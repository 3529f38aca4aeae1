-- Version 6 to 7: attached files (tbtFiles), synced settings (tbtProperties) and the entry log
-- views of jobs and contacts.
CREATE TABLE tbtFiles (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	tbflTableName TEXT,
	tbflTableId INTEGER,
	tbflDataType TEXT,
	tbflFileName TEXT,
	tbflFileSize INTEGER,
	tbflRecDateCreated INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	tbflRecDateChanged INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	_syncOrigCreator TEXT,
	_syncCreatorContactId INTEGER NOT NULL DEFAULT 0,
	_syncOwnerContactId INTEGER,
	_syncServerId INTEGER,
	_syncRecordUuid TEXT,
	_syncDirty INTEGER NOT NULL DEFAULT 1,
	_syncTimeChanged INTEGER NOT NULL DEFAULT 0,
	_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0);

CREATE TABLE tbtProperties (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	tbprKey TEXT,
	tbprValue TEXT,
	tbprRecDateCreated INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	tbprRecDateChanged INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	_syncOrigCreator TEXT,
	_syncCreatorContactId INTEGER NOT NULL DEFAULT 0,
	_syncOwnerContactId INTEGER,
	_syncServerId INTEGER,
	_syncRecordUuid TEXT,
	_syncDirty INTEGER NOT NULL DEFAULT 1,
	_syncTimeChanged INTEGER NOT NULL DEFAULT 0,
	_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0);

CREATE VIEW tbvJobTimeLine AS SELECT tbtJobs._id AS _id, 'Job' AS tbtlType, tbtJobs._id AS tbtlJobId, tbtJobs._id AS tbtlId1, tbtJobs.tbjbHasVoiceNotes AS tbtlId2, NULL AS tbtlIdText, tbtJobs.tbjbDescription AS tbtlText, tbtJobs.tbjbCreatedDate AS tbtlDate, tbtJobs.tbjbCreatedDate AS tbtlSort2 FROM tbtJobs UNION ALL SELECT tbtXref.tbxrSlaveId, 'Contact', tbtXref.tbxrMasterId, tbtXref.tbxrSlaveId, tbtXref.tbxrId, NULL, NULL, tbtXref.tbxrRecDateCreated, tbtXref.tbxrRecDateCreated FROM tbtXref WHERE tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtContacts' UNION ALL SELECT tbtLocations._id, 'Location', tbtXref.tbxrMasterId, tbtLocations._id, tbtXref.tbxrId, tbtLocations.tblcSourceName, trim(ifnull(tbtLocations.tblcStreet, '') || ' ' || ifnull(tbtLocations.tblcCity, '') || ' ' || ifnull('(' || tbtLocations.tblcName || ')', '')), tbtLocations.tblcRecDateCreated, tbtLocations.tblcRecDateCreated FROM tbtLocations INNER JOIN tbtXref ON tbtXref.tbxrSlaveId = tbtLocations._id AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtLocations' UNION ALL SELECT tbtEvents._id, 'Event', tbtXref.tbxrMasterId, tbtEvents._id, tbtEvents.tbevAndroidId, NULL, tbtEvents.tbevDisplayTitle, tbtEvents.tbevAndroidDtstart, tbtEvents.tbevRecDateCreated FROM tbtEvents INNER JOIN tbtXref ON tbtXref.tbxrSlaveId = tbtEvents._id AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtEvents' UNION ALL SELECT tbtNotes._id, 'Note', tbtXref.tbxrMasterId, tbtNotes._id, tbtNotes.tbntHasVoiceNotes, NULL, tbtNotes.tbntTextNote, tbtNotes.tbntRecDateCreated, tbtNotes.tbntRecDateCreated FROM tbtNotes INNER JOIN tbtXref ON tbtXref.tbxrSlaveId = tbtNotes._id AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtNotes' UNION ALL SELECT tbtSms.tbmsId, tbtSms.tbmsType, tbtSms.tbmsJobId, tbtSms.tbmsId, tbtSms.tbmsThreadId, tbtSms.tbmsType, tbtSms.tbmsText, tbtSms.tbmsDate, tbtSms.tbmsDate FROM tbtSms WHERE tbtSms.tbmsJobId IS NOT NULL UNION ALL SELECT tbtSms.tbmsId, tbtSms.tbmsType, tbtXref.tbxrMasterId, tbtSms.tbmsId, tbtSms.tbmsThreadId, tbtSms.tbmsType, tbtSms.tbmsText, tbtSms.tbmsDate, tbtSms.tbmsDate FROM tbtSms INNER JOIN tbtXref ON tbtXref.tbxrSlaveId = tbtSms.tbmsContactId AND tbtXref.tbxrMasterName = 'tbtJobs' AND tbtXref.tbxrSlaveName = 'tbtContacts' WHERE tbtSms.tbmsJobId IS NULL;

CREATE VIEW tbvTimeLine AS SELECT * FROM tbvJobTimeLine;

CREATE VIEW tbvContactTimeLine AS SELECT tbvJobTimeLine.*, tbvContactsWithJobId._id AS tbtlContactId FROM tbvJobTimeLine INNER JOIN tbvContactsWithJobId ON tbvContactsWithJobId.tbcnJobId = tbvJobTimeLine.tbtlJobId;
