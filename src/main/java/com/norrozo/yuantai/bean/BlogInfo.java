/*
 * Holds one forum post and turns a JSON array from the server into a list of posts. It implements
 * Source so list screens can show a post by its ID and mark it selected. parser copies each
 * element's keys onto the setters; Place has a setter but parser never fills it.
 */
package com.norrozo.yuantai.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论坛bean
 */
public class BlogInfo implements Source {

    private static final long serialVersionUID = 1L;
    /**
     * Every field, counts included, is kept as the raw string received from the server.
     */
    private String BLOG_ID;
    private String USER_ID;
    private String GOOD;
    private String Bad;
    private String CONTENT;
    private String Place;
    private String CommentCount;
    private String ImgID;
    private String DisplayDate;
    /**
     * UI selection state; not read from JSON and false until setSelected is called.
     */
    private boolean selected;

    public String getCommentCount() {
        return CommentCount;
    }

    public String getDisplayDate() {
        return DisplayDate;
    }

    public void setCommentCount(String commentCount) {
        this.CommentCount = commentCount;
    }

    public String getBLOG_ID() {
        return BLOG_ID;
    }

    public String getUSER_ID() {
        return USER_ID;
    }

    public String getGOOD() {
        return GOOD;
    }

    public String getCONTENT() {
        return CONTENT;
    }

    public String getPlace() {
        return Place;
    }

    public String getImgID() {
        return ImgID;
    }

    public void setBLOG_ID(String bLOG_ID) {
        BLOG_ID = bLOG_ID;
    }

    public void setUSER_ID(String uSER_ID) {
        USER_ID = uSER_ID;
    }

    public void setGOOD(String gOOD) {
        GOOD = gOOD;
    }

    public void setCONTENT(String cONTENT) {
        CONTENT = cONTENT;
    }

    public void setPlace(String place) {
        Place = place;
    }

    public void setImgID(String imgID) {
        ImgID = imgID;
    }

    public void setDisplayDate(String displayDate) {
        DisplayDate = displayDate;
    }

    /**
     * 解析json
     *
     * @param jsonStr
     * @return
     */
    public static List<BlogInfo> parser(String jsonStr) {
        // Never returns null: text that is not a JSON array gives an empty list, and a
        // JSONException part way through returns the posts built so far. For example, if the
        // second of three elements lacks "GOOD", getString throws and the list holds one post.
        List<BlogInfo> blogs = new ArrayList<BlogInfo>();
        try {
            JSONArray ja = new JSONArray(jsonStr);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsonObject = ja.getJSONObject(i);
                BlogInfo blog = new BlogInfo();
                blog.setBLOG_ID(jsonObject.getString("BLOG_ID"));
                blog.setUSER_ID(jsonObject.getString("USER_ID"));
                blog.setGOOD(jsonObject.getString("GOOD"));
                blog.setBad(jsonObject.getString("Bad"));
                blog.setCONTENT(jsonObject.getString("CONTENT"));
                // The JSON keys differ from the field names: the count is read from
                // M_BLOG_COMMENTS_COUNT and the image ID from M_BLOG_IMGs.
                blog.setCommentCount(jsonObject
                        .getString("M_BLOG_COMMENTS_COUNT"));
                blog.setImgID(jsonObject.getString("M_BLOG_IMGs"));
                blog.setDisplayDate(jsonObject.getString("DisplayDate"));
                blogs.add(blog);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return blogs;
    }

    /**
     * The post ID serves as the Source name.
     */
    @Override
    public String getName() {
        return BLOG_ID;
    }

    @Override
    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public String getBad() {
        return Bad;
    }

    public void setBad(String bad) {
        Bad = bad;
    }
}
