/*
 * Adds no members of its own, so all behavior comes from etbSchedule unchanged.
 */
package com.belvemex.onthejob;

public class etbScheduleAsDialog extends etbSchedule {
}
