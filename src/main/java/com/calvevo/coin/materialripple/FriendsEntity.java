/*
 * Serializable holder for one string field, set through its setter and printed by toString in the
 * form FriendsEntity{no='…'}.
 */
package com.calvevo.coin.materialripple;

import java.io.Serializable;

public class FriendsEntity implements Serializable{

    public String no; // 会员编号

    public void setNo(String no) {
        this.no = no;
    }

    @Override
    public String toString() {
        return "FriendsEntity{" +
                "no='" + no + '\'' +
                '}';
    }
}
