package com.belvemex.onthejob.items;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.chat.ChatUtils;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;
import com.belvemex.onthejob.view.etbRecorder;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AbstractJobItemsActivity extends JobItemActivity {

    private final static Boolean DEBUG2 = false;
    private final static Boolean DEBUG_FLAG_D  = false;

    protected LayoutInflater inflater3;

    protected List<String> sectionNames;
    protected List<Section> sections = new ArrayList<>();
    protected int taskCount, openTaskCount, actionNoteCount, actionNoteDoneCount;

    protected TabPageIndicator tabIndicator;
    protected ViewPager pager;
    protected TabPagerAdapter pagerAdapter2;

    protected EtbChatView chatView;
    protected boolean chatReady;
    private Bundle savedState;

    private com.b.a.a.a.c.m animationAdapter;
    private RecyclerView.Adapter dragAdapter;
    StripJobTreeAdapter changeListener = null;
    protected boolean pickMode = false;

    protected boolean hasNoteData = false, hasOpenTasks = false;

    private int savedFirstVisible;

    // colors, paddings and line counts applied when a row is reset
    private int titleGravity, paddingLeft, focusIndex, bodyColor, bodyMinLines = 2, listPosition, footerTextColor;
    private int dragFrom, dragTo, dropTarget;

    private static class CursorState {
        long date = 0;
        boolean allDay = false, actual = false;
    }

    public class TabPagerAdapter extends PagerAdapter {

        SparseArray<ViewGroup> groupsByTab = new SparseArray<>();
        SparseArray<ItemStripAdapter> stripsByTab = new SparseArray<>();

        ArrayList<Integer> tabPositions = null;
        public int itemsTabIndex = -1, chatTabIndex = -1;

        public TabPagerAdapter() {
            rebuildTabs();
        }

        @Override
        public void notifyDataSetChanged() {
            rebuildTabs();
            for (int i=0; i<stripsByTab.size(); i++) {
                ItemStripAdapter adapter = stripsByTab.valueAt(i);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            super.notifyDataSetChanged();
        }

        public void refreshCurrent() {
            ItemStripAdapter adapter = getStrip(pager.getCurrentItem());
            adapter.notifyDataSetChanged();
        }

        private void rebuildTabs() {
            int chatTabPosition = -1, itemsTabPosition = -1;
            itemsTabIndex = -1;
            chatTabIndex = -1;
            tabPositions = new ArrayList<>();

            for (Section section: sections) {
                if (pickMode  &&  !"Items".equals(section.title)  ||  !showAllSections && !section.visible && !section.enabled && (hideEmptyChat || !"Chat".equals(section.title)))
                    continue;

                if ("Chat".equals(section.title))
                    chatTabPosition = section.position;
                else if ("Items".equals(section.title))
                    itemsTabPosition = section.position;

                if (! tabPositions.contains(section.position))
                    tabPositions.add(section.position);
            }

            Collections.sort(tabPositions);
            itemsTabIndex = tabPositions.indexOf(itemsTabPosition);
            chatTabIndex = tabPositions.indexOf(chatTabPosition);
            if (tabIndicator != null) {
                tabIndicator.setVisibility(tabPositions.size() > 1 ? View.VISIBLE : View.GONE);
            }
            if (DEBUG2)
                Log.e("etbItemsStrip", "PagerAdapter.setTabs(): chatTabPosition: " + chatTabIndex + "   itemsTabPosition: " + itemsTabIndex);
        }

        @Override
        public int getCount() {
            return tabPositions.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int tabNo = tabPositions.get(position);
            String title = "";
            int totalCount = 0;
            boolean foundChat = false, foundTask = false, foundActionNote = false;
            for (Section section : sections) {
                if (section.title.equals("Chat")  &&  section.position == tabNo) {
                    if (chatView == null)
                        totalCount = ChatUtils.countUnviewedForParty(context5, SchemaConstants.listKindJobItemOrdinal, jobItemId);
                    else
                        totalCount = chatView.countUnviewed(SchemaConstants.listKindJobItemOrdinal, jobItemId);
                    foundChat = true;
                } else if (section.position == tabNo  &&  section.visible) {
                    if (section.title.equals("Task")) {
                        totalCount += taskCount;
                        foundTask = true;
                    } else if (section.title.equals("ActionNote")) {
                        totalCount += actionNoteCount;
                        foundActionNote = true;
                    } else if (section.title.equals("Items"))
                        totalCount += changeListener.getAllItemCount();
                    else if (section.collapsed  && section.itemCount > 0
                            &&  !section.title.equals("sms")  &&  !section.title.equals("Event")  &&  !section.title.equals("Contact")  &&  !section.title.equals("Location")
                            ) {
                        totalCount += section.itemCount;
                    }
                }
            }
            if (totalCount > 0) {
                title += "<font color='#" + (foundChat? "FF0000" : (showAllSections? "2196F3" : "009688")) + "'> (";
                if (foundTask && hasOpenTasks)
                    title += totalCount - taskCount + openTaskCount + "/" + totalCount;
                else if (foundActionNote && hasNoteData)
                    title += totalCount - actionNoteCount + actionNoteDoneCount + "/" + totalCount;
                else
                    title += totalCount;
                title += ")</font>";
            }
            return Html.fromHtml(sectionNames.get(tabNo).toUpperCase(Locale.ENGLISH) + title);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (DEBUG_FLAG_D)
                Log.e("PagerAdapter", "instantiateItem: " + position);

            int tabNo = tabPositions.get(position);
            ViewGroup tabView;
            if (DEBUG2)
                Log.e("etbItemsStrip", "PagerAdapter.instantiateItem(): position: " + position + "   chatTabPosition: " + chatTabIndex + "   itemsTabPosition: " + itemsTabIndex);
            if (position == chatTabIndex) {
                boolean restore = chatView == null  &&  !skipRestore  &&  savedState != null;
                chatReady = false;
                if (chatView == null) {
                    chatView = new EtbChatView(context5);
                    tabView = chatView;
                    tabView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    chatView.setChatActionsListener(new EtbChatView.ChatActionsListener() {
                        @Override
                        public void onChatUpdated() {
                            tabIndicator.a();
                        }
                    });
                } else
                    tabView = chatView;
                chatView.setEditable(editable);
                chatView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatView.showConversation(SchemaConstants.ListKind.JOB_ITEM, jobItemId, -1, null);
                        if (restore)
                            chatView.restoreInstanceState(savedState);
                        chatReady = true;
                    }
                }, 50 /* ms */);
                tabView.setTag(R.id.pager_tab_id, tabNo);
                groupsByTab.put(tabNo, tabView);
            } else {
                RecyclerView recyclerView;
                tabView = (ViewGroup) inflater3.inflate(R.layout.etb_items_strip_tab, container, false);
                tabView.setTag(R.id.pager_tab_id, tabNo);
                groupsByTab.put(tabNo, tabView);
                recyclerView = (RecyclerView) tabView.findViewById(R.id.stripList);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new LinearLayoutManager(context5));
                recyclerView.setVerticalScrollBarEnabled(false);
                ItemStripAdapter adapter = new ItemStripAdapter(position, tabPositions.get(position));
                stripsByTab.put(tabNo, adapter);
                if (position != itemsTabIndex)
                    recyclerView.setAdapter(adapter);
                else {
                    // the items tab supports drag & drop
                    animationAdapter = new com.b.a.a.a.c.m();
                    animationAdapter.b(false);
                    animationAdapter.c(true);
                    animationAdapter.a(true);
                    animationAdapter.a(0.65f);
                    animationAdapter.e(true);
                    animationAdapter.a((NinePatchDrawable) ContextCompat.getDrawable(context5, R.drawable.drag_bg_normal));
                    animationAdapter.a(recyclerView);
                    animationAdapter.d(true);

                    dragAdapter = animationAdapter.a(adapter);
                    recyclerView.setAdapter(dragAdapter);

                    com.b.a.a.a.b.b_2 anim = new com.b.a.a.a.b.b_2();
                    anim.setRemoveDuration(120);
                    anim.setAddDuration(120);
                    anim.setChangeDuration(120);
                    anim.setMoveDuration(120);
                    recyclerView.setItemAnimator(anim);
                }
            }
            container.addView(tabView);
            return tabView;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object vView) {
            int tabNo = (Integer) ((View)vView).getTag(R.id.pager_tab_id);
            groupsByTab.remove(tabNo);
            stripsByTab.remove(tabNo);
            ((ViewPager) collection).removeView((ViewGroup) vView);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == (ViewGroup) arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            int tabNo = (Integer) ((View)object).getTag(R.id.pager_tab_id);
            int n = tabPositions.indexOf(tabNo);
            return n < 0? POSITION_NONE : n;
        }

        public RecyclerView getStripList(int position) {
            int tabId = tabPositions.get(position);
            ViewGroup tabView = groupsByTab.get(tabId);
            if (tabView == null)
                return null;
            return (RecyclerView) tabView.findViewById(R.id.stripList);
        }

        public RecyclerView getStripList(String sectionTitle) {
            int position = tabIndexOf(sectionTitle);
            if (position < 0)
                return null;
            return getStripList(position);
        }

        public ItemStripAdapter getStrip(int position) {
            int tabNo = tabPositions.get(position);
            return stripsByTab.get(tabNo);
        }

        public int tabIndexOf(String sectionTitle) {
            int i = indexOfSection(sectionTitle);
            if (i < 0)
                return -1;
            Section section = sections.get(i);
            if (section == null)
                return -1;
            return tabPositions.indexOf(section.position);
        }

        public boolean selectTab(String sectionTitle) {
            return selectTab(sectionTitle, false);
        }

        public boolean selectTab(String sectionTitle, boolean multi) {
            boolean found = false;
            int currentTabIndex = tabIndexOf(sectionTitle);
            if (currentTabIndex >= 0) {
                if (pager.getCurrentItem() != currentTabIndex) {
                    if (multi)
                        pager.setCurrentItem(currentTabIndex, false);
                    else
                        pager.setCurrentItem(currentTabIndex);
                }
                ItemStripAdapter stripAdapter = pagerAdapter2.getStrip(currentTabIndex);
                int sectionPosition = stripAdapter.getPositionForSection(sectionTitle);
                if (sectionPosition >= 0) {
                    found = true;
                    int headerPosition = stripAdapter.getSectionHeaderPosition(sectionTitle);
                    RecyclerView stripList = pagerAdapter2.getStripList(currentTabIndex);
                    if (stripList != null) {
                        if (headerPosition >= 0  &&  ! isPositionVisible(stripList, headerPosition)) {
                            stripList.smoothScrollToPosition(headerPosition);
                        }
                        if (!isPositionVisible(stripList, sectionPosition))
                            stripList.smoothScrollToPosition(sectionPosition);
                    }
                }
            }
            return found;
        }

    }
 
	protected static class ItemViewHolder {
		String itemType;
		Long itemId;
		TextView label1, label2, label3, label4, label5, label6, label7, label8;
		TextView priorityView, countView, costView, amountView;
		TextView noteText, amountText, addressText, dateView, badgeView, amountView2, timeView, statusView, titleView, subtitleView, descriptionView, detailView, footerText;
        View headerView, divider2, topDivider, bottomDivider, footerView;
        ViewGroup bodyGroup, buttonGroup, extraGroup, attachmentContainer, detailsContainer, chargeRow, alarmContainer, cameraContainer, recorderContainer, fileContainer, actionsContainer, sectionHeader;
        ImageView leftIcon, rightIcon, actionIcon;
        CheckBox checkBox;
        boolean expanded = false;
	}

    public class ItemStripAdapter extends PinnedSectionRecyclerView.PinnedSectionAdapter<ItemStripAdapter.ItemHolder>
            implements com.b.a.a.a.c.d<ItemStripAdapter.ItemHolder>
    {

        boolean changed = false;
        private boolean dragging;
        private int dragStartOption;

        private View resetRow(Section section, View view) {
            ItemViewHolder holder = (ItemViewHolder) view.getTag();
            holder.label1.setVisibility(View.GONE);
            holder.label2.setVisibility(View.GONE);
            holder.label3.setVisibility(View.GONE);
            holder.label3.setGravity(titleGravity);
            holder.label4.setVisibility(View.GONE);
            holder.label5.setVisibility(View.GONE);
            holder.label8.setVisibility(View.GONE);
            holder.label6.setVisibility(View.GONE);
            holder.label7.setVisibility(View.GONE);
            holder.headerView.setVisibility(View.GONE);
            if (section == null  ||  ! "Items".equals(section.title))
                holder.bodyGroup.removeAllViews();
            holder.bodyGroup.setVisibility(View.GONE);
            holder.divider2.setVisibility(View.GONE);
            holder.buttonGroup.setVisibility(View.GONE);
            holder.costView.setVisibility(View.GONE);
            holder.amountView.setVisibility(View.GONE);
            holder.extraGroup.setVisibility(View.GONE);
            holder.attachmentContainer.setVisibility(View.GONE);
            holder.detailsContainer.setVisibility(View.GONE);
            holder.chargeRow.setVisibility(View.GONE);
            holder.alarmContainer.setVisibility(View.GONE);
            holder.cameraContainer.setVisibility(View.GONE);
            holder.recorderContainer.setVisibility(View.GONE);
            holder.fileContainer.setVisibility(View.GONE);
            holder.actionsContainer.setVisibility(View.GONE);
            holder.leftIcon.setVisibility(View.GONE);
            holder.rightIcon.setVisibility(View.GONE);
            holder.sectionHeader.setVisibility(View.GONE);
            holder.actionIcon.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.topDivider.setVisibility(View.VISIBLE);
            holder.cameraContainer.removeAllViews();
            if (holder.recorderContainer.getChildCount() > 0) {
                etbRecorder recorder = (etbRecorder) holder.recorderContainer.getChildAt(0);
                recorder.release();
                holder.recorderContainer.removeAllViews();
            }
            holder.fileContainer.removeAllViews();
            holder.actionsContainer.removeAllViews();
            view.setPadding(paddingLeft, view.getPaddingTop(), focusIndex, view.getPaddingBottom());
            holder.label3.setTextColor(savedFirstVisible);
            int maxLines = maxTextLines();
            holder.label4.setPaintFlags(holder.label4.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label4.setTextColor(bodyColor);
            holder.label4.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.label4.setMinLines(bodyMinLines);
            holder.label4.setMaxLines(maxLines);
            holder.label5.setPaintFlags(holder.label5.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label5.setTextColor(bodyColor);
            holder.label5.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.label5.setMinLines(bodyMinLines);
            holder.label5.setMaxLines(maxLines);
            holder.label8.setPaintFlags(holder.label8.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.label8.setTextColor(dragFrom);
            holder.label8.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.costView.setPaintFlags(holder.costView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.costView.setTextColor(listPosition);
            holder.costView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.costView.setMaxLines(maxLines);
            holder.amountView.setPaintFlags(holder.amountView.getPaintFlags() & ~ Paint.STRIKE_THRU_TEXT_FLAG);
            holder.amountView.setTextColor(footerTextColor);
            holder.amountView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.amountView.setMaxLines(maxLines);
            holder.priorityView.setTextColor(dragTo);
            holder.countView.setTextColor(dropTarget);
            return view;
        }

        @Override
        public boolean a(ItemHolder holder, int adapterPosition, int touchX, int touchY, int option) {
            if (DEBUG2)
                Log.e("etbItemsStrip", "onCheckCanStartDrag(): position: " + adapterPosition + "   holder: " + holder + "   dragStartOption: " + option);
            int type = getItemViewType(adapterPosition);
            if (type < 2 || type > 6)
                return false;
            boolean result = false;
            // 0: single item drag, 2: drag started from one of the handles, 3: group drag
            switch (option) {
                case 0:
                    changed = false;
                    result = true;
                    break;
                case 3:
                    changed = true;
                    result = true;
                    break;
                case 2:

                    View itemView = holder.itemView;

                    changed = false;
                    if (isPointInside(itemView, itemView.findViewById(R.id.singleDragHandle), touchX, touchY)) {
                        result = true;
                    } else if (isPointInside(itemView, itemView.findViewById(R.id.groupDragHandle), touchX, touchY)) {
                        changed = true;
                        result = true;
                    }
                    break;
            }
            return result;
        }

        private boolean isPointInside(View itemView, View dragHandleView, int x, int y) {
            int w = dragHandleView.getWidth();
            int h = dragHandleView.getHeight();
            int vx = dragHandleView.getLeft() + (int)(itemView.getTranslationX() + 0.5f);
            int vy = dragHandleView.getTop() + (int)(itemView.getTranslationY() + 0.5f);
            for (View p = (View)dragHandleView.getParent(); p != null && p != itemView; p = (View)p.getParent()) {
                vx += p.getLeft();
                vy += p.getTop();
            }
            return x >= vx && x < vx + w && y >= vy && y < vy + h;
        }

        @Override
        public com.b.a.a.a.c.j a(ItemHolder holder, int adapterPosition) {
            if (holder == null) {
                int bg = changeListener.isGroupDrag(getSectionRow(adapterPosition), changed) ? R.drawable.drag_bg_group : R.drawable.drag_bg_normal;
                animationAdapter.a((NinePatchDrawable) ContextCompat.getDrawable(context5, bg));
            }
            return null;
        }

        @Override
        public com.b.a.a.a.c.k b(ItemHolder holder, int adapterPosition) {
            int type = getItemViewType(adapterPosition);
            if (type < 2 || type > 6)
                return null;
            int sectionPosition = getSectionRow(adapterPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onGetItemIndentInfo(): position: " + adapterPosition + "   sectionPosition: " + sectionPosition);
            return changeListener.getItemIndentInfo(sectionPosition);
        }

        @Override
        public void a(int adapterPosition, int newIndent) {
            int sectionPosition = getSectionRow(adapterPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onIndentItem(): sectionPosition: " + sectionPosition + "   newIndent: " + newIndent);
            changeListener.indentItem(sectionPosition, newIndent);
        }

        @Override
        public void b(int adapterPosition) {
        }

        @Override
        public void b(int draggingPosition, int dropPosition) {
            int fromRow = getSectionRow(draggingPosition);
            int toRow = getSectionRow(dropPosition);
            if (DEBUG2)
                Log.e("etbItemsStrip", "onItemMove(): fromPosition: " + fromRow + "   toPosition: " + toRow);
            changeListener.moveItem(fromRow, toRow);
        }

        @Override
        public boolean c(int draggingPosition, int dropPosition) {
            if (DEBUG2)
                Log.e("etbItemsStrip", "onCheckCanDrop(): draggingPosition: " + draggingPosition + "   dropPosition: " + dropPosition);
            return getItemViewType(draggingPosition) == getItemViewType(dropPosition);
        }

        @Override
        public void a(int fromPosition, int toPosition, boolean result) {
            changeListener.onMoveFinished(fromPosition, toPosition, result);
        }

        public class ItemHolder extends com.b.a.a.a.e.a_2 {

            public ItemHolder(View itemView2) {
                super(itemView2);
            }

        }

    }

    protected static class Section {
        int count, position, visibleCount, itemCount, badgeCount, footerCount;
        String title = null, subtitle = null, title2 = null;
        Adapter adapter = null;
		boolean visible = false, collapsed = false, enabled = false;
    }


}
