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
import com.melsatra.comiccms.activity.vwdownchapter;
import com.melsatra.comiccms.list.list_down_item;

import java.util.List;

public class downitemadapter extends RecyclerView.Adapter<downitemadapter.downitemadapterholder> {
    private Context context;
    private List<list_down_item> items;

    public downitemadapter(Context context, List<list_down_item> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public downitemadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_down_item, parent, false);
        return new downitemadapterholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull downitemadapterholder holder, int position) {
        String name = items.get(position).getName();
        holder.title.setText(name);
        holder.size.setText("已缓存" + items.get(position).getSize() + "话");
        holder.click.setOnClickListener(v -> context.startActivity(new Intent(context, vwdownchapter.class).putExtra("name", name)));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class downitemadapterholder extends RecyclerView.ViewHolder {
        TextView title;
        TextView size;
        LinearLayout click;

        public downitemadapterholder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            size = itemView.findViewById(R.id.uptext);
            click = itemView.findViewById(R.id.click);
        }
    }
}
