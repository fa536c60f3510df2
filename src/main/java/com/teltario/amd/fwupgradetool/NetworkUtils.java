/*
 * Finds the dongle's IP on a Wi-Fi P2P link and reports whether Wi-Fi is the connected network.
 * getDongleIpAddress requests connection info and group info, and their asynchronous callbacks
 * write the static fields mIsDongleGo, mDongleIp and mP2pInterfaceName while the calling thread
 * polls mDongleIp. When the dongle is group owner, its address comes straight from the connection
 * info. When it is a client, its MAC from the group's client list is looked up in the kernel ARP
 * table by getIPFromMac, which needs mP2pInterfaceName already set by the group callback.
 */
package com.teltario.amd.fwupgradetool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    /**
     * True when this device is not group owner, meaning the dongle is; it keeps its value across
     * calls.
     */
    private static boolean mIsDongleGo = false;
    private static String mDongleIp    = null;
    /**
     * Set by the group callback; getIPFromMac uses it to keep only ARP rows on the P2P interface.
     */
    private static String mP2pInterfaceName = null;

    /** Is Wi-Fi connected?
     *
     * @param context Context
     * @return boolean indicating whether Wi-Fi connected
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                                      context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        boolean isWifiConn = false;

        if (info != null) {
            Log.v(TAG, "(NetworkInfo) info.getTypeName(): " + info.getTypeName() );
            Log.v(TAG, "(NetworkInfo) info.isAvailable(): " + info.isAvailable());
            Log.v(TAG, "(NetworkInfo) info.isConnected(): " + info.isConnected());
            // True only when the active network is both connected and of Wi-Fi type; no active
            // network gives false.
            isWifiConn = info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } else {
            Log.d(TAG, "(NetworkInfo) info: " + info );
        }

        return isWifiConn;
    }

    /** Get dongle's IP address
     *
     * @param context Context
     * @return String indicating IP address of dongle
     */
    public static String getDongleIpAddress(Context context) {

        // Cleared first so the wait below looks for a fresh answer instead of returning the
        // previous call's IP.
        mDongleIp = null;

        int totalCount = 0;

        WifiP2pManager manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks are delivered on the main looper, so they can fill in mDongleIp during the
        // wait below only if this method runs off the main thread.
        WifiP2pManager.Channel channel = manager.initialize(context, context.getMainLooper(), null);


        WifiP2pManager.ConnectionInfoListener connectionListener = new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {

                try {

                    InetAddress inetAddress = info.groupOwnerAddress;
                    String groupOwnerAddress = inetAddress.getHostAddress();

                    mIsDongleGo = !info.isGroupOwner;

                    Log.v(TAG, "PAD_isGroupOwner: "+info.isGroupOwner);
                    Log.v(TAG, "(groupOwnerAddress) getHostAddress: "+groupOwnerAddress);

                    // Check whether dongle is GO; if it is GC, the GroupInfoListener finds its IP
                    if (mIsDongleGo) {
                        mDongleIp = groupOwnerAddress;
                        Log.d(TAG, "Dongle is GO, IP: " + mDongleIp );
                    }

                } catch (NullPointerException e) {
                    // With no group formed, groupOwnerAddress is null; the resulting exception
                    // leaves the IP null.
                    mDongleIp = null;
                }
            }
        };

        WifiP2pManager.GroupInfoListener groupListener = new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group != null) {
                    mP2pInterfaceName = group.getInterface();
                    Log.d(TAG, "P2pInterfaceName: " + mP2pInterfaceName);

                    // Each client's MAC is resolved in turn, so with several clients the last one
                    // looked up sets the IP.
                    for (WifiP2pDevice peer : group.getClientList()) {

                        Log.d(TAG, "(group) client_MAC_address = " + peer.deviceAddress);
                        // Uses the role set by the connection callback; if this callback runs
                        // first, the value from an earlier call (initially false) decides.
                        if (!mIsDongleGo) {
                            mDongleIp = NetworkUtils.getIPFromMac(peer.deviceAddress);
                            Log.d(TAG, "Dongle is GC, IP: " + mDongleIp);
                        }
                    }
                }
            }
        };

        // Request both: connection info gives the dongle's IP when it is GO,
        // group info is needed when the dongle is GC
        manager.requestConnectionInfo(channel, connectionListener);
        manager.requestGroupInfo(channel, groupListener);

        // Polls at most 5 times at 100 ms each, about half a second, and returns null if neither
        // callback produced an IP by then.
        while (mDongleIp == null && totalCount < 5) {
            totalCount++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return mDongleIp;
    }

    /** get IP address of MAC address
     *
     * @param MAC MAC address to get IP address
     * @return IP address of MAC address
     */
    public static String getIPFromMac(String MAC) {
        BufferedReader br = null;
        try {
            // In each /proc/net/arp row, split on whitespace, column 0 is the IP, column 3 the MAC
            // and column 5 the interface; the header line is read too.
            br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                String[] splitted = line.split("\\s+");
                if (splitted != null && splitted.length >= 4) {
                    // Basic sanity check
                    String device = splitted[5];
                    if (device.contains(mP2pInterfaceName)) {
                        String mac = splitted[3];
                        // The MAC is used as a regex, and hex digits and colons match literally,
                        // so this is an exact, case-sensitive comparison.
                        if (mac.matches(MAC)) {
                            return splitted[0];
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any error, including an interface name that is still null, ends the scan and returns
            // null.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
