/*
 * Binds a list of Point records to RecyclerView rows, one inflated layout per row, filling in song
 * name, artist, date, point value and a circular artist image loaded through Picasso. The list is
 * held by reference and grows through addItem, which appends to it and then notifies the inserted
 * range on the attached RecyclerView. Binding the last position fires the OnReachEnd listener, so
 * the caller can fetch the next page and feed it back through addItem.
 */
package ir.norsaza.daramad.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ir.norsaza.daramad.internal.CircleTransformation;
import ir.norsaza.daramad.model.Point;
import ir.apptik.daramad.R;

import java.util.ArrayList;

public class PointRecyclerViewAdapter extends RecyclerView.Adapter<PointRecyclerViewAdapter.SongsViewHolder>
{
    private Context context;
    private int layoutResource;
    /**
     * Held by reference: addItem appends to this same list object, so the list the caller passed
     * in grows along with the adapter.
     */
    private ArrayList<Point> points;

    // listener on reach to end
    private PointRecyclerViewAdapter.OnReachEnd onReachEnd = null;

    // recycler view
    private RecyclerView rcView;

    public PointRecyclerViewAdapter(Context context, int layoutResource, ArrayList<Point> points)
    {
        this.context = context;
        this.layoutResource = layoutResource;
        this.points = points;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rcView)
    {
        super.onAttachedToRecyclerView(rcView);
        this.rcView = rcView;
    }

    @Override
    public PointRecyclerViewAdapter.SongsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(context).inflate(layoutResource, null);
        PointRecyclerViewAdapter.SongsViewHolder viewHolder = new PointRecyclerViewAdapter.SongsViewHolder(view);
        // The layout given to the constructor must contain all five of these ids. A missing id
        // leaves its field null, and binding then calls setText or Picasso on null.
        viewHolder.tv_song_name = view.findViewById(R.id.tv_song_name);
        viewHolder.tv_artist = view.findViewById(R.id.tv_artist);
        viewHolder.tv_date = view.findViewById(R.id.tv_date);
        viewHolder.tv_point = view.findViewById(R.id.tv_point);
        viewHolder.iv_artist = view.findViewById(R.id.iv_artist);

        return viewHolder;
    }

    /**
     * Binding the last row, position size-1 (position 9 for 10 rows), calls onReachEnd with no
     * null test. setOnReachEnd must therefore be called before rows are bound.
     */
    @Override
    public void onBindViewHolder(PointRecyclerViewAdapter.SongsViewHolder holder, int position)
    {
        // check the end of list
        if (position == getItemCount() - 1)
            onReachEnd.onEnd();

        Point point = points.get(position);
        try
        {
            // Picasso loads asynchronously. Any exception raised while building the request is
            // logged at info level, so the text fields below are still bound. The image is resized
            // to 300x300, center-cropped and made circular, and a placeholder shows until it
            // arrives.
            Picasso.get().load(point.getSong_image()).transform(new CircleTransformation()).placeholder(R.drawable.song_placeholder_circle)
                    .resize(300, 300).centerCrop().into(holder.iv_artist);
        } catch (Exception e)
        {
            Log.i("Adapter", "onBindViewHolder: Error on setting transaction image", e);
        }
        holder.tv_song_name.setText(point.getSong_name());
        holder.tv_artist.setText(point.getSong_artist());
        holder.tv_date.setText(point.getDate());
        holder.tv_point.setText(String.valueOf(point.getPoint()));
    }

    @Override
    public int getItemCount()
    {
        return points.size();
    }

    public void setOnReachEnd(PointRecyclerViewAdapter.OnReachEnd onReachEnd)
    {
        this.onReachEnd = onReachEnd;
    }

    public static class SongsViewHolder extends RecyclerView.ViewHolder
    {
        public View view;
        public TextView tv_song_name;
        public TextView tv_artist;
        public TextView tv_date;
        public TextView tv_point;
        public ImageView iv_artist;

        SongsViewHolder(View v)
        {
            super(v);
            view = v;
        }
    }

    /**
     * Add new items to rcView and notify adapter to update
     * @param points items to append
     */
    public void addItem(ArrayList<Point> points)
    {
        // Read before addAll, so this is the first new index. With 10 existing rows and 5 new
        // ones, positions 10..14 are notified as inserted.
        int pos = getItemCount();
        this.points.addAll(points);
        // The notification is posted to run later on the UI thread, outside any layout or scroll
        // pass in progress. RecyclerView rejects adapter changes notified during such a pass.
        rcView.post(new Runnable()
        {
            @Override
            public void run()
            {
                notifyItemRangeInserted(pos, points.size());
            }
        });
    }

    // Listener that will be called when user scrolls to the end of the list
    public interface OnReachEnd
    {
        void onEnd();
    }

}
