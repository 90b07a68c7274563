/*
 * Main screen of the scanner. onCreate wires the views, sizes the gallery from the shorter screen
 * side, and prepares the preference store, MD5 digest and cloud checker. Its package-visible
 * fields are the shared state that the listeners and ScanTask read and write: the scan thread runs
 * ScanTask, which posts UI work back through handler, and the cancelled flag lets Back or Exit
 * stop a running scan.
 */
package com.renredor.cloudav;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

public class MainActivity extends Activity {
    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Flags the scan before finishing, so a running scan stops at its next item and posts no
        // results.
        cancelled = true;
        finish();
    }
    /**
     * initialize activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        appContext = getApplicationContext();
        handler = new Handler();
        packageManager = getPackageManager();
        entries = new LinkedList< AppEntry >();
        gallery = (Gallery) findViewById( R.id.GALLERY );
        statusText = (TextView) findViewById( R.id.TXT_VIEW_TARGET );
        monitorCheckBox = (CheckBox) findViewById( R.id.CKBOX_MONITOR );
        final Display display = getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();
        // The shorter side is the base unit for every size below, whatever the orientation.
        screenSize = width <= height ? width : height;
        // Scales against a 752-unit reference side: a 480-pixel side gives 480 * 280 / 752 = 178
        // pixels after integer truncation.
        thumbnailSize = screenSize * 280 / 752;
        preferences = PreferenceManager.getDefaultSharedPreferences( appContext );
        checker = new CloudChecker();
        try {
            // MD5 yields 16 bytes, which ScanTask turns into 32 hex characters; if the lookup
            // failed, digest stays null.
            digest = MessageDigest.getInstance( "MD5" );
        } catch( NoSuchAlgorithmException e ) {
        }
        View cloudLayout = findViewById( R.id.LAYOUT_CLOUD );
        ViewGroup.LayoutParams layoutParams = cloudLayout.getLayoutParams();
        layoutParams.height = screenSize;
        cloudLayout.setLayoutParams( layoutParams );
        LinearLayout.LayoutParams galleryParams = (LinearLayout.LayoutParams) gallery.getLayoutParams();
        // Top margin on the same scale: 480 * 150 / 752 = 95 pixels.
        galleryParams.setMargins( 0, screenSize * 150 / 752, 0, 0 );
        galleryParams.height = thumbnailSize;
        gallery.setLayoutParams( galleryParams );
        // Monitoring defaults to on when the preference was never written; Monitor reads the same
        // key.
        monitorCheckBox.setChecked( preferences.getBoolean( "monitoring", true ) );
        findViewById( R.id.BTN_SCAN ).setOnClickListener( clickListener );
        findViewById( R.id.BTN_EXIT ).setOnClickListener( clickListener );
        findViewById( R.id.LAYOUT_MONITOR ).setOnClickListener( clickListener );
    }
    /**
     * 
     * @return true if network alive
     */
    final boolean isNetworkAvailable() {
        // Only Wi-Fi and mobile networks are checked; any exception from the service lookup leaves
        // the result false.
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE );
            NetworkInfo info = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
            final boolean wifiAvailable = info != null && info.isAvailable() && info.isConnected();
            info = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
            final boolean mobileAvailable = info != null && info.isAvailable() && info.isConnected();
            isAvailable = wifiAvailable || mobileAvailable;
        } catch( Exception e ) {
        }
        return isAvailable;
    }
    Context appContext;
    Handler handler;
    PackageManager packageManager;
    /**
     * Filled by the scan thread and read on the UI thread by the selection and result listeners.
     */
    LinkedList< AppEntry > entries;
    Gallery gallery;
    TextView statusText;
    int thumbnailSize;
    private int screenSize;
    SharedPreferences preferences;
    MessageDigest digest;
    /**
     * Set only before finish in the code here; once set, the scan stops and skips its report.
     */
    boolean cancelled;
    CloudChecker checker;
    /**
     * Non-null while a scan runs; ButtonClickListener starts a thread only when this is null, and
     * ScanTask clears it when done.
     */
    Thread scanThread;
    CheckBox monitorCheckBox;
    /**
     * Field initializers run at construction, before onCreate, so these objects hold the activity
     * before its views exist and touch views only when later invoked.
     */
    AdapterView.OnItemSelectedListener itemSelectedListener = new ItemSelectedListener( this );
    private View.OnClickListener clickListener = new ButtonClickListener( this );
    Runnable scanRunnable = new ScanTask( this );
}
