/*
 * Serializable ranking record holding an integer rank, a name and an integer redeemed total;
 * RankingsAdapter reads the public fields directly, and toString prints all three.
 */
package com.calvevo.coin.materialripple;

import java.io.Serializable;

public class RankingsEntity implements Serializable {

    public int no;
    public String name;
    public int redeemTotalPrice;

    public void setName(String name) {
        this.name = name;
    }

    public void setRedeemTotalPrice(int redeemTotalPrice) {
        this.redeemTotalPrice = redeemTotalPrice;
    }

    public void setNo(int no) {
        this.no = no;
    }

    @Override
    public String toString() {
        return "RankingsEntity{" +
                "no='" + no + '\'' +
                ", name='" + name + '\'' +
                ", redeemTotalPrice='" + redeemTotalPrice + '\'' +
                '}';
    }
}
