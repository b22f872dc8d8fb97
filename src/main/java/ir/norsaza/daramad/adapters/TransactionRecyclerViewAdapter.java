/*
 * Shows Transaction records in a RecyclerView, one row per record with its paid text plus
 * description, its earn-per-play value and its date. Binding the final row calls the optional
 * OnReachEnd listener so a caller can react to the end of the list. Unlike the points adapter, it
 * has no method to append items.
 */
package ir.norsaza.daramad.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.norsaza.daramad.model.Transaction;
import ir.apptik.daramad.R;

import java.util.ArrayList;

public class TransactionRecyclerViewAdapter extends RecyclerView.Adapter<TransactionRecyclerViewAdapter.RequestsViewHolder>
{
    private Context context;
    private int layoutResource;
    private ArrayList<Transaction> theTransactions;
    private OnReachEnd onReachEnd = null;

    public TransactionRecyclerViewAdapter(Context context, int layoutResource, ArrayList<Transaction> theTransactions)
    {
        this.context = context;
        this.layoutResource = layoutResource;
        this.theTransactions = theTransactions;
    }

    @Override
    public RequestsViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false gives the row the RecyclerView's
        // layout params without adding it to the parent. RecyclerView adds the row itself.
        View view = LayoutInflater.from(context).inflate(layoutResource, parent, false);
        TransactionRecyclerViewAdapter.RequestsViewHolder viewHolder = new RequestsViewHolder(view);
        viewHolder.tv_point = view.findViewById(R.id.tv_point2);
        viewHolder.tv_date = view.findViewById(R.id.tv_date2);
        viewHolder.tv_paid_accepted = view.findViewById(R.id.tv_paid_accepted);

        return viewHolder;
    }

    /**
     * The reach-end listener is optional here: with none set, reaching the last row does nothing.
     */
    @Override
    public void onBindViewHolder(RequestsViewHolder holder, int position)
    {
        // check the end of list
        if (position == getItemCount() - 1)
            if (onReachEnd != null)
                onReachEnd.onEnd();


        Transaction theTransaction = theTransactions.get(position);

        // getPaid() and the public description field are joined with no separator, so the row
        // shows them as a single string.
        holder.tv_paid_accepted.setText(theTransaction.getPaid() + theTransaction.description);
        holder.tv_point.setText(Integer.toString(theTransaction.getEarnPerPlay()));
        holder.tv_date.setText(theTransaction.getDate());
    }


    @Override
    public int getItemCount()
    {
        return theTransactions.size();
    }


    public static class RequestsViewHolder extends RecyclerView.ViewHolder
    {
        public View view;
        TextView tv_point;
        TextView tv_date;
        TextView tv_paid_accepted;

        public RequestsViewHolder(View v)
        {
            super(v);
            view = v;
        }
    }

    // Listener that will be called when user scrolls to the end of the list
    public interface OnReachEnd
    {
        void onEnd();
    }
}
