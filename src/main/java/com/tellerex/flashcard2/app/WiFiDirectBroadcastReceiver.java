/*
 * Watches Wi-Fi Direct broadcasts and, once a peer-to-peer connection is up or being set up, calls
 * endingAlert(R.string.noacc4) on the owner given to the constructor. Each constructor sets which:
 * 1 for a wusjpmain owner, 2 for a myie owner. onReceive uses which to pick the target. State and
 * peer-list changes arrive but do nothing.
 */
package com.tellerex.flashcard2.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private WifiP2pManager mManager;
    private WifiP2pManager.Channel mChannel;
    private wusjpmain mActivity;
    /**
     * 1 selects mActivity, 2 selects endingTarget; only the field matching the constructor is set.
     */
    private int which;
    private myie endingTarget;

    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            wusjpmain activity) {
        super();
        mManager = manager;
        mChannel = channel;
        mActivity = activity;
        which = 1;
    }


    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
            myie target) {
        super();
        mManager = manager;
        mChannel = channel;
        endingTarget = target;
        which = 2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

        }
        else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

        }
        else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {

            // The extra can be absent, hence the null check below.
            NetworkInfo networkInfo = intent
                .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A link that is still connecting also counts, so the alert fires as soon as a
            // connection begins.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

                if (which == 1)
                    mActivity.endingAlert(R.string.noacc4);
                else if (which == 2)
                    endingTarget.endingAlert(R.string.noacc4);
            }

        }
    }
}
