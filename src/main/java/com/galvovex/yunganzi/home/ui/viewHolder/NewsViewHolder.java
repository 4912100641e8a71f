/*
 * Holds the views of one RecyclerView item, a linear layout, a ratio frame and a rounded image,
 * filled by ButterKnife from their ids.
 */
package com.galvovex.yunganzi.home.ui.viewHolder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galvovex.yunganzi.R;
import com.galvovex.yunganzi.view.RatioFrameLayout;
import com.galvovex.yunganzi.widget.RoundImageView;

public class NewsViewHolder extends RecyclerView.ViewHolder {


    @BindView(R.id.parent_layout)
    public LinearLayout parent_layout;
    @BindView(R.id.ratioFrameLayout)
    public RatioFrameLayout ratioFrameLayout;
    @BindView(R.id.imageview)
    public RoundImageView imageview;

    public NewsViewHolder(View itemView) {
        super(itemView);
        // Binding right after super makes all three fields ready before an adapter sets their
        // content.
        ButterKnife.bind(this, itemView);
    }

}
