/*
 * Reads Wi-Fi and network-interface data: connection details, the wlan0 MAC, DHCP info, saved
 * networks, local IPv4/IPv6 addresses and filtered scan results. The connection, DHCP,
 * saved-network and scan methods go through getWifiManager, which re-checks the Wi-Fi state
 * permission on every call and caches the system WifiManager in a static field after the first
 * success. The SSID, BSSID, signal and network ID getters instead read a WifiInfo through
 * HiddenApiReflector. Failures are logged and turned into null, -1 or an empty string rather than
 * thrown, and some scan and permission failures are also passed to ErrorReporter with a numeric
 * code.
 */
package cn.jiguang.commons.dispatch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WifiUtils {

    /**
     * Cached WifiManager, filled by the first getWifiManager call that passes the permission
     * check.
     */
    private static WifiManager wifiManager;

    // =====
    // WifiInfo

    public static WifiInfo getConnectedWifiInfo() {
        // Returns null unless the manager is available and NetworkState reports a Wi-Fi
        // connection; only then is getConnectionInfo called, and an exception from it also yields
        // null.
        WifiManager manager = getWifiManager();
        if (manager == null) {
            CommonLogger.warn("WifiUtils", "wifi:null:manager");
            return null;
        }

        if (!NetworkState.isWifiConnected()) {
            CommonLogger.debug("WifiUtils", "wifi:not_connected");
            return null;
        }

        try {
            return manager.getConnectionInfo();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:info:" + e.getMessage());
        }

        return null;
    }

    public static WifiInfo getWifiInfoHidden() {
        try {
            HiddenApiReflector reflector = HiddenApiReflector.getInstance();
            // Fetches a WifiInfo through the reflector under a fixed numeric key with a false
            // flag; a null result and any throwable both end in the null return below.
            WifiInfo wifiInfo = reflector.fetch(WifiInfo.class, 1615, false);
            if (wifiInfo != null) {
                return wifiInfo;
            }
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:info:" + e.getMessage());
        }
        return null;
    }

    /**
     * Null when the reflected WifiInfo is unavailable or SsidDecoder throws; otherwise whatever
     * SsidDecoder makes of the raw SSID string.
     */
    public static String getSsid() {
        WifiInfo wifiInfo = getWifiInfoHidden();
        if (wifiInfo == null) {
            return null;
        }

        String ssid;
        try {
            ssid = SsidDecoder.decode(wifiInfo.getSSID());
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:ssid:" + e.getMessage());
            return null;
        }

        return ssid;
    }

    /**
     * Same pattern as getSsid, but returns the raw BSSID string without decoding; null on a
     * missing WifiInfo or an exception.
     */
    public static String getBssid() {
        WifiInfo wifiInfo = getWifiInfoHidden();
        if (wifiInfo == null) {
            return null;
        }

        String bssid;
        try {
            bssid = wifiInfo.getBSSID();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:bssid:" + e.getMessage());
            return null;
        }

        return bssid;
    }

    public static int getSignalLevel() {
        WifiInfo wifiInfo = getWifiInfoHidden();
        if (wifiInfo == null) {
            return -1;
        }

        int signal;
        try {
            // Maps RSSI onto five buckets, 0 for the weakest to 4 for the strongest; -1 is kept
            // for an unavailable WifiInfo or a failed call, so callers can tell it apart from a
            // real level.
            signal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:signal:" + e.getMessage());
            return -1;
        }

        return signal;
    }

    /**
     * -1 covers both a missing WifiInfo and an exception, and WifiInfo itself also reports -1 when
     * no network is associated, so the value does not say which case occurred.
     */
    public static int getNetworkId() {
        WifiInfo wifiInfo = getWifiInfoHidden();
        if (wifiInfo == null) {
            return -1;
        }

        int networkId;
        try {
            networkId = wifiInfo.getNetworkId();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:netid:" + e.getMessage());
            return -1;
        }

        return networkId;
    }

    // =====
    // Network Interface

    public static String getWlan0MacAddress() {
        // Only the first interface named wlan0, in any letter case, is used: if its hardware
        // address is null the method returns null instead of searching further.
        try {
            List<NetworkInterface> networkInterfaceList = getNetworkInterfaceList();
            if (networkInterfaceList == null || networkInterfaceList.isEmpty()) {
                return null;
            }
            for (NetworkInterface networkInterface : networkInterfaceList) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return null;
                }
                StringBuilder mac = new StringBuilder();
                for (byte macByte : macBytes) {
                    // %02X prints each byte as two uppercase hex digits, negative bytes included,
                    // followed by a colon; e.g. bytes 02 1A FF build "02:1A:FF:" before the
                    // trailing colon is removed below.
                    mac.append(String.format("%02X:", macByte));
                }
                // This guard keeps a zero-length hardware address from failing in deleteCharAt; in
                // that case an empty string is returned.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() -1);
                }
                return mac.toString();
            }
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "mac:err:" + e.getMessage());
        }
        return null;
    }

    // =====
    // DHCP

    public static DhcpInfo getDhcpInfo() {
        // Null when the manager is unavailable, a missing permission included, or when getDhcpInfo
        // throws.
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        }

        DhcpInfo dhcpInfo;
        try {
            dhcpInfo = manager.getDhcpInfo();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "dhcp:err:" + e.getMessage());
            return null;
        }

        return dhcpInfo;
    }

    public static DhcpInfo getDhcpInfoHidden() {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            return null;
        }

        // The manager is fetched only as a gate, so this still returns null without the Wi-Fi
        // state permission; the DhcpInfo itself comes from the reflector under a fixed key.
        try {
            return HiddenApiReflector.getInstance().fetch(DhcpInfo.class, 1602, false);
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "dhcp:err:" + e.getMessage());
            return null;
        }
    }

    // =====
    // Wifi Config

    @SuppressLint("MissingPermission")
    public static List<WifiConfiguration> getConfiguredNetworks() {
        // From API 29 on, an empty list is returned without querying, which lets callers tell "not
        // supported" (empty) apart from a permission or manager failure (null).
        if (Build.VERSION.SDK_INT >= 29) {
            CommonLogger.warn("WifiUtils", "wifi:cfg:deprecated:api29+");
            return Collections.emptyList();
        }

        if (!PermissionUtils.hasNormalPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            CommonLogger.warn("WifiUtils", "perm:denied:wifi_state");
            return null;
        }
        // requires location permissions
        if (!PermissionUtils.hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            CommonLogger.warn("WifiUtils", "perm:denied:fine_location");
            return null;
        }

        // Checked after both permissions, so a denied permission is logged as such rather than as
        // a null manager; getWifiManager repeats the Wi-Fi state check.
        WifiManager manager = getWifiManager();
        if (manager == null) {
            CommonLogger.warn("WifiUtils", "wifi:null:manager");
            return null;
        }

        List<WifiConfiguration> configuredNetworks;
        try {
            configuredNetworks = manager.getConfiguredNetworks();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:cfg:" + e.getMessage());
            return null;
        }

        return configuredNetworks;
    }

    // =====
    // IP

    public static String getIpv6Addresses() {
        try {
            // Connectivity is sampled once up front, and interfaces are then chosen by name
            // against these two flags.
            boolean mobileConnected = NetworkState.isMobileConnected();
            boolean wifiConnected = NetworkState.isWifiConnected();

            if (!mobileConnected && !wifiConnected) {
                return null;
            }

            List<String> mobileAddresses = new ArrayList<>();
            List<String> wlanAddresses = new ArrayList<>();

            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName().toLowerCase();

                // Keeps cellular-named interfaces (rmnet, ccmni) only while mobile is connected
                // and wlan0 only while Wi-Fi is connected. Matching is a substring test on the
                // lower-cased name, so e.g. rmnet_data0 qualifies.
                if (!((mobileConnected && (name.contains("rmnet") || name.contains("ccmni")))
                        || (wifiConnected && name.contains("wlan0")))) {
                    continue;
                }

                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                List<String> ipv6List = new ArrayList<>();
                boolean hasIpv4 = false;

                // Collects the interface's non-loopback IPv6 addresses and notes whether any IPv4
                // address is present.
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    InetAddress address = interfaceAddress.getAddress();
                    if (address.isLoopbackAddress()) {
                        continue;
                    }

                    if (address instanceof Inet6Address) {
                        ipv6List.add(address.getHostAddress());
                    } else if (address instanceof Inet4Address) {
                        hasIpv4 = true;
                    }
                }

                // An interface contributes its IPv6 addresses only if it also holds an IPv4
                // address. They are added to the list of every connected transport, not just the
                // one matching the interface name, so with both connected both lists receive the
                // same addresses.
                if (hasIpv4) {
                    if (mobileConnected) {
                        mobileAddresses.addAll(ipv6List);
                    }
                    if (wifiConnected) {
                        wlanAddresses.addAll(ipv6List);
                    }
                }
            }

            // Mobile addresses take precedence, joined with "&", e.g. addresses a and b give
            // "a&b". The result is null when both lists are empty or anything throws.
            if (mobileConnected && !mobileAddresses.isEmpty()) {
                return TextUtils.join("&", mobileAddresses);
            }
            if (wifiConnected && !wlanAddresses.isEmpty()) {
                return TextUtils.join("&", wlanAddresses);
            }
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "ipv6:err:" + e.getMessage());
        }
        return null;
    }

    public static String getIpv4Address() {
        try {
            // Returns the first non-loopback IPv4 address in the order the platform enumerates
            // interfaces and their addresses, with no check of interface type or whether it is up.
            for (Enumeration<NetworkInterface> netIfaces = NetworkInterface.getNetworkInterfaces(); netIfaces.hasMoreElements(); ) {
                NetworkInterface netInterface = netIfaces.nextElement();
                for (Enumeration<InetAddress> addresses = netInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress inetAddress = addresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "ip:err:" + e.getMessage());
        }
        // An empty string, not null, means no address or an error.
        return "";
    }

    // =====
    // Other

    private static WifiManager getWifiManager() {
        // The permission is checked on every call, before the cache is consulted, so a revoked
        // permission stops even a cached manager from being returned and reports code 3017.
        try {
            if (!PermissionUtils.hasNormalPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
                CommonLogger.warn("WifiUtils", "perm:denied:wifi_state");
                ErrorReporter.getInstance().report(Integer.valueOf(3017));
                return null;
            }

            if (wifiManager == null) {
                // Looked up once from the application context and cached, so later calls skip the
                // lookup.
                wifiManager = (WifiManager) AppContextHolder.getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
            return wifiManager;
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:manager:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns false on a missing manager or a throwing call, so getScanResults treats those cases
     * as Wi-Fi being disabled.
     */
    private static boolean isWifiEnabled() {
        WifiManager manager = getWifiManager();
        if (manager == null) {
            CommonLogger.warn("WifiUtils", "wifi:null:manager");
            return false;
        }

        boolean enabled;
        try {
            enabled = manager.isWifiEnabled();
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "wifi:err:state:" + e.getMessage());
            return false;
        }

        return enabled;
    }

    /**
     * Returns an empty list, never null, when interface enumeration throws.
     */
    private static List<NetworkInterface> getNetworkInterfaceList() {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Throwable e) {
            CommonLogger.warn("WifiUtils", "net:err:interfaces:" + e.getMessage());
        }
        return Collections.emptyList();
    }

    public static String intToIp(int ipAddress) {
        String ip = String.valueOf(ipAddress & 0xFF) +
                '.' +
                ((ipAddress >> 8) & 0xFF) +
                '.' +
                ((ipAddress >> 16) & 0xFF) +
                '.' +
                ((ipAddress >> 24) & 0xFF);
        // might get 0.0.0.0 which is invalid
        if (TextUtils.equals(ip, "0.0.0.0")) {
            return "";
        }
        return ip;
    }

    // =====
    // Scanner

    public static List<ScanResult> getScanResults() {
        // Checks run in a fixed order, and each returns null with its own report code: manager,
        // Wi-Fi enabled, location permission, then location services on API 29+. Results are read
        // only after all of them pass.
        try {
            // no wifi manager
            WifiManager manager = getWifiManager();
            if (manager == null) {
                CommonLogger.warn("WifiUtils", "scan:err:no_manager");
                ErrorReporter.getInstance().report(Integer.valueOf(3022));
                return null;
            }
            // disabled
            if (!isWifiEnabled()) {
                CommonLogger.warn("WifiUtils", "scan:err:wifi_disabled");
                ErrorReporter.getInstance().report(Integer.valueOf(3023));
                return null;
            }
            // location permissions
            boolean fineLocation = PermissionUtils.hasRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean coarseLocation = PermissionUtils.hasRuntimePermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            // Either fine or coarse location is enough to continue; on API 30+ a missing fine
            // location permission is only logged.
            if (!fineLocation && !coarseLocation) {
                CommonLogger.warn("WifiUtils", "perm:denied:location");
                ErrorReporter.getInstance().report(Integer.valueOf(3018));
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !fineLocation) {
                CommonLogger.warn("WifiUtils", "perm:recommend:fine_location");
            }
            // check location enabled (Android 10+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !LocationUtils.getInstance().isLocationEnabled()) {
                CommonLogger.warn("WifiUtils", "scan:err:loc_disabled");
                ErrorReporter.getInstance().report(Integer.valueOf(3024));
                return null;
            }
            // get scan results
            List<ScanResult> scanResults = manager.getScanResults();
            if (scanResults == null) {
                CommonLogger.warn("WifiUtils", "scan:err:null_results");
                return null;
            }
            // empty scan results
            if (scanResults.isEmpty()) {
                CommonLogger.debug("WifiUtils", "scan:empty");
                // An empty list is returned as received, without filtering or sorting.
                return scanResults;
            }

            // do filtering
            // 用于存储过滤后的有效结果
            List<ScanResult> validResults = new ArrayList<>();
            // 用于快速查找重复的BSSID
            Set<String> processedBssids = new HashSet<>();

            // 遍历扫描结果，过滤无效项并去重
            for (ScanResult scanResult : scanResults) {
                // 过滤基础无效项
                if (scanResult == null
                        || scanResult.SSID == null || TextUtils.isEmpty(scanResult.SSID) || scanResult.SSID.equals("<unknown ssid>")
                        || scanResult.BSSID == null || TextUtils.isEmpty(scanResult.BSSID)
                ) {
                    // Drops null entries, blank or placeholder SSIDs and blank BSSIDs before the
                    // duplicate check, so they never enter processedBssids.
                    continue;
                }

                // 处理重复BSSID：保留信号更强的结果
                if (processedBssids.contains(scanResult.BSSID)) {
                    // 找到已存在的同BSSID结果
                    for (int i = 0; i < validResults.size(); i++) {
                        // A BSSID seen before is located by a linear scan of validResults.
                        ScanResult existResult = validResults.get(i);
                        if (scanResult.BSSID.equals(existResult.BSSID)) {
                            // 信号更强且信号、频率有效则替换旧结果
                            if (scanResult.level > existResult.level && scanResult.level <= 0 && scanResult.frequency > 0) {
                                // Replaces the stored entry only when the new one is stronger, not
                                // above 0, and has a positive frequency; e.g. a stored -70
                                // followed by -60 on the same BSSID keeps -60, while a later -80
                                // is discarded.
                                validResults.set(i, scanResult);
                            }
                            break;
                        }
                    }
                    // A duplicate is never appended, whether or not it replaced the stored entry.
                    continue;
                }

                // 信号强度须在 -100 到 0 之间
                if (scanResult.level < -100 || scanResult.level > 0) {
                    // Only first-seen entries are range-checked here. An entry rejected here or
                    // for its frequency is not recorded in processedBssids, so a later entry with
                    // the same BSSID is judged as new.
                    CommonLogger.debug("WifiUtils", "scan:filter:invalid_signal");
                    continue;
                }
                // 频率必须为正数
                if (scanResult.frequency <= 0) {
                    CommonLogger.debug("WifiUtils", "scan:filter:invalid_freq");
                    continue;
                }

                // 新的有效结果，添加到列表
                validResults.add(scanResult);
                // Recorded only after the entry is accepted, keeping processedBssids in step with
                // validResults.
                processedBssids.add(scanResult.BSSID);
            }

            // 排序
            if (!validResults.isEmpty()) {
                try {
                    // The order is whatever WifiScanComparator defines; if sorting throws, the
                    // failure is logged and the unsorted filtered list is still returned.
                    Collections.sort(validResults, new WifiScanComparator());
                } catch (Throwable e) {
                    CommonLogger.warn("WifiUtils", "scan:err:sort:" + e.getMessage());
                }
            }

            // valid results
            return validResults;
        } catch (Throwable e) {
            // Any unexpected throwable, including one from the manager's getScanResults, is
            // logged, reported with code 3002, and turned into null.
            CommonLogger.warn("WifiUtils", "scan:err:" + e.getMessage());
            ErrorReporter.getInstance().report(Integer.valueOf(3002));
        }
        return null;
    }

}
