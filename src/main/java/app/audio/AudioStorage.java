/*
 * Keeps playback state and a rating counter in one private SharedPreferences file: the current
 * audio index, the verse list serialized to JSON with Gson, and an integer count. Every accessor
 * reopens the preferences from the stored Context, so no call order is needed beyond construction,
 * and the prefs field only caches the last lookup.
 */
package app.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class AudioStorage {
    private final String storageName = "com.dravevio.quran.kazabri.STORAGE";
    private Context context;
    private SharedPreferences prefs;

    public AudioStorage(Context context) {
        this.context = context;
    }

    public void clear() {
        prefs = context.getSharedPreferences(storageName , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        // commit writes synchronously, unlike the setters' apply, so the wipe is on disk by the
        // time clear returns.
        editor.commit();
    }

    public void setAudioIndex(int audioIndex) {
        prefs = context.getSharedPreferences(storageName , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("audioIndex", audioIndex);
        editor.apply();
    }
    public void setAudioList(ArrayList<Verse> verses) {
        prefs = context.getSharedPreferences(storageName , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String json = new Gson().toJson(verses);
        editor.putString("audioArrayList", json);
        editor.apply();
    }

    public ArrayList<Verse> getAudioList() {
        prefs = context.getSharedPreferences(storageName , Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("audioArrayList", null);
        // When no list was ever saved, json is null and Gson returns null rather than an empty
        // list, so callers must check for null. The anonymous TypeToken keeps the ArrayList<Verse>
        // element type that erasure would otherwise lose.
        return gson.fromJson(json, new TypeToken<ArrayList<Verse>>() {}.getType());
    }

    public void setRatingCount(int nb) {
        prefs = context.getSharedPreferences(storageName , Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("nbre_rating", nb);
        editor.apply();
    }

    public int getAudioIndex() {
        prefs = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        return prefs.getInt("audioIndex", 0);
    }

    public int getRatingCount() {
        prefs = context.getSharedPreferences(storageName, Context.MODE_PRIVATE);
        // The -1 default lets callers tell a count that was never set apart from a stored zero.
        return prefs.getInt("nbre_rating", -1);
    }
}
