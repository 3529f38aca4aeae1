/*
 * Collects MenuItem2 entries in a list that MenuAdapter renders, with kind 0 entries drawn as
 * disabled dividers. createDialog builds an AlertDialog that uses the adapter as single-choice
 * items and this object as click and dismiss listener. It also inflates one of two custom title
 * layouts into titleView. onClick passes the clicked item's kind and the stored ids to whichever
 * listener was given. onDismiss saves a company selection from the custom view, then reports
 * whether the dialog was cancelled.
 */
package com.belvemex.onthejob;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvemex.onthejob.view.EtbSelectCompanyView;

import java.util.ArrayList;

/**
 * One-shot list dialog: add items, set ids and title, then call show; clicks report the item kind
 * with the three ids and action data.
 */
public class ContextMenu2 implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
	private static final Boolean debugLogging = false;
	/**
	 * The three long arguments receive firstId, secondId and thirdId in that order, and action
	 * receives the clicked item's kind.
	 */
	public interface ActionListener {
		void onItemSelected(Context context, int action, long rowId, long jobItemId, long jobId, String actionData);
	}

	/**
	 * Same arguments plus the clicked item's tag; it is called only when no ActionListener is set.
	 */
	public interface ItemActionListener {
		void onItemSelectedWithData(Context context, int action, long rowId, long jobItemId, long jobId, String actionData, Object tag);
	}

	/**
	 * Receives true when the dialog was cancelled rather than closed by a click or by dismiss.
	 */
	public interface CancelCallback {
		void onDismissed(Boolean wasCancelled);
	}

	/**
	 * An inner class, because its constructor reads the outer resources and context; init must
	 * therefore have run, which every constructor ensures.
	 */
	public class MenuItem2 {
		public int kind = 0, groupId = 0;
		public CharSequence title = null, subtitle = null;
		public Drawable icon = null;
		public boolean dismissOnClick = true;
		public Object tag = null;
		public String helpKey = null;
		/**
		 * An iconResId of -1 means no icon, and an iconColorResId of -1 means no tint; the tint is
		 * applied only when an icon was loaded.
		 */
		public MenuItem2(int kind, int groupId, CharSequence title, CharSequence subtitle, int iconResId, int iconColorResId, boolean dismissOnClick, Object tag, String helpKey) {
			this.kind = kind;
			this.groupId = groupId;
			this.title = title;
			this.subtitle = subtitle;
			this.dismissOnClick = dismissOnClick;
			if (iconResId != -1) {
				this.icon = ResourcesCompat.getDrawable(resources, iconResId, null);
				if (iconColorResId != -1) {
					// to use tinting here, we need to wrap the drawable
					this.icon = DrawableCompat.wrap(this.icon);
					int colorId = ContextCompat.getColor(context, iconColorResId);
					DrawableCompat.setTint(this.icon, colorId);
				}
			}
			this.tag = tag;
			this.helpKey = helpKey;
		}
	}

	private final ArrayList<MenuItem2> items = new ArrayList<>();

	protected ActionListener actionListener = null;
	protected ItemActionListener itemListener = null;
	protected CancelCallback dismissCallback = null;

	private AlertDialog dialog;
	private LinearLayout titleView;
	/**
	 * The title falls back to "Select" unless setTitle is called before show.
	 */
	private String title = "Select", subtitle = null, helpText = null;
	private long firstId = 0;
	private long secondId = 0;
	private long thirdId = 0;
	private boolean showCancel = false;
	private String actionData = null;

	/**
	 * Picks dark-on-light or light-on-dark row text in getView; init and showMissedCallTitle both
	 * set it true.
	 */
	private boolean useInverseTheme = true;
	private boolean showMissedCallTitle = false;
	private boolean showTowerIcon = false;
	/**
	 * Reset for each dialog in createDialog, set by the cancel listener, and passed to the dismiss
	 * callback in onDismiss.
	 */
	private boolean cancelled = false;
	private boolean cancelable = true;
	private boolean showHelp = false;

	private View customView;

	private LayoutInflater inflater;
	private Resources resources;
	private Context context;
	private MenuAdapter adapter;
	/**
	 * Toggled by the header help button, and read on every row bind to show or hide the row help
	 * icons.
	 */
	private boolean helpExpanded = false;

	public ContextMenu2(Context context, ActionListener listener) {
		init(context, listener, null);
	}

	public ContextMenu2(Context context, ActionListener listener, CancelCallback dismissCallback) {
		this.dismissCallback = dismissCallback;
		init(context, listener, null);
	}

	/**
	 * Lets the header show the help button, with help starting expanded when helpExpanded is true.
	 */
	public ContextMenu2(Context context, ActionListener listener, boolean showHelp, boolean helpExpanded) {
		this.showHelp = showHelp;
		this.helpExpanded = helpExpanded;
		init(context, listener, null);
	}

	/**
	 * Only this constructor sets an ItemActionListener, so clicks also report each item's tag.
	 */
	public ContextMenu2(Context context, ItemActionListener listener) {
		init(context, null, listener);
	}

	/**
	 * Every constructor ends here, so context, resources, inflater and adapter exist before
	 * addItem builds a MenuItem2.
	 */
	private void init(Context context, ActionListener theListener, ItemActionListener theItemListener) {
		this.context = context;
		this.actionListener = theListener;
		this.itemListener = theItemListener;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = context.getResources();
		this.adapter = new MenuAdapter();
		PreferenceManager.getDefaultSharedPreferences(this.context);
		this.useInverseTheme = true;
	}

	public void setFirstId(long firstId) {
		this.firstId = firstId;
	}

	public void setSecondId(long secondId) {
		this.secondId = secondId;
	}

	public void setThirdId(long thirdId) {
		this.thirdId = thirdId;
	}

	public void setActionData(String actionData) {
		this.actionData = actionData;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }

	public void setHelpText(String text) {
		this.helpText = text;
	}

	/**
	 * Switches createDialog to the missed-call title layout, which shows the subtitle and, when
	 * set, the help text.
	 */
	public void showMissedCallTitle() {
		this.showMissedCallTitle = true;
		this.useInverseTheme = true;
	}

	/**
	 * Shows the tower title view in the missed-call layout and sets the tower dialog icon.
	 */
	public void showTowerIcon() {
		this.showTowerIcon = true;
	}

	public void setCancelable(boolean value) { this.cancelable = value; }
	/**
	 * Used only if not GONE when createDialog runs; an EtbSelectCompanyView also has its selection
	 * saved on dismiss.
	 */
	public void setCustomView(View view) { this.customView = view; }

	/**
	 * The short overloads default to no tint (-1), dismiss on click, no tag and no help key unless
	 * given.
	 */
	public void addItem(int kind, int groupId, CharSequence title, CharSequence subtitle, int iconResId, Object obj) {
		addItem(kind, groupId, title, subtitle, iconResId, -1, true, obj, null);
	}

	public void addItem(int kind, int groupId, CharSequence title2, int iconResId) {
		addItem(kind, groupId, title2, null, iconResId, -1, true, null, null);
	}

	public void addItem(int kind, int groupId, CharSequence title2, int iconResId, boolean dismiss) {
		addItem(kind, groupId, title2, null, iconResId, -1, dismiss, null, null);
	}

	public void addItem(int kind, int groupId, CharSequence title2, int iconResId, String helpKey) {
		addItem(kind, groupId, title2, null, iconResId, -1, true, null, helpKey);
	}

	public void addItem(int kind, int groupId, CharSequence title2, int iconResId, int iconColorId) {
		addItem(kind, groupId, title2, null, iconResId, iconColorId, true, null, null);
	}

	/**
	 * Items keep insertion order, and a list position is the index into items; kind 0 makes a
	 * divider row.
	 */
	public void addItem(int kind, int groupId, CharSequence title2, CharSequence subtitle, int iconResId, int iconColorId, boolean dismiss, Object obj, String helpKey) {
		items.add(new MenuItem2(kind, groupId, title2, subtitle, iconResId, iconColorId, dismiss, obj, helpKey));
	}

	/**
	 * createDialog assigns titleView, so it must run before the loop below.
	 */
	public void show() {
		AlertDialog dlg = createDialog();
		dlg.show();

		// hide every sibling of the custom title
		ViewGroup group = (ViewGroup)titleView.getParent();
		// Runs after show, since the dialog's views exist only once it is shown; every sibling of
		// the custom title, such as the builder's own title, is hidden.
		for(int x = 0; x < group.getChildCount(); ++x) {
			View item = group.getChildAt(x);
			if (item != titleView) {
				item.setVisibility(View.GONE);
			}
		}
  }

  /**
   * Listeners are cleared before dismissing, so the onDismiss that this dismissal triggers calls
   * no callback.
   */
  public void dismiss() {
		actionListener = null;
		itemListener = null;
		dismissCallback = null;
		// Requires show to have built the dialog, or dialog is null.
		dialog.dismiss();
	}

	private AlertDialog createDialog() {
		if (debugLogging) Log.d("etbContexMenu", "createDialog() starting");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		builder.setTitle(title);
		if (customView != null && customView.getVisibility() != View.GONE) {
			builder.setView(customView);
		}
		// Checked position -1 leaves no row checked, and this object receives row clicks.
		builder.setSingleChoiceItems(adapter, -1, this);
		if (showCancel) builder.setNegativeButton("Cancel", null);
		if (showMissedCallTitle) {
			builder.setInverseBackgroundForced(true);

			// titleView is assigned in both branches, and show relies on that.
			titleView = (LinearLayout)inflater.inflate(R.layout.etb_menu_title_missed_call, null);
			View openTower = (TextView)titleView.findViewById(R.id.alertTitle1);
			openTower.setVisibility(showTowerIcon ? View.VISIBLE : View.GONE);
			TextView txt = (TextView)titleView.findViewById(R.id.alertTitle2);
			txt.setText(subtitle);
			// The help line is only revealed when help text was set; otherwise the layout's own
			// visibility stands.
			if (helpText != null) {
				txt = (TextView) titleView.findViewById(R.id.alertTitle3);
				txt.setVisibility(View.VISIBLE);
				txt.setText(helpText);
			}
			builder.setCustomTitle(titleView);
		}
		else {
			builder.setInverseBackgroundForced(true);
			titleView = (LinearLayout)inflater.inflate(R.layout.etb_menu_title, null);
			TextView txt = (TextView)titleView.findViewById(R.id.alertTitle);
			txt.setText(title);
			txt.setTextColor(context.getResources().getColor(R.color.etbColorAccent));
			View v = titleView.findViewById(R.id.etbFormHeaderHelp);
			v.setVisibility(showHelp ? View.VISIBLE : View.GONE);
			titleView.findViewById(R.id.etbFormHeaderHelpCancelIcon).setVisibility(helpExpanded ? View.VISIBLE : View.GONE);
			// Flips helpExpanded, updates the cancel icon and the header help buttons, then
			// notifies the adapter so every row rebinds with the new state.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					helpExpanded = !helpExpanded;
					titleView.findViewById(R.id.etbFormHeaderHelpCancelIcon).setVisibility(helpExpanded ? View.VISIBLE : View.GONE);
					AppUtils.showHelpButtons(context, titleView, helpExpanded);
					((BaseAdapter)dialog.getListView().getAdapter()).notifyDataSetChanged();
				}
			});
			builder.setCustomTitle(titleView);
		}
		if (showTowerIcon) {
			builder.setIcon(R.drawable.tower);
		} else {
			builder.setIcon(R.drawable.color_swatch);
		}
		// Kept in the field, because onClick, the help toggle and the first getView call all use
		// it.
		dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelled = true;
			}
		});

		// move down a bit
		window = dialog.getWindow();
		// Places the dialog at the top centre, 25 pixels down.
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.gravity = Gravity.TOP | Gravity.CENTER;
		lp.y = 25;
		cancelled = false;
		if (debugLogging) Log.d("etbContexMenu", "createDialog() ending");
		return dialog;
	}

	public Window window;
	@Override
	public void onClick(DialogInterface dlg, int which) {
		if (which >= 0) {
			if (actionListener != null) {
				actionListener.onItemSelected(context, adapter.getItemAt(which).kind, firstId, secondId, thirdId, actionData);
			} else if (itemListener != null) {
				MenuItem2 item = adapter.getItemAt(which);
				itemListener.onItemSelectedWithData(context, item.kind, firstId, secondId, thirdId, actionData, item.tag);
			}
			if (adapter.getItemAt(which).dismissOnClick) dialog.dismiss();
		}
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// The company selection is saved before the callback runs, so the callback sees it.
		if (customView != null && customView instanceof EtbSelectCompanyView) {
			((EtbSelectCompanyView)customView).saveSelectedOwner();
		}
		if (this.dismissCallback != null) {
			this.dismissCallback.onDismissed(Boolean.valueOf(cancelled));
		}
	}

	/**
	 * Maps list positions directly onto items. Kind 0 entries are view type 1 and disabled; all
	 * other kinds are view type 0 and clickable.
	 */
	public class MenuAdapter extends BaseAdapter {

		public MenuItem2 getItemAt(int pos) {
			if (debugLogging) Log.d("etbContexMenu", "getItem(int position) " + pos);
			return items.get(pos);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2; // menu had a separator
		}

		@Override
		public int getItemViewType(int position) {
			// Example: kind 0 gives 1, the divider layout, and kind 5 gives 0, the item layout.
			return getItemAt(position).kind == 0 ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemAt(position).kind != 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Must be false because isEnabled turns off divider rows; ListView checks per-row
			// enablement only when this returns false.
			return false;
		}

		/**
		 * Lets the list styling below run once, on the first row bound.
		 */
		private boolean firstBind = true;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (debugLogging) Log.d("etbContexMenu", "Adapter-->getView() starting");
			MenuItem2 item = getItemAt(position);
			View view = null;
			// With two view types, ListView only passes a recycled view of the same type, so a
			// reused view already has the right layout.
			if (convertView != null) {
				view = convertView;
			} else {
				if (getItemViewType(position) == 0) {
					view = inflater.inflate(R.layout.etb_menu_list_item, parent, false);
				} else {
					view =  inflater.inflate(R.layout.etb_menu_list_divider, parent, false);
				}
			}

			// Divider rows need no binding; only item rows get text, icon and help state.
			if (getItemViewType(position) == 0) {
				TextView v = (TextView) view.findViewById(R.id.title);
				v.setTag(item);
				v.setText(item.title);
				v.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);

				if (useInverseTheme) {
					v.setTextAppearance(context, android.R.style.TextAppearance_Medium_Inverse);
					v.setTextColor(resources.getColor(android.R.color.black));
				} else {
					v.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					v.setTextColor(resources.getColor(android.R.color.white));
				}

				// Example: title "Call" and subtitle "Mobile" give "Call\nMobile"; the span runs
				// from 5 to 11, gray at 0.75 size. With a null title, the whole text is the
				// subtitle and starts at 0.
				if (item.subtitle != null) {
					String combined = item.title == null ? "" : (item.title + "\n");
					int start = combined.length();
					combined += item.subtitle;

					Spannable span = new SpannableString(combined);

					int gray = 0xFF707070;
					span.setSpan(new ForegroundColorSpan(gray), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new RelativeSizeSpan(0.75f), start, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					v.setText(span, TextView.BufferType.SPANNABLE);
				}

				View helpContainer = view.findViewById(R.id.helpIconContainer);
				// Hidden here, then AppUtils.showHelpButtons decides from the tag and helpExpanded.
				helpContainer.setVisibility(View.GONE);
				// Rows without a help key get a null tag.
				helpContainer.setTag(item.helpKey == null ? null : "help::" + item.helpKey);
				AppUtils.showHelpButtons(context, helpContainer, helpExpanded);
			}

			// custom background for popups
			if (firstBind) {
				firstBind = false;

				// Dividers are turned off because divider rows are drawn as items.
				dialog.getListView().setDividerHeight(0);

				// The dark popup backgrounds apply only when the inverse theme is off.
				if (!useInverseTheme) {
					((View)dialog.getListView().getParent()).setBackgroundResource(R.drawable.popup);
					dialog.getListView().setBackgroundColor(0xFF262626);
					((ViewGroup)dialog.findViewById(R.id.title_template).getParent()).setBackgroundResource(R.drawable.popup2);
				}
			}

			if (debugLogging) Log.d("etbContexMenu", "Adapter-->getView() ending");
			return view;
		}
	}
}
