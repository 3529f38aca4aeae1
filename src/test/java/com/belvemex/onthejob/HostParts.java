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
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import com.belvemex.onthejob.host.CalendarProvider;
import com.belvemex.onthejob.host.CallLogProvider;
import com.belvemex.onthejob.host.ContactsAppActivity;
import com.belvemex.onthejob.host.ContactsProvider;
import com.belvemex.onthejob.host.SmsProvider;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The parts of a device that the app expects and Robolectric lacks (not a test): the Calendar, Contacts,
 * CallLog and SMS/MMS providers and the contacts app (stand-ins in stubs/, package com.belvemex.onthejob.host),
 * registered with Robolectric's package manager, and the runtime permissions granted as a device user would.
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
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        provider(pm, CalendarProvider.class, "com.android.providers.calendar", CalendarContract.AUTHORITY);
        provider(pm, ContactsProvider.class, "com.android.providers.contacts", ContactsContract.AUTHORITY);
        provider(pm, CallLogProvider.class, "com.android.providers.contacts", CallLog.AUTHORITY);
        provider(pm, SmsProvider.class, "com.android.providers.telephony", "sms;mms;mms-sms");

        // Robolectric resolves an intent by its URI alone (it asks no provider for the type)
        ComponentName contactsApp = new ComponentName("com.android.contacts", ContactsAppActivity.class.getName());
        pm.addActivityIfNotPresent(contactsApp);
        for (String action : new String[] {Intent.ACTION_PICK, Intent.ACTION_INSERT, Intent.ACTION_EDIT, Intent.ACTION_VIEW}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("content");
            filter.addDataAuthority(ContactsContract.AUTHORITY, null);
            pm.addIntentFilterForActivity(contactsApp, filter);
        }

        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    /** Starts provider under authority (several joined by ';') and lists it in packageName's package. */
    private static void provider(ShadowPackageManager pm, Class<? extends ContentProvider> provider, String packageName, String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getName();
        info.packageName = packageName;
        info.exported = true;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = packageName;
            pkg.applicationInfo = info.applicationInfo;
            pm.installPackage(pkg);
        }
        pm.addOrUpdateProvider(info);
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
                if (pkg.providers == null)
                    continue;
                for (ProviderInfo info : pkg.providers)
                    if (processName == null || processName.equals(info.processName))
                        out.add(info);
            }
            return out;
        }
    }
}
