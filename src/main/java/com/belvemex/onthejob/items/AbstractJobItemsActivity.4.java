package com.belvemex.onthejob.items;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.EventSyncManager;
import com.belvemex.onthejob.JobQueries;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.SyncDatabase;
import com.belvemex.onthejob.view.etbAutoCompleteTextView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public abstract class AbstractJobItemsActivity extends JobItemActivity {

	private static final Boolean DEBUG2 = false;

	public static final String VOICE_DIR = AppUtils.getAppDataDirectory()
			+ "/data/media/voice/jobitems/"; //$NON-NLS-1$
	
	public static final String PICTURES_DIR = AppUtils.getAppDataDirectory()
			+ "/data/media/pictures/jobitems/"; //$NON-NLS-1$

	public static final String FILES_DIR = AppUtils.getAppDataDirectory()
			+ "/data/files/jobitems/"; //$NON-NLS-1$
	
    protected int itemType;
    
    protected boolean hasJobContext;
    
    protected List<com.belvemex.onthejob.items.NavEntry> jobSectionConfigs = new ArrayList<com.belvemex.onthejob.items.NavEntry>(); 
    private etbRecorder recorderView;
    private etbCamera cameraView;
    private etbFiles filesView;
    
    protected List<Section> sections = new ArrayList<Section>();
    
	protected Map<String, Adapter> adapters = new HashMap<String, Adapter>();
    StripJobTreeAdapter changeListener = null;
	private Long newItemId = 0L;
	
    protected long seqNum = 0;
    protected int indent = 0;
    protected Long lastItemId = 0L;
    
	protected LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(512);

    private EditText qtyEdit;
	private EditText rateField;
	private EditText amountField;
	private EditText taxField;
	private EditText discountField;
	private EditText profitEdit;

	private String currentTag = null;
	private TextView whoView = null;
	private TextView tagsView = null;
	private String descriptionText2 = null;
	private etbAutoCompleteTextView descriptionEdit = null;
	private boolean mFinanceVisible = true;
    
	/**
	 * Rebuilds jobSectionConfigs and sections from saved preferences. When inflating, sections the
	 * user had switched on by hand are kept visible across the reload.
	 */
	protected void loadSections(Context context, boolean newrec, int contextTypeId, boolean inflating) {
		
		// This must be collected before jobSectionConfigs is cleared below, because clearing drops
		// the entries it reads from.
		List<String> hidden = null;
		if (inflating) {
			hidden = new ArrayList<String>();
			for (com.belvemex.onthejob.items.NavEntry en : jobSectionConfigs) {
				// Only entries without a subtitle that were checked count as switched on by hand.
				if (en.defaultChecked && (en.subtitle == null)) {
					hidden.add(en.name);
				}
			}
		}
			
		jobSectionConfigs.clear();
		sections.clear();
		
		List<com.belvemex.onthejob.items.NavEntry> all = etbPrefsJobSections.loadNavEntries(context, newrec);
		for (com.belvemex.onthejob.items.NavEntry en : all) {
			
	        // A new record, or a context type of 1 or less, shows every section. Otherwise
	        // Schedule shows only for context type 3, and Task is hidden for context type 2.
	        boolean show = ((newrec) 
	        		|| (contextTypeId <= 1)
	        		|| !(en.name.equals("Schedule") && (contextTypeId != 3)) //$NON-NLS-1$
	        		&& !(en.name.equals("Task") && (contextTypeId == 2)) //$NON-NLS-1$
	        		);
	        
			if (inflating) {
				if (hidden.contains(en.name)) {
					show = true;
					en.defaultChecked = true;
				}
			}
				
			// A section that the rules hide still appears if its adapter already holds data, so
			// existing content is never hidden.
			if (!show) {
				show = sectionHasData(en.name, adapters.get(en.name));
			}
        
			if (show) {
				jobSectionConfigs.add(en);
			    // The index passed is the entry's position in jobSectionConfigs after it is added.
			    applyThemeColors(jobSectionConfigs.size()-1, -1);
			}
		}
	}
	
	
	/**
	 * Fills the six finance fields from the cursor's current row, or with zeros when there is no
	 * positioned row. Then it snapshots the values into the views' tags and starts live
	 * recalculation.
	 */
	public void bindFinanceFields(View views, Context context, Cursor cur) {
    	
    	// A cursor that has not been moved to a row has position -1, so it is treated the same as
    	// no data.
    	boolean hasData = (cur != null) && (cur.getPosition() >= 0);
    	
        qtyEdit = (EditText) views.findViewById(R.id.etbJobItemFinanceQty);
        rateField = (EditText) views.findViewById(R.id.etbJobItemFinanceUnitCost);
        amountField = (EditText) views.findViewById(R.id.etbJobItemFinanceTotalCost);
        taxField = (EditText) views.findViewById(R.id.etbJobItemFinanceUnitCharge);
        discountField = (EditText) views.findViewById(R.id.etbJobItemFinanceTotalCharge);
        profitEdit = (EditText) views.findViewById(R.id.etbJobItemFinanceProfit);
        
        rateField.setOnFocusChangeListener(focusListener);
        taxField.setOnFocusChangeListener(focusListener);
        qtyEdit.setOnFocusChangeListener(focusListener);
        amountField.setOnFocusChangeListener(focusListener);
        discountField.setOnFocusChangeListener(focusListener);
        profitEdit.setOnFocusChangeListener(focusListener);
        
    	if (hasData) {
	    	qtyEdit.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiUnits"))));
	    	rateField.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiCostUnit"))));
	    	long amt = cur.getLong(cur.getColumnIndexOrThrow("tbjiCostTotal"));
	    	amountField.setText(CurrencyFormat.formatMoney(amt));
	    	taxField.setText(CurrencyFormat.formatMoney(cur.getLong(cur.getColumnIndexOrThrow("tbjiChargeUnit"))));
	    	long prof = cur.getLong(cur.getColumnIndexOrThrow("tbjiChargeTotal"));
	    	discountField.setText(CurrencyFormat.formatMoney(prof));
	    	// Profit is not stored in a column of its own. It is derived as charge total minus
	    	// cost total.
	    	profitEdit.setText(CurrencyFormat.formatMoney(prof - amt));
        } else {
        	qtyEdit.setText(CurrencyFormat.formatMoney(0l));
        	rateField.setText(CurrencyFormat.formatMoney(0l));
        	amountField.setText(CurrencyFormat.formatMoney(0l));
        	taxField.setText(CurrencyFormat.formatMoney(0l));
        	discountField.setText(CurrencyFormat.formatMoney(0l));
        	profitEdit.setText(CurrencyFormat.formatMoney(0l));
        }
        
        if (financeCheckEnabled) {
	        
	        // When financials may not be viewed, the money fields become read-only, but quantity
	        // stays editable.
	        mFinanceVisible = AppUtils.canViewFinancials(context5, ownerId);
	        if (!mFinanceVisible) {
	            AppUtils.disableEditing(rateField);
	            AppUtils.disableEditing(amountField);
	            AppUtils.disableEditing(taxField);
	            AppUtils.disableEditing(discountField);
	            AppUtils.disableEditing(profitEdit);
	        }
	    }
    	
    	// The text is set first, then the tags, then the watchers, so filling the fields here
    	// never triggers recalculateFinance. The tags hold the loaded values that
    	// recalculateFinance reads when the quantity changes.
    	tagFinanceValues();
        attachWatchers();
	}
	
	private ViewGroup detailsContainer = null;
    
	
     /**
      * Each watcher passes the field it is attached to in attachWatchers as the source. For
      * example, quantityWatcher sits on rateField and passes rateField.
      */
     TextWatcher quantityWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(rateField);
         }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };
     
     TextWatcher taxWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(taxField);
                 }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };

     TextWatcher amountWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(qtyEdit);
         }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };
     
     TextWatcher discountWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(amountField);
                 }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };

     TextWatcher totalChargeWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(discountField);
         }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };

     TextWatcher profitWatcher = new TextWatcher() {
         public void onTextChanged(CharSequence s, int start, int before,
                 int count) {
             recalculateFinance(profitEdit);
         }
         public void beforeTextChanged(CharSequence s, int start,
                 int count, int after) {
         }
         public void afterTextChanged(Editable s) {
         }
     };

     /**
      * Recomputes the dependent finance fields after one field changes. Values are fixed point
      * with 10000 per unit, so 10000L formats as 1. Example: a quantity of 2 (20000) times a unit
      * cost of 5 (50000), divided by 10000, gives 100000, a total of 10.
      */
     private void recalculateFinance(View src) {
         long numVal;
         long rateVal;
         long taxVal;
         long amountVal;
         long discountVal;        
         long profitVal;

         String qtyInput = qtyEdit.getText().toString();
         long qty = CurrencyFormat.parseMoney(qtyInput);

         // Watchers are detached while this method writes into the other fields. Without this,
         // each setText below would re-enter this method. They must be reattached at the end on
         // every path.
         removeWatchers();
         
         // When quantity changes, the values captured at bind time decide which side of each pair,
         // unit or total, is recomputed.
         if (src.equals(qtyEdit)) {
             // The tags must already hold Long values from tagFinanceValues, or these unboxing
             // casts fail.
             numVal = (Long) rateField.getTag();
             taxVal = (Long) taxField.getTag();
             amountVal = (Long) amountField.getTag();
             discountVal = (Long) discountField.getTag();
             profitVal = (Long) profitEdit.getTag();
         } else if (src.equals(rateField)) {
             String rateInput = rateField.getText().toString();
             numVal = CurrencyFormat.parseMoney(rateInput); 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(taxField)) {
             String taxInput = taxField.getText().toString();
             taxVal = CurrencyFormat.parseMoney(taxInput);
             numVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(amountField)) {
             String amountInput = amountField.getText().toString();
             amountVal = CurrencyFormat.parseMoney(amountInput);
             numVal = 0;
             taxVal = 0;
             discountVal = 0;
             profitVal = 0;
         } else if (src.equals(discountField)) {
             String discountInput = discountField.getText().toString();
             discountVal = CurrencyFormat.parseMoney(discountInput);
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             profitVal = 0;
         } else if (src.equals(profitEdit)) {
             String profitInput = profitEdit.getText().toString();
             profitVal = CurrencyFormat.parseMoney(profitInput);
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
         } else {
             numVal = 0; 
             taxVal = 0;
             amountVal = 0;
             discountVal = 0;
             profitVal = 0;
         }
         
         //make zero to 1 or 1 to zero toggle zeros and 1s in ui
         if (qty == 0) {
             if (src.equals(rateField) && (numVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(taxField) && (taxVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(amountField) && (amountVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(discountField) && (discountVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             } else if (src.equals(profitEdit) && (profitVal != 0)) {
                 qty = 10000L;
                 qtyEdit.setText(CurrencyFormat.formatMoney(10000L));
             }
         } else if (qty == 10000L) {
             if ((numVal == 0) && (taxVal == 0) && (amountVal == 0) && (discountVal == 0) 
             		&& (profitVal == 0)) {
            	 if (src.equals(rateField) || src.equals(taxField) || src.equals(amountField)
            			 || src.equals(discountField) || src.equals(profitEdit)) {
		             qty = 0;
		             qtyEdit.setText(CurrencyFormat.formatMoney(0L));
            	 }
             }
         }

         // The total cost follows the unit cost. On a quantity change, it is recomputed when a
         // unit cost was loaded or no total was loaded.
         if ((src.equals(rateField)) || 
                 (src.equals(qtyEdit) && ((numVal != 0) 
                 		|| (amountVal == 0)))) {
             // This multiplies before dividing so that fractional units keep their precision. A
             // very large product of two values can overflow a long.
             amountVal = qty * numVal / 10000L;
             amountField.setText(CurrencyFormat.formatMoney(amountVal));
         }
         
         if ((src.equals(taxField)) || 
                 (src.equals(qtyEdit) && ((taxVal != 0) 
                 		|| (discountVal == 0)))) {
             discountVal = qty * taxVal / 10000L;
             discountField.setText(CurrencyFormat.formatMoney(discountVal));
         }
         
         if ((src.equals(amountField)) || 
                 ((src.equals(qtyEdit) && (numVal == 0)) && (amountVal != 0))) {
             // This derives a unit value back from a total. A quantity of 0 gives 0 instead of
             // dividing by zero. Example: a total of 10 (100000) with a quantity of 4 (40000)
             // gives 25000, a unit of 2.5.
             numVal = (qty == 0) ? 0 : (amountVal * 10000L) / qty;
             rateField.setText(CurrencyFormat.formatMoney(numVal));
         }
         
         if ((src.equals(discountField)) || 
                 ((src.equals(qtyEdit) && (taxVal == 0)) && (discountVal != 0))) {
             taxVal = (qty == 0) ? 0 : (discountVal * 10000L) / qty;
             taxField.setText(CurrencyFormat.formatMoney(taxVal));
         } 
         
         // Editing profit keeps the cost side fixed and moves the charge: charge total = profit +
         // cost total. The unit charge is then derived from it. Any other edit recomputes profit
         // from the two totals instead.
         if (src.equals(profitEdit)) {
             amountVal = CurrencyFormat.parseMoney(amountField.getText().toString());
             discountVal = profitVal + amountVal;
             discountField.setText(CurrencyFormat.formatMoney(discountVal));
             taxVal = (qty == 0) ? 0 : (discountVal * 10000L) / qty;
             taxField.setText(CurrencyFormat.formatMoney(taxVal));
         } else {
             discountVal = CurrencyFormat.parseMoney(discountField.getText().toString());
             amountVal = CurrencyFormat.parseMoney(amountField.getText().toString());
             profitEdit.setText(CurrencyFormat.formatMoney(discountVal - amountVal));
         }

         attachWatchers();

     }

     /**
      * Each watcher must be paired with the same field it is removed from in removeWatchers.
      * Otherwise a listener is left attached twice or never removed.
      */
     private void attachWatchers() {
         rateField.addTextChangedListener(quantityWatcher);
         taxField.addTextChangedListener(taxWatcher);
         qtyEdit.addTextChangedListener(amountWatcher);
         amountField.addTextChangedListener(discountWatcher);
         discountField.addTextChangedListener(totalChargeWatcher);
         profitEdit.addTextChangedListener(profitWatcher);
     }

     private void removeWatchers() {
         rateField.removeTextChangedListener(quantityWatcher);
         taxField.removeTextChangedListener(taxWatcher);
         qtyEdit.removeTextChangedListener(amountWatcher);
         amountField.removeTextChangedListener(discountWatcher);
         discountField.removeTextChangedListener(totalChargeWatcher);
         profitEdit.removeTextChangedListener(profitWatcher);
     }

     /**
      * Stores the parsed current values as Long tags. recalculateFinance reads them when the
      * quantity is the field that changed.
      */
     private void tagFinanceValues() {
         rateField.setTag(CurrencyFormat.parseMoney(rateField.getText().toString()));
         taxField.setTag(CurrencyFormat.parseMoney(taxField.getText().toString()));
         amountField.setTag(CurrencyFormat.parseMoney(amountField.getText().toString()));
         discountField.setTag(CurrencyFormat.parseMoney(discountField.getText().toString()));
         profitEdit.setTag(CurrencyFormat.parseMoney(profitEdit.getText().toString()));
     }

	/**
	 * Returns jobId, which saveJobItem may have just assigned for a new job.
	 */
	protected Long saveIfNeeded() {
		// saves only when something has been entered
		if (hasAnyData()) {
			saveJobItem();
		} else {
		    jobItemId.longValue();
		}
		return jobId;
	}

	/**
	 * Returns true when anything worth saving is present. The checks run in order and stop at the
	 * first hit.
	 */
	private boolean hasAnyData() {

		// An existing item inside a job context always counts as data, even if every field is
		// blank.
		boolean hasData = (hasJobContext && (jobItemId > 0));
		
		if (!hasData) {
	        hasData = recorderView.isRecording() || cameraView.hasPictures() || filesView.hasFiles();
	    }
		
		if (!hasData) {
	        hasData = !TextUtils.isEmpty(descriptionEdit.getText().toString().trim());
	    }
		
	    if (!hasData) {
	        //check if who changed
	    	hasData = !TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()));
	    }
	    
	    if (!hasData) {
	    	hasData = !TextUtils.isEmpty(tagsView.getText().toString().trim());
	    }
	    
	    if (!hasData) {
	    	hasData = etbPrefsJobSectionFields.hasFieldValues(context5, detailsContainer);
	    }
	    
	    // Finance values are compared after parsing, so a field showing a formatted zero does not
	    // count as data.
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(qtyEdit.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(rateField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(amountField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(taxField.getText().toString().trim()) != 0;
	    }
	    
	    if (!hasData) {
	    	hasData = CurrencyFormat.parseMoney(discountField.getText().toString().trim()) != 0;
	    }
		
	    if (DEBUG2) Log.e("saveOrDeleteJobItem", "hasData: " + hasData + "   mJobId: " + jobId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    return hasData;
	}

	/**
	 * Writes the job, if it is new, and the item inside one transaction. It then updates the
	 * cross-references, and the schedule events when the who state changed.
	 */
	private void saveJobItem() {
		// The ids are captured before saving, so the change listener below is told only when a
		// save actually changed them.
		final long mJobIdPrev = jobId;
	    final long mJobItemIdPrev = jobItemId;

	    database.beginTransaction();
	    try {
	        Long oldItemId = 0L;
	        
	        // A new job is created before the item so the item can reference its id.
	        if (jobId == 0) {
		        if (hasJobContext) {
					JobQueries.SaveJobResult res = JobQueries.saveJob(context5, database, ownerId, 0L, newItemId);
					// When saveJob reports a change, it supplies an existing item row, which is
					// later updated instead of inserted.
					if (res.changed) {
						oldItemId = res.itemId;
					}
					jobId = res.jobId;
					newItemId = 0L;
		        } else {
					JobQueries.SaveJobResult res = JobQueries.saveJob(context5, database, ownerId, 0L, 0L);
					jobId = res.jobId;
		        }
		        
		        //save default for new jobs
		        AppUtils.setDefaultOwnerId(context5, ownerId.longValue());
		    }
	
	        if (jobId > 0) {
	            
	        	String description = descriptionEdit.getText().toString();
	        	String who = whoView.getText().toString();
				Integer whoState = (Integer) whoView.getTag(R.id.etbWho);
				int whoHasMe = (whoState == null) ? 0 : (Integer) whoView.getTag(R.id.etbWho);
	        	String tags = tagsView.getText().toString();
	        	
				boolean hasNewVoice = recorderView.isRecording();
				boolean hasNewPictures = cameraView.hasPictures() || filesView.hasFiles();
				
	        	//create values for insert or update statements
	            ContentValues values = new ContentValues();
				
	            values.put("tbjiItemType", itemType);
	            values.put("tbjiDescription", TextUtils.isEmpty(description) ? null : description);
				values.put("tbjiWho", TextUtils.isEmpty(who.trim()) ? null : who);
				values.put("tbjiWhoHasMe", whoHasMe);
				values.put("tbjiTags", TextUtils.isEmpty(tags.trim()) ? null : tags);
	            
				if (AppUtils.isExternalStorageMounted(context5, false)) {
					values.put("tbjiHasVoice", hasNewVoice ? 1 : 0);
					values.put("tbjiHasPictures", hasNewPictures ? 1 : 0);
				}
				
				String title = etbPrefsJobSectionFields.readViewValues(context5, detailsContainer, 
						"tbtJobItems", values);
				values.put("tbjiTitle", title);
	            
				if (AppUtils.canViewFinancials(context5, ownerId)) {
					values.put("tbjiUnits", CurrencyFormat.parseMoney(qtyEdit.getText().toString()));
					values.put("tbjiCostUnit", CurrencyFormat.parseMoney(rateField.getText().toString()));
					values.put("tbjiCostTotal", CurrencyFormat.parseMoney(amountField.getText().toString()));
					values.put("tbjiChargeUnit", CurrencyFormat.parseMoney(taxField.getText().toString()));
					values.put("tbjiChargeTotal", CurrencyFormat.parseMoney(discountField.getText().toString()));
	            }
				
				// A fresh random _syncValue marks the row as changed whenever the who list differs
				// from the last saved one.
				if (!TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()))) {
					//who list changed: store a new sync value
					values.put("_syncValue", String.valueOf(new Random().nextLong()));
				}
					
	            if (jobItemId == 0) {//SAVE FOR THE FIRST TIME
	            	
	                //*** INSERT RECORD AND GET ITS jobItemid VALUE ***
	                
	                values.put("tbjiJobId", jobId);
	                values.put("tbjiSeqNum", seqNum);
	                values.put("tbjiIndentation", indent);
	                
                    values.put("_syncOwnerContactId", ownerId);
                    // A preassigned id is used once and then reset, so a later insert cannot reuse
                    // it.
                    if (newItemId > 0) {
                    	values.put("_id", newItemId);
               			newItemId = 0L;
                    }

                    long newRecId = oldItemId;
                    if (newRecId == 0) {
						jobItemId = SyncDatabase.insertSynced(context5, database, "tbtJobItems", null, values);
						if (jobItemId == -1) {
							// Returning here skips setTransactionSuccessful, so endTransaction in
							// the finally block rolls the transaction back.
							return;
						}
                    } else {
                        String where = "_id = " + newRecId;
                        int rows = SyncDatabase.updateSynced(context5, database, "tbtJobItems", 
                        		values, where, null);
                        if (rows == 0) {
							return;
						}
                        jobItemId = newRecId;
                    }
                    
                    // Once a new item has an id, the media views are re-pointed at the directories
                    // keyed by that id.
                    if (cameraView != null) {
                    	cameraView.loadPictures(AbstractJobItemsActivity.PICTURES_DIR, jobItemId, this.bitmapCache, true);
            		}
                    
		            if (recorderView != null) {
		            	recorderView.setRecordingPath(VOICE_DIR, jobItemId, true);
		            }
		            
		            if (filesView != null) {
		            	filesView.bind(FILES_DIR, "tbtJobItems", jobItemId);
		            }
	                
	            } else {//UPDATING EXISTENT RECORD
	            	
                    String where = "_id = " + jobItemId.toString();
                    int rows = SyncDatabase.updateSynced(context5, database, "tbtJobItems", values, where, null);
                    if (rows == 0) {
						return;
					}
                    
                }
	            
	            refreshSyncTime();
	            
				if (hasJobContext) {
					ContentValues jvalues = new ContentValues();
					
				    jvalues.put("tbjbDescription", description);
				    jvalues.put("tbjbOwners", TextUtils.isEmpty(who.trim()) ? null : who);
				    if (AppUtils.isExternalStorageMounted(context5, false)) {
				    	jvalues.put("tbjbHasVoiceNotes", (hasNewVoice || hasNewPictures) ? 1 : 0);
				    }
				    
					if (!TextUtils.equals(currentTag, android.text.TextUtils.join(",", (List<?>) whoView.getTag()))) {
						//who list changed: store a new sync value
						jvalues.put("_syncValue", String.valueOf(new Random().nextLong()));
					}
				    etbPrefsJobSectionFields.readViewValues(context5, detailsContainer, "tbtJobs", jvalues);
					
				    String jwhere = "_id = " + jobId.toString();
					SyncDatabase.updateSynced(context5, database, "tbtJobs", jvalues, jwhere, null);
				
					// Calendar events are refreshed only when the description differs from
					// descriptionText2.
					if (!TextUtils.equals(descriptionText2, description)) {
						EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB, jobId, true);
					}
					
				} else {
					if (!TextUtils.equals(descriptionText2, description)) {
						EventSyncManager.refreshEntityEvents(context5, EventSyncManager.EntityType.JOB_ITEM, jobItemId, true);
					}
				}
				
				List<String> naValues = (List<String>) whoView.getTag();
				List<String> tagValues = (List<String>) tagsView.getTag();
				
				JobQueries.syncXrefSlaves(context5, database, naValues, "tbtJobItems", 
						jobItemId, "JobItemWho", "JobItemWho");
				
				JobQueries.syncXrefSlaves(context5, database, tagValues, "tbtJobItems", 
						jobItemId, "JobItemTags", "JobItemTags");
				
				if (hasJobContext) {
					JobQueries.syncXrefSlaves(context5, database, naValues, "tbtJobs", 
							jobId, "JobItemWho", "JobItemWho");
					
					JobQueries.syncXrefSlaves(context5, database, tagValues, "tbtJobs", 
							jobId, "JobItemTags", "JobItemTags");
				}
			    
			    //resync schedule events when the who state changed
				Integer rowItemWho = (Integer) whoView.getTag(R.id.etbJobItemWho);
				// Both states count null, 0 and 1 as the same group, so schedule events are
				// resynced only when the state crosses into or out of that group.
				boolean rowItemNa = (rowItemWho == null) 
						|| (rowItemWho == 0) 
						|| (rowItemWho == 1);
				
				Integer rowWho = (Integer) whoView.getTag(R.id.etbWho);
				boolean wasActive = (rowWho == null) 
						|| (rowWho == 0) 
						|| (rowWho == 1);
				
				if (rowItemNa != wasActive) {

                    JobQueries.syncScheduleEvents(context5, database, jobItemId, null, wasActive, ownerId);
				    
	                // This records the synced state, so the next save does not resync again.
	                whoView.setTag(R.id.etbJobItemWho, (rowWho == null) ? Integer.valueOf(0) : rowWho);
	            }
				
				// This is reached only when every step above has completed. Any exception skips
				// it, and the work is rolled back.
				database.setTransactionSuccessful();
				
				// The who baseline is updated only after a successful save, so a failed save is
				// still detected as a change the next time.
				currentTag = android.text.TextUtils.join(",", (List<?>) whoView.getTag());
				
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        invalidateOptionsMenu();
	
	        database.endTransaction();
	    }
	    
        // The band listener hears about a new item id only when showJobItemBand is set, but it
        // always hears about a new job id.
        if ((jobId != mJobIdPrev) || (showJobItemBand 
        		&& (jobItemId != mJobItemIdPrev))) {
        	if (changeListener != null) {
            	changeListener.setContext(ownerId, jobId, jobItemId, seqNum, indent);
            }
        }
	}

	/**
	 * Caches the item's last-change sync time in lastItemId. The value is 0 when no row matches.
	 */
	private void refreshSyncTime() {
		String where = "_id = " + jobItemId.toString();
		lastItemId = JobQueries.queryLong(database, "tbtJobItems", 
				"_syncTimeChanged", where, 0L);
	}
    
}
