/*
 * Runs registration through a web page: onCreate builds a query string from the encoded apk_qmsn
 * extra, encoded device details, the app version and the language, and loads the page in a
 * WebView. On success the bridge decodes the reply, stores the result in wusjpmain fields and
 * shared preferences and closes the screen, while error records a failure and closes it. A
 * main-frame load failure swaps in a message page whose button calls exit, and the progress dialog
 * pd2 is dismissed when a page finishes or fails.
 */
package com.tellerex.flashcard2.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

/**
 * Registration screen. It loads a page from COURSE_HOST in a WebView and receives the result
 * through the JavaScript object named "tellerex".
 */
public class Login extends Activity {
	private static final String COURSE_HOST = "www.coursehost.example";
	private Context myApp;
	private WsjCrypt crypt;
	private WebView mWebView;
	private String apk_qmsn,apkb;
	private String mode;
	private Handler handler;
    
    /**
     * Re-applied whenever focus returns, since other windows can clear these flags; failures are
     * ignored.
     */
    @Override  
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}catch(Exception e){}
		}
	}
	
	@Override  
    protected void onResume(){  
		super.onResume();  
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Static, so the query string is built by the first instance in the process and reused
	 * unchanged by later ones.
	 */
	private static String params;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=this;
		mWebView=new WebView(this);
		setContentView(mWebView);
		Vars.applyWindowInsets(this);
		crypt=new WsjCrypt();
		apk_qmsn = getIntent().getExtras().getString("apk_qmsn");
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.setBackgroundColor(getResources().getColor(R.color.lightblue));
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
					WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (pd2 != null && pd2.isShowing())pd2.dismiss();
				// Only a main-frame failure replaces the page; other failures just dismiss the
				// dialog. The Back button calls tellerex.exit(), which relies on the interface name
				// registered below.
				if(request.isForMainFrame()){
		            String errorString = error.getDescription().toString();
		            showMsg("Your Internet Connection may not be active.<br>"+errorString+"<br><br><input type ='button' onclick='tellerex.exit();' value='Back' style='width:120px;height:40px;font-size:18px;'></input>");
		        }
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				try {
					if (pd2 != null && pd2.isShowing())pd2.dismiss();
				}catch(Exception ee){}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only https links on COURSE_HOST load here; others go to an ACTION_VIEW intent,
				// whose failure is ignored. Returning true in both cases keeps the WebView from
				// loading links by itself.
				if (isCourseHostUrl(url)) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (Exception e) {}
				return true;
			}
		});
		// This name must match the "tellerex." calls made by loaded pages and by the error message
		// above.
		mWebView.addJavascriptInterface(new WebAppInterface(this),  "tellerex");
		handler=new Handler();
		pd2 = new ProgressDialog(this,ProgressDialog.THEME_HOLO_LIGHT);
		pd2.setTitle("SuperTeacher");
		pd2.setMessage("Loading...");
		pd2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd2.show();
		String l=Locale.getDefault().getLanguage();
		// Android release, device maker, model and wusjpmain.gbs joined with @, encoded below.
		String apkqmsnver=Build.VERSION.RELEASE+"@"+Build.MANUFACTURER+"@"+Build.MODEL+"@"+wusjpmain.gbs;
		if(params==null)params="?apk_qmsn="+crypt.kmEncode(apk_qmsn)+"&apk_qmsnver="+crypt.kmEncode(apkqmsnver)+"&apkv="+wusjpmain.versionName+"&lang="+l;
		final String pageParams=params;
		// onCreate is already on the UI thread, so this load runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("https://www.coursehost.example/apk6_alabama03/"+pageParams);
			}
		});
	}

	private ProgressDialog pd2;

	private static boolean isCourseHostUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && COURSE_HOST.equalsIgnoreCase(uri.getHost());
	}

	private void showMsg(int bufid) {
		mWebView.loadData("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><center><b><font size=5>"+ getResources().getString(bufid)+ "</font></b></center></body></html>","text/html", "UTF-8");
	}
	
	/**
	 * handler was made on the UI thread in onCreate, so posting through it runs the load there
	 * even when called from another thread.
	 */
	private void showMsg1(final String buf) {
		final Runnable o = new Runnable() {
			public void run() {
				mWebView.loadData(buf, "text/html; charset=UTF-8", null);
			}
		};
		handler.postDelayed(o, 10);
	}
	
	private void showMsg(final String buf) {
		final Runnable o = new Runnable() {
			public void run() {
				mWebView.loadData("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><center><br><br><br><font size=6>"+buf+"</font></center></body></html>", "text/html; charset=UTF-8",null);
			}
		};
		handler.postDelayed(o, 10);
	}
	
	public boolean isNetworkAvailable() {
		try{
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			boolean isAvailable = false;
			if (networkInfo != null && networkInfo.isConnected())isAvailable = true;
			return isAvailable;
		}catch(Exception ee){return false;}
	}
	
	/**
	 * Bridge methods run on a WebView background thread, not the UI thread; success and error are
	 * synchronized so overlapping calls run one at a time.
	 */
	public class WebAppInterface {
		Context mContext;
		boolean flag=true;
		/**
		 * Instantiate the interface and set the context
		 */
		WebAppInterface(Context c) {
			mContext = c;
		}
		
		@JavascriptInterface
		public void exit() {
			finish();
		}
		
		@JavascriptInterface
	    public synchronized void success(String s) {
			try{
				// Besides the two fields noted, index 2 is the serial number and 3 the watermark.
				// 0@@@@@@S@@@W leaves the user id empty and fails; 1@@@u7@@@S@@@W succeeds and
				// sets doCourseUpdate.
				String aes=crypt.kmDecode(s);
				String[] hos=aes.split("@@@");// hos[0] for update , hos[1] for userID
				// The saved record is the device ID, @@@, and the whole decoded reply, encoded
				// again.
				String toEnc=subs.getID(myApp)+"@@@"+aes;
				String SuperTeacher=crypt.kmEncode(toEnc);
				wusjpmain.userID=hos[1];
				if(wusjpmain.userID.equals("")){
					wusjpmain.setMsg(R.string.regFail);
					wusjpmain.regOK=false;
				}
				else{
					wusjpmain.serialNUM=hos[2];
					wusjpmain.waterMark=hos[3];
					wusjpmain.regOK=true;
					SharedPreferences pref=getSharedPreferences("tellerexPrefs",Context.MODE_PRIVATE);
	  				SharedPreferences.Editor editor=pref.edit();
	  				editor.putString("tellerex",SuperTeacher);
	  				editor.putBoolean("need_register",false);
	  				// commit writes synchronously, so the record and need_register=false are
	  				// stored before finish.
	  				editor.commit();
					wusjpmain.setMsg(R.string.regOk);
				 	if(hos[0].equalsIgnoreCase("1"))wusjpmain.doCourseUpdate=true;
				}
				// An exception above, such as a reply with too few fields, skips finish and shows
				// its message as a toast, leaving the page open.
				finish();
			}catch(Exception e){showErrorMsg(e.getMessage());}
	    }
		
		@JavascriptInterface
	    public synchronized void error(){
			try{wusjpmain.setMsg(R.string.regFail);wusjpmain.regOK=false;finish();}catch(Exception e){}
	    }
	}
	
	@SuppressWarnings("deprecation")
	public void showErrorMsg(final String msg){
		runOnUiThread(new Runnable(){
			public void run(){Toast.makeText(myApp,msg,Toast.LENGTH_LONG).show();}
		});
	}
}
