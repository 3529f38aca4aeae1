package com.belvemex.onthejob.items;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;

import java.util.ArrayList;
import java.util.List;

// This file holds part of the AbstractJobItemsActivity class: the tab strip adapter that
// lays out sections, rows and the editable details, job and finance views.
public abstract class AbstractJobItemsActivity extends JobItemActivity  {

	private static final Boolean DEBUG2 = false;
	private static final Boolean DEBUG_FLAG_D = false;

	protected TabPagerAdapter pagerAdapter2;
	protected int itemType;
	protected LayoutInflater inflater3;
	protected List<Section> sections = new ArrayList<>();
	protected boolean pickMode = false;
	protected boolean financeHintShown = false;
	private boolean editHeaderShown = false;
	ViewGroup editHeaderView = null;
	ViewGroup manageView = null;
	ViewGroup jobView = null;
	ViewGroup financeView = null;
	private boolean financeRowShown = false;

	protected static class ItemViewHolder {
		TextView row3Value;
		TextView row3Note;
		TextView row3Extra;
		ViewGroup row4Group;
		TextView row4Label;
		TextView row4Value;
		TextView row4Note;
		TextView row4Extra;
		ViewGroup headerView;
		ViewGroup chargeRow;
		TextView badgeView;
		ViewGroup buttonGroup;
		ViewGroup attachmentContainer;
		ViewGroup footerGroup;
		ViewGroup extraGroup;
		ImageView iconView;
		ImageView statusIcon;
		ViewGroup actionGroup;
		ImageView actionIcon;
		CheckBox checkBox;
		View headerDivider;
		View headerDivider2;
		View headerDivider3;
		String itemType;
		Long itemId;
		TextView titleText;
		TextView subtitleText;
		TextView descriptionText;
		TextView dateText;
		TextView timeText;
		TextView statusText;
		TextView amountView;
		TextView countView;
		View topDivider;
		ViewGroup bodyGroup;
		View bottomDivider;
		ViewGroup row1Group;
		TextView row1Label;
		TextView row1Value;
		TextView row1Note;
		TextView row1Extra;
		ViewGroup row2Group;
		TextView row2Label;
		TextView row2Value;
		TextView row2Note;
		TextView row2Extra;
		ViewGroup row3Group;
		TextView row3Label;
		boolean expanded = false;	
	}	
	


	public class ItemStripAdapter extends PinnedSectionRecyclerView.PinnedSectionAdapter<ItemStripAdapter.ItemHolder>  implements com.b.a.a.a.c.d<ItemStripAdapter.ItemHolder> 
	{
        boolean dragActive = false;

        public class ItemHolder extends com.b.a.a.a.e.a_2 {

            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        // true when the first row shows the job item type
        private boolean dragging;
        private int dragStartOption;

        public ItemStripAdapter(int leader, int dragStartPosition) {
            super();
            // Stable ids rely on getItemId giving each position a distinct value.
            setHasStableIds(true);
            // The item type row appears only on the tab at leader 0 and only when showJobItemBand
            // is set.
            dragging = showJobItemBand && leader == 0;
            dragStartOption = dragStartPosition;
        }

        public ItemHolder createItemHolder(ViewGroup parent, int viewType) {
			if (DEBUG2) {
				Log.e("etbItemsStrip", "onCreateViewHolder(): tabPos: " + dragStartOption + "   viewType: " + viewType + "   parent: " + parent);
			}
			View view = inflateView(parent, viewType);
			ItemHolder vh = new ItemHolder(view);
			return vh;
		}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int tabPos) {
            if (DEBUG2) {
                Log.e("etbItemsStrip", "onBindViewHolder(): tabPos: " + dragStartOption + "   position: " + tabPos + "   holder: " + holder);
            }
            bindView2(holder.itemView, tabPos);
        }

		/**
		 * Walks the same layout as getItemViewType: optional item type row first, then each
		 * section's header and rows, then the bottom row when not in pick mode. Returns 0 only for
		 * the headers of the "Items", "Note" and "Task" sections; other headers and the bottom row
		 * give 1, and plain rows 2.
		 */
		@Override
		public int getHeaderType(int partition) {
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
            if (dragging && partition == 0) {
                return 2;
            } else if (!pickMode && (partition == lastPartition)) {
                return 1;
            }
            // Shifts past the leading item type row so section positions start at 0.
            if (dragging) partition--;
            for (Section section : sections) {
                int count = getSectionRowCount(section);
                if (count == 0) continue;
				if (partition == 0) {
    				if ("Items".equals(section.title) || "Note".equals(section.title) || "Task".equals(section.title)) {
                        return 0;
                    }
                    return 1;
				}
				if (partition < count  ) { 
					return 2;
				}
				partition -= count;            
            }
            return 2;
		}

