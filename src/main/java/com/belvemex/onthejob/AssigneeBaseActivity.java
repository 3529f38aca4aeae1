package com.belvemex.onthejob;

/**
 * Base of the assignee picker (etbAssigneeList) and the job search (etbJobSearch): a list screen
 * like BaseListActivity, whose setListAdapter and managed cursors they use.
 */
public class AssigneeBaseActivity extends BaseListActivity {
}
