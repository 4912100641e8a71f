package com.galvovex.yunganzi.memberCenter.net;

public class CommentQuery {
    public int rowNumber;
    public String userId;


    /**
     * The commentId argument is stored as rowNumber.
     */
    public CommentQuery(int commentId,String userIdString){
        rowNumber = commentId;
        userId = userIdString;
    }

}
