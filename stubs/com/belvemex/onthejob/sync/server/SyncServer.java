/*
 * Stands in for the product's sync server, which can't be had here: the GWT RequestFactory servlets
 * /gwtRequest and /ratingsPrefs (RequestFactory's own server side, requestfactory-server), on the JDK's
 * HttpServer at 127.0.0.1, over an in-memory store. The service classes beside it (DataService, Data,
 * DataLocator, gcm.Device, BillingService, RatingsService) are the ones sync/shared names.
 */
package com.belvemex.onthejob.sync.server;

import com.belvemex.onthejob.sync.server.gcm.Device;
import com.google.web.bindery.requestfactory.server.ServiceLayer;
import com.google.web.bindery.requestfactory.server.SimpleRequestProcessor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server and its store. Requests are handled one at a time; the caller is the account of the
 * dev login cookie that the app sends to a custom server ("dev_appserver_login=acct:false:acct").
 * /gwtRequest without that cookie answers with a login page, as the real host does.
 */
public class SyncServer {
    private static final ThreadLocal<SyncServer> CURRENT = new ThreadLocal<>();
    private static final ThreadLocal<String> ACCOUNT = new ThreadLocal<>();
    /** Kept, so that its level stays: without a Bean Validation provider it logs a stack trace at INFO. */
    private static final Logger RF_LOG = Logger.getLogger(ServiceLayer.class.getName());

    static {
        RF_LOG.setLevel(Level.WARNING);
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SimpleRequestProcessor processor = new SimpleRequestProcessor(ServiceLayer.create());
    private volatile BiConsumer<String, Map<String, String>> pushListener;
    private final List<Object[]> pendingPushes = new ArrayList<>();

    // the store
    final Map<String, Data> records = new LinkedHashMap<>();          // owner, kind, keyName -> current record
    final Map<String, Data> resources = new HashMap<>();              // owner, kind, keyName -> resource claim
    final Map<String, Set<String>> readers = new HashMap<>();         // owner -> accounts that may read the owner's records
    final Map<String, Map<String, Device>> devices = new HashMap<>(); // account -> deviceId -> device
    final Map<String, String> subsStates = new HashMap<>();           // account -> cqSubsState
    final Map<String, String> deviceInfos = new HashMap<>();          // account -> packed ServerConsts.DeviceInfo list
    final Map<String, Object[]> uploadLocks = new HashMap<>();        // account -> {sourceId, millis}
    final Map<String, String> ratingsPrefs = new LinkedHashMap<>();
    final List<Data> products = new ArrayList<>();
    private long lastTransId, lastId;

    private SyncServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/gwtRequest", this::handle);
        http.createContext("/ratingsPrefs", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 at the port given, or at a free one for 0. */
    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer(port);
        server.http.start();
        return server;
    }

    /** The value for the url= line of assets/debugging_prefs.properties. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Sets the cqSubsState that getSubscribersData answers for the account (unset: "cqSubsStateNever"). */
    public synchronized void setSubscriptionState(String account, String state) {
        subsStates.put(email(account), state);
    }

    /** Sets one control value of the ratings prefs that RatingsService.getPrefs answers. */
    public synchronized void setRatingsPref(String name, String value) {
        ratingsPrefs.put(name, value);
    }

    /** Adds a product (its columns and values) to the list that BillingService.getProductList answers. */
    public synchronized void addProduct(Map<String, String> columns) {
        Data product = new Data();
        product.setKeyKind("_BillingProducts");
        product.setKeyName(columns.get("code"));
        product.setCols(new ArrayList<>(columns.keySet()));
        product.setValues(new ArrayList<>(columns.values()));
        products.add(product);
    }

    /**
     * Receives each push message (the FCM data: "sender", "message") with the account it is for, in
     * place of Firebase's delivery; called after the request that caused it has been answered.
     */
    public void setPushListener(BiConsumer<String, Map<String, String>> listener) {
        pushListener = listener;
    }

    /** The FCM tokens of the account's registered devices. */
    public synchronized List<String> getRegistrationIds(String account) {
        List<String> ids = new ArrayList<>();
        for (Device device : devices.getOrDefault(email(account), new HashMap<>()).values()) {
            ids.add(device.getDeviceRegistrationId());
        }
        return ids;
    }

    /** Device.register / unregister: stores or drops the device under the logged-in account. */
    public static void registerDevice(Device device, boolean register) {
        Map<String, Device> accountDevices = current().devices.computeIfAbsent(account(), a -> new LinkedHashMap<>());
        if (register) accountDevices.put(device.getDeviceId(), device);
        else accountDevices.remove(device.getDeviceId());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Thread.currentThread().setContextClassLoader(SyncServer.class.getClassLoader());
        String account = loginAccount(exchange.getRequestHeaders().getFirst("Cookie"));
        String payload = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String body;
        List<Object[]> pushes;
        int status = 200;
        synchronized (this) {
            if (account == null && "/gwtRequest".equals(exchange.getHttpContext().getPath())) {
                body = "<html><body>Login required</body></html>";
            } else {
                CURRENT.set(this);
                ACCOUNT.set(account);
                try {
                    body = processor.process(payload);
                } catch (RuntimeException e) {
                    status = 500;
                    body = String.valueOf(e);
                } finally {
                    CURRENT.remove();
                    ACCOUNT.remove();
                }
            }
            pushes = new ArrayList<>(pendingPushes);
            pendingPushes.clear();
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
        BiConsumer<String, Map<String, String>> listener = pushListener;
        for (Object[] push : pushes) {
            if (listener != null) listener.accept((String) push[0], (Map<String, String>) push[1]);
        }
    }

    private static String loginAccount(String cookie) {
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (part.startsWith("dev_appserver_login=")) {
                String email = part.substring("dev_appserver_login=".length()).split(":")[0];
                return email.isEmpty() ? null : email(email);
            }
        }
        return null;
    }

    /** The server handling the current request (for the service classes). */
    static SyncServer current() {
        return CURRENT.get();
    }

    /** The logged-in account of the current request. */
    static String account() {
        return ACCOUNT.get();
    }

    static String email(String email) {
        return email == null ? null : email.trim().toLowerCase(Locale.ENGLISH);
    }

    /** Queues a push message (type:sender:ids:time) to the account, sent once the request is answered. */
    void push(String account, String type, String sender, String ids) {
        Map<String, String> data = new HashMap<>();
        data.put("sender", sender);
        data.put("message", type + ":" + sender + ":" + ids + ":" + System.currentTimeMillis());
        pendingPushes.add(new Object[] {account, data});
    }

    /** Transaction ids are times in millis, strictly increasing (the client reads back with an overlap). */
    long nextTransId() {
        lastTransId = Math.max(System.currentTimeMillis(), lastTransId + 1);
        return lastTransId;
    }

    long nextId() {
        return ++lastId;
    }

    boolean hasValidSubscription(String account) {
        return "cqSubsStateValid".equals(subsStates.get(account));
    }
}