        /**
         * The item type row counts as 1 when dragging is set, and a bottom row is added outside
         * pick mode.
         */
        @Override 
        public int getItemCount() {
            int count = dragging ? 1 : 0;
            for (Section section :sections) {
                 count += getSectionRowCount(section);
            }
            if (!pickMode)
                count++;
            return count;
        }
		
		// 0: header, 1: row, 2: item type row, 8: bottom, 9/10/11: editable details/job/finance
		@Override
		public int getItemViewType(int partition) {
            int partitionCount = getItemCount();
            int lastPartition = partitionCount - 1;
            // The last position is the bottom row unless in pick mode, where there is no bottom
            // row.
            if (pickMode || partition != lastPartition) {
                if (dragging && partition == 0) return 2;
                if (dragging) partition--;
                for (Section section : sections) {
                    int count = getSectionRowCount(section);
                    if (count == 0)
                        continue;
                    if (partition == 0) {
                        return 0;
                    }
                    if (partition < count) {
                        if ("Items".equals(section.title)) {
                            // Rows of "Items" take their type from the section adapter, which the
                            // header offset of 1 puts at partition - 1.
                            return section.adapter.getItemViewType(partition - 1);
                        } else if (addingItem && "Manage".equals(section.title)) {
                            return 9;
                        } else if (addingItem && "Job".equals(section.title)) {
                            return 10;
                        } else if (addingItem && "Finance".equals(section.title)) {
                            return 11;
                        }
                        return 1;
                    }
                    partition -= count;
                }
                // Positions past every section fall back to the bottom row type.
                return 8;
            }
      	    return 8;
		}
		
		@Override
		public long getItemId(int partition) {
            // Reserved section values past the end of tabNames: size + 8 marks the bottom row and
            // size + 2 the item type row, so neither can clash with a real tab index.
            long sectionId = SchemaConstants.tabNames.size() + 8;
            long childId = 0;
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
            if (!pickMode && partition == lastPartition) {
                sectionId = SchemaConstants.tabNames.size() + 8;
            } else if (dragging && partition == 0) {
                sectionId = SchemaConstants.tabNames.size() + 2;
			} else {
                if (dragging)
                    partition--;
                for (Section section: sections) {
                    int count = getSectionRowCount(section);
                    if (count == 0) continue;
                    if (partition < count) {
				        // indexOf returns -1 when the title is not in tabNames, and -1 shifted
				        // left 56 sets the top byte to all ones.
				        sectionId = SchemaConstants.tabNames.indexOf(section.title);
                        // Position 0 within a section is its header, so it keeps child id 0 and
                        // rows map to adapter position partition - 1.
                        if (partition > 0) {
                            childId = section.adapter.getItemId(partition-1);
                        }
                        break;
                    }
                    partition -= count;
                }
            }
            // section index in the top byte, row id in the rest
            long id = (sectionId << 56) + childId;
    	    return id;
		}
		
		/**
		 * Types 1 and 3 to 6 share the row layout; 9, 10 and 11 share one empty container that
		 * bindView2 later fills. Any other type throws.
		 */
		public View inflateView(ViewGroup parent, int viewType) {
			View view;
			switch (viewType) {
			case 0:
				view =  createHeaderView(parent);
				break;
			case 1:
			case 3:
            case 4:
            case 5:
            case 6:
				view =  createRowView(parent);
				break;
			case 2:
				view =  createJobItemView(parent);
				break;
			case 8:
				view =  createBottomView(parent);
				break;
			case 9:
                view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			case 10: 
				view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			case 11:
				view = inflater3.inflate(R.layout.etb_items_strip_list_editable_container, parent, false);
				break;
			default:
				throw new IllegalArgumentException("Invalid view type: " + viewType);
			}
            // The type is stored on the view so the debug log in bindView2 can name it.
            view.setTag(R.id.view_type, viewType);
			return view;
		}

