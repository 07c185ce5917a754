/*
 * Binds the full surah list to RecyclerView rows, showing each Verse's own number, name image,
 * French name, type and verse count. A row tap stores the position in
 * PlaybackService.currentIndex, asks the hosting DownloadActivity to play that position and
 * finishes it. The download button asks the same activity to download that position. Rows animate
 * once per new position, and the first scroll switches the value given to ListAnimations from the
 * row position to -1.
 */
package app.audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravevio.saadghamdi.R;

import java.util.List;

import app.audio.util.AppHelper;
import app.quran.audio.player.util.ListAnimations;

public class VersesAdapter extends RecyclerView.Adapter<VersesAdapter.VerseHolder> {
    private List<Verse> verses;
    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    private int mode = 0;
    /**
     * Starts at -1 so row 0 animates on its first bind; raised to each newly animated position.
     */
    private int lastPosition = -1;
    /**
     * Cleared by the scroll listener added when the adapter is attached.
     */
    private boolean firstLoad = true;

    public VersesAdapter(Context context, List<Verse> verses, int mode) {
        this.verses = verses;
        this.context = context;
        this.mode = mode;

    }

    public class VerseHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        public TextView frenchView;
        public TextView typeView;
        public ImageView nameImageView;
        public View rowView;
        public ImageButton downloadButton;

        public VerseHolder(View v) {
            super(v);
            numberView = (TextView) v.findViewById(R.id.verset_number);
            frenchView = (TextView) v.findViewById(R.id.verset_Fr);
            typeView = (TextView) v.findViewById(R.id.verset_type);
            nameImageView = (ImageView) v.findViewById(R.id.verset_name_image);
            rowView = v.findViewById(R.id.list);
            downloadButton = (ImageButton) v.findViewById(R.id.btn_playlist_downoad);
        }
    }

    @Override
    public VerseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact, parent, false);
        return new VerseHolder(v);
    }

    @Override
    public void onBindViewHolder(final VerseHolder holder, final int position) {
        if (holder instanceof VerseHolder) {
            final Verse verse = verses.get(position);
            // The number and name image use the Verse string as is, with no formatting; surah "7"
            // looks up raw resource "s7".
            holder.numberView.setText(verse.getSurahNumber());
            // the surah name image is a raw resource named "s" + surah number
            holder.nameImageView
                    .setImageResource(AppHelper.getResourceId("s" + verse.getSurahNumber(), "raw"));
            holder.frenchView.setText(verse.getFrenchName());
            // An exact match with the literal type label gives MEDINOISE; any other value, null
            // included, gives MECQUOISE.
            if ("مدنية".equals(verse.getType())) {
                holder.typeView.setText("MEDINOISE - " + verse.getVersesCount() + " VERSETS");
            } else {
                holder.typeView.setText("MECQUOISE - " + verse.getVersesCount() + " VERSETS");
            }
            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The adapter position is used as the surah index for both currentIndex and
                    // playSurah, so the list order decides which surah plays.
                    PlaybackService.currentIndex = position;
                    ((DownloadActivity) context).playSurah(position);
                    ((DownloadActivity) context).finish();


                    // This still runs after finish() is requested, since finish does not stop the
                    // rest of the listener.
                    holder.rowView.setBackgroundResource(R.drawable.list_border_selected);
                }
            });
            // Download is keyed by position as well, not by the Verse's surah number.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((DownloadActivity) context).downloadSurah(position);

                }
            });

            animateItem(holder.itemView, position);
        }
    }

    private void animateItem(View view, int position) {
        // Rows bound at or below the highest animated position are skipped, so only rows newly
        // reached while scrolling down animate.
        if (position > lastPosition) {
            ListAnimations.animate(view, firstLoad ? position : -1, mode);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return verses.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Any scroll state change, even the start of a drag, ends the first-load phase for every
        // later bind.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                firstLoad = false;
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        super.onAttachedToRecyclerView(recyclerView);
    }

}
