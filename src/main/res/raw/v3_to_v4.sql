-- Version 3 to 4: job items (tbtJobItems, filled from the job descriptions by the Java step that
-- follows), the display fields of events, and the owners and labels of a job.
CREATE TABLE tbtJobItems (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	tbjiJobId INTEGER,
	tbjiSeqNum INTEGER NOT NULL DEFAULT 0,
	tbjiIndentation INTEGER NOT NULL DEFAULT 0,
	tbjiItemType INTEGER NOT NULL DEFAULT 0,
	tbjiTitle TEXT,
	tbjiDescription TEXT,
	tbjiHasVoice INTEGER NOT NULL DEFAULT 0,
	tbjiHasPictures INTEGER NOT NULL DEFAULT 0,
	tbjiWho TEXT,
	tbjiWhoHasMe INTEGER NOT NULL DEFAULT 0,
	tbjiTags TEXT,
	tbjiUnits INTEGER DEFAULT 0,
	tbjiCostUnit INTEGER DEFAULT 0,
	tbjiCostTotal INTEGER DEFAULT 0,
	tbjiChargeUnit INTEGER DEFAULT 0,
	tbjiChargeTotal INTEGER DEFAULT 0,
	tbjiRecDateCreated INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	tbjiRecDateChanged INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	_syncOrigCreator TEXT,
	_syncCreatorContactId INTEGER NOT NULL DEFAULT 0,
	_syncOwnerContactId INTEGER,
	_syncServerId INTEGER,
	_syncRecordUuid TEXT,
	_syncDirty INTEGER NOT NULL DEFAULT 1,
	_syncTimeChanged INTEGER NOT NULL DEFAULT 0,
	_syncTimeChangedSynced INTEGER NOT NULL DEFAULT 0,
	_syncValue TEXT,
	_syncValueSynced TEXT);

ALTER TABLE tbtEvents ADD COLUMN tbevDisplayTitle TEXT;
ALTER TABLE tbtEvents ADD COLUMN tbevDisplayWhere TEXT;

ALTER TABLE tbtJobs ADD COLUMN tbjbOwners TEXT;
ALTER TABLE tbtJobs ADD COLUMN tbjbTags TEXT;
