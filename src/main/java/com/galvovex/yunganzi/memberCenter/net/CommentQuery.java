/*
 * Pairs a row number with a user id in two public, mutable fields.
 */
package com.galvovex.yunganzi.memberCenter.net;

public class CommentQuery {
    public int rowNumber;
    public String userId;


    public CommentQuery(int rowNumber,String userId){
        this.rowNumber = rowNumber;
        this.userId = userId;
    }

}
