package com.tellerex.flashcard2.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that keeps an ongoing notification and sends WAKE_ACTION broadcasts when the
 * screen turns on and about once an hour.
 */
public class Service2Live extends Service {

	private final IBinder mBinder = new MyBinder();
	private NotificationManager notifManager = null;
	private int ONGOING_NOTIFICATION = 3172;
	private String id = "TELLEREX_FALSH" ;
	private String title = "TelleRex" ;
	final static String WAKE_ACTION = "tellerexActivity.WAKE_ACTION";
	private BroadcastReceiver mReceiver;
	private MyThread mThread;



    public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent(this, wusjpmain.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Android 12 and later require a mutability flag on a PendingIntent; this one is
		// immutable.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		if (notifManager == null) {
			notifManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		}
		NotificationCompat.Builder notificationBuilder;
		// From Android O, notifications need a channel. It is looked up by id and only created if
		// absent, so later starts reuse its settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel notificationChannel = notifManager.getNotificationChannel(id);
			if (notificationChannel == null) {
				notificationChannel = new NotificationChannel(id, title, importance);
				notificationChannel.enableVibration(false);
				notifManager.createNotificationChannel(notificationChannel);
			}
			notificationBuilder = new NotificationCompat.Builder(this, id);
		}else{
			notificationBuilder = new NotificationCompat.Builder(this);
		}
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setContentTitle("Tellerex");
        notificationBuilder.setContentText(getText(R.string.title));
        notificationBuilder.setSmallIcon(R.drawable.tellerex);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);
        Notification nif = notificationBuilder.build();
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		startForeground(ONGOING_NOTIFICATION, nif);
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// The hourly sleep runs on its own thread so it never blocks the main thread. A later start
		// keeps the running one.
		if (mThread == null) {
			mThread = new MyThread();
			mThread.start();
		}
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction(Intent.ACTION_SCREEN_ON);
		theFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// A later start replaces the receiver of the one before.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		mReceiver = new ScreenReceiver();
		// Screen on/off broadcasts reach only receivers registered at runtime. From Android 14 an
		// export flag is passed here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			registerReceiver(mReceiver, theFilter, Context.RECEIVER_EXPORTED);
		else
			registerReceiver(mReceiver, theFilter);

		return START_STICKY;
	}

	/**
	 * Class for clients to access.  Because we know this service always
	 * runs in the same process as its clients, we don't need to deal with
	 * IPC.
	 */
	public class MyBinder extends Binder {
		Service2Live getService() {
			return Service2Live.this;
		}
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing true also removes the ongoing notification.
		stopForeground(true);
		unregisterReceiver(mReceiver);
		if (mThread != null)
			mThread.interrupt();
	}

	public class ScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// SCREEN_OFF is registered too, but only SCREEN_ON sends a wake broadcast.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				try {
					Intent newi = new Intent();
					newi.setAction(WAKE_ACTION);
					Service2Live.this.sendBroadcast(newi);
				}catch(Exception e){}
			}
		}

	}



	public class MyThread extends Thread {

		public void run() {
			// broadcast the wake action once an hour, until onDestroy interrupts the thread
			while (true) {
				try {
					Thread.sleep(3600000);
					Intent newi = new Intent();
					newi.setAction(WAKE_ACTION);
					sendBroadcast(newi);

				} catch (InterruptedException e) {
					return;
				}
			}
			
		}
	}



	@Override
	public IBinder onBind(Intent intent) {
		
		return mBinder;
	}
	

	
}
