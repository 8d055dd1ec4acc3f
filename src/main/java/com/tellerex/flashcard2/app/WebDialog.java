/*
 * Runs one network exchange inside a WebView and hands its outcome back to the caller through
 * setResult. onCreate reads the dialogMode extra and starts a worker thread for either doReg or
 * checkDrm. That thread first calls getDtn, a blocking OkHttp handshake that also stores a fresh
 * pass1. It then builds an encoded form body and posts it, through the main-thread handler, to the
 * WebView. The page that loads answers by calling WebAppJavaScriptInterface, whose methods decode
 * the reply, set RESULT_OK or RESULT_CANCELED and finish the activity.
 */
package com.tellerex.flashcard2.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebDialog extends Activity {

    private WebView mWebView;
    private Handler handler;
    private Context myApp;
    private String mode;
    private String uid;
    private String cid;
    private Runnable regRun;
    private Runnable drmRun;
    /**
     * Set on entry to checkDrm and cleared only by florence_green, so a second checkDrm before the
     * page replies returns true without sending anything.
     */
    private boolean lockFlag = false;
    /**
     * One codec instance shared by the worker thread and the JavaScript bridge methods.
     */
    private WsjCrypt crypto = new WsjCrypt();
    /**
     * Filled by getDtn from createPass; both request builders encode it as In1, so getDtn must run
     * first.
     */
    private String pass1 = null;

    protected void onPause() {
        super.onPause();

    }


    public void onDestroy() {
        super.onDestroy();


    }


    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mWebView = new WebView(this);
        getActionBar().setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        WebSettings ws = mWebView.getSettings();
        // Password and form-data saving are switched off and the cache and history cleared before
        // any page loads. JavaScript must stay enabled because the server page reports back
        // through the bridge added below.
        ws.setSavePassword(false);
        ws.setSaveFormData(false);
        ws.setJavaScriptEnabled(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // Exposes the @JavascriptInterface methods of the inner class to page scripts under this
        // name. The reply page must call florence or florence_green for the activity to finish
        // with a result.
        mWebView.addJavascriptInterface(new WebAppJavaScriptInterface(this), "tellerex");
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page follows loads in this same WebView.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {}
        });

        setContentView(mWebView);
        Vars.applyWindowInsets(this);

        // A transparent background lets the logo drawable show behind the message pages.
        mWebView.setBackgroundColor(0);
        mWebView.setBackgroundResource(R.drawable.proglogo);

        // Kept as the context for the alert builder in MyWebChromeClient and for subs.getID.
        myApp = this;
        // Created on the main thread, so the runnables posted by doReg and checkDrm run there.
        handler = new Handler();

        showMsg("Network processing...");
        Bundle extras = getIntent().getExtras();
        // getExtras must not be null and dialogMode must be set, or this throws. Any value other
        // than the two checked leaves only the message showing and starts no thread.
        mode = extras.getString("dialogMode");
        if (mode.equals("requestReg")) {
            regRun = new Runnable() {
                public void run() {
                    // doReg returns false only when getDtn failed. On success the result is set
                    // later by the bridge.
                    if (!doReg())
                        setResult(RESULT_CANCELED);
                }
            };
            // Needs its own thread because getDtn makes a blocking network call.
            Thread thread1 = new Thread(null, regRun, "DoReg");
            thread1.start();

        }
        else if (mode.equals("checkDrm")) {
            // Read only by checkDrm, which logs uid and sends it inside the kelly field.
            uid = extras.getString("userID");
            cid = extras.getString("courseID");
            drmRun = new Runnable() {
                public void run() {
                    if (!checkDrm())
                        setResult(RESULT_CANCELED);
                }
            };
            Thread thread2 = new Thread(null, drmRun, "DoDrm");
            thread2.start();

        }

    }


    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
            // Shows the page's alert text in a native dialog with a fixed title. confirm is called
            // at once, so the page script goes on without waiting for the tap on OK.
            AlertDialog b1 = new AlertDialog.Builder(myApp)
                    .setTitle("?\u55ae??\u4ea4?")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .create();
            b1.show();

            result.confirm();
            // Returning true tells the WebView the alert is handled, so it shows no dialog of its
            // own.
            return true;
        }
    }


    public class WebAppJavaScriptInterface {
        Context mContext;

        WebAppJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Decodes the reply and splits it on "@@@". A first field of "Y" stores the whole decoded
         * text in wusjpmain.retString and returns it as the status extra with RESULT_OK; anything
         * else returns RESULT_CANCELED. When kmDecode gives "ERROR", the first field is not "Y",
         * so the result is cancelled. When it gives null, split throws, the exception is only
         * printed and the activity stays open.
         */
        @JavascriptInterface
        public synchronized void florence(String kantu1) {
            try {
                String kantu2 = crypto.kmDecode(kantu1);
                String reg2 = kantu2.split("@@@")[0];
                if (reg2.equals("Y")) {
                    wusjpmain.retString = kantu2;
                    Intent theIntent = new Intent();
                    Bundle b = new Bundle();
                    b.putString("status", kantu2);
                    theIntent.putExtras(b);
                    setResult(RESULT_OK, theIntent);
                    finish();
                }
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }


        @JavascriptInterface
        public synchronized void florence_green(String kantu1, String reg1) {
            try {
                // Cleared first, so checkDrm can send again even if this call then fails.
                lockFlag = false;
                if (reg1.equals("Y")) {
                    Intent theIntent = new Intent();
                    Bundle b = new Bundle();
                    // Only the payload is decoded here, because the success flag arrives as its
                    // own argument. The extra holds null or "ERROR" if decoding failed.
                    b.putString("wsjkevin", crypto.kmDecode(kantu1));
                    theIntent.putExtras(b);
                    setResult(RESULT_OK, theIntent);
                    finish();
                }
                else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }


    private void showMsg(String msg) {
        // msg goes into the markup as it is, so any HTML inside it is rendered.
        String htm = "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"><body><center><b><font size=5>" + msg + "</font></b></center></body></html>";
        mWebView.loadData(htm, "text/html; charset=UTF-8", null);

    }

    private boolean checkDrm() {
        if (lockFlag)
            return true;
        lockFlag = true;
        Log.d("flashcard", "cechkDrm userID=" + uid + " cid=" + cid);
        final String dtn = getDtn();
        // "??", "???" and "xx" are the failure markers from getDtn: pass check failed, non-200
        // reply, exception. getItem also yields "??" when the dtn key is missing. Any of these
        // stops the request and shows the marker with an error text.
        if (dtn.equals("??") || dtn.equals("???") || dtn.equals("xx")) {
            showMsg(dtn + "  " + getString(R.string.errorDtn));
            return false;

        }

        String imsi = getIMSI();
        // Device fingerprint, hardware name and build time, joined with "@".
        String fin = Build.FINGERPRINT + "@" + Build.HARDWARE + "@" + Build.TIME;
        // Four fields joined by "@@@": user ID, the literal NULL, the device description and
        // subs.getID.
        String info2 = ((uid + "@@@NULL@@@" + imsi + "@@@" + subs.getID(myApp)));
        // Every value except dtn is kmEncode output, which is hex plus hex checksum characters, so
        // it needs no URL escaping.
        final String senddata = "In1=" + crypto.kmEncode(pass1) + "&dtn=" + dtn + "&kelly=" + crypto.kmEncode(info2) + "&v=" + crypto.kmEncode(wusjpmain.versionName) + "&i=" + crypto.kmEncode(fin);
        Runnable doCheck = new Runnable() {
            public void run() {
                try {
                    // The bytes are sent as the POST body; the page that loads in reply then calls
                    // the bridge.
                    mWebView.postUrl("https://www.flashcard-service.example/apk2_drm/index.php", senddata.getBytes());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // Posted to the handler because WebView calls belong on the thread that created it. The
        // runnable runs about 100 ms later.
        handler.postDelayed(doCheck, 100);

        // true means only that the request was queued, not that it succeeded.
        return true;
    }


    /**
     * Same steps as checkDrm, but with no lock and no user ID; kelly carries the device
     * description plus subs.getID.
     */
    private boolean doReg() {
        final String dtn = getDtn();
        if (dtn.equals("??") || dtn.equals("???") || dtn.equals("xx")) {
            showMsg(dtn + "  " + getString(R.string.errorDtn));
            return false;

        }

        String imsi = getIMSI();
        imsi = imsi + "@@@" + subs.getID(myApp);
        String fin = Build.FINGERPRINT + "@" + Build.HARDWARE + "@" + Build.TIME;
        final String senddata = "In1=" + crypto.kmEncode(pass1) + "&dtn=" + dtn + "&kelly=" + crypto.kmEncode(imsi) + "&v=" + crypto.kmEncode(wusjpmain.versionName) + "&i=" + crypto.kmEncode(fin);

        Runnable doReg = new Runnable() {
            public void run() {
                try {
                    mWebView.postUrl("https://www.flashcard-service.example/apkreg/index.php", senddata.getBytes());
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        handler.postDelayed(doReg, 100);
        return true;
    }


    /**
     * Creates a fresh pass1 and sends it encoded as In1. It then reads Out1 and dtn from the reply
     * and accepts dtn only if decoded Out1 passes checkPass against pass1. It blocks, so it must
     * run off the main thread.
     */
    private String getDtn() {
        try {
            Log.d(wusjpmain.DEBUG_TOKEN, "OKHTTP WebDialog getDtn()");
            pass1 = crypto.createPass();
            String proxy1 = "https://www.flashcard-service.example/apkdtn/index.php" + "?In1=" + crypto.kmEncode(pass1);
			

            OkHttpClient client1 = new OkHttpClient();
            Request request = new Request.Builder().url(proxy1).build();

            Response retx=client1.newCall(request).execute();
            if (retx.code() == 200) {
                // The body can be read only once, so it is kept in data for both getItem lookups.
                String data = retx.body().string();
                String dtn2 = getItem("Out1", data);
                dtn2 = crypto.kmDecode(dtn2);
                boolean checkPass = crypto.checkPass(pass1, dtn2);
                if (checkPass) {
                    return getItem("dtn", data);
                }
                else
                    return "??";
            }
            else
                return "???";
        }

        catch (Exception e) {
            Log.d("flashcard", e.getMessage());
            e.printStackTrace();
            return "xx";
        }

    }


    private String getIMSI() {
        // Reads no telephony data: only the OS release, manufacturer and model joined by spaces,
        // for example "V=13 Maker Model".
        return "V=" + Build.VERSION.RELEASE + " " + Build.MANUFACTURER + " " + Build.MODEL;

    }


    // Reads the quoted value that follows "value=" after the given key
    public static String getItem(String key, String info) {
        String value;
        // For info containing dtn ... value="abc", point2 finds value=, and the 7 characters of
        // value=" are skipped, giving abc. An absent key gives "??".
        int point1 = info.indexOf(key);
        if (point1 == -1) {
            value = "??";
        }
        else {
            int point2 = info.indexOf("value=", point1);
            int point3 = info.indexOf("\"", point2 + 7);
            value = info.substring(point2 + 7, point3);
        }
        return value;
    }

}
