/*
 * Binds one community post per row: its content, display date, good, bad and comment counts, and a
 * picture. ImageLoader loads the picture from GetBlogImg using the post's image id. Rows are
 * recycled, so every call resets both the picture and its visibility.
 */
package com.norrozo.yuantai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrozo.yuantai.R;
import com.norrozo.yuantai.bean.BlogInfo;
import com.norrozo.yuantai.net.UrlUtil;
import com.norrozo.yuantai.utils.StringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 社区动态列表: a post's text, date, counts and picture.
 */
public class ListAdapter extends ArrayAdapter<BlogInfo> {

    public ListAdapter(Context context, List<BlogInfo> blogs) {
        super(context, R.layout.item_blog, blogs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_blog, parent, false);
        }
        BlogInfo blog = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_blog_content)).setText(blog.getCONTENT());
        ((TextView) convertView.findViewById(R.id.tv_blog_date)).setText(blog.getDisplayDate());
        ((TextView) convertView.findViewById(R.id.tv_blog_good)).setText(blog.getGOOD());
        ((TextView) convertView.findViewById(R.id.tv_blog_bad)).setText(blog.getBad());
        ((TextView) convertView.findViewById(R.id.tv_blog_comment)).setText(blog.getCommentCount());
        ImageView ivImg = (ImageView) convertView.findViewById(R.id.iv_blog_img);
        // A null or whitespace-only image id hides the picture.
        if (StringUtil.isEmpty(blog.getImgID())) {
            // Cancelling stops a load started for this view's previous post from landing in the
            // row after it is hidden.
            ImageLoader.getInstance().cancelDisplayTask(ivImg);
            ivImg.setVisibility(View.GONE);
        } else {
            ivImg.setVisibility(View.VISIBLE);
            // Clearing first keeps the previous post's picture from showing until the new one
            // arrives.
            ivImg.setImageDrawable(null);
            // The address is URL_HOME, then GetBlogImg, then "?id=" and the post's id; for
            // example, id 42 ends in "api/GetBlogImg?id=42".
            ImageLoader.getInstance().displayImage(
                    UrlUtil.URL_HOME + UrlUtil.ACTION_BLOG_IMG + "?id=" + blog.getImgID(), ivImg);
        }
        return convertView;
    }
}
