/*
 * Binds a list of NewsEntity into RecyclerView rows, each inflated from a layout, showing title,
 * date and description as plain text. Holders are built by createNewsViewHolder and filled by
 * bindNews. The list given to the constructor is read directly on every count, bind and click. A
 * row tap passes the item at the holder's current position to the listener field when that field
 * is non-null.
 */
package com.calvevo.coin.materialripple;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.runny.earn.R;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter {

    private ArrayList<NewsEntity> newsList;
    private Context context;
    private OnNewsClickListener listener;

    public NewsAdapter(Context context, ArrayList<NewsEntity> newsList) {
        super();
        this.context = context;
        this.newsList = newsList;
    }

    /**
     * Callback for row taps; receives the tapped row view and the NewsEntity at that row's
     * position.
     */
    public static interface OnNewsClickListener {
        void onItemClick(View view, NewsEntity news);
    }

    class  NewsViewHolder extends RecyclerView.ViewHolder{
        private TextView title;
        private TextView date;
        private TextView desc;
        public NewsViewHolder(final View itemView) {
            super(itemView);
            title  = (TextView) itemView.findViewById(R.id.newsTitle);
            date = (TextView) itemView.findViewById(R.id.newsDate);
            desc = (TextView) itemView.findViewById(R.id.newsDesc);

            // The item is looked up by getAdapterPosition at tap time, so a recycled holder
            // reports the item it shows now, not the one it was created for.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v,newsList.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNewsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindNews((NewsViewHolder) holder, position);
    }

    /**
     * All three texts are set on every bind, which replaces whatever a recycled holder showed
     * before; a null field shows as empty text.
     */
    public void  bindNews(NewsViewHolder holder, int position) {
        final NewsEntity n = newsList.get(position);
        holder.title.setText(n.title);
        holder.date.setText(n.date);
        holder.desc.setText(n.desc);
    }

    /**
     * Inflated with no parent, so the row root's layout_ attributes from news_item are not
     * applied.
     */
    public NewsViewHolder createNewsViewHolder(ViewGroup parent, int viewType) {

        View v = View.inflate(context, R.layout.news_item, null);

        return new NewsViewHolder(v);
    }
}
