/*
 * Shows one group's points entries as RecyclerView rows, each with the entry's name and a signed
 * dollar amount. PointsHistoryAdapter creates one of these on each bind of a history row and sets
 * it on that row's nested list. A row tap passes the entry at the holder's current position to the
 * listener field when that field is non-null.
 */
package com.calvevo.coin.materialripple;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.runny.earn.R;

import java.util.List;

public  class PointsDetailAdapter extends RecyclerView.Adapter {

    /**
     * May be given a raw list from PointsHistoryEntity; every element must be a PointsItemEntity,
     * or the implicit cast in bindPointsDetail throws ClassCastException.
     */
    private List<PointsItemEntity> detailList;
    private Context context;
    private OnPointsDetailClickListener listener;

    public PointsDetailAdapter(Context context, List<PointsItemEntity> detailList) {
        super();
        this.context = context;
        this.detailList = detailList;
    }

    public static interface OnPointsDetailClickListener {
        void onItemClick(View view, PointsItemEntity detail);
    }

    class  PointsDetailViewHolder extends RecyclerView.ViewHolder {

        private TextView msgText;
        private TextView pointsText;

        public PointsDetailViewHolder(View itemView) {
            super(itemView);

            msgText  = (TextView) itemView.findViewById(R.id.pointsMsg);
            pointsText = (TextView) itemView.findViewById(R.id.points);

            // The entry is looked up when the tap happens, so a recycled holder reports the entry
            // it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v,detailList.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return detailList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPointsDetailViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindPointsDetail((PointsDetailViewHolder) holder, position);
    }

    public void  bindPointsDetail(PointsDetailViewHolder holder, int position) {
        PointsItemEntity p = detailList.get(position);
        holder.msgText.setText(p.getName());
        // The sign is prepended to the absolute value, so 25 gives "+$25", -25 gives "-$25", and 0
        // counts as positive and gives "+$0".
        String pStr = "$" + String.valueOf(Math.abs(p.getPoints()));
        if (p.getPoints() >= 0 )
            pStr = "+" + pStr;
        else
            pStr = "-" + pStr;
        holder.pointsText.setText(pStr);

    }

    /**
     * Inflated with no parent, so the row root's layout_ attributes from pointshis_item are not
     * applied.
     */
    public PointsDetailViewHolder createPointsDetailViewHolder(ViewGroup parent, int viewType) {

        View v = View.inflate(context, R.layout.pointshis_item, null);

        return new PointsDetailViewHolder(v);
    }
}
