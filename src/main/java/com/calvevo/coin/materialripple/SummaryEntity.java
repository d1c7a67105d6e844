/*
 * Plain holder, not Serializable, for a title, a subtitle and an integer count, all reached only
 * through getters and setters; count reads 0 until it is set.
 */
package com.calvevo.coin.materialripple;

public class SummaryEntity {

    private String title;
    private String subtitle;
    private int count;

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCount() {
        return count;
    }
}
