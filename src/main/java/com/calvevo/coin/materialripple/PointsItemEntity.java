/*
 * One points entry made of a name and a signed integer amount, which PointsDetailAdapter shows as
 * "+$n" or "-$n" depending on its sign.
 */
package com.calvevo.coin.materialripple;

import java.io.Serializable;

public class PointsItemEntity implements Serializable {
    private int points;
    private String name;

    public String getName() {
        return name;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPoints() {
        return points;
    }
}
