/*
 * Serializable record of one goods item for GoodsAdapter, which reads the public fields directly.
 * Prices are kept as strings and compared as text. imgUri is written after the item's image has
 * been downloaded and saved, so later binds load the file instead of downloading again.
 */
package com.calvevo.coin.materialripple;

import android.net.Uri;

import java.io.Serializable;

public class GoodsEntity implements Serializable {

    public String imgPath;       // 图片地址
    public String imgFileName;
    /**
     * Null until the image has been saved; GoodsAdapter treats null as the sign to start a
     * download.
     */
    public Uri  imgUri;
    public String goodsName;      // 名称
    public String goodsPrice;     // 售价
    /**
     * An empty value, or one equal to goodsPrice, means no promotion is shown.
     */
    public String promPrice;
    public String couponName;
    /**
     * Shown as plain text after being concatenated onto an empty string.
     */
    public int remainQty;
    public String couponCode;

    public String getCouponName() {
        return couponName;
    }

    public void setRemainQty(int remainQty) {
        this.remainQty = remainQty;
    }

    public void setImgUri(Uri imgUri) {
        this.imgUri = imgUri;
    }

    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }

    public Uri getImgUri() {
        return imgUri;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public int getRemainQty() {
        return remainQty;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getImgFileName() {
        return imgFileName;
    }

    public void setImgFileName(String imgFileName) {
        this.imgFileName = imgFileName;
    }

    public String getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(String goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public String getPromPrice() {
        return promPrice;
    }

    public void setPromPrice(String promPrice) {
        this.promPrice = promPrice;
    }

    @Override
    public String toString() {
        return "GoodsEntity{" +
                "imgPath='" + imgPath + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", goodsPrice='" + goodsPrice + '\'' +
                '}';
    }
}
