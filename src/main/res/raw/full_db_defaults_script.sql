-- Rows a new database starts with, run by OnTheJobDbHelper.onCreate after full_db_script.
-- Sync roles as the version 35 upgrade step seeds them.
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Partner/Admin', 1, 1, 2, 2, 2, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Trusted Employee - All', 1, 1, 2, 2, 0, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Trusted Employee - Relevant', 1, 1, 1, 2, 0, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Collaborator', 1, 1, 1, 1, 2, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Collaborator (No Finances)', 1, 1, 1, 1, 0, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Client/Follower', 1, 1, 1, 0, 0, (strftime('%s', CURRENT_TIMESTAMP)*1000));
INSERT INTO tbtSyncContactGroups(tbsgName, tbsgReceiveActive, tbsgSendActive, tbsgCanView, tbsgCanEdit, tbsgCanFinancials, _syncTimeChanged) VALUES ('Employer', 1, 0, 0, 0, 0, (strftime('%s', CURRENT_TIMESTAMP)*1000));

-- The "<Me>" worker row (tbtbIntValue 0) that WorkerPickerDialog.findOrCreateWorkerRow looks for.
INSERT INTO tbtTables(tbtbTableName, tbtbTextValue, tbtbIntValue, _syncOwnerContactId) VALUES ('JobItemWho', '<Me>', 0, 0);

-- The built-in fields of the job and job item sections, as items.etbPrefsJobSectionFields
-- defines them (its saveSections, run by onCreate after this script, writes their tbtTables
-- definitions and rewrites these value rows): the tbtCustomData value columns F0, F1 and F4,
-- which the job list and job tree queries read, and the value lists in tbtCustomValues.
ALTER TABLE tbtCustomData ADD COLUMN F0 INTEGER;
ALTER TABLE tbtCustomData ADD COLUMN F1 INTEGER;
ALTER TABLE tbtCustomData ADD COLUMN F4 INTEGER;

-- Job stages: JobDetails field 0 (tbjbStatusMajor); a new job gets the first one.
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 0, 0, 0, 'Estimate');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 0, 1, 1, 'Active');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 0, 2, 2, 'On Hold');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 0, 3, 3, 'Completed');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 0, 4, 4, 'Closed');

-- Financial status of a job: JobDetails field 1 (tbjbStatusMinor).
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 1, 0, 0, 'Not Invoiced');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 1, 1, 1, 'Invoiced');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobDetails', 1, 2, 2, 'Paid');

-- Job item status: JobItemDetails field 0.
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 0, 0, 0, 'Open');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 0, 1, 1, 'In Progress');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 0, 2, 2, 'Done');

-- Financial status of a job item: JobItemDetails field 1.
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 1, 0, 0, 'Not Invoiced');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 1, 1, 1, 'Invoiced');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 1, 2, 2, 'Paid');

-- Job item priority: JobItemDetails field 4 (1 high, 2 top).
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 4, 0, 0, 'Normal');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 4, 1, 1, 'High');
INSERT INTO tbtCustomValues(tbcvOwnerId, tbcvCustomName, tbcvFieldId, tbcvValueId, tbcvValueOrder, tbcvValueValue) VALUES (0, 'JobItemDetails', 4, 2, 2, 'Top');
