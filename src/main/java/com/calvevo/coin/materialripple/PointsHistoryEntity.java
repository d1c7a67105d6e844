/*
 * Serializable group of points entries under one title; PointsHistoryAdapter shows the title and
 * hands the raw items list, expected to hold PointsItemEntity, to a nested list.
 */
package com.calvevo.coin.materialripple;

import java.io.Serializable;
import java.util.ArrayList;

public class PointsHistoryEntity implements Serializable {
    public ArrayList items;
    public String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

}
