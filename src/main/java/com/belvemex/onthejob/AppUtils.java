package com.belvemex.onthejob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvemex.android.calendarcommon.Duration;
import com.belvemex.android.calendarcommon.EventRecurrence;
import com.belvemex.android.provider.Calendar;
import com.belvemex.onthejob.items.etbItemsStripJob;
import com.belvemex.onthejob.items.etbPrefsJobSectionFields;
import com.belvemex.onthejob.items.etbPrefsJobSections;
import com.belvemex.onthejob.permissions.Permissions;
import com.belvemex.onthejob.schema.SchemaConstants;
import com.belvemex.onthejob.sync.SyncUtil;
import com.belvemex.onthejob.sync.chat.EtbChatView;
import com.belvemex.onthejob.sync.etbSyncService;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.belvemex.onthejob.util.PositionScroller;
import com.belvemex.onthejob.view.PinnedSectionRecyclerView;
import com.belvemex.onthejob.view.etbCamera;
import com.belvemex.onthejob.view.etbFiles;
import com.belvemex.onthejob.view.etbRecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils
{
    public static boolean isMainThread() {
        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }

    public static final boolean isExternalStorageMounted(Context ctx, boolean display_errror) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (display_errror) {
                showError(ctx, "Cannot access 4W files on the SD Card.\nIs it used by another application?");
            }
            return false;
        }
        return true;
    }

    public static final boolean ensureParentDirectory(Context ctx, String path, boolean display_errror) {
        if (!isExternalStorageMounted(ctx, true)) {
            return false;
        }

        File fout = new File(path);
        File dir = fout.getParentFile();
        if (dir != null && !dir.exists()) {
            if (!dir.mkdirs()) {
                if (display_errror) {
                    showError(ctx, "Path to work file could not be created. (" + path + ")");
                }
                return false;
            }
        }
        return true;
    }

    public static final boolean checkFileExists(Context ctx, String path, boolean display_errror) {
        if (!isExternalStorageMounted(ctx, true)) {
            return false;
        }

        File fin = new File(path);
        if (fin == null || !fin.exists()) {
            if (display_errror) {
                showError(ctx, "File does not exist. (" + path + ")");
            }
            return false;
        }
        return true;
    }

    public static final void showError(Context ctx, String msg) {
        Exception e = new Exception(msg);
        e.printStackTrace();
        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
    }

    public static final void launchActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static final void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void launchFragmentForResult(Activity activity, Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    public static final void launchActivityAlt(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static final boolean hasActivityFor(Context context, Intent intent) {
        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> lst = pkgManager.queryIntentActivities(intent, 0);
        return lst.size() > 0;
    }

    public static final boolean hasMultipleActivitiesFor(Context context, Intent intent) {
        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> lst = pkgManager.queryIntentActivities(intent, 0);
        return lst.size() > 1;
    }

    public static final String getActivityLabel(Context context, Intent intent) {
        String act_label = null;
        PackageManager pkgManager = context.getPackageManager();
        List<ResolveInfo> lst = pkgManager.queryIntentActivities(intent, 0);
        if (lst.size() > 0) {
            ResolveInfo resInfo = lst.get(0);
            act_label = (String)resInfo.loadLabel(pkgManager);
        }
        return act_label;
    }

    public static final String getAppDataDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/OnTheJob";
    }

    public static final String getEventIdColumn() {
        return (Build.VERSION.SDK_INT > 7) ? "_id" : "Events._id";
    }

    public static final Uri getCalendarEventsUri() {
        if (Build.VERSION.SDK_INT > 7)  // Android 2.2+
            return Uri.parse("content://com.android.calendar/events");
        else
            return Uri.parse("content://calendar/events");
    }

    public static final AlertDialog showMessageDialog(Context ctx, String title, CharSequence msg, DialogInterface.OnClickListener listener) {
        AlertDialog dlg;
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setCancelable(false);
        ad.setPositiveButton("OK", listener);
        if ((ctx instanceof Activity) && ((Activity) ctx).isFinishing())
            dlg = null;
        else 
            dlg = ad.show();
        return dlg;
    }

    public static final AlertDialog showHtmlDialog(final Context ctx, String title, int html_res, DialogInterface.OnClickListener listener) {
        AlertDialog dlg;
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);

        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.etb_dialog_with_html, null);
        WebView webView = (WebView)v.findViewById(R.id.etbWebView);

        // VEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEERY NOT robust solution, at least try to handle exceptions
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public  WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                try {
                    if (url.startsWith("file:///android_res/raw")) {
                        Resources resources = ctx.getResources();
                        String name = url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.'));
                        InputStream stream = resources.openRawResource(resources.getIdentifier(name, "raw", ctx.getPackageName()));
                        if ( url.endsWith(".png")) return new WebResourceResponse("image/png", "UTF-8", stream);
                    }
                } catch (Exception e) {
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && !url.startsWith("file://")) {
                    view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                return false;
            }
        });

        String msg = JobQueries.readRawResource(ctx, html_res);
        webView.loadDataWithBaseURL(null, msg, "text/html", "UTF-8", null);
        ad.setView(v);

        ad.setPositiveButton("OK", listener);
        if ((ctx instanceof Activity) && ((Activity) ctx).isFinishing())
            dlg = null;
        else {
            dlg = ad.show();
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dlg;
    }

    public static final AlertDialog showYesNoDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog dlg;
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton("Yes", listener);
        ad.setNegativeButton("No", listener);
        if ((ctx instanceof Activity) && ((Activity) ctx).isFinishing())
            dlg = null;
        else
            dlg = ad.show();
        return dlg;
    }

    public static final void showConfirmDialog(Context ctx, String title, String msg, String yes, String no, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton(yes, listener);
        ad.setNegativeButton(no, listener);
        if ((ctx instanceof Activity) && ((Activity) ctx).isFinishing())
            return;
        else
            ad.show();
    }

    public static final AlertDialog showCheckboxDialog(Context ctx, String title, String msg, String checkbox_msg, boolean checkbox_value, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.etb_dialog_with_checkbox,null);
        ad.setView(layout);
        ad.setPositiveButton("Yes", listener);
        ad.setNegativeButton("No", listener);
        AlertDialog dlg = ad.show();
        TextView tv = (TextView)dlg.findViewById(R.id.etbDialogCheckboxText);
        tv.setText(checkbox_msg);
        tv = (TextView)dlg.findViewById(R.id.etbDialogText);
        tv.setText(msg);
        CheckBox cb = (CheckBox)dlg.findViewById(R.id.etbDialogCheckbox);
        cb.setChecked(checkbox_value);
        return dlg;
    }

    public static final AlertDialog showCheckboxMessageDialog(Context ctx, String title, String msg, String checkbox_msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.etb_dialog_with_checkbox,null);
        ad.setView(layout);
        ad.setPositiveButton("OK", listener);
        AlertDialog dlg = ad.show();
        TextView tv = (TextView)dlg.findViewById(R.id.etbDialogCheckboxText);
        tv.setText(checkbox_msg);
        tv = (TextView)dlg.findViewById(R.id.etbDialogText);
        tv.setText(msg);
        return dlg;
    }

    public static final AlertDialog showEditTextDialog(Context ctx, String title, String msg, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(title);
        LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.etb_dialog_with_edittext,null);
        ad.setView(layout);

        ad.setPositiveButton("Done", listener);
        ad.setNegativeButton("Cancel", listener);
        AlertDialog dlg = ad.show();
        TextView tv = (TextView)dlg.findViewById(R.id.text1);
        tv.setText(msg);
        return dlg;
    }

    public static final void showMultipleAlertsWarning(final Context ctx) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON1) {
                    AlertDialog dlg = (AlertDialog)dialog;
                    CheckBox cb = (CheckBox)dlg.findViewById(R.id.etbDialogCheckbox);
                    SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(ctx);
                    SharedPreferences.Editor editor = ps.edit();
                    editor.putBoolean("preferences_show_alert_msg", cb.isChecked());
                    // Commit the edits.
                    editor.commit();
                }
            }
        };

        SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean showpref = ps.getBoolean("preferences_show_alert_msg", true);
        if (!showpref) {
            return;
        }

        boolean show_message = true;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.EVENT_REMINDER");
        if (Build.VERSION.SDK_INT == 7) {   // Android 2.1 
            intent.setType("vnd.android.cursor.item/calendar-alert");
        } else {    // Android 2.2+
            intent.setData(Calendar.CONTENT_URI);
        }
        try {
            PackageManager pkgManager = ctx.getPackageManager();
            List<ResolveInfo> activities = pkgManager.queryBroadcastReceivers(intent, 0);
            show_message = (activities.size() > 1);
        }
        catch (Exception e) {
            e.printStackTrace();
            // When exception is thrown, be on the safe side and show the message
        }

        if (show_message) {
            AlertDialog dlg = AppUtils.showCheckboxMessageDialog(ctx, "Mutiple Alerts",
                    "Note:\n" + "More than one calendar may be processing alerts." + "\n\n"
                    + "Change settings for the calendars to avoid duplicate alerts." + "\n\n"
                    + "This message will show even if settings are correct. Clear the checkbox above to stop showing this message."
                    , "Show this message again?", listener);
            CheckBox cb = (CheckBox)dlg.findViewById(R.id.etbDialogCheckbox);
            cb.setChecked(true);
        }
    }

    public static final void sendErrorReport(final Context context, String tech_info, DialogInterface.OnClickListener listener, Exception ex) {
        // Toast can only be shown in UI thread
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Error occured.\nPlease wait for the error report to be generated", Toast.LENGTH_LONG).show();
            }
        };
        
        boolean main_thread = (context instanceof Activity);
        if (main_thread) {
            ((Activity)context).runOnUiThread(runnable);
        }

        String device = "\n\n\n\n"
                + "----- Error Report -----" + "\n\n"
                + "--------- Device ---------" + "\n\n"
                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Brand: " + Build.BRAND + "\n"
                + "Device: " + Build.DEVICE + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "ID: " + Build.ID + "\n"
                + "Product: " + Build.PRODUCT + "\n"
                + "-------------------------------" + "\n\n"
                + "--------- Firmware ---------" + "\n\n"
                + "SDK: " + Build.VERSION.SDK_INT + "\n"
                + "Release: " + Build.VERSION.RELEASE + "\n"
                + "Incremental: " + Build.VERSION.INCREMENTAL + "\n"
                + "-------------------------------" + "\n\n"
                + "--------- Application ------" + "\n\n"
                + "Version: " + AppUtils.getAppVersionName(context) + "\n"
                + "-------------------------------" + "\n\n"
                + "\n" + "Tech info: " + "\n" + tech_info + "\n\n\n"
                ;

        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        if (ex != null) {
            ex.printStackTrace(pw);
        }
        String stack = errors.toString();
        pw.close();

        String message = ""
                + "A message from the 4W Job Manager Team:\n\n"
                + "An unexpected problem has occurred.\n\n"
                + "Please send this email to us to help us solve the problem.\n\n"
                + "Thank you from the 4W Job Manager Team.\n"
                 + device + "Call stack:" + "\n\n" + stack
                ;

        if (main_thread) {
            ((Activity)context).runOnUiThread(runnable);
        }

        sendEmailWithChooser(context, "4W Job Manager Error", message + getLogcat() + "\n\n\n\n\n\n\n\n\n\n"
                        + "A message from the 4W Job Manager Team:\n\n"
                        + "An unexpected problem has occurred.\n\n"
                        + "Please send this email to us to help us solve the problem.\n\n"
                        + "Thank you from the 4W Job Manager Team.\n"
                , "4W Error: Send Details Using");
    }

    public static final void sendFeedback(final Context context, boolean send_details) {
        String log = null;
        if (send_details) {
            String device = "\n\n\n\n\n\n\n\n\n\n\n\n\n\n"
                    + "--------- Device ---------" + "\n\n"
                    + "Manufacturer: " + Build.MANUFACTURER + "\n"
                    + "Brand: " + Build.BRAND + "\n"
                    + "Device: " + Build.DEVICE + "\n"
                    + "Model: " + Build.MODEL + "\n"
                    + "ID: " + Build.ID + "\n"
                    + "Product: " + Build.PRODUCT + "\n"
                    + "-------------------------------" + "\n\n"
                    + "--------- Firmware ---------" + "\n\n"
                    + "SDK: " + Build.VERSION.SDK_INT + "\n"
                    + "Release: " + Build.VERSION.RELEASE + "\n"
                    + "Incremental: " + Build.VERSION.INCREMENTAL + "\n"
                    + "-------------------------------" + "\n\n"
                    + "--------- Application ------" + "\n\n"
                    + "Version: " + AppUtils.getAppVersionName(context) + "\n"
                    + "-------------------------------" + "\n\n"
                    + "\n"
                    ;
            log = device + getLogcat() + device;
        }

        AppUtils.sendEmailWithChooser(context, "4W Job Manager Feedback", log, null);
    }

    public static final String getAppVersionName(Context context) {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    public static final int getAppVersionCode(Context context) {
        int code = -1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return code;
    }

    private static final String getLogcat() {
        StringBuilder log = new StringBuilder();
        try {
            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.add("-v");
            commandLine.add("time");
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line + "\n");
            }

            // Keep only the last part of the log
            int trimLength = 150000;
            if (log != null) {
                int lengthSum = log.length();
                if ( lengthSum > 0 && (lengthSum -trimLength) > 0 ) {
                    log.delete(0, lengthSum -trimLength);
                }
            }

        } catch (IOException e) {
            Log.e("4W Job Manager", "etbUtils.etbErrorEmail failed");
            return "Failed to collect logcat trace\n\n";
        }
        return "\n\nlogcat data:\n\n" + log.toString();
    }

    public static final void sendEmail(Context context, String subject, String body) {
        sendEmailWithChooser(context, subject, body, null);
    }

    public static final void sendEmailWithChooser(Context context, String subject, String body, String chooser) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chooser != null) {
            Intent chooser_intent = Intent.createChooser(intent, chooser);
            chooser_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser_intent);
        } else
            context.startActivity(intent);
    }

    public static String formatDuration(int msec)
    {
        String formatted = "";
        Integer secInt = msec / 1000;
        if (secInt < 0) secInt = -secInt;
        Integer hourInt = secInt / 3600;
        if (hourInt != 0) {
            formatted = hourInt.toString() + ":";
        }
        Integer minuteInt = (secInt - hourInt * 3600) / 60;
        if (hourInt != 0 && minuteInt < 10) {
            formatted += "0";
        }
        formatted += minuteInt.toString() + ":";
        Integer secondInt = secInt - hourInt * 3600 - minuteInt * 60;
        if (secondInt < 10) {
            formatted += "0";
        }
        formatted += secondInt.toString();
        return formatted;
    }

    public static final String formatDate(Context context, long millis, boolean is_utc) {
        String formatted_date;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_ABBREV_ALL;
        if (!is_utc) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            formatted_date = DateUtils.formatDateTime(context, millis, flags);
        } else {
            flags |= DateUtils.FORMAT_UTC;
            formatted_date = DateUtils.formatDateTime(context, millis, flags);
        }
        return formatted_date;
    }

    public static final String formatTime(Context context, long millis, boolean is_utc) {
        String formatted_time;
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        if (!is_utc) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            formatted_time = DateUtils.formatDateTime(context, millis, flags);
        } else {
            formatted_time = DateUtils.formatDateTime(context, millis, flags);
        }
        return formatted_time;
    }

    public static final String formatDateRange(Context context, long startMillis, long endMillis, String duration_str, boolean isAllDay) {
        long durationMillis = 0;
        if (endMillis == 0) {
            if (duration_str != null) {
                try {
                    Duration duration = new Duration();
                    duration.parse(duration_str);
                    durationMillis = duration.getMillis();
                } catch (Exception e) {
                }
            }
            endMillis = startMillis + durationMillis;
        }
        String formatted_date_range;

        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_ALL;
        if (isAllDay) {
            flags |= DateUtils.FORMAT_UTC;
            formatted_date_range = DateUtils.formatDateRange(context, startMillis, endMillis, flags);
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            formatted_date_range = DateUtils.formatDateRange(context, startMillis, endMillis, flags);
        }
        return formatted_date_range;
    }

    public static final String formatRecurrence(Context context, long start_time
    , String origEvRecurStr, boolean isAllDay) {
        String formatted_recurrence = null;
        if (origEvRecurStr != null) {
            Time t = new Time();
            if (isAllDay) {
                t.timezone = Time.TIMEZONE_UTC;
            }
            t.set(start_time);

            if (Build.VERSION.SDK_INT >= 15) {
                com.belvemex.calendar22.recurrencepicker.RecurrenceRule ev_recur =
                        new com.belvemex.calendar22.recurrencepicker.RecurrenceRule();
                ev_recur.parse(origEvRecurStr);
                ev_recur.setStartDate(t);
                formatted_recurrence = com.belvemex.calendar22.recurrencepicker.RecurrenceFormatter
                        .format(context, context.getResources(), ev_recur, true);
            } else {
                EventRecurrence ev_recur = new EventRecurrence();
                ev_recur.parse(origEvRecurStr);
                ev_recur.setStartDate(t);
                formatted_recurrence = com.belvemex.calendar22.RecurrenceText.format(context.getResources(), ev_recur);
            }
        }
        return formatted_recurrence;
    }

    public static boolean exportDatabase(Context ctx, int db_version) {
        BackupManager backup = new BackupManager(ctx);
        String backup_dir = backup.backupDir;
        String db_version_str = (db_version <= 30) ? "" : "_DB" + db_version;
        String target_file = backup_dir + "/" + backup.backupPrefix + DateFormat.format(backup.dateFormat, new Date()) + db_version_str + "." + backup.zipExtension;
        backup.begin(target_file);
        if (!ensureParentDirectory(ctx, target_file, false)) {
            return false;
        }
        String source_dir = backup.filesDir;
        backup.collectFiles(source_dir);
        source_dir = backup.dataDir;
        backup.collectFiles(source_dir);

        source_dir = backup.filesDir;
        backup.addReplacement(source_dir, backup.internalName);
        source_dir = backup.dataDir;
        backup.addReplacement(source_dir, backup.externalName);
        backup.logFileNames();
        boolean result = backup.zip();

        File db_file = new File(target_file);
        if (db_file != null && db_file.exists() && db_file.isFile()) {
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScannerIntent.setData(Uri.fromFile(db_file));
            ctx.sendBroadcast(mediaScannerIntent);
        }

        return result;
    }

    public static View findViewByClass(View parent, Class viewClass) {
        if (parent.getClass() == viewClass) {
            return parent;
        }

        if (parent instanceof ViewGroup && ((ViewGroup) parent).getChildCount() > 0) {
            return findViewByClass(((ViewGroup) parent).getChildAt(0), viewClass);
        }

        return null;
    }

    public static void populateSpinner(Context context, Spinner spinner, List<JobQueries.CompanyEntry> recs, Long owner_id, String promptText) {
        spinner.setPrompt(promptText);

        List<com.belvemex.onthejob.items.SpinnerItem> items = new ArrayList<com.belvemex.onthejob.items.SpinnerItem>();
        int idx = 0;
        for (JobQueries.CompanyEntry rec : recs) {
            String contact_name = rec.name;
            items.add(new com.belvemex.onthejob.items.SpinnerItem(rec.ownerId, contact_name));
            if (rec.ownerId == owner_id.longValue()) {
                idx = items.size()-1;
            }
        }

        ArrayAdapter<com.belvemex.onthejob.items.SpinnerItem> adapter
                = new ArrayAdapter<com.belvemex.onthejob.items.SpinnerItem>(context, R.layout.etb_simple_spinner_item_highlight, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(idx);
    }

    public static Intent getItemsStripIntent(Context context) {
        Intent intent;
        intent = new Intent(context, etbItemsStripJob.class);
        return  intent;
    }

    //----------------------------------------------------------------------------------------
    public static void setToolbarSubtitle(Activity activity, String subTitle) {
        final Toolbar toolBar = (Toolbar) activity.findViewById(R.id.headerToolbar);
        toolBar.setSubtitle(subTitle);
    }

    public static void setToolbarSubtitleFromId(Activity activity, long jobId) {
        // JobId is provided, set the subtitle of the toolbar to the display name of the job.
        String subTitle = JobQueries.getJobDisplayName(activity, jobId);
        setToolbarSubtitle(activity, subTitle);
    }

    //----------------------------------------------------------------------------------------------------
    public static final List<String> getStageFilters(Context context) {
        List<String> items = new ArrayList<String>();

        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        String filter = ps.getString("preferences_job_stages_filter_v2", null);
        if (filter == null) {
            // No v2 filter yet, convert the old filter (one character per stage, '1' means included)
            filter = ps.getString("preferences_job_stages_filter", null);
            if (TextUtils.isEmpty(filter)) {
                filter = "11111";
            }
            for (int idx = 0; idx < filter.length(); ++idx) {
                if (filter.charAt(idx) != '1') {
                    // The filter is in the form: <group_number>:<stage_index>
                    items.add("0:" + idx);
                }
            }
        }
        else {  // v2 filter version
            if (!TextUtils.isEmpty(filter.trim())) {    // Have previously selected item groups
                String [] jobItemGroups = filter.split(";");
                for (String rec : jobItemGroups) {
                    items.add(rec);
                }
            }
        }
        return items;
    }

    public static final boolean isFilterShownOnStart(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getBoolean("preferences_show_job_filter_onstart", true);
    }

    public static final boolean isJobsExpandedOnStart(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getBoolean("preferences_show_jobs_expanded_onstart", false);
    }

    public static final boolean isJobTextExpandedOnStart(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getBoolean("preferences_show_job_text_expanded_onstart", false);
    }

    public static final void confirmCloneJob(Context context, final Long job_id, final Activity activity) {
        final Context ctx = context;
        SQLiteDatabase db = JobQueries.getDatabase(ctx);
        Long ownerId = JobQueries.queryLong(db, "tbtJobs", "_syncOwnerContactId", "_id = " + job_id.toString(), 0);
        if (ownerId != 0) {
            AppUtils.showMessageDialog(ctx, "Clone Job", "This job cannot be cloned.\n\nOnly jobs created by you can be cloned.",null );
            return;
        }

        AppUtils.showYesNoDialog(ctx, "Clone Job", "This will create a copy of the selected job.\n\nAre you sure?",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON1) {
                    new AppUtils.CloneJobTask(ctx, job_id, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        return;
    }

    private static class CloneJobTask extends AsyncTask<Object, Void, Long> {
        ProgressDialog progressDialog;
        Context context;
        Long jobId;
        Activity activity;

        public CloneJobTask(Context context, Long jobId, Activity activity) {
            this.context = context;
            this.jobId = jobId;
            this.activity = activity;
        }

        protected Long cloneJob(Object... params) {
            return JobQueries.copyJob(context, jobId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if ( progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage("Cloning Job...");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
        }

        @Override
        protected Long doInBackground(Object... params) {
            return cloneJob(params);
        }

        @Override
        protected void onPostExecute(Long jobId) {
            onCloneFinished(jobId);
        }

        protected void onCloneFinished(Long jobId) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                }
            }

            Intent intent = AppUtils.getItemsStripIntent(context);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("etb_extra_job_id", jobId);
            intent.putExtra("etb_extra_cloned_job", true);
            context.startActivity(intent);
            if (activity != null) {
                try {
                    activity.overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
                    activity.finish();
                } catch (Exception e) {
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------------
    public static final void setDefaultOwnerId(Context context, long default_owner_id) {
        SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = ps.edit();
        editor.putLong("preferences_job_default_owner_id", default_owner_id);
        editor.commit();
    }

    public static final long getDefaultOwnerId(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        long default_owner_id = ps.getLong("preferences_job_default_owner_id", 0L);
        if (default_owner_id > 0 && !canEditOwnedData(context, default_owner_id)) {
            // This owner cannot be edited anymore, reset it
            default_owner_id = 0L;
        }
        return default_owner_id;
    }

    public static final boolean isJobItemLocal(SQLiteDatabase db_reader, Long item_id) {
        long orig_seq_id = JobQueries.queryLong(db_reader, "tbtJobItems", "tbjiSeqNum", "_id = " + item_id, -1);
        return orig_seq_id == 0;
    }

    public static final boolean hasAssignedJobItems(Context context) {
        SQLiteDatabase db = JobQueries.getDatabase(context);
        boolean items = false;
        Cursor cur = db.query("tbtJobItems", new String[]{"_id"}
                , "tbjiWho IS NOT NULL AND tbjiWho != '<Me>'", null, null, null, null, "1");
        if (cur.getCount() > 0) {
            items = true;
        }
        cur.close();
        return items;
    }

    public final static boolean isTimeFilterShownOnStart(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getBoolean("preferences_show_time_filter_onstart", true);
    }

    public final static boolean isTimeExpandedOnStart(Context context) {
        final SharedPreferences ps = PreferenceManager.getDefaultSharedPreferences(context);
        return ps.getBoolean("preferences_show_time_expanded_onstart", false);
    }

    //----------------------------------------------------------------------------------------------------
    public static boolean hasItemsSection(Context context, boolean nav_entries_mode, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        if (navEntries == null) {
            navEntries = etbPrefsJobSections.loadNavEntries(context, nav_entries_mode);
        }
        return (etbPrefsJobSections.indexOfEntry(navEntries, "Items") >= 0);
    }

    public static boolean hasItems(Context context) {
        return hasItemsData(context, true, null, null, null);
    }

    public static boolean hasItemsData(Context context, boolean nav_entries_mode, Long job_id, Long item_id, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        boolean data = hasItemsSection(context, nav_entries_mode, navEntries);
        if ((job_id == null || job_id == 0) && (item_id == null || item_id == 0)) {
            return data;    // Nowhere to search
        }

        if (!data) {
            // Search the DB for items
            SQLiteDatabase db = JobQueries.getDatabase(context);
            String where;
            if (!nav_entries_mode && item_id != null && item_id != 0) {
                // Focused mode, has a parent item
                where = "tbjiSeqNum>0 AND _id=" + item_id;
            }
            else if (job_id != null && job_id > 0) {
                // Has a parent job
                where = "tbjiSeqNum>0 AND tbjiJobId=" + job_id;
            }
            else {
                where = "tbjiSeqNum>0";
            }
            Cursor cur = db.query("tbtJobItems", new String[]{"_id"}
                    , where, null, null, null, null, "1");
            if (cur.getCount() > 0) {
                data = true;
            }
            cur.close();
        }
        return data;
    }

    //----------------------------------------------------------------------------------------------------
    public static boolean hasScheduleEntries(Context context, boolean nav_entries_mode, Long job_id, Long item_id, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        boolean data;
        if (navEntries == null) {
            navEntries = etbPrefsJobSections.loadNavEntries(context, nav_entries_mode);
        }
        data = (etbPrefsJobSections.indexOfEntry(navEntries, "Schedule") >= 0);
        if (!data && job_id != null && job_id > 0) {
            // Search the DB for schedule entries
            SQLiteDatabase db = JobQueries.getDatabase(context);
            String selection;
            if (!nav_entries_mode && item_id != null && item_id != 0) {
                // Focused mode, has a parent item
                selection = "tbscJobItemId=" + item_id;
            }
            else {
                // Nav entries mode, has a parent job
                selection = "tbscJobId=" + job_id;
            }
            Cursor cur = db.query("tbtSchedule", new String[]{"_id"}
                    , selection, null, null, null, null, "1");
            if (cur.getCount() > 0) {
                data = true;
            }
            cur.close();
        }
        return data;
    }

    //----------------------------------------------------------------------------------------------------
    public static boolean hasFinanceEntries(Context context, boolean nav_entries_mode, Long job_id, Long item_id, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        boolean data;
        if (navEntries == null) {
            navEntries = etbPrefsJobSections.loadNavEntries(context, nav_entries_mode);
        }
        data = (etbPrefsJobSections.indexOfEntry(navEntries, "Finance") >= 0);
        if (!data) {
            // Search the DB for finances
            SQLiteDatabase db = JobQueries.getDatabase(context);
            String where;
            if (job_id == null || job_id <= 0) {
                where = "( ifnull(tbjiCostUnit,0) != 0 OR ifnull(tbjiCostTotal,0) != 0 OR ifnull(tbjiUnits,0) != 0 OR ifnull(tbjiChargeUnit,0) != 0 OR ifnull(tbjiChargeTotal,0) != 0 )";
            }
            else if (!nav_entries_mode && item_id != null && item_id != 0) {
                // Focused mode, has a parent item
                where = "( ifnull(tbjiCostUnit,0) != 0 OR ifnull(tbjiCostTotal,0) != 0 OR ifnull(tbjiUnits,0) != 0 OR ifnull(tbjiChargeUnit,0) != 0 OR ifnull(tbjiChargeTotal,0) != 0 ) AND _id=" + item_id;
            }
            else  // Nav entries mode, all items for the job
            {
                where = "( ifnull(tbjiCostUnit,0) != 0 OR ifnull(tbjiCostTotal,0) != 0 OR ifnull(tbjiUnits,0) != 0 OR ifnull(tbjiChargeUnit,0) != 0 OR ifnull(tbjiChargeTotal,0) != 0 ) AND tbjiJobId=" + job_id;
            }
            Cursor cur = db.query("tbtJobItems", new String[]{"_id"}
                    , where, null, null, null, null, "1");
            if (cur.getCount() > 0) {
                data = true;
            }
            cur.close();
        }
        return data;
    }

    //----------------------------------------------------------------------------------------------------
    private static boolean hasTasksSection(Context context, boolean nav_entries_mode, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        if (navEntries == null) {
            navEntries = etbPrefsJobSections.loadNavEntries(context, nav_entries_mode);
        }
        return (etbPrefsJobSections.indexOfEntry(navEntries, "Task") >= 0);
    }

    static boolean hasTasks(Context context) {
        // No job_id, job_item_id and section_entries provided
        return hasTaskEntries(context, true, -1L, null, null);
    }

    public static boolean hasTaskEntries(Context context, boolean nav_entries_mode, Long job_id, Long item_id, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        boolean tasks = hasTasksSection(context, nav_entries_mode, navEntries);

        if (!tasks && job_id != null && job_id != 0) {
            // Search the DB for workflows and tasks
            SQLiteDatabase db = JobQueries.getDatabase(context);
            String taskSelection = "";
            if (!nav_entries_mode && item_id != null && item_id != 0) {
                taskSelection = "tbtsJobItemId=" + item_id;
            } else if (job_id > 0) {
                taskSelection = "tbtsJobId=" + job_id;
            }
            Cursor cur = db.query("tbvTasksTasks", new String[]{"_id"}
                    , taskSelection, null, null, null, null, "1");
            if (cur.getCount() > 0) {
                tasks = true;
            }
            cur.close();
        }
        return tasks;
    }

    //----------------------------------------------------------------------------------------------------
    private static boolean hasActionNotesSection(Context context, boolean nav_entries_mode, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        if (navEntries == null) {
            navEntries = etbPrefsJobSections.loadNavEntries(context, nav_entries_mode);
        }
        return (etbPrefsJobSections.indexOfEntry(navEntries, "ActionNote") >= 0);
    }

    public static boolean hasActionNoteEntries(Context context, boolean nav_entries_mode, Long job_id, Long item_id, List<com.belvemex.onthejob.items.etbPrefsJobSections.NavEntry> navEntries) {
        boolean action_notes = hasActionNotesSection(context, nav_entries_mode, navEntries);

        if (!action_notes && job_id != null && job_id > 0) {
            // Search the DB for action notes
            SQLiteDatabase db = JobQueries.getDatabase(context);
            String action_notes_pre = "tbtsType = 100 AND ";
            String action_notes_selection;
            if (!nav_entries_mode && item_id != null && item_id != 0) {
                action_notes_selection = action_notes_pre + "tbtsJobItemId=" + item_id;
            }
            else {
                action_notes_selection = action_notes_pre + "tbtsJobId=" + job_id;
            }
            Cursor cur = db.query("tbtTasks", new String[]{"_id"}
                    , action_notes_selection, null, null, null, null, "1");
            if (cur.getCount() > 0) {
                action_notes = true;
            }
            cur.close();
        }
        return action_notes;
    }

    public static boolean canEditRecord(Context context, String tableName, Long ownerCandidateId) {
        long ownerId = 0;
        if (ownerCandidateId != null && ownerCandidateId != 0) { // Has owner, maybe it belongs to another contact
            SQLiteDatabase db = JobQueries.getDatabase(context);
            ownerId = JobQueries.queryLong(db, tableName, "_syncOwnerContactId", "_id = " + ownerCandidateId.toString(), 0);
        }
        return canEditOwnedData(context, ownerId);
    }

    public static boolean canEditOwnedData(Context context, Long ownerId) {
        if (ownerId == null || ownerId == 0) return true;  // Owner 0 can always be edited

        SQLiteDatabase db = JobQueries.getDatabase(context);
        final SharedPreferences settings = SyncUtil.getPreferences(context);
        String account = settings.getString("sync_account_name", null);
        if (account != null) {
            // Quotes in the account would break the SQL literal
            account = account.replace("'", "''");
        }

        long canEdit = JobQueries.queryLong(db, "tbtSyncContactSetup"
                , "tbssCanEdit", "ifnull(_syncOwnerContactId,0) = " + ownerId
                + " AND tbssContactEmail = '" + account + "'"
                , ServerConsts.CAN_EDIT_NONE);
        boolean can_edit = canEdit >= ServerConsts.CAN_EDIT_ALL;
        return can_edit;
    }

    //----------------------------------------------------------------------------------------------------
    public static boolean canViewFinancials(Context context, final Long calling_contact_id) {
        if (calling_contact_id == null || calling_contact_id == 0) return true; // Local contact can always view financial informations

        SQLiteDatabase db = JobQueries.getDatabase(context);
        final SharedPreferences settings = SyncUtil.getPreferences(context);
        String account = settings.getString("sync_account_name", null);
        if (account != null) {
            // Quotes in the account would break the SQL literal
            account = account.replace("'", "''");
        }

        long canView = JobQueries.queryLong(db, "tbtSyncContactSetup"
                , "tbssCanFinancials", "ifnull(_syncOwnerContactId,0) = " + calling_contact_id
                + " AND tbssContactEmail = '" + account + "'"
                , ServerConsts.CAN_EDIT_NONE);
        boolean can_view = canView == ServerConsts.CAN_FINANCIALS_VIEW_AND_EDIT;
        return can_view;
    }

    public static void setTaskReminder(Context context, SQLiteDatabase db_writer, Long id, boolean set_alarm, boolean is_alerted, long doDateMillis) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent("com.belvemex.onthejob.intent.action.TASK_REMINDER");
        intent.setClass(context, etbAlertReceiver.class);
        intent.setData(Uri.parse("content://com.belvemex.onthejob.events/reminder/task/" + id));
        intent.putExtra("etb_extra_alarm_time", doDateMillis);
        PendingIntent sender = PendingIntent.getBroadcast(context, 2, intent, 0);

        ContentValues values = new ContentValues();

        if (set_alarm && !is_alerted && doDateMillis != 0 && doDateMillis >= System.currentTimeMillis()) {
            setAlarm(am, AlarmManager.RTC_WAKEUP, doDateMillis, sender, true,true);
            values.put("tbtsReminderAlertState", 1);
        } else {
            am.cancel(sender);
            values.put("tbtsReminderAlertState", 0);
        }
        SyncDatabase.updateSynced(context, db_writer, "tbtTasks", values, "_id = " + id, null);
    }

    public static final void setAlarm(AlarmManager am, int type, long triggerAtMillis, PendingIntent operation, boolean eventArg, boolean allowWhileIdleArg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && allowWhileIdleArg) {
            if (eventArg)
                am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
            else
                am.setAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= 19 && eventArg) {
            am.setExact(type, triggerAtMillis, operation);
        } else {
            am.set(type, triggerAtMillis, operation);
        }
    }

    public static final long addToDate(long millis, int days, int months, int years, String timeZoneName) {
        Time time;
        if (timeZoneName == null) {
            time = new Time();
        }
        else {
            time = new Time(timeZoneName);
        }
        time.set(millis);
        time.monthDay += days;
        time.month += months;
        time.year += years;
        long ret_val = time.normalize(false);   // false == Does not ignore dst
        return ret_val;
    }

    public static void setTimeFromJulianDay(Time time, int julian_day) {
        time.setJulianDay(julian_day);
        // Use noon as the time of day
        time.hour = 12;
        // Normalize again after switching date, ignoring dst
        time.normalize(true);
    }

    public static int getTodayJulianDay() {
        Time time = new Time();
        long now = System.currentTimeMillis();
        time.set(now);
        int today_julian_day = Time.getJulianDay(now, time.gmtoff);
        return today_julian_day;
    }

    public static void autoSendSync(Context context) {
        startSync(context, false);
    }

    public static void startSync(Context context, boolean deep) {
        etbSyncService.sendAction(context, "etb_extra_sync_action_auto_send");

        if (deep) {
            etbSyncService.sendAction(context, "etb_extra_sync_action_start_sync_now");
        }
    }

    private static View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            showNoChangesToast(view.getContext());
            if (view instanceof CheckBox) {
                CheckBox cb = (CheckBox) view;
                cb.setChecked(!cb.isChecked());
            }
        }
    };

    private static View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showNoChangesToast(view.getContext());
            }
            return true;    // consume touch events without passing them down
        }
    };

    private static View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Spinners use KeyEvents, allow certain keys and disable other keys. Do not put a toast if the events are for navigation.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_MENU:
                    return false;
                default:
                    showNoChangesToast(view.getContext());
                    return true;
            }
        }
    };

    public final static void disableEditing(View view) {
        disableEditingExcept(view, null);
    }

    // Views whose ids are in 'includedIds' stay editable
    public final static void disableEditingExcept(View view, List<Integer> includedIds) {

        if (includedIds != null && includedIds.contains(view.getId())) {
            return;
        }

        boolean disable_click_listener = true;
        if (view instanceof EditText) {
            EditText et = (EditText) view;
            et.setInputType(InputType.TYPE_NULL);
        } else if (view instanceof CheckBox) {
            CheckBox cb = (CheckBox) view;
            cb.setInputType(InputType.TYPE_NULL);
        } else if (view instanceof Spinner) {
            Spinner selectedSpinner = ((Spinner) view);
            selectedSpinner.setOnTouchListener(touchListener);
            view.setOnKeyListener(keyListener);
            disable_click_listener = false;
        } else if (view instanceof etbCamera) {
            etbCamera cameraField =(etbCamera) view;
            cameraField.setEditable(false);
            disable_click_listener = false;
        } else if (view instanceof etbRecorder) {
            etbRecorder voiceField =(etbRecorder) view;
            voiceField.setEditable(false);
            disable_click_listener = false;
        } else if (view instanceof etbFiles) {
            etbFiles filesField =(etbFiles) view;
            filesField.setEditable(false);
            disable_click_listener = false;
        } else if (view instanceof EtbChatView) {
            EtbChatView chatField =(EtbChatView) view;
            chatField.setEditable(false);
            disable_click_listener = false;
        } else if (view.getId() == R.id.etbDateTimeSet) {
            View dateButton = view.findViewById(R.id.etbDateButton);
            dateButton.setOnClickListener(clickListener);
            View timeButton = view.findViewById(R.id.etbTimeButton);
            timeButton.setOnClickListener(clickListener);
            View dateTimeClear = view.findViewById(R.id.etbDateTimeClear);
            dateTimeClear.setOnClickListener(clickListener);
            disable_click_listener = false;
        } else if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); ++idx) {
                View childView = ((ViewGroup) view).getChildAt(idx);
                AppUtils.disableEditingExcept(childView, includedIds);
            }
            disable_click_listener = false;
        } else {
            disable_click_listener = false;
        }


        if (disable_click_listener) {
            view.setOnClickListener(clickListener);
            view.setOnKeyListener(keyListener);
        }
    }

    public static void showNoChangesToast(Context context) {
        String toast_text = "The owner of this information does not permit any changes";
        Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
    }

    public static void showOwnedByOtherToast(Context context) {
        String toast_text = "This job is owned by another user. Changes are not allowed.";
        Toast.makeText(context, toast_text, Toast.LENGTH_SHORT).show();
    }

    public static void fixPopupMenuUnderlines(final Context context, final Menu menu) {
        if (menu == null || menu.size() <= 1) return;   // Nothing to do, a divided only appears between two or more items in the menu

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT <= 16) {
                        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
                        Field mWindowManagerField = PositionScroller.findField(wm.getClass(), "mWindowManager");
                        mWindowManagerField.setAccessible(true);
                        Object mWindowManager = mWindowManagerField.get(wm);
                        Field mRootsField = PositionScroller.findField(mWindowManager.getClass(), "mRoots");
                        mRootsField.setAccessible(true);
                        Object[] roots = (Object[]) mRootsField.get(mWindowManager);
                        for (Object root : roots) {
                            Field mViewField = PositionScroller.findField(root.getClass(), "mView");
                            mViewField.setAccessible(true);
                            View view = (View) mViewField.get(root);
                            underlinePopupMenuItems(menu, view);
                        }
                    } else if (Build.VERSION.SDK_INT == 17) {
                        // Not possible on this platform
                    } else {
                        Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
                        Method mtdGetInstance = wmgClass.getMethod("getInstance");
                        Object wmgInstance = mtdGetInstance.invoke(null, (Object[]) null);
                        Method mtdGetViewRootNames = wmgClass.getMethod("getViewRootNames");
                        Method mtdGetRootView = wmgClass.getMethod("getRootView", String.class);
                        String[] roots = (String[]) mtdGetViewRootNames.invoke(wmgInstance, (Object[]) null);
                        for (String root : roots) {
                            View view = (View) mtdGetRootView.invoke(wmgInstance, root);
                            underlinePopupMenuItems(menu, view);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }, 0);
    }

    private static void underlinePopupMenuItems(Menu menu, final View parentView) {
        if (!parentView.getClass().getSimpleName().toLowerCase(Locale.US).contains("popup"))    return;

        ArrayList<TextView> views = new ArrayList<TextView>();
        ArrayList<String> texts = new ArrayList<String>();
        collectTextViews(parentView, views, texts);
        underlineMenuGroups(menu, views, texts);
    }

    private static void collectTextViews(View parentView, ArrayList<TextView> views, ArrayList<String> texts) {
        if (!(parentView instanceof ViewGroup)) return;

        for (int idx = 0; idx< ((ViewGroup) parentView).getChildCount(); ++idx) {
            View childView = ((ViewGroup) parentView).getChildAt(idx);
            if (childView instanceof ViewGroup) {
                collectTextViews(childView, views, texts);
            } else if (childView instanceof TextView) {
                TextView tv = (TextView) childView;
                views.add(tv);
                texts.add(tv.getText().toString());
            }
        }
    }

    private static void underlineMenuGroups(Menu menu, ArrayList<TextView> views, ArrayList<String> texts) {
        if (menu == null || menu.size() <= 1) {
            return;
        }

        int groupCount = menu.size();
        int prevSectionId = menu.getItem(0).getGroupId();
        for (int idx=1; idx<groupCount; ++idx) {
            MenuItem item = menu.getItem(idx);
            int currentSectionId = item.getGroupId();
            if (currentSectionId != prevSectionId) {
                // View corresponding to idx is the top item of the new section
                String title = (String) item.getTitle();
                if (title != null) {
                    int index = texts.indexOf(title);
                    if (index > 0) {
                        TextView textView = views.get(index-1);
                        // We have textView, a TextView that is a cell of the last row before the new item group
                        // We underline it, however, we need to keep going up until we reach itemView which is an item for the drop down menu
                        View itemView = textView;
                        while (itemView != null && !(itemView.getParent() instanceof AbsListView)) {
                            itemView = (View)itemView.getParent();
                        }
                        itemView.setBackgroundResource(R.drawable.shape_layout_underline);
                    }
                    prevSectionId = currentSectionId;
                }
            }
        }
    }

    // Adds a hidden help button to the toolbar, the tag holds the help topic
    public static void addHelpButton(Activity activity, Toolbar toolbar, String helpTag) {
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        View helpView = activity.getLayoutInflater().inflate(R.layout.etb_help_start, toolbar, false);
        toolbar.addView(helpView, params);
        helpView.setVisibility(View.GONE);
        helpView.setTag(helpTag);
    }

    // Shows or hides all views tagged with "help::" and lets them open their help dialog
    public static void showHelpButtons(final Context context, View view, boolean show) {
        final Object tag = view.getTag();
        if (tag != null && tag instanceof String && ((String) tag).startsWith("help::")) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    AppUtils.showHelpDialog(context, (String) tag);
                }
            });
        } else if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); ++idx) {
                showHelpButtons(context, ((ViewGroup) view).getChildAt(idx), show);
            }
        }
    }

    // The tag has the form "help::<title string name>:<text string name>"
    private static void showHelpDialog(Context context, String helpTag) {
        final Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        String[] names = helpTag.substring("help::".length()).split(":");
        if (names.length != 2) {
            return;
        }
        int titleId = resources.getIdentifier(names[0], "string", packageName);
        int textId = resources.getIdentifier(names[1], "string", packageName);
        if (titleId != 0 && textId != 0) {
            Spanned text = Html.fromHtml(resources.getString(textId), new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    int drawableId = resources.getIdentifier(source, "drawable", packageName);
                    Drawable drawable = resources.getDrawable(drawableId);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }
            }, null);
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            ad.setTitle(titleId);
            ad.setMessage(text);
            ad.setCancelable(false);
            ad.setPositiveButton("OK", null);
            ad.show();
        }
    }

    public static void expandView(final View view, final Runnable onExpanded) {
        final PinnedSectionRecyclerView recyclerView = (PinnedSectionRecyclerView) view.getRootView()
                .getTag(R.id.pinned_section_recycler_view);
        final boolean hasShadow = recyclerView != null && recyclerView.isShadowVisible();
        // With a pinned section the whole list is animated
        final View animatedView = hasShadow ? recyclerView : view;
        if (animatedView.getAnimation() != null) {
            animatedView.getAnimation().cancel();
        }
        final int originalHeight = view.getLayoutParams().height;
        int startHeight = view.getVisibility() != View.VISIBLE ? 0 : view.getMeasuredHeight();
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = view.getMeasuredHeight();
        // A partly shown view expands in less time
        long duration = (long) ((1.0 - (double) startHeight / targetHeight) * 300.0);
        if (duration < 0L) {
            Log.w("expandView", "+++++++++++++++++  Anim start:    Duration: " + duration);
            return;
        }

        // The pinned section shows a copy of the view, which is resized along with it
        View shadowCopy = null;
        if (hasShadow) {
            View shadowedView = recyclerView.getShadowedView();
            if (shadowedView != null) {
                shadowCopy = shadowedView.findViewById(view.getId());
            }
        }
        view.getLayoutParams().height = Math.max(startHeight, 1);
        view.setVisibility(View.VISIBLE);
        if (shadowCopy != null) {
            shadowCopy.getLayoutParams().height = Math.max(startHeight, 1);
            shadowCopy.setVisibility(View.VISIBLE);
        }
        final View shadowView = shadowCopy;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1.0F) {
                    int height;
                    if (interpolatedTime > 0.7F) {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    } else {
                        height = (int) (targetHeight * interpolatedTime / 0.7F);
                    }
                    float alpha;
                    if (interpolatedTime > 0.4F) {
                        alpha = (interpolatedTime - 0.4F) / 0.6F;
                    } else {
                        alpha = 0.0F;
                    }
                    view.getLayoutParams().height = height;
                    view.setAlpha(alpha);
                    view.requestLayout();
                    if (shadowView != null) {
                        shadowView.getLayoutParams().height = height;
                        shadowView.setAlpha(alpha);
                        shadowView.requestLayout();
                    }
                } else {
                    animatedView.clearAnimation();
                    view.getLayoutParams().height = originalHeight;
                    if (onExpanded != null) {
                        onExpanded.run();
                    }
                    if (hasShadow) {
                        view.requestLayout();
                        if (shadowView != null) {
                            shadowView.requestLayout();
                        }
                    }
                }
                animatedView.requestLayout();
            }

            @Override
            public void cancel() {
                super.cancel();
                view.getLayoutParams().height = originalHeight;
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        animatedView.startAnimation(animation);
        animatedView.requestLayout();
    }

    public static void collapseView(final View view, final Runnable onCollapsed) {
        final PinnedSectionRecyclerView recyclerView = (PinnedSectionRecyclerView) view.getRootView()
                .getTag(R.id.pinned_section_recycler_view);
        final boolean hasShadow = recyclerView != null && recyclerView.isShadowVisible();
        // With a pinned section the whole list is animated
        final View animatedView = hasShadow ? recyclerView : view;
        if (animatedView.getAnimation() != null) {
            animatedView.getAnimation().cancel();
        }
        final int originalHeight = view.getLayoutParams().height;
        final int startHeight = view.getVisibility() != View.VISIBLE ? 0 : view.getMeasuredHeight();
        int shownHeight = view.getVisibility() == View.VISIBLE ? view.getMeasuredHeight() : 0;
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        long duration = (long) (startHeight * 300.0 / shownHeight);
        if (duration < 0L) {
            Log.w("collapseView", "-----------------  Anim start:    Duration: " + duration);
            return;
        }

        // The pinned section shows a copy of the view, which is resized along with it
        View shadowedView;
        View shadowCopy;
        if (hasShadow && (shadowedView = recyclerView.getShadowedView()) != null) {
            shadowCopy = shadowedView.findViewById(view.getId());
        } else {
            shadowCopy = null;
        }
        final View shadowView = shadowCopy;
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime < 1.0F) {
                    view.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
                    view.requestLayout();
                    if (shadowView != null) {
                        shadowView.getLayoutParams().height = startHeight - (int) (startHeight * interpolatedTime);
                        shadowView.requestLayout();
                    }
                } else {
                    animatedView.clearAnimation();
                    view.setVisibility(View.GONE);
                    view.getLayoutParams().height = originalHeight;
                    view.requestLayout();
                    if (shadowView != null) {
                        shadowView.setVisibility(View.GONE);
                        shadowView.requestLayout();
                    }
                    if (onCollapsed != null) {
                        onCollapsed.run();
                    }
                    if (hasShadow) {
                        view.requestLayout();
                        if (shadowView != null) {
                            shadowView.requestLayout();
                        }
                    }
                }
                animatedView.requestLayout();
            }

            @Override
            public void cancel() {
                super.cancel();
                view.setVisibility(View.GONE);
                view.getLayoutParams().height = originalHeight;
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(duration);
        animatedView.startAnimation(animation);
        animatedView.requestLayout();
    }

    // Replaces the visible 'fromView' with the hidden 'toView', fading and resizing both
    public static void swapViewsAnimated(final View fromView, final View toView, final Runnable onSwapped) {
        final int fromStartWidth = fromView.getMeasuredWidth();
        final int toStartWidth = toView.getMeasuredWidth();
        if (fromView.getAnimation() != null) {
            fromView.getAnimation().cancel();
        }
        if (toView.getAnimation() != null) {
            toView.getAnimation().cancel();
        }
        if (fromView.getVisibility() == View.VISIBLE && toView.getVisibility() == View.GONE) {
            final int fromLayoutWidth = fromView.getLayoutParams().width;
            final int toLayoutWidth = toView.getLayoutParams().width;
            int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            ((View) fromView.getParent()).measure(unspecifiedSpec, unspecifiedSpec);
            int fromMeasuredWidth = fromView.getMeasuredWidth();
            fromView.setVisibility(View.GONE);
            toView.setVisibility(View.VISIBLE);
            ((View) toView.getParent()).measure(unspecifiedSpec, unspecifiedSpec);
            final int toEndWidth = toView.getMeasuredWidth();
            final int fromEndWidth = Math.min(fromMeasuredWidth, toEndWidth);
            fromView.setVisibility(View.VISIBLE);
            Animation animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime < 1.0F) {
                        float progress = Math.min(1.0F, interpolatedTime / 0.6F);
                        fromView.getLayoutParams().width = fromStartWidth + (int) ((fromEndWidth - fromStartWidth) * progress);
                        toView.getLayoutParams().width = toStartWidth + (int) ((toEndWidth - toStartWidth) * progress);
                        fromView.setAlpha(1.0F - progress);
                        float toAlpha = Math.max(0.0F, (interpolatedTime - 0.3F) / 0.7F);
                        toView.setAlpha(toAlpha);
                    } else {
                        toView.clearAnimation();
                        toView.setAlpha(1.0F);
                        fromView.setAlpha(1.0F);
                        fromView.setVisibility(View.GONE);
                        fromView.getLayoutParams().width = fromLayoutWidth;
                        toView.getLayoutParams().width = toLayoutWidth;
                        toView.requestLayout();
                        if (onSwapped != null) {
                            onSwapped.run();
                        }
                    }
                    toView.requestLayout();
                }

                @Override
                public void cancel() {
                    super.cancel();
                    toView.clearAnimation();
                    toView.setAlpha(1.0F);
                    fromView.setAlpha(1.0F);
                    fromView.setVisibility(View.GONE);
                    fromView.getLayoutParams().width = fromLayoutWidth;
                    toView.getLayoutParams().width = toLayoutWidth;
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation.setDuration(350L);
            toView.startAnimation(animation);
            toView.requestLayout();
        }
    }

    public static void animateGrowIn(View view, Runnable onFinished) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_grow_fade_in_from_bottom);
        runOnAnimationEnd(animation, onFinished);
        view.startAnimation(animation);
    }

    public static void animateShrinkOut(View view, Runnable onFinished) {
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.abc_shrink_fade_out_from_bottom);
        runOnAnimationEnd(animation, onFinished);
        view.startAnimation(animation);
    }

    private static void runOnAnimationEnd(Animation animation, final Runnable onFinished) {
        if (onFinished == null) return;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                onFinished.run();
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
    }

    // Record files are stored under <base><id / 1000>/<id>/
    public static String getRecordFilePath(String baseDir, Long recordId, String fileName) {
        return baseDir + Long.valueOf(recordId.longValue() / 1000L).toString() + "/" + recordId.toString() + "/" + fileName;
    }

    public static String getRecordDirPath(String baseDir, Long recordId) {
        return baseDir + Long.valueOf(recordId.longValue() / 1000L).toString() + "/" + recordId.toString();
    }

    // Returns the number after the last slash, or 0
    public static Long parseRecordId(String path) {
        Long recordId = 0L;
        int slashPos = path.lastIndexOf("/");
        if (slashPos > 0) {
            String value = path.substring(slashPos + 1);
            if (isNumeric(value)) {
                recordId = Long.valueOf(value);
            }
        }
        return recordId;
    }

    @SuppressLint("InlinedApi")
    public static FileDetails getFileDetails(Uri uri, Context context) {
        FileDetails details = new FileDetails();
        if (uri.getScheme().toString().compareTo("content") == 0) {
            details.source = FileDetails.SourceType.CONTENT;
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex("orientation");
                int nameIndex = cursor.getColumnIndex("_display_name");
                if (nameIndex < 0) {
                    nameIndex = cursor.getColumnIndex("_data");
                }
                if (nameIndex < 0) {
                    cursor.close();
                    return details;
                }
                details.name = Uri.parse(cursor.getString(nameIndex)).getLastPathSegment();
                int dataIndex = cursor.getColumnIndex("_data");
                if (dataIndex > 0) {
                    String path = cursor.getString(dataIndex);
                    if (path == null) {
                        Log.d("getFileDetailsByUri", "Null path: uri: " + uri);
                        for (int idx = 0; idx < cursor.getColumnCount(); idx++) {
                            Log.d("getFileDetailsByUri",
                                    "Name: " + cursor.getColumnName(idx) + "   Value: " + cursor.getString(idx));
                        }
                        FlurryLogger.logEventWithParam("Debug-AttachFile-NullPath", "Uri", "" + uri);
                    }
                    if (path != null && checkFileExists(context, path, false)) {
                        details.path = path;
                    }
                }
                details.lastModified = -1L;
                int lastModifiedIndex = cursor.getColumnIndex("last_modified");
                if (lastModifiedIndex >= 0) {
                    details.lastModified = cursor.getLong(lastModifiedIndex);
                }
                if (details.lastModified < 0L && details.path != null) {
                    details.lastModified = new File(details.path).lastModified();
                }
                // Media store dates may be in seconds
                if (details.lastModified < 0L) {
                    int dateIndex = cursor.getColumnIndex("date_modified");
                    if (dateIndex > 0) {
                        details.lastModified = cursor.getLong(dateIndex);
                        if (details.lastModified > 0L && details.lastModified < 100000000000L) {
                            details.lastModified *= 1000L;
                        }
                    }
                }
                if (details.lastModified < 0L) {
                    int dateIndex = cursor.getColumnIndex("date_added");
                    if (dateIndex > 0) {
                        details.lastModified = cursor.getLong(dateIndex);
                        if (details.lastModified > 0L && details.lastModified < 100000000000L) {
                            details.lastModified *= 1000L;
                        }
                    }
                }
            }
            cursor.close();
        } else if (uri.getScheme().compareTo("file") == 0) {
            details.source = FileDetails.SourceType.FILE;
            details.name = uri.getLastPathSegment();
            details.path = uri.getPath();
            details.lastModified = new File(uri.getPath()).lastModified();
        } else {
            details.source = FileDetails.SourceType.UNKNOWN;
            details.name = "unknown_" + uri.getLastPathSegment();
        }
        return details;
    }

    public static boolean deleteExternalFile(Context context, String path, boolean displayErrror, boolean checkRecordExists) {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
            return true;
        }

        File f = new File(path);
        if (f.exists()) {
            return deleteExternalFileForced(context, path, displayErrror, checkRecordExists);
        }
        return true;
    }

    public static boolean deleteExternalFileForced(Context context, String path, boolean displayErrror, boolean checkRecordExists) {
        return deleteRecursive(context, path, displayErrror, checkRecordExists, false);
    }

    public static boolean deleteRecursive(Context context, String path, boolean displayErrror, boolean isRecordFile, boolean checkContentProviderPermission) {
        if (checkContentProviderPermission && !Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
            return false;
        }

        File f = new File(path);
        if (!f.exists()) {
            if (displayErrror)
                AppUtils.showError(context, "File does not exist. (" + f.getAbsolutePath() + ")");
            return false;
        }

        boolean deleted = true;
        if (f.isDirectory()) {
            for (String child : f.list()) {
                deleted = deleted && deleteExternalFileForced(context, f + "/" + child, displayErrror, isRecordFile);
            }
        }
        deleted = deleted && deleteFileAndAttachment(context, f, isRecordFile);

        return deleted;
    }

    public static boolean deleteDirectoryContent(Context context, String path, boolean displayErrror, boolean checkRecordExists) {
        if (!Permissions.hasTopicPermissions(context, "perm_topic_external_storage")) {
            return false;
        }

        File f = new File(path);
        if (!f.exists() || !f.isDirectory()) {
            if (displayErrror)
                AppUtils.showError(context, "File does not exist or is not a directory. (" + f.getAbsolutePath() + ")");
            return false;
        }

        boolean deleted = f.isDirectory() ? true : false;
        if (f.isDirectory()) {
            for (String child : f.list()) {
                deleted = deleted && deleteExternalFileForced(context, path + '/' + child, displayErrror, checkRecordExists);
            }
        }

        return deleted;
    }

    public static boolean copyRecursive(Context context, String sourcePath, String targetPath, boolean setLastModifiedTime, boolean displayErrror) {
        File sourceFile = new File(sourcePath);
        if (!sourceFile.exists()) {
            if (displayErrror)
                AppUtils.showError(context, "copyRecursive: source file does not exist. (" + sourceFile.getAbsolutePath() + ")");
            return false;
        }

        deleteExternalFileForced(context, targetPath, displayErrror, true);

        boolean success = sourceFile.isDirectory() ? true : false;
        if (sourceFile.isDirectory()) {
            for (String child : sourceFile.list()) {
                // Stops copying after the first failure
                success = success && copyRecursive(context, sourcePath + "/" + child, targetPath + "/" + child, setLastModifiedTime, displayErrror);
            }
        } else {
            success = copyFile(context, sourcePath, targetPath, setLastModifiedTime);
        }

        return success;
    }

    public static boolean copyFile(Context context, String sourcePath, String targetPath, boolean setLastModifiedTime) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);

            File parent = targetFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            targetFile.createNewFile();
            inChannel = new FileInputStream(sourceFile).getChannel();
            outChannel = new FileOutputStream(targetFile).getChannel();

            try
            {
                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
            finally
            {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }

            if (setLastModifiedTime)
                targetFile.setLastModified(sourceFile.lastModified());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Shows a form built in code in place of the list of an etb_simple_list screen, with a row of
     * buttons under it: labels[i] runs listeners[i].
     */
    public static void showFormInPlaceOfList(Activity activity, LinearLayout form, String[] labels, View.OnClickListener[] listeners) {
        LinearLayout buttons = new LinearLayout(activity);
        for (int i = 0; i < labels.length; i++) {
            Button button = new Button(activity);
            button.setText(labels[i]);
            button.setOnClickListener(listeners[i]);
            buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        form.addView(buttons);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(form);
        View list = activity.findViewById(android.R.id.list);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    public static boolean copyUriToFile(Context context, Uri sourceUri, String targetPath, long targetLastModified) {
        try {
            byte[] buf = new byte[1024];
            File targetFile = new File(targetPath);
            File parent = targetFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            targetFile.createNewFile();

            InputStream in = null;
            OutputStream out = null;
            int len;
            try {
                in = context.getContentResolver().openInputStream(sourceUri);
                out = new FileOutputStream(targetFile);
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            }

            if (targetLastModified > 0) {
                targetFile.setLastModified(targetLastModified);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean moveDirectoryContent(Context context, String source, String target, boolean displayErrror) {
        Log.v("moveDirecoryContent", "sourcePath: " + source + "  targetPath: " + target);
        File s = new File(source);
        File t = new File(target);

        if (!s.exists() || !s.isDirectory() || (t.exists() && !t.isDirectory())) {
            if (displayErrror)
                AppUtils.showError(context, "Move directory: Not directories. (" + source + ") (" + target + ")");
            return false;
        }

        t.mkdirs();
        AppUtils.deleteDirectoryContent(context, target, displayErrror, false);

        boolean ret_val = true;
        for (File f : s.listFiles()) {
            Log.v("moveDirecoryContent", "Move from: " + f.getAbsolutePath() + "  To: " + t.getAbsolutePath() + "/" + f.getName());
            if (!f.renameTo(new File(t, f.getName()))) {
                Log.e("moveDirecoryContent", "Move failed");
                if (displayErrror)
                    AppUtils.showError(context, "Move directory: Could not move. (" + f.getName() + ")");

                ret_val = false;
            }
        }

        return ret_val;
    }

    // Deletes the file and, for attachment files in the app data folder, its record in tbtFiles
    public static boolean deleteFileAndAttachment(Context ctx, File file, boolean isRecordFile) {
        if (!isRecordFile) {
            file.delete();
            return true;
        }

        String path = file.getAbsolutePath();
        if (!path.contains("/OnTheJob/data/")) {
            file.delete();
            return true;
        }

        // The folder tells the owner table and the data type of the attachment
        String tableName = null;
        String dataType;
        if (path.contains("/data/media/voice/notes/")) {
            tableName = "tbtNotes";
            dataType = "voice";
        } else if (path.contains("/data/media/pictures/notes/")) {
            tableName = "tbtNotes";
            dataType = "picture";
        } else if (path.contains("/data/files/notes/")) {
            tableName = "tbtNotes";
            dataType = "file";
        } else if (path.contains("/data/media/voice/jobitems/")) {
            tableName = "tbtJobItems";
            dataType = "voice";
        } else if (path.contains("/data/media/pictures/jobitems/")) {
            tableName = "tbtJobItems";
            dataType = "picture";
        } else if (path.contains("/data/files/jobitems/")) {
            tableName = "tbtJobItems";
            dataType = "file";
        } else if (path.contains("/data/media/voice/jobitemschat/") || path.contains("/data/media/voice/chat/")) {
            tableName = "tbtChatMessages";
            dataType = "voice";
        } else if (path.contains("/data/media/pictures/jobitemschat/") || path.contains("/data/media/pictures/chat/")) {
            tableName = "tbtChatMessages";
            dataType = "picture";
        } else if (path.contains("/data/files/jobitemschat/") || path.contains("/data/files/chat/")) {
            tableName = "tbtChatMessages";
            dataType = "file";
        } else if (path.contains("/data/company/")) {
            tableName = "tbtCompanies";
            dataType = "file";
        } else {
            dataType = null;
        }

        String fileName = "";
        int slashPos = path.lastIndexOf("/");
        if (slashPos > 0)   fileName = path.substring(slashPos +1);

        // The parent folder name is the owner record id
        Long ownerRecordId = 0L;
        String ownerIdPath = path.substring(0, slashPos);
        slashPos = ownerIdPath.lastIndexOf("/");
        if (slashPos > 0)   {
            String value = ownerIdPath.substring(slashPos + 1);
            if (AppUtils.isNumeric(value)) {
                ownerRecordId = Long.valueOf(value);
            }
        }
        SQLiteDatabase db_writer = JobQueries.getDatabase(ctx);
        db_writer.beginTransaction();
        try {
            SyncDatabase.deleteSynced(ctx, db_writer, "tbtFiles", "tbflTableName =? AND tbflTableId =? AND tbflDataType =? AND tbflFileName =?"
                            , new String[] {tableName, "" +ownerRecordId, dataType, fileName});

            if (file.exists() && !file.delete()) {
                throw new RuntimeException("Failed to delete file: " + path);
            }

            db_writer.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db_writer.endTransaction();
        }
        return true;
    }

    public static String computeFileMd5(String filePath) {
        try {
            String returnVal = "";
            InputStream input = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest md5Hash = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                numRead = input.read(buffer);
                if (numRead > 0) {
                    md5Hash.update(buffer, 0, numRead);
                }
            }
            input.close();
            byte[] md5Bytes = md5Hash.digest();
            for (int i = 0; i < md5Bytes.length; i++) {
                returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
            }
            return returnVal.length()==0 ? null : returnVal.toUpperCase();
        } catch(Throwable t) {return null;}
    }

    public static void clearExternalDataIfRequested(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean clear = prefs.getBoolean("preferences_requires_clear_external_data", false);
        if (clear) {
            AppUtils.clearExternalData(ctx);
        }
    }

    public static void clearExternalData(Context ctx) {
        if (!Permissions.hasPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Cannot delete directory this way without permission WRITE_EXTERNAL_STORAGE
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        BackupManager backup = new BackupManager(ctx);
        String dataDir = backup.dataDir;
        AppUtils.deleteRecursive(ctx, dataDir, false, false, false);
        prefs.edit().remove("preferences_requires_clear_external_data").commit();
    }

    public static void requestClearExternalData(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefs.edit().putBoolean("preferences_requires_clear_external_data",  true).commit();
    }

    public static class ImageInfo {
        public static int ORIENTATION_UNDEFINED = -1;
        public Bitmap bitmap = null;
        public ExifInterface exif = null;
        public int width = 0;
        public int height = 0;
        public boolean loaded = false;
        public int orientation = ORIENTATION_UNDEFINED;

        public ImageInfo() {
        }

        public ImageInfo(Bitmap bitmap_arg, ExifInterface exif_arg, int width_arg, int height_arg, int orientation_arg) {
            bitmap = bitmap_arg;
            exif = exif_arg;
            width = width_arg;
            height = height_arg;
            orientation = orientation_arg;
        }
    }

    public static class FileDetails {
        public static enum SourceType {FILE, CONTENT, UNKNOWN}
        public SourceType source;
        public String name = null;
        public String path = null;
        public long lastModified = 0L;
    }

    public static ImageInfo loadScaledImage(Context ctx, String filePath, int desiredWidth, int desiredHeight) {
       return loadScaledImage(ctx, Uri.fromFile(new File(filePath)), desiredWidth, desiredHeight);
    }

    public static ImageInfo loadScaledImage(Context ctx, Uri uri, int desiredWidth, int desiredHeight) {
        try {
            FileDetails fd = AppUtils.getFileDetails(uri, ctx);
            if (fd == null || fd.path == null) {
                return null;
            }

            BitmapFactory.Options optsBounds = null;
            if (desiredWidth > 0 || desiredHeight > 0) {
                optsBounds = new BitmapFactory.Options();
                optsBounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fd.path, optsBounds);

                int sampleScaleDown = 1;
                while (optsBounds.outWidth / (sampleScaleDown * 2) > desiredWidth && optsBounds.outHeight / (sampleScaleDown * 2) > desiredHeight) {
                    sampleScaleDown *= 2;
                }

                optsBounds = new BitmapFactory.Options();
                optsBounds.inSampleSize = sampleScaleDown;
            }

            InputStream in = new FileInputStream(new File(fd.path));
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, optsBounds);
            in.close();
            ExifInterface exif = new ExifInterface(fd.path);
            Bitmap rotated_bitmap = AppUtils.rotateBitmapByExif(bitmap, exif);
            int orientationProp = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            return rotated_bitmap == null ? null
                    : new ImageInfo(rotated_bitmap, exif, rotated_bitmap.getWidth(), rotated_bitmap.getHeight(), orientationProp);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean saveScaledImage(Context ctx, String inPath, int desiredWidth, int desiredHeight, String outPath) {
        return saveScaledImage(ctx, Uri.fromFile(new File(inPath)), desiredWidth, desiredHeight, outPath);
    }

    public static boolean saveScaledImage(Context ctx, Uri uri, int desiredWidth, int desiredHeight, String outPath) {
        try {
            ImageInfo imageInfo = loadScaledImage(ctx, uri, desiredWidth, desiredHeight);
            if (imageInfo == null || imageInfo.bitmap == null) {
                return false;
            }

            if (!AppUtils.ensureParentDirectory(ctx, outPath, true)) {
                return false;
            }

            File outFile = new File(outPath);
            if (outFile.exists()) {
                boolean delete_record = true;
                AppUtils.deleteFileAndAttachment(ctx, outFile, delete_record);
            }

            OutputStream out = new FileOutputStream(new File(outPath));
            if (imageInfo.bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                out.flush();
                out.close();
            }
            AppUtils.copyExifAttributes(imageInfo, outPath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Bitmap rotateBitmapByExif(Bitmap bitmap, ExifInterface exif) {
        int orientationProp = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        int rotate = 0;
        switch (orientationProp) {
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                break;
        }

        if (rotate > 0) {
            // Set new orientation value
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, ""+ExifInterface.ORIENTATION_NORMAL);

            // Create a rotated image
            Matrix matrix = new Matrix();
            matrix.preRotate(rotate);
            bitmap =  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private static void copyExifAttributes(ImageInfo imageInfo, String outPath) {
        if (imageInfo.exif == null)    return;

        try {
            ExifInterface exifIn = imageInfo.exif;
            ExifInterface exifOut = new ExifInterface(outPath);
            if (exifOut == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= 11) {
                if (exifIn.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
                    exifOut.setAttribute(ExifInterface.TAG_F_NUMBER, exifIn.getAttribute(ExifInterface.TAG_F_NUMBER));
                if (exifIn.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
                    exifOut.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exifIn.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                if (exifIn.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null)
                    exifOut.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, exifIn.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }
            if (Build.VERSION.SDK_INT >= 9) {
                if (exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
                    exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                if (exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
                    exifOut.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, exifIn.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
            if (Build.VERSION.SDK_INT >= 8) {
                if (exifIn.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
                    exifOut.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, exifIn.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                if (exifIn.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
                    exifOut.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, exifIn.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                if (exifIn.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
                    exifOut.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, exifIn.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                if (exifIn.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
                    exifOut.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, ""+exifIn.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }

            if (exifIn.getAttribute(ExifInterface.TAG_DATETIME) != null)
                exifOut.setAttribute(ExifInterface.TAG_DATETIME, exifIn.getAttribute(ExifInterface.TAG_DATETIME));
            if (exifIn.getAttribute(ExifInterface.TAG_FLASH) != null)
                exifOut.setAttribute(ExifInterface.TAG_FLASH, exifIn.getAttribute(ExifInterface.TAG_FLASH));
            if (exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
                exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE, exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            if (exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
                exifOut.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            if (exifIn.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
                exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, exifIn.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if (exifIn.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
                exifOut.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, exifIn.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            exifOut.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, "" + imageInfo.height);
            exifOut.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, "" + imageInfo.width);
            if (exifIn.getAttribute(ExifInterface.TAG_MAKE) != null)
                exifOut.setAttribute(ExifInterface.TAG_MAKE, exifIn.getAttribute(ExifInterface.TAG_MAKE));
            if (exifIn.getAttribute(ExifInterface.TAG_MODEL) != null)
                exifOut.setAttribute(ExifInterface.TAG_MODEL, exifIn.getAttribute(ExifInterface.TAG_MODEL));
            if (imageInfo.orientation != ImageInfo.ORIENTATION_UNDEFINED) {
                exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, "" + imageInfo.orientation);
            } else if (exifIn.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
                exifOut.setAttribute(ExifInterface.TAG_ORIENTATION, exifIn.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (exifIn.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
                exifOut.setAttribute(ExifInterface.TAG_WHITE_BALANCE, exifIn.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
            exifOut.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String [] listImageFiles(File dir, Context ctx) {
        if (!Permissions.hasTopicPermissions(ctx, "perm_topic_external_storage")) {
            return null;
        }

        String [] list = dir.list();
        if (list == null) {
            return null;
        }

        String dirName = dir.getAbsolutePath() + "/";
        BitmapFactory.Options optsDecode = new BitmapFactory.Options();
        optsDecode.inJustDecodeBounds = true;
        List<String> validFiles = new ArrayList<String>(list.length);

        for (String s : list) {
            BitmapFactory.decodeFile(dirName + s, optsDecode);
            if (optsDecode.outWidth > 0)
                validFiles.add(s);
        }
        return validFiles.toArray(new String[validFiles.size()]);
    }

    public static Bitmap makeCircularBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Anti-alias improves cropped image quality
        paint.setAntiAlias(true);

        // Draw a circle on a transparent background, then keep only the bitmap pixels inside it
        canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
        paint.setColor(0xff424242);

        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    public static boolean isNumeric(String str) {
        if (str == null) return false;

        return str.matches("\\d+");  // digits only
    }

    public static boolean isDecimal(String str) {
        if (str == null) return false;

        return str.matches("-?\\d+(.\\d+)?");  //match a number with optional '-' and decimal.
    }

    public static long parseDigitsToLong(String str) {
        if (TextUtils.isEmpty(str)) return 0;

        long number = 0;
        for (int idx=0; idx<str.length(); ++idx) {
            char ch = str.charAt(idx);
            if ( ch >= '0' && ch <= '9') {
                number = number * 10 + (ch - '0');
            }
        }
        return number;
    }

    public static String nullIfBlank(String str) {
        if (str == null || str.trim().length() == 0) {
            return null;
        } else {
            return str;
        }
    }

    public static boolean objectsEqual(Object o1, Object o2) {
        if (o1 == null) {
            return o2 == null;
        } else
            return o1.equals(o2);
    }

    public static boolean listsEqualIgnoreOrder(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) {
            return true;
        } else if ((list1 == null && list2 != null) || (list1 != null && list2 == null) || (list1.size() != list2.size())) {
            return false;
        }
        // Clone the list and sort it
        List<String> clone1 = new ArrayList<>(list1);
        List<String> clone2 = new ArrayList<>(list2);
        Collections.sort(clone1);
        Collections.sort(clone2);
        return clone1.equals(clone2);
    }

    public static boolean containsFrom(List<?> list, Object object, int fromIndex) {
        if (fromIndex < 0 || fromIndex >= list.size())
            return false;
        List<?> subList = list.subList(fromIndex, list.size());
        return subList.contains(object);
    }

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (dp * scale + 0.5f);
        return dpAsPixels;
    }

    public static int pxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        int pixelsAsDp = (int) (px / scale + 0.5f);
        return pixelsAsDp;
    }

    public static boolean isEmulator() {
        String device_model = Build.MODEL.toLowerCase(Locale.ENGLISH);
        return (device_model.contains("androvm"));
    }

    public static int getMileageUnitIndex(Context context) {
        String country = Locale.getDefault().getCountry();
        String default_mileage_unit = (country.equals("US") || country.equals("UK")) ? "0" : "1";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int unit_index = Integer.parseInt(prefs.getString("preferences_mileage_unit", default_mileage_unit));
        return unit_index;
    }

    public static String getMileageUnitShort(Context context) {
        return (getMileageUnitIndex(context) == 0) ? "mi" : "km";
    }

    public static String getMileageUnitLong(Context context) {
        return (getMileageUnitIndex(context) == 0) ? "mile" : "km";
    }

    public static void showKeyboard(View view) {
        Context ctx = view.getContext();
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context ctx, View view) {
        InputMethodManager imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isValidEmail(String email) {
        if (email == null) return false;
        return email.matches("^[\\w-]+(?:\\.+[\\w-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]+$");
    }

    public static boolean isCommonEmailDomain(String email) {
        if (email == null)  return  false;
        int atPos = email.lastIndexOf('@');
        if (atPos == -1 || atPos+1 >= email.length()) return false; // no at-sign or at-sign as the last character
        String domain = email.substring(atPos+1).trim().toLowerCase(Locale.ENGLISH);
        return SchemaConstants.googleDomains.contains(domain);
    }

    @SuppressWarnings("deprecation")
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        } else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    public static void setLongClickListenerRecursive(View view, View.OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
        if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); ++idx) {
                View childView = ((ViewGroup) view).getChildAt(idx);
                AppUtils.setLongClickListenerRecursive(childView, listener);
            }
        }
    }

    public static Boolean firstNonNull(Boolean val1, Boolean val2) {
        if (val1 == null) return val2;
        return val1;
    }

    public static String defaultIfNull(String val1, String val2) {
        if (val1 == null) return val2;
        return val1;
    }

    public static String getTypeName(int type) {
        String name = "Unknown Type";
        switch(type) {
            case 1:
                name = "Job";
                break;
            case 2:
                name = "Item Group";
                break;
            case 3:
                name = "Labor";
                break;
            case 4:
                name = "Material";
                break;
            case 5:
                name = "Other";
                break;
        }
        return name;
    }

    public static String escapePrefsChars(String in) {
        String out = in;
        // Replace control characters that break SharedPreferences deserialization
        out = out.replace("\u0001", ":L~:1:~R:");
        out = out.replace("\u0002", ":L~:2:~R:");
        out = out.replace("\u0003", ":L~:3:~R:");
        out = out.replace("\u0004", ":L~:4:~R:");
        return out;
    }

    public static void removeIllegalCharsFromPrefs(Context context) {
        String fileName = "com.belvemex.onthejob_preferences.xml";
        String path = context.getFilesDir().getParent() + "/shared_prefs/" + fileName;

        try {
            FileInputStream fis = new FileInputStream(path);
            byte[] buffer = new byte[(int) new File(path).length()];  // Create a byte array using the length of the file
            // file.length returns long which is cast to int
            fis.read(buffer);
            fis.close();

            boolean shouldCleanup = false;
            for (byte b : buffer) {
                if (b >= 0x02 && b <= 0x04) {
                    shouldCleanup = true;
                    break;
                }
            }

            if (!shouldCleanup) {
                return;
            }
            String input = new String(buffer, "UTF-8");
            String output = escapePrefsChars(input);
            if (!TextUtils.equals(output, input)) {
                // Write
                byte[] encoded = output.getBytes("UTF-8");
                File file = new File(path);
                FileOutputStream stream = new FileOutputStream(file, false);
                stream.write(encoded, 0, encoded.length);
                stream.flush();
                stream.close();
            }
        } catch (IOException e) {
            // Does not exist or error loading/writing file, proceed
            Log.w("etbUtils", "removeIllegalCharsFromPrefs(): Preference file does not exist yet or error loading/writing file");
        }
    }

}
