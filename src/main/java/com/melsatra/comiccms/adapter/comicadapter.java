/*
 * Binds list_comic entries to rows that show a center-cropped cover, a title and an optional
 * description. Tapping a row opens vwcomic with the comic's id as the "cid" extra. The list is
 * kept by reference and returned as is by getListComicList, so callers can change it and then
 * notify the adapter.
 */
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
import com.bumptech.glide.request.RequestOptions;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.activity.vwcomic;
import com.melsatra.comiccms.list.list_comic;

import java.util.List;

public class comicadapter extends RecyclerView.Adapter<comicadapter.comicadapterholder> {
    private List<list_comic> listComicList;
    private Context context;
    public comicadapter(List<list_comic> listComicList,Context context) {
        this.listComicList = listComicList;
        this.context=context;
    }
    @Override
    public comicadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comic, parent, false);
        return new comicadapterholder(currentView);
    }
    @Override
    public void onBindViewHolder(@NonNull comicadapterholder holder, int position) {
        // Glide.with(view) ties the request to the lifecycle of the screen holding the view.
        // Loading into the same ImageView cancels the earlier request when a row is recycled.
        Glide.with(holder.pic)
                .load(listComicList.get(position).getPic())
                .centerCrop()
                .apply(new RequestOptions())
                .placeholder(R.mipmap.pla)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.pic);
        holder.title.setText(listComicList.get(position).getTitle());
        holder.content.setText(listComicList.get(position).getContent());
        // getContent must not return null, or this throws. An empty string hides the description,
        // and both branches set visibility because holders are reused.
        if (listComicList.get(position).getContent().isEmpty()) {
            holder.content.setVisibility(View.GONE);
        }else {
            holder.content.setVisibility(View.VISIBLE);
        }
        // The id is captured at bind time, so the tap opens the comic this row was last bound to.
        String comicID=listComicList.get(position).getId();
        holder.click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(comicadapter.this.context, vwcomic.class);
                i.putExtra("cid", comicID);
                comicadapter.this.context.startActivity(i);
            }
        });
    }
    @Override
    public int getItemCount() {
        return listComicList.size();
    }
    /**
     * Returns the adapter's own list rather than a copy, so changes made through it show on the
     * next bind after a notify call.
     */
    public List<list_comic> getListComicList() {
        return listComicList;
    }
    public static class comicadapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title;
        TextView update;
        TextView content;
        LinearLayout click;
        public comicadapterholder(View currentView) {
            super(currentView);
            pic = currentView.findViewById(R.id.pic);
            title = currentView.findViewById(R.id.title);
            update=currentView.findViewById(R.id.update);
            content = currentView.findViewById(R.id.content);
            click = currentView.findViewById(R.id.click);
        }
    }

}
