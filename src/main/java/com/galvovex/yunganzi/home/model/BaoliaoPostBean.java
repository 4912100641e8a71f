/*
 * Its public fields are sent as JSON in declaration order: title, content, userId.
 */
package com.galvovex.yunganzi.home.model;

/**
 * A reader's news tip.
 */
public class BaoliaoPostBean {

    public String title;
    public String content;
    public String userId;
}
