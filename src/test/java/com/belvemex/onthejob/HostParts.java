/*
 * Prepares a Robolectric device for the app: content providers for calendar, contacts, call log,
 * messaging and media under their platform authorities, a contacts app that answers content
 * intents, telephony and microphone features, mounted shared storage and granted runtime
 * permissions. install does all of this in one pass. provider installs a package only when none of
 * that name exists yet, because two providers share the contacts package. Two nested shadows fill
 * the remaining gaps: ProviderListing makes the package manager report the installed providers,
 * and Microphone makes a stopped recording leave a file that plays for three seconds.
 */
package com.belvemex.onthejob;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import com.belvemex.onthejob.host.CalendarProvider;
import com.belvemex.onthejob.host.CallLogProvider;
import com.belvemex.onthejob.host.ContactsAppActivity;
import com.belvemex.onthejob.host.ContactsProvider;
import com.belvemex.onthejob.host.MediaProvider;
import com.belvemex.onthejob.host.SmsProvider;
import com.belvemex.onthejob.view.etbRecorderService;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The parts of a device that the app expects and Robolectric lacks (not a test): the Calendar, Contacts,
 * CallLog, SMS/MMS and media providers and the contacts app (stand-ins in stubs/, package com.belvemex.onthejob.host),
 * registered with Robolectric's package manager, the telephony feature, a microphone, and the runtime permissions granted as a
 * device user would.
 * The start (AppRun) and the tests call {@link #install()} before starting the first activity.
 */
public class HostParts {
    /** The runtime permissions of the app's permission topics (permissions.TopicPermissions). */
    private static final String[] PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Registers the providers and the contacts app, and grants the permissions. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Registration goes through the shadow package manager, so the app's later lookups see
        // these entries.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        provider(pm, CalendarProvider.class, "com.android.providers.calendar", CalendarContract.AUTHORITY);
        provider(pm, ContactsProvider.class, "com.android.providers.contacts", ContactsContract.AUTHORITY);
        // The call log shares the contacts package, so this call finds the package already
        // installed and only adds the provider.
        provider(pm, CallLogProvider.class, "com.android.providers.contacts", CallLog.AUTHORITY);
        // Three authorities in one string, joined by ';', all served by one provider.
        provider(pm, SmsProvider.class, "com.android.providers.telephony", "sms;mms;mms-sms");
        provider(pm, MediaProvider.class, "com.android.providers.media", MediaStore.AUTHORITY);

        // Robolectric resolves an intent by its URI alone (it asks no provider for the type)
        ComponentName contactsApp = new ComponentName("com.android.contacts", ContactsAppActivity.class.getName());
        // The filters below make view, pick, insert and edit intents on content URIs under the
        // contacts authority resolve to this activity.
        pm.addActivityIfNotPresent(contactsApp);
        for (String action : new String[] {Intent.ACTION_PICK, Intent.ACTION_INSERT, Intent.ACTION_EDIT, Intent.ACTION_VIEW}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            // Scheme and authority without a path match every contacts URI for each action.
            filter.addDataAuthority(ContactsContract.AUTHORITY, null);
            pm.addIntentFilterForActivity(contactsApp, filter);
        }

        // Granted at the outset so the app's permission checks pass without request dialogs; a
        // test can deny some afterwards, as DatabaseTest does.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // a phone, as the call log and SMS parts say
        pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // and a microphone (see Microphone)
        pm.setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the device's shared storage is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // binding the app's own recorder service hands back its binder (Robolectric hands back null)
        ComponentName recorder = new ComponentName(app, etbRecorderService.class);
        // The binder comes from an etbRecorderService created here once, so a bind to that
        // component receives a working binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(recorder), recorder,
                Robolectric.buildService(etbRecorderService.class).create().get().onBind(null));
    }

    /** Starts provider under authority (several joined by ';') and lists it in packageName's package. */
    private static void provider(ShadowPackageManager pm, Class<? extends ContentProvider> provider, String packageName, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getName();
        info.packageName = packageName;
        info.exported = true;
        // ProviderInfo carries its own applicationInfo with the package name, which the package
        // entry installed below reuses.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        try {
            // A NameNotFoundException here means the package is absent, and only then is one
            // installed, so a second provider in the same package keeps the existing entry.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = packageName;
            pkg.applicationInfo = info.applicationInfo;
            pm.installPackage(pkg);
        }
        // Lists the provider under its package, where ProviderListing finds it.
        pm.addOrUpdateProvider(info);
        // Creates and attaches the provider with this info, which registers its authorities for
        // content resolution.
        Robolectric.buildContentProvider(provider).create(info);
    }

    /**
     * Robolectric's queryContentProviders lists nothing; this one lists the providers of the installed packages,
     * as etbMain.checkCalendarProvider looks for the calendar there. Named in robolectric.properties.
     */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ProviderListing extends ShadowApplicationPackageManager {
        @Implementation
        protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
            List<ProviderInfo> out = new ArrayList<>();
            for (PackageInfo pkg : getInstalledPackages(PackageManager.GET_PROVIDERS)) {
                // Packages without providers give null here and are skipped.
                if (pkg.providers == null)
                    continue;
                for (ProviderInfo info : pkg.providers)
                    if (processName == null || processName.equals(info.processName))
                        out.add(info);
            }
            return out;
        }
    }

    /**
     * The device's microphone: a recording that stops leaves its file, 3 seconds long, where the recorder was told
     * (Robolectric's recorder writes none). Named in robolectric.properties.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // The parent's stop runs first, so Robolectric's recorder state handling is kept.
            super.stop();
            try {
                // Opening and closing a FileOutputStream creates an empty file at the output path,
                // or empties an existing one.
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                // A file that cannot be written fails the stop, rather than leaving a recording
                // with no file.
                throw new IllegalStateException(e);
            }
            // MediaInfo(3000, 0) gives a 3000 ms duration and no preparation delay, so a player
            // reports 3 seconds for this file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }
}
