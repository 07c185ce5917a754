/*
 * Binds the downloaded surahs to RecyclerView rows, filling each row from its Verse and from the
 * shared PlaybackService.verses catalogue, which is indexed by surah number minus one. A row tap
 * starts playback through the hosting DownloadedListActivity and then finishes that activity. The
 * delete button asks the activity to delete the file and drops the entry from the backing list.
 * Rows animate once as they first appear, and the first scroll of the attached list switches the
 * value passed to ListAnimations from the row position to -1.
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

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadHolder> {
    private List<Verse> downloads;
    private Context context;
    private AdapterView.OnItemClickListener itemClickListener;
    private int mode = 0;
    /**
     * Highest position animated so far; starting at -1 lets row 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * Stays true until the attached list first reports a scroll state change.
     */
    private boolean firstLoad = true;

    public DownloadAdapter(Context context, List<Verse> downloads, int mode) {
        this.downloads = downloads;
        this.context = context;
        this.mode = mode;

    }

    public class DownloadHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        public TextView frenchView;
        public TextView typeView;
        public ImageView nameImageView;
        public View rowView;
        public ImageButton deleteButton;

        public DownloadHolder(View v) {
            super(v);
            numberView = (TextView) v.findViewById(R.id.verset_number);
            frenchView = (TextView) v.findViewById(R.id.verset_Fr);
            typeView = (TextView) v.findViewById(R.id.verset_type);
            nameImageView = (ImageView) v.findViewById(R.id.verset_name_image);
            rowView = v.findViewById(R.id.list);
            deleteButton = (ImageButton) v.findViewById(R.id.btn_playlist_delete);
        }
    }

    @Override
    public DownloadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contact_download, parent, false);
        return new DownloadHolder(v);
    }

    @Override
    public void onBindViewHolder(final DownloadHolder holder, final int position) {

        if (holder instanceof DownloadHolder) {
            final Verse verse = downloads.get(position);

            // Any exception from formatting, resource lookup, parsing the surah number or indexing
            // the catalogue lands in the catch below, which shows the broken-files message through
            // MainActivity; the click listeners are still attached afterwards.
            try {
                holder.numberView.setText(AppHelper.formatNumber(verse.getSurahNumber()));
                // the surah name image is a raw resource named "s" + surah number
                holder.nameImageView
                        .setImageResource(AppHelper.getResourceId("s" + AppHelper.formatNumber(verse.getSurahNumber()),
                                "raw"));
                // Surah number "2" parses to 2 and reads catalogue entry 1, so the French name and
                // verse count shown come from the catalogue, not from this Verse.
                holder.frenchView.setText(PlaybackService.verses.get(Integer.parseInt(verse.getSurahNumber()) - 1).getFrenchName());

                // Only an exact match with the literal label gives MEDINOISE; any other type, null
                // included, shows MECQUOISE.
                if ("مدنية".equals(verse.getType())) {
                    holder.typeView.setText("MEDINOISE - " + PlaybackService.verses
                            .get(Integer.parseInt(verse.getSurahNumber()) - 1).getVersesCount() + " VERSETS");
                } else {
                    holder.typeView.setText("MECQUOISE - " + PlaybackService.verses
                            .get(Integer.parseInt(verse.getSurahNumber()) - 1).getVersesCount() + " VERSETS");
                }
            } catch (Exception ex) {
                ((MainActivity) AppHelper.activity).showBrokenFilesMessage();
            }
            // Deletion goes through the activity first, then the Verse is removed from the backing
            // list and every row rebinds, so the listeners get fresh positions.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((DownloadedListActivity) context).deleteDownloadedFile(verse.getSurahNumber());
                    downloads.remove(verse);
                    notifyDataSetChanged();

                }
            });
            holder.rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // currentIndex gets the row position while playSurah gets surah number minus
                    // one; in a list holding only surah 5, these are 0 and 4.
                    PlaybackService.currentIndex = position;
                    // If playSurah throws, the broken-files message is shown; the activity is
                    // finished either way.
                    try {
                        ((DownloadedListActivity) context)
                                .playSurah(Integer.parseInt(verse.getSurahNumber()) - 1);
                        holder.rowView.setBackgroundResource(R.drawable.list_border_selected);
                    } catch (Exception ex) {
                        ((MainActivity) AppHelper.activity).showBrokenFilesMessage();
                    }
                    ((DownloadedListActivity) context).finish();

                }
            });

            animateItem(holder.itemView, position);
        }
    }

    private void animateItem(View view, int position) {
        // A row animates only when bound at a position beyond any seen before, so after reaching
        // row 5, rebinding row 1 does nothing.
        if (position > lastPosition) {
            ListAnimations.animate(view, firstLoad ? position : -1, mode);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return downloads.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Each attachment adds another listener; any scroll state change clears firstLoad for
        // good.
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
