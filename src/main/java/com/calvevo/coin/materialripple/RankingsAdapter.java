/*
 * Fills RecyclerView rows from RankingsEntity items, showing the rank number, the name and the
 * redeemed total as a button label. Holders are built by createRankingsViewHolder and filled by
 * bindRankings. The list given to the constructor is read directly on every count, bind and click.
 * A tap on a row passes the item at the holder's current position to the listener field when that
 * field is non-null.
 */
package com.calvevo.coin.materialripple;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.runny.earn.R;

import java.util.ArrayList;

public class RankingsAdapter extends RecyclerView.Adapter {

    private ArrayList<RankingsEntity> rankingsList;
    private Context context;
    private OnRankingsClickListener listener;

    public RankingsAdapter(Context context, ArrayList<RankingsEntity> rankingsList) {
        super();
        this.context = context;
        this.rankingsList = rankingsList;
    }

    public static interface OnRankingsClickListener {
        void onItemClick(View view, RankingsEntity rankings);
    }

    class  RankingsViewHolder extends RecyclerView.ViewHolder {
        private TextView noText;
        private Button redeemButton;
        private TextView nameText;

        public RankingsViewHolder(View itemView) {
            super(itemView);
            noText = (TextView) itemView.findViewById(R.id.item_no);
            redeemButton = (Button) itemView.findViewById(R.id.redeemTotalPrice);
            nameText = (TextView) itemView.findViewById(R.id.item_name);

            // The tap handler sits on the whole row view, and the item is found by its position
            // when the tap happens.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v,rankingsList.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return rankingsList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankingsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindRankings((RankingsViewHolder) holder, position);
    }

    /**
     * Every field is set on each bind, so a recycled holder never keeps the previous item's
     * values.
     */
    public void  bindRankings(RankingsViewHolder holder, int position) {
        final RankingsEntity r = rankingsList.get(position);
        holder.nameText.setText(r.name);
        // The ints are concatenated onto an empty string because setText with an int would look
        // them up as string resource ids; for example, rank 3 shows as "3".
        holder.redeemButton.setText(""+r.redeemTotalPrice);
        holder.noText.setText(""+r.no);
    }

    /**
     * Inflated with no parent, so the row root's layout_ attributes from rankings_item are not
     * applied.
     */
    public RankingsViewHolder createRankingsViewHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(context, R.layout.rankings_item, null);

        return new RankingsViewHolder(v);
    }
}
