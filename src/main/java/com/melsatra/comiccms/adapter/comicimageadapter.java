/*
 * Shows a chapter's pages as a scrolling list in which each row is a zoomable PhotoView that Glide
 * fills from the item's image URL at the picture's full size. The height string given at
 * construction decides on every bind whether a picture fills the parent or wraps its content. A
 * tap on a picture is passed to the hosting vwchapter activity, but only when the adapter's
 * context is one. Load failures are only logged, and the list is read by position and never
 * changed here.
 */
package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.activity.main;
import com.melsatra.comiccms.activity.vwchapter;
import com.melsatra.comiccms.list.list_comicimage;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class comicimageadapter extends RecyclerView.Adapter<comicimageadapter.comicimageadapterholder> {
    private Context context;
    private List<list_comicimage> listComicimages;
    /**
     * Kept alongside height, but only height is read during binding.
     */
    private String width;
    private String height;

    public comicimageadapter(Context context, List<list_comicimage> listComicimages, String width, String height) {
        this.context = context;
        this.listComicimages = listComicimages;
        this.width = width;
        this.height = height;
    }

    @NonNull
    @Override
    public comicimageadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comicimage, parent, false);
        return new comicimageadapterholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull comicimageadapterholder holder, int position) {

        //载入图片画廊
        if (height.contains("max")) {
            // Any height string containing "max", such as "max" or "maxfit", makes each page as
            // tall as the list; any other value, such as "auto", lets the page take its image's
            // height. Both branches set the value, so a recycled holder never keeps an earlier
            // setting.
            ViewGroup.LayoutParams lp = holder.pic.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            ViewGroup.LayoutParams lp = holder.pic.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Glide加载图片
        Glide.with(holder.pic.getContext())  // 使用getContext()，确保context正确获取
                .load(listComicimages.get(position).getImageurl())
                .transition(DrawableTransitionOptions.withCrossFade(300))  // 增加一点过渡动画
                .apply(new RequestOptions()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) // 加载原始尺寸图片
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        main.log("图片加载失败: " + (e != null ? e.getMessage() : "未知错误"));
                        // Returning false lets Glide go on with its normal failure handling on the
                        // PhotoView after the message is logged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide put the drawable into the PhotoView and play
                        // the 300 ms cross-fade.
                        return false;
                    }
                })
                .into(holder.pic);



        // The listener is replaced on every bind, so a recycled holder does not keep an older
        // row's listener.
        holder.pic.setOnClickListener(v -> {
            if (context instanceof vwchapter) {
                ((vwchapter) context).onImageClick();
            }
        });

    }

    @Override
    public int getItemCount() {
        // The list is kept by reference, so items added to it later appear after the adapter is
        // notified.
        return listComicimages.size();
    }

    /**
     * The PhotoView is looked up once per inflated row, so later binds reuse it without another
     * findViewById.
     */
    public static class comicimageadapterholder extends RecyclerView.ViewHolder {
        RelativeLayout rootlayout;
        PhotoView pic;

        public comicimageadapterholder(@NonNull View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);

        }
    }

}
