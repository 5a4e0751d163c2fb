/*
 * Binds a list of comic image entries to full pages in a RecyclerView, one zoomable PhotoView per
 * item. onCreateViewHolder inflates item_pager_image and finds the pic view once per holder.
 * onBindViewHolder then reads the URL at that position, logs it through main.log and starts a
 * Glide load into the holder's view. The load keeps the original image size, uses disk caching and
 * shows a placeholder while loading. getItemCount reads the same list, so callers that change it
 * must notify the adapter.
 */
package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.melsatra.comiccms.list.list_comicimage;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

/**
 * PagerImageAdapter 是一个 RecyclerView 的适配器，用于分页展示漫画图片
 * 每个项目都通过 PhotoView 支持缩放和拖动功能
 */
public class PagerImageAdapter extends RecyclerView.Adapter<PagerImageAdapter.PagerViewHolder> {
    private Context context;
    private List<list_comicimage> imageList; // 存储所有图片链接的列表

    public PagerImageAdapter(Context context, List<list_comicimage> imageList) {
        this.context = context;
        // The list is kept by reference, not copied, so binding and the item count always read
        // whatever the caller's list holds now.
        this.imageList = imageList;
    }

    @NonNull
    @Override
    public PagerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 加载item_pager_image布局，每个item显示一张漫画图片
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pager_image, parent, false);
        return new PagerViewHolder(view);
    }

    /**
     * Binds one page: loads its image into the PhotoView.
     */
    @Override
    public void onBindViewHolder(@NonNull PagerViewHolder holder, int position) {
        // 获取当前position得图片链接
        String imageUrl = imageList.get(position).getImageurl();
        // Runs on every bind, including when a recycled holder is bound again to a page seen
        // before.
        main.log("加载地址: " + imageUrl);

        // 使用Glide加载图片
        Glide.with(holder.pic.getContext())
                .load(imageUrl)
                .placeholder(R.mipmap.pla) // 加载中占位符
                .transition(DrawableTransitionOptions.withCrossFade(300)) // 设置过渡动画，300毫秒的淡入效果
                .apply(new RequestOptions()
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)) // 保持原图大小
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 启用所有缓存策略
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Glide may pass a null exception, so the message falls back to a fixed
                        // text instead of throwing inside the callback.
                        main.log("加载错误: " + (e == null ? "未知错误" : e.getMessage()));
                        // Returning false leaves the failure unhandled here, so Glide still
                        // reports it to the PhotoView target in its usual way.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the drawable on the PhotoView itself,
                        // with the 300 ms crossfade.
                        return false;
                    }
                })
                .into(holder.pic);
    }

    @Override
    public int getItemCount() {
        // 返回图片列表的大小，即漫画页数
        return imageList.size();
    }

    // PhotoView 提供了图片缩放和拖动功能
    class PagerViewHolder extends RecyclerView.ViewHolder {
        PhotoView pic;

        public PagerViewHolder(@NonNull View itemView) {
            super(itemView);
            // Looked up once when the holder is created and reused for every page bound into it.
            pic = itemView.findViewById(R.id.pic);
        }
    }
}