		public View bindView2(View view, int partition) {
			long t0 = DEBUG_FLAG_D ? System.currentTimeMillis() : 0;
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
			Section foundSection = null;
			int sectionPos = -1;
			// The edit header is inflated once and kept for the later binds while adding.
			if (addingItem && !editHeaderShown) {
				if (editHeaderView == null) {
					editHeaderView = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_editable_container,(ViewGroup)view.getParent(),false);
                }
                restoreViewState((ViewGroup) null);
			}
			// The bottom row needs no binding beyond its layout.
			if (!pickMode && (partition == lastPartition)) {
			} else if (dragging && partition == 0) {
				view = bindTitleView(view);
			} else {
				int size;
                int pParttion = dragging ? partition-1 : partition;
                for (Section section : sections) {
                    size = getSectionRowCount(section);
                    if (size == 0)
                        continue;
					if (pParttion == 0) {
						fillHeader(section, view);
						foundSection = section;
						break;
					} else {
						if (pParttion < size) {
							// Row position within the section, after the header row.
							sectionPos = pParttion - 1;
							if (addingItem && "Manage".equals(section.title)) {
								ViewGroup group = (ViewGroup)view;
						    	// Clears the container and detaches the shared view from any
						    	// earlier parent first, since a view can have only one parent and
						    	// addView throws otherwise.
						    	group.removeAllViews();
						    	if (manageView.getParent() != null)
						    		((ViewGroup)manageView.getParent()).removeView(manageView);
						    	group.addView(manageView);

							} else if (addingItem && "Job".equals(section.title)) {
								ViewGroup group = (ViewGroup)view;
						    	group.removeAllViews();
						    	if (jobView.getParent() != null)
						    		((ViewGroup)jobView.getParent()).removeView(jobView);
						    	group.addView(jobView);
							} else if (addingItem && "Finance".equals(section.title)) {
								ViewGroup group = (ViewGroup)view;
						    	group.removeAllViews();
						    	if (financeView.getParent() != null)
						    		((ViewGroup)financeView.getParent()).removeView(financeView);
						    	group.addView(financeView);
							} else {
								resetRow(section, view);
							}
							if (DEBUG2) Log.e("etbItemsStrip", "StripAdapter-->getView()  Section: " + section.title2 + "   size: " + size);
							// The section adapter binds the row content and may return a different
							// view, which is what this method returns.
							view = section.adapter.getView(sectionPos, view, null);
							foundSection = section;
							break;
						} else {
							pParttion -= size;
						}
					}
				}
			}
			if (DEBUG_FLAG_D) {
				 long t1 = System.currentTimeMillis();
	                String itemType = "UNKNOWN";
	                if (view != null && (view.getTag(R.id.view_type) != null))
	                    switch ((Integer) view.getTag(R.id.view_type)) {
	                        case 0:
	                            itemType = "TYPE_UNPINNED_HEADER";
	                            break;
	                        case 1:
	                            itemType = "TYPE_ROW";
	                            break;
	                        case 3:
	                            itemType = "TYPE_ROW_ITEM_BASE";
	                            break;
	                        case 4:
	                            itemType = "TYPE_ROW_ITEM_FINANCE";
	                            break;
                            case 5:
                                itemType = "TYPE_ROW_ITEM_SCHEDULE";
                                break;
                            case 6:
                                itemType = "TYPE_ROW_ITEM_TASK";
                                break;
	                        case 2:
	                            itemType = "TYPE_ROW_ITEM_TYPE";
	                            break;
	                        case 8:
	                            itemType = "TYPE_BOTTOM";
	                            break;
	                        case 7:
	                            itemType = "TYPE_MORE";
	                            break;
	                        case 9:
	                        	itemType = "TYPE_EDIT_DETAILS";
	                            break;
	                        case 10:
	                        	itemType = "TYPE_EDIT_WHAT";
	                            break;
	                        case 11:
	                        	itemType = "TYPE_EDIT_FINANCE";
	                            break;
	                    }
	                Log.e("etbItemsStrip", "StripAdapter-->getView():   Tab: " + pagerAdapter2.getPageTitle(pagerAdapter2.tabPositions.indexOf(dragStartOption)) + (foundSection == null ? "" : "   Section: " + foundSection.title2) + "   Position: " + partition + (sectionPos < 0 ? "" : "   Section position: " + sectionPos) + "   View type: " + itemType + "   *** Duration: " + (t1 - t0) + " ***");	
			}
			return view;
		}

        /**
         * Gives the row index within its section for an adapter position, or -1 for the bottom
         * row, the item type row and section headers.
         */
        public int getSectionRow(int partition) {
            int partitionCount = getItemCount();
            int lastPartition = partitionCount-1;
			int sectionPos = -1;
			if (!pickMode && (partition == lastPartition)) {
				sectionPos = -1;
			} else if (dragging && partition == 0) {
				sectionPos = -1;
			} else {
				int size;
                int pParttion = dragging ? partition-1 : partition;
                for (Section section : sections) {
                    size = getSectionRowCount(section);
                    if (size == 0)
                        continue;
					if (pParttion == 0) {
						break;
					} else {
						if (pParttion < size) {
							sectionPos = pParttion - 1;							
							break;
						} else {
							pParttion -= size;
						}
					}
				}
			}
			return sectionPos;
		}

