package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.activity.vwchapter;
import com.melsatra.comiccms.list.list_chapter;

import java.util.List;

public class chapteradapter extends RecyclerView.Adapter<chapteradapter.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;

    public chapteradapter(Context context, List<list_chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chapter, parent, false);
        return new chapteradapterholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull chapteradapterholder holder, int position) {
        holder.bt.setText(chapters.get(position).getBt());
        holder.time.setText(chapters.get(position).getTime());
        holder.click.setOnClickListener(v -> {
            Intent intent = new Intent(context, vwchapter.class);
            intent.putExtra("chapter_position", position);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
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
}
