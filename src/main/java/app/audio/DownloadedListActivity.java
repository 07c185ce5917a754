/*
 * Lists the mp3 files found in the app's folder under the public Downloads directory, sorted by
 * surah number, in a RecyclerView with the same adaptive banner as the download screen.
 * loadAudioFiles turns each file name, minus its extension, into a Verse, and the DownloadAdapter
 * calls back into deleteDownloadedFile or playSurah. Playback goes through PlaybackService's
 * static savedIndex and an ACTION_PLAY intent.
 */
package app.audio;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dravevio.saadghamdi.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DownloadedListActivity extends AppCompatActivity {
    final String downloadPath = new String(Environment.DIRECTORY_DOWNLOADS +
            "/DraveVio/Kazabri/");
    ArrayList<Verse> audioItems = new ArrayList<>();
    TextView titleView;
    private FrameLayout adContainer;
    private AdView adView;

    private AdSize buildAdSize() {

        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp for the adaptive banner: 720 px at density 2.0 gives 360 dp.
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
     * name is the file name without extension, e.g. 001, as built by loadAudioFiles. A missing
     * file or failed delete is only printed to standard output, and the on-screen list is not
     * changed here.
     */
    public void deleteDownloadedFile(String name) {
        String path = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS)
                + "/DraveVio/Kazabri/" + name + ".mp3";
        File file = new File(path);
        if (file.exists() && file.delete()) {
            Toast.makeText(getApplicationContext(), "تم حذف الملف بنجاح", Toast.LENGTH_SHORT).show();
        } else {
            System.out.println(name + "  Not Deleted ");
        }
    }

    public void playSurah(int position) {
        // Sets the static index before starting the service so the play action can read it.
        PlaybackService.savedIndex = position;
        Intent intent = new Intent(DownloadedListActivity.this, PlaybackService.class);
        intent.setAction("action.ACTION_PLAY");
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        // Create an ad.
        adContainer = findViewById(R.id.ad_view_container);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.id_banner));
        adContainer.addView(adView);
        loadAd();

        titleView = findViewById(R.id.titre_txt);
        titleView.setText("قائمة السور المحملة");
        Typeface txtType = Typeface.createFromAsset(getAssets(), "fonts/DROIDKUFI-BOLD.TTF");
        titleView.setTypeface(txtType);
        RecyclerView rvContacts = findViewById(R.id.rvContacts);
        // Initialize verses
        audioItems = loadAudioFiles();
        // Sorts by each Verse's surah number using its compareTo, since listFiles returns files in
        // no guaranteed order.
        Collections.sort(audioItems, new Comparator<Verse>() {
            @Override public int compare(Verse p1, Verse p2) {
                return p1.getSurahNumber().compareTo(p2.getSurahNumber());
            }
        });
        DownloadAdapter adapter = new DownloadAdapter(this, audioItems, 2);
        // Attach the adapter to the recyclerview to populate items
        rvContacts.setAdapter(adapter);
        // Set layout manager to position the items
        rvContacts.setLayoutManager(new LinearLayoutManager(this));
    }

    public ArrayList<Verse> loadAudioFiles() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_DOWNLOADS)
                + "/DraveVio/Kazabri/");
        // listFiles returns null when the folder does not exist or cannot be read, which the check
        // below treats like an empty folder.
        File[] files = dir.listFiles(new Mp3Filter());
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Drops the last four characters, the .mp3 or .MP3 suffix that Mp3Filter requires,
                // so 002.mp3 becomes 002.
                audioItems.add(new Verse(file.getName().substring(0, file.getName().length() - 4)));
            }
        }
        // Files are appended to the audioItems field and that same list is returned, so a second
        // call would add every file again.
        return audioItems;
    }

    class Mp3Filter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Matches only an all-lowercase or all-uppercase extension; a name ending in .Mp3 is
            // left out.
            return (name.endsWith(".mp3") || name.endsWith(".MP3"));
        }
    }
}
