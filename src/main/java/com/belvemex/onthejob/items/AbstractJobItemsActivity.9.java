package com.belvemex.onthejob.items;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvemex.onthejob.AppUtils;
import com.belvemex.onthejob.CurrencyFormat;
import com.belvemex.onthejob.R;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJobItemsActivity extends JobItemActivity {

    /**
     * Each media directory sits under the app data directory and ends with a slash, so a file name
     * can be appended directly. The Job header passes these with jobItemId to the isFull checks.
     */
    public final static String VOICE_DIR = AppUtils.getAppDataDirectory() + "/data/media/voice/jobitems/";
    public final static String PICTURES_DIR = AppUtils.getAppDataDirectory() + "/data/media/pictures/jobitems/";
    public final static String FILES_DIR = AppUtils.getAppDataDirectory() + "/data/files/jobitems/";

    protected ListRefresher pagerAdapter2;

    protected Map<String, com.belvemex.onthejob.items.SectionInfo> sectionConfigs;
    protected Map<String, Adapter> adapters = new HashMap<>();
    StripJobTreeAdapter changeListener = null;
    protected LayoutInflater inflater3;
    protected boolean pickMode = false;
    protected boolean hasJobContext;
    protected boolean hasSingleItemType = false;
    private boolean expandAllText = false;
    protected boolean hasEventData = false;
    protected boolean eventFilterActive = false;
    protected boolean hasOpenTasks = false;
    protected boolean autoSave = true;
    protected boolean hasNoteData = false;
    protected boolean actionNoteFilterActive = false;
    protected boolean actionNoteFilterFlag = false;
    private boolean filtersVisible = false;
    private boolean financeHintShown = false;

    // default colors, gravity and padding of a freshly inflated row
    private int text1Color;
    private int text1Gravity;
    private int text2Color;
    private int text3Color;
    private int halfText3aColor;
    private int halfText3bColor;
    private int text4Color;
    private int text5Color;
    private int rowPaddingLeft;
    private int rowPaddingRight;

    private static final Boolean DEBUG2 = false;

    /**
     * Layout state for one strip section. The header binding reads title, title2, visible,
     * collapsed, itemCount and visibleCount. title is also the key into sectionConfigs.
     */
    protected static class Section {
        String title = null;
        String subtitle = null;
        String title2 = null;

        Adapter adapter = null;
        int count;
        int position;
        int headerRes;
        int itemCount;

        boolean visible = false;
        boolean collapsed = false;
        boolean enabled = false;
        int visibleCount;
        int footerCount;
    }

    private static class CursorState {
        long date = 0;
        boolean allDay = false;
        boolean actual = false;
    }

    /**
     * View references for one row or header, created once in createRowView and kept in the view's
     * tag. itemType and expanded are written per bind, so a recycled view always takes the values
     * of its latest section.
     */
    protected static class ItemViewHolder {
        TextView largeFontText;
        TextView mediumFontText;
        TextView text1;
        TextView text2;
        TextView text2link;
        TextView text3;
        TextView smsReceivedText;
        TextView smsSentText;
        View divider1;
        ViewGroup customFieldsContainer;
        View divider2;
        ViewGroup halfText3;
        TextView halfText3a;
        TextView halfText3b;
        TextView text4;
        TextView text5;

        ViewGroup promptText1;
        TextView promptText1Title;
        TextView promptText1Text;
        TextView promptText1Text2;
        TextView promptText1Text3;
        ViewGroup promptText2;
        TextView promptText2Title;
        TextView promptText2Text;
        TextView promptText2Text2;
        TextView promptText2Text3;
        ViewGroup promptText3;
        TextView promptText3Title;
        TextView promptText3Text;
        TextView promptText3Text2;
        TextView promptText3Text3;
        ViewGroup promptText4;
        ViewGroup promptText5;
        TextView promptText5Text;

        ViewGroup cameraContainer;
        ViewGroup recorderContainer;
        ViewGroup fileContainer;
        ViewGroup customLayoutContainer;

        ImageView icon1Image;
        ImageView icon2Image;

        ViewGroup checkboxFrame;
        ImageView checkboxImage;
        CheckBox checkBox;

        View bottomSpacer;
        View divider;
        View sectionDivider;

        String itemType;
        Long itemId;
        boolean expanded = false;
    }

    /**
     * Adapter for the items strip: binds section headers and item rows.
     */
    public class ItemStripAdapter extends PinnedSectionRecyclerView.PinnedSectionAdapter<ItemStripAdapter.ItemHolder> implements com.b.a.a.a.c.d<ItemStripAdapter.ItemHolder>{

        boolean changed = false;

        public class ItemHolder extends com.b.a.a.a.e.a_2 {
            public ItemHolder(View itemView) {
                super(itemView);
            }
        }

        private int dragStartOption;
        private boolean dragging;

        /**
         * Binds a section header into a view made by createRowView. The view's tag must be an
         * ItemViewHolder, and sectionConfigs must hold an entry for section.title, because both
         * the hint text and the help key are read from it. Every visibility and image set here is
         * set again on each bind, because header views are reused across sections.
         */
        private View fillHeader(final Section section, View view) {
            if (DEBUG2) Log.e("etbItemsStrip", "getHeaderView()->section.type: " + section.title);

            boolean hasText;
            // The "Items" section shows the job tree. Only it gets the item count, the filtered
            // label, the expand-all toggle and the tree menu.
            boolean isJob = section.title.equals("Items");

            final ItemViewHolder holder2;
            String s;
            holder2 = (ItemViewHolder) view.getTag();
            holder2.itemType = section.title;
            holder2.expanded = true;

            final ViewGroup container = (ViewGroup)view.findViewById(R.id.container);
            View expandIcon = view.findViewById(R.id.expandIcon);
            ViewGroup icon1Container = (ViewGroup)view.findViewById(R.id.icon_1);
            ImageView icon1Image = (ImageView)view.findViewById(R.id.icon_1_image);
            ViewGroup icon2Container = (ViewGroup)view.findViewById(R.id.icon_2);
            ImageView icon2Image = (ImageView)view.findViewById(R.id.icon_2_image);
            ViewGroup icon3Container = (ViewGroup)view.findViewById(R.id.icon_3);
            ImageView icon3Image = (ImageView)view.findViewById(R.id.icon_3_image);

            // The holder goes on the container so the section click handler can recover the item
            // type. The three icons carry the title instead.
            container.setTag(holder2);
            container.setOnClickListener(onSectionClick);
            icon1Container.setTag(section.title);
            icon1Container.setOnClickListener(onSectionTagClick);
            icon2Container.setTag(section.title);
            icon2Container.setOnClickListener(onActionClick);
            icon3Container.setTag(section.title);
            icon3Container.setOnClickListener(onFilterClick);

            view.findViewById(R.id.spacer).setVisibility((section.visibleCount > 0) ? View.GONE : View.VISIBLE);

            // The add-hint line shows only for a section that is not visible and is either
            // collapsed, or is Finance before its hint has been shown.
            hasText = (!section.visible && (section.collapsed
                    || (section.title.equals("Finance") && !financeHintShown)));
            if (hasText) {
                com.belvemex.onthejob.items.SectionInfo sectionInfo = sectionConfigs.get(section.title);
                // An addHintRes of 0 means the section has no hint, so the hint text is cleared
                // rather than left over from an earlier bind.
                s = (sectionInfo.addHintRes == 0) ? null : (String) context5.getText(sectionInfo.addHintRes);
                TextView label2 = (TextView)view.findViewById(R.id.hintText);
                label2.setText(s);
                view.findViewById(R.id.spacer).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.spacer).setVisibility(View.GONE);
            }

            expandIcon.setVisibility(View.GONE);
            s = section.title2;
            final TextView label = (TextView)view.findViewById(R.id.titleExt);
            label.setVisibility(View.GONE);

            if (isJob && section.visible) {
                final int activeFilterCount;
                if (changeListener != null) {
                    activeFilterCount = changeListener.getJobItemCount();
                } else {
                    activeFilterCount = 0;
                }
                if (activeFilterCount != 0) {
                    // Prefixes the count to the title, e.g. 3 and "Items" give "3 Items".
                    s = activeFilterCount + " " + s;
                }
                // singular title for a single item
                if (activeFilterCount == 1) {
                    // With exactly one item the last character is dropped, e.g. "1 Items" becomes
                    // "1 Item". This relies on title2 ending in a one-letter plural.
                    s = s.substring(0, s.length() - 1);
                }

                int hiddenCount = changeListener.getFilteredCount();
                // Shows how many items the tree's filters hide, e.g. "(2 filtered)". Nothing is
                // shown at 0.
                if (hiddenCount > 0) {
                    label.setVisibility(View.VISIBLE);
                    label.setText("(" + hiddenCount + " filtered)");
                }

                if (!pickMode) {
                    if (activeFilterCount > 0) {
                        expandIcon.setVisibility(View.VISIBLE);
                    }

                    // set expander icon and listener
                    view.findViewById(R.id.imgExpanderMaximized).setVisibility(expandAllText ? View.VISIBLE : View.INVISIBLE);
                    view.findViewById(R.id.imgExpanderMinimized).setVisibility(expandAllText ? View.INVISIBLE : View.VISIBLE);
                    // In the Items section outside pick mode, this replaces the section click
                    // handler set above. A tap flips expandAllText, opens all items or none, and
                    // rebuilds the pager so the expander icons swap.
                    container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            expandAllText = !expandAllText;
                            section.visibleCount = expandAllText ? section.itemCount : 0;
                            pagerAdapter2.refresh();
                        }
                    });
                }

            }

            TextView label2 = (TextView)view.findViewById(R.id.title);
            label2.setText(s);
            // Unsaved changes take precedence: the title shows the edit accent colour whatever the
            // section type.
            final int headerColor = hasUnsavedChanges ? R.color.etbColorEditAccent :
                    isJob ? R.color.etbJobItemColor : R.color.etbColorOrange700;
            label2.setTextColor(getResources().getColor(headerColor));

            TextView label3 = (TextView)view.findViewById(R.id.subTitle);
            label3.setVisibility(View.GONE);

            // The Job header's three icons add a photo, a recording or a file. They show only
            // while there are unsaved changes and the item's store for that medium is not full.
            if (section.title.equals("Job")) {
                boolean t;

                t = etbCamera.isFull(PICTURES_DIR, jobItemId, context5);
                icon1Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon1Image.setImageResource(R.drawable.ic_camera_alt_grey600_24dp);

                t = etbRecorder.isFull(VOICE_DIR, jobItemId, context5);
                icon2Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon2Image.setImageResource(R.drawable.ic_mic_grey600_24dp);

                t = etbFiles.isFull(FILES_DIR, jobItemId, context5);
                icon3Container.setVisibility((hasUnsavedChanges && !t) ? View.VISIBLE : View.GONE);
                icon3Image.setImageResource(R.drawable.ic_attach_file_grey600_24dp);

            } else {
                // A collapsed or hidden section, and sms always, shows the add icon. Other
                // sections show the edit icon.
                boolean isEditMode = section.collapsed || !section.visible || section.title.equals("sms");
                icon1Image.setImageResource(isEditMode ? R.drawable.ic_add_circle_purple_32dp : R.drawable.ic_mode_edit_grey600_24dp);
                // The icon is hidden when picking with a single item type, when the section is
                // hidden, or outside add mode. While the tree is fully expanded it goes INVISIBLE
                // instead of GONE, so the row keeps its layout.
                icon1Container.setVisibility((pickMode && hasSingleItemType) || !section.visible || !isEditMode ?
                        View.GONE : (isJob && changeListener.isExpandedAll()) ? View.INVISIBLE : View.VISIBLE);

                // Filtering applies only to a job tree with at least one item. The same flag
                // decides whether the tree menu line is built below.
                boolean isFilter = isJob && (changeListener.getJobItemCount() > 0);
                icon2Container.setVisibility(isFilter ? View.VISIBLE : View.GONE);
                if (isFilter) {
                    icon2Image.setImageResource(filtersVisible ?
                            R.drawable.ic_filter_variant_off_grey600_24dp :
                            R.drawable.ic_filter_variant_grey600_24dp);
                }

                boolean hasFilter = (section.visible && section.title.equals("Task") && hasOpenTasks);
                hasFilter |= (section.visible && section.title.equals("ActionNote") && (hasNoteData || actionNoteFilterActive));
                hasFilter |= (section.visible && section.title.equals("Event") && hasEventData);
                // Expand-all is offered only outside pick mode and only when there are at least
                // two items, since expanding one item gains nothing.
                boolean isExpand = (section.visible && isJob && (!pickMode) && (changeListener.getJobItemCount() > 1));
                icon3Container.setVisibility((hasFilter || isExpand) ? View.VISIBLE : View.GONE);
                // The branches are tried in order, so a section with its own filter never shows
                // the expand-all image. Each filter icon shows the remove variant while its filter
                // is on.
                if (section.visible && section.title.equals("Task") && hasOpenTasks) {
                    icon3Image.setImageResource(autoSave ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (section.visible && section.title.equals("Event") && hasEventData) {
                    icon3Image.setImageResource(eventFilterActive ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (section.visible && section.title.equals("ActionNote") && (hasNoteData || actionNoteFilterActive)) {
                    icon3Image.setImageResource(actionNoteFilterFlag ? R.drawable.ic_filter_remove_grey600_24dp : R.drawable.ic_filter_grey600_24dp);
                } else if (isExpand) {
                    icon3Image.setImageResource(R.drawable.ic_arrow_all_grey600_24dp);
                    // The orange tint marks expand-all as active. It is cleared otherwise because
                    // a recycled header may still carry the tint.
                    if ((changeListener != null) && changeListener.isExpandedAll()) {
                        icon3Image.setColorFilter(
                                ContextCompat.getColor(context5, R.color.etbColorOrange),
                                PorterDuff.Mode.SRC_ATOP);
                    } else {
                        icon3Image.clearColorFilter();
                    }
                }

                final ViewGroup line2Content = (ViewGroup)view.findViewById(R.id.line2Content);
                // The header view is reused, so the old content is removed first. Otherwise the
                // tree menu and totals would be added again on every bind.
                line2Content.removeAllViews();
                if (isFilter) {
                    line2Content.setVisibility(View.VISIBLE);
                    inflater3.inflate(R.layout.etb_items_strip_items_tree_views, line2Content, true);
                    final ViewGroup menuContainer = (ViewGroup)line2Content.findViewById(R.id.menuContainer);
                    final Toolbar treeToolbar = (Toolbar)menuContainer.findViewById(R.id.treeToolbar);
                    treeToolbar.inflateMenu(R.menu.etb_items_strip_items_tree_views);
                    // move the toolbar's menu view into the container in place of the toolbar
                    ActionMenuView toolbar = (ActionMenuView) AppUtils.findViewByClass(treeToolbar, ActionMenuView.class);
                    treeToolbar.removeAllViews();
                    menuContainer.removeView(treeToolbar);
                    menuContainer.addView(toolbar);
                    menuContainer.setVisibility(filtersVisible ?  View.VISIBLE : View.GONE);
                    // The filter icon's handler finds the menu container through this tag to show
                    // or hide it.
                    icon2Container.setTag(R.id.menuContainer, menuContainer);
                    // The menu is bound to the subtitle label before label3 is reused below for
                    // the finance labels.
                    changeListener.bindMenu(toolbar, label3);
                    final int viewMode = changeListener.getViewMode();

                    // In view mode 4 a totals panel is added. It uses the Job adapter's first
                    // cursor row, and nothing is added when that adapter or cursor is missing or
                    // empty.
                    if (viewMode == 4) {
                        SimpleCursorAdapter adapter = (SimpleCursorAdapter)adapters.get("Job");
                        if (adapter != null) {
                            Cursor c = adapter.getCursor();
                            if ((c != null) && c.moveToFirst()) {
                                View financeTotals = null;
                                StripJobTreeAdapter.Totals totals = changeListener.getTotals();
                                long costTotal = c.getLong(c.getColumnIndex("tbjiCostTotal"));
                                long chargeTotal = c.getLong(c.getColumnIndex("tbjiChargeTotal"));
                                // The panel is built only when the item's own totals or the tree
                                // totals are non-zero.
                                hasText = (costTotal != 0) || (chargeTotal != 0)
                                        || (totals.cost != 0) || (totals.charge != 0);
                                if (hasText) {
                                    financeTotals = inflater3.inflate(R.layout.etb_items_strip_job_tree_item_finance, line2Content, false);
                                    financeTotals.findViewById(R.id.etbItemFinanceTotalsLabel).setVisibility(View.VISIBLE);
                                    // hide details portion
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyContainer).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyLineContainer).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceQtyTotalsContainer).setVisibility(View.GONE);

                                    financeTotals.setBackgroundColor(ContextCompat.getColor(context5, R.color.etbColorAccentLightBackground));
                                    label3  = (TextView)financeTotals.findViewById(R.id.etbItemFinanceTotalsLabel);
                                    label3.setText((hasJobContext ? "Job" : "Item") + " totals:");

                                    // Both detail blocks start hidden, so a panel only ever shows
                                    // the parts that have values.
                                    financeTotals.findViewById(R.id.etbItemFinance).setVisibility(View.GONE);
                                    if ((costTotal != 0) || (chargeTotal != 0)) {
                                        financeTotals.findViewById(R.id.etbItemFinance).setVisibility(View.VISIBLE);
                                        label3 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCost);
                                        label3.setText(CurrencyFormat.formatMoney(costTotal));
                                        label3 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCharge);
                                        label3.setText(CurrencyFormat.formatMoney(chargeTotal));
                                    }

                                    financeTotals.findViewById(R.id.etbItemFinanceLines).setVisibility(View.GONE);
                                    financeTotals.findViewById(R.id.etbItemFinanceTotals).setVisibility(View.GONE);
                                    if (totals.cost != 0 || (totals.charge != 0)) {
                                        // Without own totals only the column labels are shown.
                                        // With them a separator line goes between the item figures
                                        // and the combined figures.
                                        if ((costTotal == 0) && (chargeTotal == 0)) {
                                            financeTotals.findViewById(R.id.etbItemFinanceCostTotalLabel).setVisibility(View.VISIBLE); // show Cost
                                            financeTotals.findViewById(R.id.etbItemFinanceChargeTotalLabel).setVisibility(View.VISIBLE); // show Charge
                                        } else {
                                            financeTotals.findViewById(R.id.etbItemFinanceLines).setVisibility(View.VISIBLE); // show line breaks
                                        }
                                        financeTotals.findViewById(R.id.etbItemFinanceTotals).setVisibility(View.VISIBLE); // show filtered totals
                                        label2 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceCostTotal);
                                        // The combined figure is the item's own total plus the
                                        // tree total, e.g. a cost of 1500 and a tree cost of 250
                                        // pass 1750 to formatMoney. The same applies to charge.
                                        label2.setText(CurrencyFormat.formatMoney(costTotal + totals.cost));
                                        label2 = (TextView)financeTotals.findViewById(R.id.etbItemFinanceChargeTotal);
                                        label2.setText(CurrencyFormat.formatMoney(chargeTotal + totals.charge));
                                    }

                                    line2Content.addView(financeTotals);
                                }
                            }
                        }
                    }
                } else {
                    line2Content.setVisibility(View.GONE);
                }
            }

            // tag the help icon with this section's help page
            String helpPage = sectionConfigs.get(holder2.itemType).helpKey;
            view.findViewById(R.id.helpIconContainer).setTag((helpPage == null) ? null : "help::" + helpPage);
            AppUtils.setHelpVisible(context5, view, helpVisible);
            return view;
        }

        /**
         * Inflates a list row and stores its holder in the view tag. fillHeader reads that tag, so
         * headers must be created here too.
         */
        private View createRowView(ViewGroup parent) {
            View view = inflater3.inflate(R.layout.etb_items_strip_list_item, parent, false);
            ItemViewHolder holder = new ItemViewHolder();
            holder.largeFontText = (TextView) view.findViewById(R.id.largeFontText);
            holder.mediumFontText = (TextView) view.findViewById(R.id.mediumFontText);
            holder.text1 = (TextView) view.findViewById(R.id.text1);
            holder.text2 = (TextView) view.findViewById(R.id.text2);
            holder.text2link = (TextView) view.findViewById(R.id.text2link);
            holder.text3 = (TextView) view.findViewById(R.id.text3);
            holder.smsReceivedText = (TextView) view.findViewById(R.id.textSmsReceived);
            holder.smsSentText = (TextView) view.findViewById(R.id.textSmsSent);
            holder.divider1 = view.findViewById(R.id.divider1);
            holder.customFieldsContainer = (ViewGroup) view.findViewById(R.id.customFieldsContainer);
            holder.divider2 = view.findViewById(R.id.divider2);
            holder.halfText3 = (ViewGroup) view.findViewById(R.id.halfText3);
            holder.halfText3a = (TextView) view.findViewById(R.id.halfText3a);
            holder.halfText3b = (TextView) view.findViewById(R.id.halfText3b);
            holder.text4 = (TextView) view.findViewById(R.id.text4);
            holder.text5 = (TextView) view.findViewById(R.id.text5);
            holder.promptText1 = (ViewGroup) view.findViewById(R.id.promptText1);
            holder.promptText1Title = (TextView) view.findViewById(R.id.promptText1Title);
            holder.promptText1Text = (TextView) view.findViewById(R.id.promptText1Text);
            holder.promptText1Text2 = (TextView) view.findViewById(R.id.promptText1Text2);
            holder.promptText1Text3 = (TextView) view.findViewById(R.id.promptText1Text3);
            holder.promptText2 = (ViewGroup) view.findViewById(R.id.promptText2);
            holder.promptText2Title = (TextView) view.findViewById(R.id.promptText2Title);
            holder.promptText2Text = (TextView) view.findViewById(R.id.promptText2Text);
            holder.promptText2Text2 = (TextView) view.findViewById(R.id.promptText2Text2);
            holder.promptText2Text3 = (TextView) view.findViewById(R.id.promptText2Text3);
            holder.promptText3 = (ViewGroup) view.findViewById(R.id.promptText3);
            holder.promptText3Title = (TextView) view.findViewById(R.id.promptText3Title);
            holder.promptText3Text = (TextView) view.findViewById(R.id.promptText3Text);
            holder.promptText3Text2 = (TextView) view.findViewById(R.id.promptText3Text2);
            holder.promptText3Text3 = (TextView) view.findViewById(R.id.promptText3Text3);
            holder.promptText4 = (ViewGroup) view.findViewById(R.id.promptText4);
            holder.promptText5 = (ViewGroup) view.findViewById(R.id.promptText5);
            holder.promptText5Text = (TextView) view.findViewById(R.id.promptText5Text);
            holder.cameraContainer = (ViewGroup) view.findViewById(R.id.cameraContainer);
            holder.recorderContainer = (ViewGroup) view.findViewById(R.id.recorderContainer);
            holder.fileContainer = (ViewGroup) view.findViewById(R.id.filesContainer);
            holder.customLayoutContainer = (ViewGroup) view.findViewById(R.id.customLayoutContainer);
            holder.icon1Image = (ImageView) view.findViewById(R.id.icon_1_image);
            holder.icon2Image = (ImageView) view.findViewById(R.id.icon_2_image);
            holder.checkboxFrame = (ViewGroup) view.findViewById(R.id.checkbox_frame);
            holder.checkboxImage = (ImageView) view.findViewById(R.id.checkbox_image);
            holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox_view);
            holder.bottomSpacer = view.findViewById(R.id.bottomSpacer);
            holder.divider = view.findViewById(R.id.divider);
            holder.sectionDivider = view.findViewById(R.id.sectionDivider);
            // remember the layout defaults so rows can be restored later
            rowPaddingLeft = view.getPaddingLeft();
            rowPaddingRight = view.getPaddingRight();
            text1Color = holder.text1.getTextColors().getDefaultColor();
            text1Gravity = holder.text1.getGravity();
            text2Color = holder.text2.getTextColors().getDefaultColor();
            text3Color = holder.text3.getTextColors().getDefaultColor();
            halfText3aColor = holder.halfText3a.getTextColors().getDefaultColor();
            halfText3bColor = holder.halfText3b.getTextColors().getDefaultColor();
            text4Color = holder.text4.getTextColors().getDefaultColor();
            text5Color = holder.text5.getTextColors().getDefaultColor();
            view.setTag(holder);
            return view;
        }
    }

}
