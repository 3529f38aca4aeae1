-- Version 1 to 2: reminders (tbtTasks) with their who and label groupings.
CREATE TABLE tbtTasks (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
	tbtsJobId INTEGER,
	tbtsJobItemId INTEGER,
	tbtsDescription TEXT,
	tbtsNotes TEXT,
	tbtsCompleted INTEGER NOT NULL DEFAULT 0,
	tbtsPriority INTEGER NOT NULL DEFAULT 0,
	tbtsDueDate INTEGER,
	tbtsDueAllDay INTEGER NOT NULL DEFAULT 0,
	tbscDueTimezone TEXT,
	tbtsReminderMinutes INTEGER,
	tbtsReminderDate INTEGER,
	tbtsReminderAlertState INTEGER NOT NULL DEFAULT 0,
	tbtsWho TEXT,
	tbtsTags TEXT,
	tbtsRecDateCreated INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
	tbtsRecDateChanged INTEGER DEFAULT (strftime('%s', CURRENT_TIMESTAMP)*1000),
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

CREATE VIEW tbvTasksByWho AS SELECT tbtTasks.*, tbtContacts._id AS textId, ifnull(tbcnDisplayName, '<Me>') AS textValue FROM tbtTasks      LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtTasks._id             AND tbtXref.tbxrMasterName = 'tbtTasks' AND tbtXref.tbxrSlaveName = 'tbtTables' AND tbtXref.tbxrMasterSubName = 'TaskWho'      LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId      LEFT JOIN tbtContacts ON tbtContacts._id = tbtTables.tbtbIntValue;

CREATE VIEW tbvTasksByTag AS SELECT tbtTasks.*, tbtTables._id AS textId, ifnull(tbtTables.tbtbTextValue, '<No Label>') AS textValue FROM tbtTasks LEFT JOIN tbtXref ON tbtXref.tbxrMasterId = tbtTasks._id AND tbtXref.tbxrMasterName = 'tbtTasks' AND tbtXref.tbxrSlaveName = 'tbtTables' AND tbtXref.tbxrMasterSubName = 'TaskTags' LEFT JOIN tbtTables ON tbtTables._id = tbtXref.tbxrSlaveId;
