/*
 * Binds the chapter list shown in the reader's bottom sheet and lets a tap switch chapters. Each
 * row's title colour depends on whether its position equals vwdownchapter.chapterposition. A tap
 * calls vwdownchapter.loadComicImage for that position and then hides
 * vwdownchapter.bottomSheetBehavior.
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
import com.melsatra.comiccms.activity.vwdownchapter;
import com.melsatra.comiccms.list.list_chapter;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

public class vwdownchapteradapter extends RecyclerView.Adapter<vwdownchapteradapter.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;

    public vwdownchapteradapter(Context context, List<list_chapter> chapters){
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chapter, parent, false);
        return new chapteradapterholder(v);
    }
    public static class chapteradapterholder extends RecyclerView.ViewHolder {
        TextView bt;
        TextView time;
        LinearLayout click;
        public chapteradapterholder(@NonNull View itemView) {
            super(itemView);
            bt = itemView.findViewById(R.id.bt);
            time = itemView.findViewById(R.id.time);
            click = itemView.findViewById(R.id.click);
        }
    }
    @Override
    public void onBindViewHolder(@NonNull chapteradapterholder holder, int position) {
        holder.bt.setText(chapters.get(position).getBt());
        holder.time.setText(chapters.get(position).getTime());
        // Both branches set a colour because holders are recycled; without the else branch, a
        // reused row could keep an earlier row's highlight. The strings from main go through
        // Color.parseColor, which throws IllegalArgumentException unless they are colour strings
        // such as #RRGGBB.
        if (position == vwdownchapter.chapterposition)
            holder.bt.setTextColor(Color.parseColor(main.chapter_selected_color));
        else
            holder.bt.setTextColor(Color.parseColor(main.chapter_unselected_color));
        // The position is fixed at bind time, and the image load starts before the sheet is
        // hidden.
        holder.click.setOnClickListener((v)->{
            vwdownchapter.loadComicImage(context,position,false,0);
            vwdownchapter.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        });
    }
    @Override
    public int getItemCount() {
        return chapters.size();
    }
}
