/*
 * Subclass of etbItemsStripJob that adds no members of its own.
 */
package com.belvemex.onthejob.items;

public class etbItemsStripJobAsDialog extends etbItemsStripJob {

}
