/*
 * Fills a RecyclerView grid from a list of GoodsEntity and binds each row's name, prices,
 * remaining quantity and image. When the promotional price differs from the regular one, the
 * regular price is shown struck through. An image is fetched with a Volley ImageRequest through
 * the app-wide request queue and written as a PNG into a private app directory. The file's Uri is
 * then stored on the entity, so later binds read the saved file instead of downloading again. Row
 * taps go to an optional listener along with the item at the tapped position.
 */
package com.calvevo.coin.materialripple;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.runny.earn.R;
import com.calvevo.coin.common.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GoodsAdapter extends RecyclerView.Adapter {

    /**
     * The caller's list itself, not a copy; the count, every bind and every click read it
     * directly.
     */
    private ArrayList<GoodsEntity> goods;
    private Context context;
    private OnGoodsClickListener listener;

    public GoodsAdapter(Context context, ArrayList<GoodsEntity> goods) {
        this.context = context;
        this.goods = goods;
    }

    /**
     * Writes the bitmap as a PNG named name + ".png" inside the app's private "Coupons" directory,
     * which getDir creates if absent, and returns a Uri parsed from the file's absolute path. A
     * second call with the same name writes over the earlier file. If an IOException occurs, the
     * stack trace is printed and the Uri is still returned.
     */
    private  Uri saveCouponImage(String name,Bitmap b){

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("Coupons", Context.MODE_PRIVATE);
        File imagePath = new File(directory,name+".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // The quality argument of 100 has no effect for PNG, which is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Uri localUri = Uri.parse(imagePath.getAbsolutePath());

        return localUri;
    }

    /**
     * Callback for row taps; receives the tapped row view and the GoodsEntity at that row's
     * adapter position.
     */
    public static interface OnGoodsClickListener {
        void onItemClick(View view, GoodsEntity goods);
    }

    /**
     * Finds each child view once per inflated row, so rebinding a recycled row does no further
     * lookups.
     */
    class  GoodsViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView image;
        private TextView price;
        private TextView promPrice;
        private TextView remainQty;

        public GoodsViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.item_goods_img);
            name = (TextView) itemView.findViewById(R.id.item_goods_name);
            price = (TextView) itemView.findViewById(R.id.item_goods_price);
            promPrice = (TextView) itemView.findViewById(R.id.item_prom_price);
            remainQty = (TextView) itemView.findViewById(R.id.remain_qty);

            // Set once per holder; the item is looked up by getAdapterPosition when the tap
            // happens, so a recycled holder reports the item it shows now. The listener field is
            // also read on each tap, so a listener set after rows exist still receives taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v,goods.get(getAdapterPosition()));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return goods.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGoodsViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         bindGoods((GoodsViewHolder) holder, position);
    }

    /**
     * Passing null makes taps do nothing.
     */
    public void setOnGoodsClickListener (OnGoodsClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both price branches set both price texts and set or clear strike-through, because a recycled
     * holder still carries the text and paint flags of the item it showed before.
     */
    public void  bindGoods(GoodsViewHolder holder, int position) {
        final GoodsEntity g  = goods.get(position);
        holder.name.setText(g.goodsName);

        // For example, promPrice "8" with goodsPrice "10" shows "$8" and a struck "$10", while
        // "10" with "10", or an empty promPrice, shows only "$10". The comparison is on text, so
        // "10.0" against "10" counts as different.
        if (g.getPromPrice() != null
                && !g.getPromPrice().equals("")
                && !g.getPromPrice().equals(g.getGoodsPrice())) {
            holder.promPrice.setText("$" + g.promPrice);
            holder.price.setText("$" + g.goodsPrice);
            // OR adds only the strike-through bit and keeps the paint's other flags; the else
            // branch removes that bit with AND NOT.
            holder.price.getPaint().setFlags(holder.price.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        else {
            holder.price.setText("$" + g.goodsPrice);
            holder.promPrice.setText("");
            holder.price.getPaint().setFlags(holder.price.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
        // Redraws the price text so the changed paint flag takes effect.
        holder.price.invalidate();

        // The tag names the item the view shows now, so a download for an earlier item of a
        // recycled holder is not shown in it.
        holder.image.setTag(g);
        // No saved Uri yet means this item's image has not been downloaded. The view is emptied
        // until it arrives.
        if (g.getImgUri() == null) {
            holder.image.setImageDrawable(null);
            // A failed download leaves the Uri null, so the next bind of this item requests the
            // image again.
            loadGoodsImage(g.imgPath, holder.image, g.imgFileName,g);
        }
        else {
            holder.image.setImageURI(g.getImgUri());
        }

        // Concatenating onto an empty string makes the int text; setText with a bare int would be
        // taken as a string resource id.
        holder.remainQty.setText(""+g.remainQty);
    }



    /**
     * The result arrives later, possibly after the view has been rebound to another item, so each
     * callback compares the view's tag with this item by identity before touching the view. On
     * success the bitmap is saved and its Uri is stored on the item even when the view no longer
     * shows it. On error the launcher icon is shown and the item's Uri stays null.
     */
    public void loadGoodsImage(String url, final ImageView imageView,
                               final String fileName,final GoodsEntity item) {

        // A maximum width and height of 0 keep the decoded bitmap at full size; RGB_565 uses two
        // bytes per pixel and has no alpha.
        ImageRequest request = new ImageRequest(
                url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (imageView.getTag() == item) imageView.setImageBitmap(bitmap);
                        Uri uri = saveCouponImage(fileName,bitmap);
                        item.setImgUri(uri);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (imageView.getTag() == item) imageView.setImageResource(R.mipmap.ic_launcher);
                    }
                });

        // All requests that carry the same tag can be cancelled together with the queue's
        // cancelAll.
        request.setTag("MyApplication");
        MyApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Inflating with no parent means the row root's layout_ attributes from the XML are not
     * applied.
     */
    public GoodsViewHolder createGoodsViewHolder(ViewGroup parent, int viewType) {
        View v = View.inflate(context, R.layout.gridview_item, null);

        return new GoodsViewHolder(v);
    }
}
