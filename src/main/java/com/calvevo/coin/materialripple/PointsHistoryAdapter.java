/*
 * Lists points-history groups, and each row shows a group title above a nested RecyclerView of
 * that group's entries. Binding a row builds a new PointsDetailAdapter over the group's items and
 * gives the nested list a vertical LinearLayoutManager and a single divider. The outer list is
 * read directly on every count, bind and click. A tap on a row passes its group to the listener
 * field when that field is non-null.
 */
package com.calvevo.coin.materialripple;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.runny.earn.R;

import java.util.ArrayList;

public class PointsHistoryAdapter extends RecyclerView.Adapter {

    private ArrayList<PointsHistoryEntity> historyList;
    private Context context;
    private OnPointsHistoryClickListener listener;

    public PointsHistoryAdapter(Context context, ArrayList<PointsHistoryEntity> historyList) {
        super();
        this.context = context;
        this.historyList = historyList;
    }

    public static interface OnPointsHistoryClickListener {
        void onItemClick(View view, PointsHistoryEntity history);
    }

    class  PointsHistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView timeText;
        /**
         * The nested list receives a fresh adapter and layout manager on each bind of this holder.
         */
        public RecyclerView detailList;

        public PointsHistoryViewHolder(View itemView) {
            super(itemView);
            timeText  = (TextView) itemView.findViewById(R.id.createTime);

           detailList = (RecyclerView) itemView.findViewById(R.id.pointshisdetail_recyclerView);

            // The group is looked up when the tap happens, so a recycled holder reports the group
            // it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v,historyList.get(getAdapterPosition()));
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return historyList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPointsHistoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindPointsHistory((PointsHistoryViewHolder) holder, position);
    }

    /**
     * Replacing the adapter and layout manager on each bind means a recycled row never keeps the
     * previous group's entries.
     */
    public void  bindPointsHistory(PointsHistoryViewHolder holder, int position) {
        final PointsHistoryEntity p = historyList.get(position);
        holder.timeText.setText(p.title);
        // p.items must be non-null and hold only PointsItemEntity; a null list fails when the
        // nested adapter counts its rows.
        PointsDetailAdapter adapter = new PointsDetailAdapter(context, p.items);
        holder.detailList.setAdapter(adapter);
        holder.detailList.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // 添加分割线 once: a recycled row that is bound again keeps its divider
        if (holder.detailList.getItemDecorationCount() == 0)
            holder.detailList.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

    }

    /**
     * The pointshis_header layout must contain both the createTime and
     * pointshisdetail_recyclerView ids, because the holder looks them up and binding uses both.
     */
    public PointsHistoryViewHolder createPointsHistoryViewHolder(ViewGroup parent, int viewType) {

        View v = View.inflate(context, R.layout.pointshis_header, null);

        return new PointsHistoryViewHolder(v);
    }
}
