/*
 * Serializable news record holding a title, a date and a description, all strings, which
 * NewsAdapter reads straight into a row's text views.
 */
package com.calvevo.coin.materialripple;

import java.io.Serializable;

public class NewsEntity implements Serializable {

    public String title;
    public String date;
    public String desc;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "RankingsEntity{" +
                "no='" + title + '\'' +
                ", name='" + date + '\'' +
                ", redeemTotalPrice='" + desc + '\'' +
                '}';
    }
}
