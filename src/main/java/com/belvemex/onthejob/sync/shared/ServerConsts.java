package com.belvemex.onthejob.sync.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class ServerConsts
{
    // *************************** DATA RESET SPECIFIC CONSTS **************************************

    public static final String DATA_RESET_LOG_KIND_NAME = "_DataResetLog";
    public static final String DATA_LOG_KIND_NAME = "_DataLog";
    public static final String DATA_FULL_SENDERS_KIND_NAME = "_DataFullSenders";

    static public long LAST_TRANSID_TIME_OVERLAP = 20000;
    static private String S_FIELD_SEPARATOR = ":L~:4:~R:";
    static private String B_FIELD_SEPARATOR = "\u0004\u0004\u0004";
    static private String S_FIELD_IN_LIST_SEPARATOR = ":L~:2:~R:";
    static private String B_FIELD_IN_LIST_SEPARATOR = "\u0002\u0002\u0002";
    static private String S_LIST_SEPARATOR = ":L~:3:~R:";
    static private String B_LIST_SEPARATOR = "\u0003\u0003\u0003";
    static private String S_RECORD_SEPARATOR = ":L~:5:~R:";
    static private String B_RECORD_SEPARATOR = "\u0005\u0005\u0005";
    static private String S_NULL_VALUE = ":L~:1:~R:";
    static private String B_NULL_VALUE = "\u0001\u0001\u0001";
    static public String SEPARATOR0 = ",";
    static public String SEPARATOR1 = ":";
    static public String SEPARATOR2 = ";";
    static public String RESET = "Reset";
    static public String C2DM = "C2DM";
    static public String NEW = "New";
    static public String DELETE = "Delete";
    static public String UPDATE = "Update";
    static public String CHAT = "Chat";
    static public String CHAT_READ = "ChatRead";
    static public String CHAT_DELIVERY = "ChatDelivery";
    static public String TYPE_SYNC = "S";
    static public String TYPE_CHAT = "C";
    static public String EOF = "EOF";
    static public String RESOURCE_REQUEST_CREATE = "resource_request_create";
    static public String RESOURCE_DO_CREATE = "resource_do_create";
    static public String RESOURCE_CREATED = "resource_created";
    static public String RESOURCE_CREATED_DONE = "resource_created_done";
    static public final int FIRST_LOAD_ACTION_LOCK_IF_NO_DATA = 0;    // FIRST_LOAD_ACTIONs are mutually exclusive!!!
    static public final int FIRST_LOAD_ACTION_LOCK = 1;                // FIRST_LOAD_ACTIONs are mutually exclusive!!!
    static public final int FIRST_LOAD_ACTION_RELEASE = 2;             // FIRST_LOAD_ACTIONs are mutually exclusive!!!
    static public final int LOCK_OK = 0;                               // LOCK_OKs are mutually exclusive!!!
    static public final int LOCK_OK_AND_CONTINUE = 7;                  // LOCK_OKs are mutually exclusive!!!
    static public final int LOCK_HAS_SETUP_DATA = 5;
    static public final int LOCK_HAS_DATA = 6;
    static public final int LOCK_FAIL = 1;
    static public final int LOCK_FAIL_LOCKED = 2;
    static public final int LOCK_FAIL_INVALID_SUBS = LOCK_FAIL | 0x2;
    static public final int LOCK_FAIL_UNSPECIFIED = 4;
    static public int RESULT_SUCCESS = 0;
    static public int RESULT_FAIL = 1;
    static public int RESULT_SINGLE_FAIL = 2;
    static public int READ_TYPE_NORMAL = 0;
    static public int READ_TYPE_OWNER = 2;
    static public int READ_TYPE_RESTORE = 3;

    // Null-safe equality check
    public static boolean objectsEquals(Object o1, Object o2)
    {
        return (o1 == o2 || (o1 != null && o1.equals(o2)));
    }

    public static class Sender
    {
        public static long UNINITIALIZED_VALUE = -1;

        public String email = null;
        public boolean isMe = false;
        public boolean isMePartial = false;
        public long clientSetupId = UNINITIALIZED_VALUE;
        public String clientSetupUuid = null;
        public long clientContactId = UNINITIALIZED_VALUE;
        public long clientLastTransId = 0;
        public long clientSyncedType = UNINITIALIZED_VALUE;
        public String clientSyncedEmail = null;
        public long clientSyncedContactId = UNINITIALIZED_VALUE;// Client synced contact id
        public String serverSetupUuid = null;
        public boolean serverHadBeenRead = false;
        public long serverLastTransId = UNINITIALIZED_VALUE;
        public long serverSyncType = UNINITIALIZED_VALUE;
        public boolean serverIsResetRequired = false;
        public boolean serverIsResetBeforeFirstUpload = false;
        public long serverLastResetTransId = 0;

        public Sender()
        {
        }

        public Sender(String s)
        {
            String[] array = s.split(SEPARATOR0);

            email = array[0];
            isMe = ("1".equals(array[1]));
            isMePartial = ("1".equals(array[2]));
            clientSetupId = Long.valueOf(array[3]);
            clientSetupUuid = array[4].isEmpty() ? null : array[4];
            clientContactId = Long.valueOf(array[5]);
            clientLastTransId = Long.valueOf(array[6]);
            clientSyncedType = Long.valueOf(array[7]);
            clientSyncedEmail = array[8].isEmpty() ? null : array[8];
            clientSyncedContactId = Long.valueOf(array[9]);
            serverSetupUuid = array[10].isEmpty() ? null : array[10];
            serverHadBeenRead = "1".equals(array[11]);
            serverLastTransId = Long.valueOf(array[12]);
            serverSyncType = Long.valueOf(array[13]);
            serverIsResetRequired = "1".equals(array[14]);
            serverIsResetBeforeFirstUpload = "1".equals(array[15]);
            serverLastResetTransId = Long.valueOf(array[16]);
        }

        public boolean equals(Object o)
        {
            if (o==null || !(o instanceof Sender)) return false;
            return (this.email.equals(((Sender) o).email));
        }

        public int hashCode()
        {
            return (this.email == null ? 0 : this.email.hashCode());
        }

        public String pack()
        {
            return email + SEPARATOR0
                    + (isMe ? "1" : "0") + SEPARATOR0
                    + (isMePartial ? "1" : "0") + SEPARATOR0
                    + clientSetupId + SEPARATOR0
                    + (clientSetupUuid == null ? "" : clientSetupUuid) + SEPARATOR0
                    + clientContactId + SEPARATOR0
                    + clientLastTransId + SEPARATOR0
                    + clientSyncedType + SEPARATOR0
                    + (clientSyncedEmail == null ? "" : clientSyncedEmail) + SEPARATOR0
                    + clientSyncedContactId + SEPARATOR0
                    + (serverSetupUuid == null ? "" : serverSetupUuid) + SEPARATOR0
                    + (serverHadBeenRead ? "1" : "0") + SEPARATOR0
                    + serverLastTransId + SEPARATOR0
                    + serverSyncType + SEPARATOR0
                    + (serverIsResetRequired ? "1" : "0") + SEPARATOR0
                    + (serverIsResetBeforeFirstUpload ? "1" : "0") + SEPARATOR0
                    + serverLastResetTransId;
        }

        public void initServerData()
        {
            serverSetupUuid = null;
            serverHadBeenRead = false;
            serverLastTransId = UNINITIALIZED_VALUE;
            serverSyncType = UNINITIALIZED_VALUE;
            serverIsResetRequired = false;
            serverIsResetBeforeFirstUpload = false;
            serverLastResetTransId = 0;
        }

        public static Sender newSenderByServer(String email, String setupUuid, long lastTransId)
        {
            Sender sender = new Sender();
            sender.email = email;
            sender.serverSetupUuid = setupUuid;
            sender.serverLastTransId = lastTransId;
            return sender;
        }

        public static void copyClientToServerForSenderList(LinkedHashMap<String, Sender> senderList)
        {
            for (Sender sender : senderList.values())
            {
                copyClientToServer(sender);
            }
        }

        public static void copyClientToServer(Sender sender)
        {
        }

        public static String packSenders(LinkedHashMap<String, Sender> senderList)
        {
            if (senderList == null || senderList.size() == 0) return null;
            String packed = "";
            for (Sender sender : senderList.values())
            {
                if (packed.length()>0) packed += SEPARATOR1;
                packed += sender.pack();
            }
            return packed;
        }

        public static LinkedHashMap<String, Sender> unpackSenders(String packedSenders)
        {
            LinkedHashMap<String, Sender> senderList = new LinkedHashMap<String, Sender>();
            if (packedSenders == null || packedSenders.length()==0) return senderList;

            String[] array = packedSenders.split(SEPARATOR1);
            for (String s : array)
            {
                Sender sender = new Sender(s);
                senderList.put(
                        (sender.isMe ? sender.email.toLowerCase(Locale.ENGLISH) : sender.email) +
                                (sender.isMePartial ? SEPARATOR1+"P" : ""),
                        sender);
            }

            return senderList;
        }

        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("---------------------------------------------------------------------\n");
            sb.append("email: "+this.email+"\n");
            sb.append("isMe: "+this.isMe+"\n");
            sb.append("isMePartial: "+this.isMePartial+"\n");
            sb.append("clientSetupId: "+this.clientSetupId+"\n");
            sb.append("clientSetupUuid: "+this.clientSetupUuid+"\n");
            sb.append("clientContactId: "+this.clientContactId+"\n");
            sb.append("clientLastTransId: "+this.clientLastTransId+"\n");
            sb.append("clientSyncedType: "+this.clientSyncedType+"\n");
            sb.append("clientSyncedEmail: "+this.clientSyncedEmail+"\n");
            sb.append("clientSyncedContactId: "+this.clientSyncedContactId+"\n");
            sb.append("serverSetupUuid: "+this.serverSetupUuid+"\n");
            sb.append("serverHadBeenRead: "+this.serverHadBeenRead+"\n");
            sb.append("serverLastTransId: "+this.serverLastTransId+"\n");
            sb.append("serverSyncType: "+this.serverSyncType+"\n");
            sb.append("serverIsResetRequired: "+this.serverIsResetRequired+"\n");
            sb.append("serverIsResetBeforeFirstUpload: "+this.serverIsResetBeforeFirstUpload+"\n");
            sb.append("serverLastResetTransId: "+this.serverLastResetTransId+"\n");
            sb.append("---------------------------------------------------------------------");

            return sb.toString();
        }

        public static String toString(LinkedHashMap<String, Sender> senderList)
        {
            if (senderList == null || senderList.size() == 0) return null;
            StringBuilder sb = new StringBuilder(100);
            for (String senderKey : senderList.keySet())
            {
                Sender sender = senderList.get(senderKey);
                sb.append("---------------------------------------------------------------------\n");
                sb.append("Map key: "+ senderKey +"\n");
                sb.append(sender.toString());
            }

            return sb.toString();
        }

        public static String toString(String packedSenders)
        {
            return toString(unpackSenders(packedSenders));
        }
    }


    public static class DeviceInfoParam
    {
        public String deviceId;
        public String deviceSn;
        public String deviceImei;
        public String deviceName;
        public String deviceDescription;
        public boolean isPhoneDevice;
        public int appVersion;
        public int dbVersion;


        public DeviceInfoParam()
        {
        }

        public DeviceInfoParam(String s)
        {
            String[] array = s.split(B_FIELD_IN_LIST_SEPARATOR);

            deviceId = array[0];
            deviceSn = array[1];
            deviceImei = array[2];
            deviceName = array[3];
            deviceDescription = array[4];
            isPhoneDevice = "1".equals(array[5]);
            appVersion = Integer.valueOf(array[6]);
            dbVersion = Integer.valueOf(array[7]);
        }

        public String pack()
        {
            return deviceId + B_FIELD_IN_LIST_SEPARATOR
                    + deviceSn + B_FIELD_IN_LIST_SEPARATOR
                    + deviceImei + B_FIELD_IN_LIST_SEPARATOR
                    + deviceName + B_FIELD_IN_LIST_SEPARATOR
                    + deviceDescription + B_FIELD_IN_LIST_SEPARATOR
                    + (isPhoneDevice ? "1" : "0") + B_FIELD_IN_LIST_SEPARATOR
                    + appVersion + B_FIELD_IN_LIST_SEPARATOR
                    + dbVersion;
        }
    }

        public static class DeviceInfo
        {
            final static long ACCESS_GRANTED_PERIOD_MILLIS = 1 * 60 * 1000;
            final static long REMOVE_FROM_LIST_AFTER_MILLIS = 10 * 24 * 60 * 60 * 1000;

            public String deviceId;
            public String deviceName;
            public long dateLastAccessed;
            public boolean isPhoneDevice;
            public int appVersion;
            public int dbVersion;
            public boolean isBlocked;
            public String UserEnteredName;
            public boolean isAccessGranted;
            public long accessGrantedFromDate;
            public long dateSort;       // dateSort is temporary and is the greater of dateLastAccessed and accessGrantedFromDate


            public DeviceInfo()
            {
            }

            public DeviceInfo(String packedInfo)
            {
                String[] array = packedInfo.split(S_FIELD_IN_LIST_SEPARATOR);
                int i = -1;

                deviceId = array[++i];
                deviceName = array[++i];
                dateLastAccessed = Long.valueOf(array[++i]);
                isPhoneDevice = "1".equals(array[++i]);
                appVersion = Integer.valueOf(array[++i]);
                dbVersion = Integer.valueOf(array[++i]);
                isBlocked = "1".equals(array[++i]);
                UserEnteredName = array[++i].isEmpty() ? null : array[i];
                isAccessGranted = "1".equals(array[++i]);
                accessGrantedFromDate = Long.valueOf(array[++i]);
            }

            public boolean equals(Object o)
            {
                if (o==null || !(o instanceof DeviceInfo)) return false;
                return (this.deviceId.equals(((DeviceInfo) o).deviceId));
            }

            public int hashCode()
            {
                return (this.deviceId == null ? 0 : this.deviceId.hashCode());
            }

            public String pack()
            {
                return deviceId + S_FIELD_IN_LIST_SEPARATOR
                        + deviceName + S_FIELD_IN_LIST_SEPARATOR
                        + dateLastAccessed + S_FIELD_IN_LIST_SEPARATOR
                        + (isPhoneDevice ? "1" : "0") + S_FIELD_IN_LIST_SEPARATOR
                        + appVersion + S_FIELD_IN_LIST_SEPARATOR
                        + dbVersion + S_FIELD_IN_LIST_SEPARATOR
                        + (isBlocked ? "1" : "0") + S_FIELD_IN_LIST_SEPARATOR
                        + (UserEnteredName == null ? "" : UserEnteredName) + S_FIELD_IN_LIST_SEPARATOR
                        + (isAccessGranted ? "1" : "0") + S_FIELD_IN_LIST_SEPARATOR
                        + accessGrantedFromDate;
            }

            public static String packDeviceInfos(LinkedHashMap<String, DeviceInfo> deviceInfoList)
            {
                if (deviceInfoList == null || deviceInfoList.size()==0) return null;
                String packed = "";
                for (DeviceInfo deviceInfo : deviceInfoList.values())
                {
                    if (packed.length()>0) packed += S_LIST_SEPARATOR;
                    packed += deviceInfo.pack();
                }
                return packed;
            }

            public static LinkedHashMap<String, DeviceInfo> unpackDeviceInfos(String packedList)
            {
                if (packedList == null || packedList.length()==0) return null;

                LinkedHashMap<String, DeviceInfo> deviceInfoLinkedHashMap = new LinkedHashMap<String, DeviceInfo>();
                String[] array = packedList.split(S_LIST_SEPARATOR);
                for (String s : array)
                {
                    DeviceInfo deviceInfo = new DeviceInfo(s);
                    deviceInfoLinkedHashMap.put(deviceInfo.deviceId, deviceInfo);
                }

                return deviceInfoLinkedHashMap;
            }

            // Adds or updates the entry of the device described by `param` and refreshes its last access time
            public static String updateByParam(String prefPacked, DeviceInfoParam param)
            {
                if (param == null) return prefPacked;
                LinkedHashMap<String, DeviceInfo> deviceInfoList = prefPacked==null ? new LinkedHashMap<String, DeviceInfo>() : unpackDeviceInfos(prefPacked);

                String deviceId = getDeviceIdFromParam(param);

                DeviceInfo deviceInfo = deviceInfoList.get(deviceId);
                if (deviceInfo==null)
                {
                    deviceInfo = new DeviceInfo();
                    deviceInfo.deviceId = deviceId;
                    deviceInfoList.put(deviceInfo.deviceId, deviceInfo);
                }
                deviceInfo.deviceName = param.deviceName;
                deviceInfo.dateLastAccessed = System.currentTimeMillis();
                deviceInfo.isPhoneDevice = param.isPhoneDevice;
                deviceInfo.appVersion = param.appVersion;
                deviceInfo.dbVersion = param.dbVersion;

                return packDeviceInfos(deviceInfoList);
            }

            // Copies the blocked state and user entered names from the cached list, adding devices missing from the given list
            public static String updateByPref(String prefDeviceInfos, String prefCachedDeviceInfos)
            {
                if (prefCachedDeviceInfos == null) return prefDeviceInfos;

                LinkedHashMap<String, DeviceInfo> cached = unpackDeviceInfos(prefCachedDeviceInfos);
                LinkedHashMap<String, DeviceInfo> deviceInfoList = unpackDeviceInfos(prefDeviceInfos);
                if (deviceInfoList==null)
                {
                    deviceInfoList = new LinkedHashMap<String, DeviceInfo>();
                }

                for (DeviceInfo cachedDeviceInfo : cached.values())
                {
                    DeviceInfo deviceInfo = deviceInfoList.get(cachedDeviceInfo.deviceId);
                    if (deviceInfo==null)
                    {
                        deviceInfo = new DeviceInfo();
                        deviceInfo.deviceId = cachedDeviceInfo.deviceId;
                        deviceInfo.deviceName = cachedDeviceInfo.deviceName;
                        deviceInfo.dateLastAccessed = cachedDeviceInfo.dateLastAccessed;
                        deviceInfo.isPhoneDevice = cachedDeviceInfo.isPhoneDevice;
                        deviceInfo.appVersion = cachedDeviceInfo.appVersion;
                        deviceInfo.dbVersion = cachedDeviceInfo.dbVersion;
                        deviceInfoList.put(deviceInfo.deviceId, deviceInfo);
                    }
                    deviceInfo.isBlocked = cachedDeviceInfo.isBlocked;
                    deviceInfo.UserEnteredName = cachedDeviceInfo.UserEnteredName;
                }

                return packDeviceInfos(deviceInfoList);
            }

            // Copies the blocked state and user entered names from the subscription query result into the known devices
            public static String updateBySubsQuery(String prefDeviceInfos, String subscriptionDeviceInfos)
            {
                if (prefDeviceInfos==null) return subscriptionDeviceInfos;
                if (subscriptionDeviceInfos == null) return prefDeviceInfos;

                LinkedHashMap<String, DeviceInfo> webActualDeviceInfos = unpackDeviceInfos(subscriptionDeviceInfos);
                LinkedHashMap<String, DeviceInfo> prefDeviceInfoList = unpackDeviceInfos(prefDeviceInfos);
                for (DeviceInfo deviceInfo : prefDeviceInfoList.values())
                {
                    DeviceInfo webActualDeviceInfo = webActualDeviceInfos.get(deviceInfo.deviceId);
                    if (webActualDeviceInfo!=null)
                    {
                        deviceInfo.isBlocked = webActualDeviceInfo.isBlocked;
                        deviceInfo.UserEnteredName = webActualDeviceInfo.UserEnteredName;
                    }
                }

                return packDeviceInfos(prefDeviceInfoList);
            }

            public static boolean userDataEquals(String prefWebDeviceInfos1, String prefWebDeviceInfos2)
            {
                if (objectsEquals(prefWebDeviceInfos1, prefWebDeviceInfos2)) return true;
                if (prefWebDeviceInfos1==null) return false;
                if (prefWebDeviceInfos2==null) return false;

                LinkedHashMap<String, DeviceInfo> deviceInfos1 = unpackDeviceInfos(prefWebDeviceInfos1);
                LinkedHashMap<String, DeviceInfo> deviceInfos2 = unpackDeviceInfos(prefWebDeviceInfos2);
                for (DeviceInfo deviceInfo1 : deviceInfos1.values())
                {
                    DeviceInfo deviceInfo2 = deviceInfos2.get(deviceInfo1.deviceId);
                    if (deviceInfo2==null) return false;
                    if (deviceInfo1.isBlocked != deviceInfo2.isBlocked) return false;
                    if (!objectsEquals(deviceInfo1.UserEnteredName, deviceInfo2.UserEnteredName)) return false;
                }

                return true;
            }

            public static String getDeviceIdFromParam(DeviceInfoParam param)
            {
                // From those available use first the most intrinsic (more or less) device id:
                // the serial number, then the IMEI.
                // If they don't exist use `param.deviceId`
                String deviceIdOrNull = param.deviceSn==null || param.deviceSn.trim().isEmpty() ? null : param.deviceSn.trim();
                if (deviceIdOrNull == null)
                {
                    deviceIdOrNull = param.deviceImei==null || param.deviceImei.trim().isEmpty() ? null : param.deviceImei.trim();
                }

                return deviceIdOrNull == null ? param.deviceId : deviceIdOrNull;
            }

            public static LinkedHashMap<String, DeviceInfo> trimList(LinkedHashMap<String, DeviceInfo> deviceInfoList)
            {
                if (deviceInfoList == null || deviceInfoList.size()==0) return deviceInfoList;

                long millisNow = System.currentTimeMillis();
                LinkedHashMap<String, DeviceInfo> newDeviceInfoList = new LinkedHashMap<String, DeviceInfo>();
                for (DeviceInfo deviceInfo : deviceInfoList.values())
                {
                    if (deviceInfo.isAccessGranted || deviceInfo.isBlocked || millisNow - deviceInfo.dateLastAccessed <= REMOVE_FROM_LIST_AFTER_MILLIS)
                    {
                        newDeviceInfoList.put(deviceInfo.deviceId, deviceInfo);
                    }
                }

                return newDeviceInfoList;
            }

            public static LinkedHashMap<String, DeviceInfo> updateAccess(LinkedHashMap<String, DeviceInfo> currentDeviceList, int maxDeviceCount)
            {
                if (currentDeviceList == null || currentDeviceList.size()==0) return currentDeviceList;

                // Sort
                ArrayList<DeviceInfo> deviceList = new ArrayList<DeviceInfo>(currentDeviceList.values());
                for (DeviceInfo deviceInfo : deviceList)
                {
                    deviceInfo.dateSort = Math.max(deviceInfo.dateLastAccessed, deviceInfo.accessGrantedFromDate);
                }
                Collections.sort(deviceList, new Comparator<DeviceInfo>()
                {
                    @Override
                    public int compare(DeviceInfo deviceInfo1, DeviceInfo deviceInfo2)
                    {
                        if (deviceInfo1.dateSort > deviceInfo2.dateSort) return 1;
                        else if (deviceInfo1.dateSort == deviceInfo2.dateSort) return 0;
                        return -1;
                    }
                });

                // Access rights
                long millisNow = System.currentTimeMillis();
                int itemCount = 0;
                for (DeviceInfo deviceInfo : deviceList)
                {
                    if (!(itemCount < maxDeviceCount) || deviceInfo.isBlocked) deviceInfo.isAccessGranted = false;
                    else
                    {
                        itemCount++;
                        if (!deviceInfo.isAccessGranted)
                        {
                            deviceInfo.isAccessGranted = true;
                            deviceInfo.accessGrantedFromDate = millisNow + ACCESS_GRANTED_PERIOD_MILLIS;
                        }
                    }
                }

                // Rebuild the map in sorted order
                LinkedHashMap<String, DeviceInfo> newDeviceInfoList = new LinkedHashMap<String, DeviceInfo>();
                for (DeviceInfo deviceInfo : deviceList)
                {
                    newDeviceInfoList.put(deviceInfo.deviceId, deviceInfo);
                }

                return newDeviceInfoList;
            }

            public static LinkedHashMap<String, DeviceInfo> getCurrentDeviceInfos(String currentPackedDeviceInfos, int maxDeviceCount)
            {
                if (currentPackedDeviceInfos == null || currentPackedDeviceInfos.length()==0) return null;

                LinkedHashMap<String, DeviceInfo> currentDeviceList = unpackDeviceInfos(currentPackedDeviceInfos);
                currentDeviceList = updateAccess(currentDeviceList, maxDeviceCount);
                currentDeviceList = trimList(currentDeviceList);

                return currentDeviceList;
            }

            public static int getCurrentDeviceCount(String currentPackedDeviceInfos, int maxDeviceCount)
            {
                if (currentPackedDeviceInfos == null || currentPackedDeviceInfos.length() == 0) return 0;
                LinkedHashMap<String, DeviceInfo> currentDeviceList = getCurrentDeviceInfos(currentPackedDeviceInfos, maxDeviceCount);
                return currentDeviceList.size();
            }

            public static class DeviceStats
            {
                public int currentDeviceCount = 0;
                public int withValidSubs = 0;
            }

            public static ServerConsts.DeviceInfo.DeviceStats getDeviceStats(String DeviceInfos, int maxDeviceCount)
            {
                ServerConsts.DeviceInfo.DeviceStats deviceStats = new ServerConsts.DeviceInfo.DeviceStats();

                if (DeviceInfos != null && DeviceInfos.length()>0)
                {
                    LinkedHashMap<String, DeviceInfo> currentDeviceInfos = DeviceInfo.getCurrentDeviceInfos(DeviceInfos, maxDeviceCount);
                    long millisNow = System.currentTimeMillis();
                    for (DeviceInfo deviceInfo : currentDeviceInfos.values())
                    {
                        if (!deviceInfo.isBlocked)
                        {
                            deviceStats.currentDeviceCount++;
                        }
                        if (deviceInfo.isAccessGranted)
                        {
                            deviceStats.withValidSubs++;
                        }
                    }
                }

                return deviceStats;
            }
        }


    public static class Product implements Serializable
    {
        private static final long serialVersionUID = 4L;

        public String active;
        public String code;
        public String count;
        public String description;
        public String flags;
        public String forAnotherUser;
        public String managedType;
        public String months;
        public String price;
        public String shortDescription;
        public String sortOrder;
        public String title;
        public String type;
        public long validFromVersion;
        public long validToVersion;
        public boolean purchased = false;

        public Product(String code, String type, String managedType, String title, String shortDescription,
                       String description, String price, String count, String months, String forAnotherUser, String flags)
        {
            createProduct(code, type, managedType, title, shortDescription, description, price, count, months,
                    forAnotherUser, flags, "0", "1", 0L, 0L);
        }

        public Product(String code, String type, String managedType, String title, String shortDescription,
                       String description, String price, String count, String months, String forAnotherUser, String flags,
                       String sortOrder, String active, long validFromVersion, long validToVersion)
        {
            createProduct(code, type, managedType, title, shortDescription, description, price, count, months,
                    forAnotherUser, flags, sortOrder, active, validFromVersion, validToVersion);
        }

        private void createProduct(String code, String type, String managedType, String title, String shortDescription,
                                   String description, String price, String count, String months, String forAnotherUser, String flags,
                                   String sortOrder, String active, long validFromVersion, long validToVersion)
        {
            this.code = code;
            this.type = type;
            this.managedType = managedType;
            this.title = title;
            this.shortDescription = shortDescription;
            this.description = description;
            this.price = price;
            this.count = count;
            this.months = months;
            this.forAnotherUser = forAnotherUser;
            this.flags = flags;
            this.sortOrder = sortOrder;
            this.active = active;
            this.validFromVersion = validFromVersion;
            this.validToVersion = validToVersion;
        }
    }


    public static List<String> PRIVATE_TABLES;
    public static List<String> FINANCIAL_FIELDS;
    static
    {
        PRIVATE_TABLES = Arrays.asList("tbtProperties");
        FINANCIAL_FIELDS = Arrays.asList("tbjiCostUnit", "tbjiCostTotal", "tbjiChargeUnit", "tbjiChargeTotal");
    }
    public static long CAN_EDIT_NONE = 0;
    public static long CAN_EDIT_ALL = 1;
    public static long CAN_EDIT_ADD_JOBS = 2;

    public static long CAN_FINANCIALS_NONE = 0;
    public static long CAN_FINANCIALS_VIEW_ONLY = 1;
    public static long CAN_FINANCIALS_VIEW_AND_EDIT = 2;

    public static long CAN_VIEW_NONE = 0;
    public static long CAN_VIEW_RELEVANT = 1;
    public static long CAN_VIEW_ALL = 2;

    public static final String USERS_KIND_NAME = "_users";
    public static final String USERS_EMAIL = "Email";
    public static final String USERS_NICKNAME = "Nickname";
    public static final String USERS_CURRENT_EMAIL = "CurrentEmail";
    public static final String USERS_DATE_CREATED = "DateCreated";

    public static long INVITE_RESPONSE_NONE = 0;
    public static long INVITE_RESPONSE_ALLOW = 1;
    public static long INVITE_RESPONSE_BLOCK = 2;

    public static final String USER_DATA_KIND_NAME = "_UserData";
    public static final String USER_DATA_CURRENT_EMAIL = "CurrentEmail";
    public static final String USER_DATA_DATE_CREATED = "DateCreated";
    public static final String USER_DATA_DATE_LAST_ACCESSED = "DateLastAccessed";
    public static final String USER_DATA_ACCESS_COUNT = "AccessCount";
    public static final String USER_DATA_SUBS_VALID_TOS = "SubsValidTos";
    public static final String USER_DATA_SUBS_ACCOUNTS = "SubsAccounts";
    public static final String USER_DATA_SUBS_ACCOUNTS_VALID_TOS = "SubsAccountsValidTos";
    public static final String USER_DATA_DATE_FIRST_ACCESSED = "DateFirstAccessed";
    public static final String USER_DATA_DEVICE_INFOS = "DeviceInfos";
    public static final String USER_DATA_SYNC_VALID_TO_OVERRIDE = "SyncValidToOverride";
    public static final String USER_DATA_DATA_VERSION = "DataVersion";
    public static final String USER_DATA_LOAD_ID = "LoadId";
    public static final String USER_DATA_LOAD_LOCK_MILLIS = "LoadLockMillis";
    public static final String USER_DATA_LOAD_LOCK_DEVICE_ID = "LoadLockDeviceId";
    public static final String USER_DATA_LOAD_LOCK_DEVICE_DESCRIPTION = "LoadLockDeviceDescription";
    public static final String USER_DATA_UPGRADE_LOCK_MILLIS = "UpgradeLockMillis";
    public static final String USER_DATA_UPGRADE_LOCK_DEVICE_ID = "UpgradeLockDeviceId";
    public static final String USER_DATA_UPGRADE_LOCK_DEVICE_DESCRIPTION = "UpgradeLockDeviceDescription";

    public static final String USER_DEVICE_KIND_NAME = "_UserDevices";
    public static final String USER_DEVICE_DEVICE_ID = "DeviceId";
    public static final String USER_DEVICE_USER_ID = "UserId";
    public static final String USER_DEVICE_DEVICE_SHORT_ID = "DeviceShortId";
    public static final String USER_DEVICE_REGISTRATION_ID = "RegistrationId";
    public static final String USER_DEVICE_REGISTRATION_TYPE = "RegistrationType";
    public static final String USER_DEVICE_REGISTRATION_DATE = "RegistrationDate";
    public static final String USER_DEVICE_DESCRIPTION = "Description";

    public static final String PRODUCTS_KIND_NAME = "_BillingProducts";
    public static final String PRODUCTS_COUNT = "count";
    public static final String PRODUCTS_TITLE = "title";
    public static final String PRODUCTS_MONTHS = "months";
    public static final String PRODUCTS_SHORT_DESCRIPTION = "shortDescription";
    public static final String PRODUCTS_DESCRIPTION = "description";
    public static final String PRODUCTS_TYPE = "type";
    public static final String PRODUCTS_MANAGED_TYPE = "managedType";
    public static final String PRODUCTS_CODE = "code";
    public static final String PRODUCTS_FLAGS = "flags";
    public static final int PRODUCTS_FLAG_NONE = 0;
    public static final int PRODUCTS_FLAG_DEFAULT = 1;
    public static final String PRODUCTS_PRICE = "price";
    public static final String PRODUCTS_FOR_ANOTHER_USER = "forAnotherUser";
    public static final String PRODUCTS_SORT_ORDER = "_db_SortOrder";
    public static final String PRODUCTS_ACTIVE = "_db_Active";
    public static final String PRODUCTS_VALID_FROM_VERSION = "_db_ValidFromVersion";
    public static final String PRODUCTS_VALID_TO_VERSION = "_db_ValidToVersion";

    public static final String PURCHASES_KIND_NAME = "_BillingPurchases";
    public static final String PURCHASES_TOKEN = "purchaseToken";
    public static final String PURCHASES_PRODUCT_ID = "productId";
    public static final String PURCHASES_PURCHASE_TIME = "purchaseTime";
    public static final String PURCHASES_PRODUCT_TYPE = "productType";
    public static final String PURCHASES_PRODUCT_MANAGED_TYPE = "productManagedType";
    public static final String PURCHASES_PRODUCT_TITLE = "productTitle";
    public static final String PURCHASES_SUBS_EXPIRED_TIME = "subsExpiredTime";
    public static final String PURCHASES_STATE = "state";
    public static final String PURCHASES_COUNT = "count";
    public static final String PURCHASES_MONTHS = "months";
    public static final String PURCHASES_DEVICE = "device";
    public static final String PURCHASES_SYNC_ACCOUNT = "syncAccount";
    public static final String PURCHASES_ALL_ACCOUNTS = "allAccounts";
    public static final String PURCHASES_BUY_FOR_ACCOUNT = "buyForAccount";
    public static final String PURCHASES_VALID_TO = "validTo";
    public static final String PURCHASES_SUBS_API_VALID_UNTIL_TIME = "subsApiValidUntilTime";
    public static final String PURCHASES_SUBS_API_AUTO_RENEWING = "subsApiAutoRenewing";
    public static final String PURCHASES_SUBS_NEXT_CHECK_TIME = "subsNextCheckTime";
    public static final String PURCHASES_SUBS_LAST_USER_CHECK_TIME = "subsLastUserCheckTime";
    public static final String PURCHASES_QUERY_ACCOUNTS = "_db_QueryAccounts";


    public static final String RATINGS_KIND_NAME = "_RatingsPrefs";
    public static final String RATINGS_KEY_NAME = "RatingsPrefs.V1";
    public static final String RATINGS_GET_EVERY_XX_HOURS = "GetEveryXxHours";
    public static final String RATINGS_LATER_MIN_HOURS_WAIT = "LaterMinHoursWait";
    public static final String RATINGS_MIN_HOURS_USING = "MinHoursUsing";
    public static final String RATINGS_DIALOG_TITLE = "DialogTitle";
    public static final String RATINGS_DIALOG_TEXT = "DialogText";
    public static final String RATINGS_DIALOG_RATE = "DialogRate";
    public static final String RATINGS_DIALOG_LATER = "DialogLater";
    public static final String RATINGS_DIALOG_NO_THANKS = "DialogNoThanks";
    public static final String RATINGS_ACTIVE = "Active";
    public static final String RATINGS_NOTIFICATION_TITLE = "NotificationTitle";
    public static final String RATINGS_NOTIFICATION_TEXT = "NotificationText";
    public static final String RATINGS_LATER_MAX_DISMISS_COUNT = "LaterMaxDismissCount";
    public static final String RATINGS_SQL ="SQL";


    public static final int MAX_QUERY_RECORDS = 10000;
}
