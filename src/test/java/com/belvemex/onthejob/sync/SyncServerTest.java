package com.belvemex.onthejob.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;

import com.belvemex.onthejob.sync.server.SyncServer;
import com.belvemex.onthejob.sync.shared.BillingRequestFactory;
import com.belvemex.onthejob.sync.shared.DataProxy;
import com.belvemex.onthejob.sync.shared.DataRequest;
import com.belvemex.onthejob.sync.shared.DataRequestFactory;
import com.belvemex.onthejob.sync.shared.ServerConsts;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The stand-in sync server (stubs/) through the app's own DataRequestFactory and HttpRequestTransport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncServerTest {
    private static final String A = "owner@example.com", B = "worker@example.com", C = "other@example.com";
    private static SyncServer server;

    /**
     * Starts the stand-in once per test JVM and points the app at it through its own setting: an
     * assets/debugging_prefs.properties with the url= line, added to the app's assets at run time (the shipped
     * assets have none). SyncUtil keeps the url it read first, so its cache is cleared as a new process has it.
     */
    public static synchronized SyncServer startAndPointApp(Context context) throws IOException {
        if (server == null) server = SyncServer.start(0);
        File prefs = new File(context.getCacheDir(), "debugging_prefs.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(prefs))) {
            zip.putNextEntry(new ZipEntry("assets/debugging_prefs.properties"));
            zip.write(("url=" + server.getUrl() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        ReflectionHelpers.callInstanceMethod(AssetManager.class, context.getAssets(), "addAssetPath",
                ClassParameter.from(String.class, prefs.getPath()));
        ReflectionHelpers.setStaticField(SyncUtil.class, "debugServerUrl", "");
        return server;
    }

    @Test
    public void uploadedRecordComesBackToTheOtherAccount() throws Exception {
        SyncServer server = startAndPointApp(RuntimeEnvironment.getApplication());
        server.setSubscriptionState(A, "cqSubsStateValid");
        server.setSubscriptionState(B, "cqSubsStateValid");
        server.setSubscriptionState(C, "cqSubsStateValid");
        List<String> pushed = new ArrayList<>();
        server.setPushListener((account, data) -> pushed.add(account + " " + data.get("message")));
        fire(factory(DataRequestFactory.class, A).taskRequest().updateReaders(A, Arrays.asList(B)));

        DataRequest upload = factory(DataRequestFactory.class, A).taskRequest();
        DataProxy job = upload.create(DataProxy.class);
        job.setKeyKind("tbtJobs");
        job.setKeyName("job-uuid-1");
        job.setAction(ServerConsts.NEW);
        job.setCols(Arrays.asList("tbjbTitle"));
        job.setValues(Arrays.asList("Fix the roof"));
        assertEquals(ServerConsts.RESULT_SUCCESS, fire(upload.updateTasks(A, Arrays.asList(job), false)).get(0).getResult());
        fire(factory(DataRequestFactory.class, A).taskRequest().sendC2dm(A, Arrays.asList("job-uuid-1")));

        List<DataProxy> read = fire(factory(DataRequestFactory.class, B).taskRequest()
                .queryTasks(B, ServerConsts.READ_TYPE_NORMAL, null, 0L, Arrays.asList("tbtJobs"), false));
        assertEquals(1, read.size());
        assertEquals("job-uuid-1", read.get(0).getKeyName());
        assertEquals(Arrays.asList("Fix the roof"), read.get(0).getValues());
        assertEquals(A, read.get(0).getChangedBy());
        assertEquals("", fire(factory(DataRequestFactory.class, C).taskRequest()
                .queryPackedTasks(C, ServerConsts.READ_TYPE_NORMAL, null, 0L, null, false)));
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0), pushed.get(0).startsWith(B + " C2DM:" + A + ":job-uuid-1:"));
    }

    @Test
    public void unpaidAccountGetsNoSync() throws Exception {
        startAndPointApp(RuntimeEnvironment.getApplication());
        String unpaid = "unpaid@example.com";
        List<DataProxy> subs = fire(factory(BillingRequestFactory.class, unpaid).billingRequest()
                .getSubscribersData("", Arrays.asList(unpaid)));
        assertEquals("cqSubsStateNever", subs.get(0).getValues().get(subs.get(0).getCols().indexOf("cqSubsState")));
        DataProxy lock = fire(factory(DataRequestFactory.class, unpaid).taskRequest()
                .firstUploadLock("device-1", ServerConsts.FIRST_LOAD_ACTION_LOCK, null));
        assertEquals(ServerConsts.LOCK_FAIL_INVALID_SUBS, lock.getResult());
    }

    /** The app's own factory (SyncUtil.createRequestFactory), signed in as the account the way the app is on a custom server. */
    private static <T extends RequestFactory> T factory(Class<T> factoryClass, String account) {
        Context ctx = RuntimeEnvironment.getApplication();
        SyncUtil.getPreferences(ctx).edit().putString("sync_account_name", account)
                .putString("sync_auth_cookie", "dev_appserver_login=" + account + ":false:" + account).commit();
        return SyncUtil.createRequestFactory(ctx, factoryClass, false, null);
    }

    /** The transport is synchronous: the answer is there when fire returns. */
    @SuppressWarnings("unchecked")
    private static <T> T fire(Request<T> request) {
        Object[] answer = new Object[1];
        request.fire(new Receiver<T>() {
            @Override
            public void onSuccess(T response) {
                answer[0] = response;
            }
        });
        return (T) answer[0];
    }
}
