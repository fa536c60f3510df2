package com.teltario.amd.fwupgradetool;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;

/** Wi-Fi P2P as the tablet sees it with the dongle as group owner at 127.0.0.1.
 *  Robolectric keeps connection info per Channel and the app makes a Channel per call. */
@Implements(WifiP2pManager.class)
public class DongleP2pShadow extends ShadowWifiP2pManager {

    /**
     * Every Channel gets a formed group at once, so connection info is ready whenever the app
     * asks.
     */
    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper,
                                               WifiP2pManager.ChannelListener listener) {
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = false;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        setConnectionInfo(channel, info);
        return channel;
    }
}
