/*
 * Shows the verse list from PlaybackService.verses in a RecyclerView with an adaptive banner ad,
 * and the adapter calls back by position to download or play. downloadSurah checks the storage
 * permission and AppHelper.isDownloaded, then startDownload builds a zero-padded file name,
 * enqueues the request with DownloadManager and records its id in pendingDownloads. The receiver
 * registered in onCreate and unregistered in onDestroy removes finished ids and posts a
 * notification once that list is empty. playSurah passes the index to PlaybackService through its
 * static savedIndex and an ACTION_PLAY intent.
 */
package app.audio;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.util.AppHelper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dravevio.saadghamdi.R;

import java.util.ArrayList;

public class DownloadActivity extends AppCompatActivity {
    TextView titleView;
    ArrayList<Verse> audioItems;
    /**
     * Ids of downloads this screen waits on; startDownload clears it before each enqueue, so it
     * holds at most the latest id.
     */
    ArrayList<Long> pendingDownloads = new ArrayList<>();
    private DownloadManager downloadManager;
    private long downloadId;
    private FrameLayout adContainer;
    private AdView adView;
    private Uri fileUri;

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 is the fallback when the broadcast carries no id, and removing it changes
            // nothing. The long is boxed to Long, so remove(Object) runs rather than remove(int
            // index).
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.e("IN", "" + id);
            pendingDownloads.remove(id);

            // Runs on every ACTION_DOWNLOAD_COMPLETE broadcast; the notification is posted
            // whenever the list is empty after the removal.
            if (pendingDownloads.isEmpty()) {
                Log.e("INSIDE", "" + id);
                // The fixed id 455 passed to notify below makes a later completion replace the
                // earlier notification instead of adding another.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(DownloadActivity.this)
                                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                                .setContentTitle("الشيخ ماهر المعيقلي")
                                .setContentText("تم تحميل الملف بنجاح");

                // Gets an instance of the NotificationManager service
                NotificationManager mNotifyMgr =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Builds the notification and issues it.
                mNotifyMgr.notify(455, mBuilder.build());
            }
        }
    };

    private void startDownload(int i) {
        // Position i is zero-based and the file name is the one-based number padded to three
        // digits: i=0 gives 001, i=9 gives 010, i=99 gives 100.
        if (i < 9)
            fileUri = Uri.parse("https://server9.mp3quran.net/omar_warsh/00" + (i + 1) + ".mp3");
        else if (i >= 9 && i < 99)
            fileUri = Uri.parse("https://server9.mp3quran.net/omar_warsh/0" + (i + 1) + ".mp3");
        else fileUri = Uri.parse("https://server9.mp3quran.net/omar_warsh/" + (i + 1) + ".mp3");

        // Clearing first means only the download enqueued below is tracked; earlier downloads
        // still running no longer hold back the completion notification.
        pendingDownloads.clear();

        Request request = new Request(fileUri);

        request.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request
                .NETWORK_MOBILE);
        // Downloads may use Wi-Fi or mobile data but are held back while roaming.
        request.setAllowedOverRoaming(false);

        // Relies on PlaybackService.verses holding an entry at i; a position past its end throws.
        request.setTitle("تحميل سورة " + PlaybackService.verses.get(i).getArabicName());
        request.setDescription("يتم الآن تحميل السورة وتجدها في قائمة السور المحملة بعد الإنتهاء من تحميلها");
        request.setVisibleInDownloadsUi(true);
        // Uses the same three-digit padding as the URL, so the saved name matches what
        // DownloadedListActivity strips back to, e.g. 001.mp3 for i=0.
        if (i < 9) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "/DraveVio/Kazabri//00" + (i + 1) + ".mp3");
        } else if (i >= 9 && i < 99) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "/DraveVio/Kazabri//0" + (i + 1) + ".mp3");
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    "/DraveVio/Kazabri//" + (i + 1) + ".mp3");
        }

        // enqueue returns at once; the transfer runs in the system service and its completion
        // comes back through downloadReceiver.
        downloadId = downloadManager.enqueue(request);
        Log.e("OUT", "" + downloadId);

        Toast.makeText(getApplicationContext(), "جاري تحميل الملف على الجهاز", Toast
                .LENGTH_SHORT).show();
        // This id is the value downloadReceiver later removes when its completion broadcast
        // arrives.
        pendingDownloads.add(downloadId);

    }

    private AdSize buildAdSize() {

        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // The adaptive banner API expects a width in dp, so pixels are divided by density: 1080 px
        // at density 3.0 gives 360 dp.
        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd() {

        // Create ad request.
        AdRequest AdRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        // Determine the ad size from the screen width.
        AdSize adSize = buildAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(AdRequest);
    }

    /**
     * When the permission is missing the request is shown asynchronously and this call ends
     * without downloading; nothing retries it after the user answers.
     */
    public void downloadSurah(int position) {
        if (checkStoragePermission()) {
            if (AppHelper.isDownloaded(position)) {
                Toast.makeText(getApplicationContext(), "لقد قمت بتحميل الملف سابقا", Toast
                        .LENGTH_SHORT).show();
            } else {
                startDownload(position);
            }
        }
    }

    public void playSurah(int position) {
        // The index travels through a static field rather than an intent extra, so it is set
        // before the service is started.
        PlaybackService.savedIndex = position;
        Intent intent = new Intent(DownloadActivity.this, PlaybackService.class);
        intent.setAction("action.ACTION_PLAY");
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Completions are heard only while this activity exists; a download finishing after
        // onDestroy posts no notification.
        registerReceiver(downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Create an ad.
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.id_banner));
        adContainer.addView(adView);
        loadAd();

        titleView = findViewById(R.id.titre_txt);
        titleView.setText("قائمة السور");
        Typeface txtType = Typeface.createFromAsset(getAssets(), "fonts/DROIDKUFI-BOLD.TTF");
        titleView.setTypeface(txtType);
        RecyclerView rvContacts = findViewById(R.id.rvContacts);
        // Initialize verses
        audioItems = PlaybackService.verses;
        // audioItems refers to the same list object as PlaybackService.verses, so positions in the
        // adapter match the indices used by startDownload and playSurah.
        VersesAdapter adapter = new VersesAdapter(this, audioItems, 2);
        // Attach the adapter to the recyclerview to populate items
        rvContacts.setAdapter(adapter);
        // Set layout manager to position the items
        rvContacts.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only delegates to the superclass; a grant does not resume the pending download, so the
        // user has to tap again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public boolean checkStoragePermission() {
        // Returns true at once when granted; otherwise it shows the system prompt with request
        // code 1 and returns false so the caller skips this tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                return false;
            }
        } else { // runtime permissions are not needed below API level 23
            return true;
        }
    }

}
