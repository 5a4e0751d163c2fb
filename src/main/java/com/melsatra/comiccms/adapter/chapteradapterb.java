/*
 * Lists a comic's chapters, showing each one's title and time. The row whose position equals the
 * static vwchapter.chapterposition is colored with main.chapter_selected_color, and every other
 * row with main.chapter_unselected_color. The highlight is decided at bind time, so rows must be
 * rebound after chapterposition changes to recolor them. Tapping a row asks
 * vwchapter.loadComicImage to load that chapter and hides the shared static bottom sheet.
 */
package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.activity.main;
import com.melsatra.comiccms.activity.vwchapter;
import com.melsatra.comiccms.list.list_chapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * chapteradapterb：章节适配器 - 用于显示漫画的章节列表
 * 该适配器负责将漫画的所有章节显示在列表中
 * 当前阅读的章节会高亮显示，便于用户识别当前位置
 * 支持点击切换章节以及章节更新时间的显示
 */

public class chapteradapterb extends RecyclerView.Adapter<chapteradapterb.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;
    public chapteradapterb(Context  context, List<list_chapter> chapters) {
        this.context = context;
        // Kept by reference, so the row count follows the caller's list.
        this.chapters = chapters;
    }
    @Override
    public chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewtype) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chapter, parent, false);
        return new chapteradapterholder(currentView);
    }
    @Override
    public void onBindViewHolder(@NonNull chapteradapterholder holder, final int position) {
        holder.titleText.setText(chapters.get(position).getBt());
        holder.time.setText(chapters.get(position).getTime());
        // Both branches set a color, because a recycled holder may still carry the highlight from
        // another row. Color.parseColor throws IllegalArgumentException if either color string is
        // not a valid color.
        if (position==vwchapter.chapterposition){
            holder.titleText.setTextColor(Color.parseColor(main.chapter_selected_color));
        }else {
            holder.titleText.setTextColor(Color.parseColor(main.chapter_unselected_color));
        }
        holder.click.setOnClickListener(v -> {
            // Loads the chapter at the index captured at bind time, then hides the bottom sheet.
            // The adapter is built by vwcomic, so the reader is reached through the row's context.
            vwchapter.loadComicImage(v.getContext(),position,false,0);
            // Hides the static bottom sheet right after the load call returns.
            vwchapter.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });     
    }

    @Override
    public int getItemCount() {

        return chapters.size();
    }

    public static class chapteradapterholder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView time;
        LinearLayout click;

        public chapteradapterholder(View currentView) {
            super(currentView);
           titleText = currentView.findViewById(R.id.bt);
            time = currentView.findViewById(R.id.time);
            click = currentView.findViewById(R.id.click);
        }
    }
}
