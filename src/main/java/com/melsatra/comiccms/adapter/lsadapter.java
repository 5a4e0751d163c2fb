package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.activity.vwcomic;
import com.melsatra.comiccms.list.list_book;

import java.util.List;

public class lsadapter extends RecyclerView.Adapter<lsadapter.lsadapterholder> {
    private List<list_book> listBookList;
    private Context context;

    public lsadapter(Context context, List<list_book> listBookList) {
        this.context = context;
        this.listBookList = listBookList;
    }

    @NonNull
    @Override
    public lsadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_book, parent, false);
        return new lsadapterholder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull lsadapterholder holder, int position) {
        list_book currentBook = listBookList.get(position);
        Glide.with(holder.pic.getContext())
                .load(currentBook.getPic())
                .centerCrop()
                .placeholder(R.mipmap.pla)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.pic);
        holder.title.setText(currentBook.getTitle());
        int readPosition = 0;
        try {
            readPosition = Integer.parseInt(currentBook.getThisposition());
        } catch (NumberFormatException e) {
        }
        holder.lsjl.setText("看到:" + (readPosition + 1) + "章");
        String id = currentBook.getId();
        holder.click.setOnClickListener(view -> {
            Intent intent = new Intent(context, vwcomic.class);
            intent.putExtra("cid", id);
            intent.putExtra("direct_to_read", true);
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return listBookList.size();
    }

    public static class lsadapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title;
        TextView lsjl;
        LinearLayout click;

        public lsadapterholder(View currentView) {
            super(currentView);
            pic = currentView.findViewById(R.id.pic);
            title = currentView.findViewById(R.id.title);
            lsjl = currentView.findViewById(R.id.lsjl);
            click = currentView.findViewById(R.id.click);
        }
    }
}