		/**
		 * Rows this section takes in the strip: its header plus visible rows plus optional hint
		 * and finance rows. Only sections on this adapter's tab and without a subtitle count; in
		 * pick mode only the "Items" section does.
		 */
		private int getSectionRowCount(Section section) {
			if (section.position != dragStartOption) return 0;
			if (section.subtitle != null) return 0;
			if (pickMode) {
				if (! "Items".equals(section.title) ) return 0;
			}
			int count = section.visibleCount;
			// The header row shows when adding an item or when the section is visible or enabled.
			count += (addingItem || section.visible || section.enabled) ? 1 : 0;
			count += financeHintShown && !section.collapsed ? 1 : 0;
			// While adding, the Finance section drops one row unless the finance row is shown or
			// the section is visible. Example: visibleCount 1, adding, neither flag set gives 1 +
			// 1 - 1 = 1.
			count -= (addingItem &&"Finance".equals(section.title) && !(financeRowShown || section.visible)) ? 1 : 0;
			return count;
		}
		
		/**
		 * Linear search over all positions, so it costs one getItemId call per row; returns -1
		 * when no position has the id.
		 */
		public int getPositionForId(long id) {
			int partitionCount = getItemCount();
			for (int i=0; i<partitionCount; i++) {
				if (getItemId(i) == id) {
					return i;
				}
			}
			return -1;
		}
		
		/**
		 * Returns the header position of the first section with that title, counting past the item
		 * type row. Sections that take no rows add 0, so an empty section returns the position of
		 * whatever comes next.
		 */
		public int getPositionForSection(String title) {
            int partition = dragging ? 1 : 0;
			for (Section section :sections) {
				if (section.title.equals(title)) {
					return partition;
				} else {
					partition += getSectionRowCount(section);
				}
			}
			return -1;
		}
	
		/**
		 * Returns the position of the section's first row after its header, or -1 when the section
		 * takes no rows or is absent.
		 */
		public int getSectionHeaderPosition(String title) {
            int partition = dragging ? 1 : 0;
            for (Section section : sections) {
                if (section.title.equals(title)) {
                    if (getSectionRowCount(section) > 0) {
                        return partition + 1;
                    } else {
                        return -1;
                    }
                } else {
                    partition += getSectionRowCount(section);
                }
            }
            return -1;
		}
		
		
		/**
		 * Builds the item type row on top of a plain row, adds the job item type layout into its
		 * body, and runs onSetupHook on tap.
		 */
		private View createJobItemView(ViewGroup parent) {
			View view = createRowView(parent);
			resetRow(null, view);
		    final ItemViewHolder holder = (ItemViewHolder)view.getTag();
		    ViewGroup jobGroup = (ViewGroup)inflater3.inflate(R.layout.etb_items_strip_list_item_job_item_type,holder.bodyGroup,false);
		    holder.bodyGroup.setVisibility(View.VISIBLE);
		    holder.bodyGroup.addView(jobGroup);
		    view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onSetupHook();		
				}
			});
		    return view;
		}
        	
    	private View bindTitleView(View view) {
			// Relies on createJobItemView having put the job layout as the first child of
			// bodyGroup.
			ViewGroup jobGroup = (ViewGroup)((ItemViewHolder)view.getTag()).bodyGroup.getChildAt(0);		    
			TextView titleText = (TextView)jobGroup.findViewById(R.id.text);
			TextView titleTextEdit = (TextView) jobGroup.findViewById(R.id.textEditMode);
            String itemName = AppUtils.getTypeName(itemType);
			// While adding, the editable text shows the type name and the plain text hides;
			// otherwise the reverse.
			if (addingItem) {
				titleText.setVisibility(View.GONE);
				titleTextEdit.setVisibility(View.VISIBLE);
				titleTextEdit.setText(itemName);
			} else {
				titleText.setVisibility(View.VISIBLE);
                titleTextEdit.setVisibility(View.GONE);
				titleText.setText(itemName);
			}
    		return view;
		} 
    	private View createBottomView(ViewGroup parent) {
    		return inflater3.inflate(R.layout.etb_items_strip_list_bottom, parent, false);
    	}
    	
	    private View createHeaderView(ViewGroup parent) {
	        View view = inflater3.inflate(R.layout.etb_items_strip_list_header, parent, false);
	        // Headers carry an empty holder so code reading getTag() finds an ItemViewHolder.
	        view.setTag(new ItemViewHolder());
	        return view;
	    }

	}
	
	protected static class Section {
		int count;
		int position;
		int headerRes;
		int itemCount;
		int visibleCount;
		int footerCount;
		String title = null;
		String subtitle = null;
		String title2 = null;
		Adapter adapter = null;
		boolean visible = false;
		boolean collapsed = false;
		boolean enabled = false;
    }
}
