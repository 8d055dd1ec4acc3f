/*
 * Shows one word entry as HTML and plays its media file on demand. onCreate needs the position
 * extra, records it in main.currentPos and takes that entry from main.m_orders. onResume checks
 * the licence flag and the display count and registers a Wi-Fi Direct receiver that onPause
 * unregisters, so resumes and pauses must pair up; the player is replaced per tap and released in
 * onDestroy.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;

/**
 * Word card: one word of main.m_orders as HTML, with a button that plays its media file.
 */
public class myie extends Activity {
	private Order order;
	private MediaPlayer player;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WiFiDirectBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ie);
		Vars.applyWindowInsets(this);
		// FLAG_SECURE keeps the window out of screenshots and non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		int position = getIntent().getExtras().getInt("position");
		main.currentPos = position;
		order = main.m_orders.get(position);
		// The entry's text sits inside a font tag coloured main.jpnColor; toHTML gets the two
		// other colours.
		String html = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><Font STYLE='color:"
				+ main.jpnColor + "'>" + order.toHTML(main.jcnColor, main.chnColor) + "</Font></body></html>";
		((WebView) findViewById(R.id.webview)).loadData(html, "text/html; charset=UTF-8", null);
		findViewById(R.id.playBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				play();
			}
		});
		manager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
		channel = manager.initialize(this, getMainLooper(), null);
	}

	private void play() {
		// A missing file and any failure while setting up playback both end in the same
		// file_not_found toast.
		if (!new File(order.getMediaFn()).exists()) {
			Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
			return;
		}
		try {
			if (player != null)
				player.release();
			player = new MediaPlayer();
			player.setDataSource(order.getMediaFn());
			player.prepare();
			player.start();
		} catch (Exception e) {
			Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// setMsg queues the message for the launcher's next onResume; finish does not stop the
		// rest of this method from running.
		if (wusjpmain.drmOK == false) {
			wusjpmain.setMsg(R.string.checkDrm);
			finish();
		}
		if (subs.moreThanOneDisplay(this))
			endingAlert(R.string.morethanonedisplay);
		receiver = new WiFiDirectBroadcastReceiver(manager, channel, this);
		wusjpmain.registerWiFiDirect(this, receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null)
			player.release();
	}

	public void endingAlert(int resId) {
		wusjpmain.showEndingAlert(this, resId);
	}
}
