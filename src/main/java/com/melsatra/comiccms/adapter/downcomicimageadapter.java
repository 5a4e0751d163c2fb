/*
 * Shows a downloaded chapter's pages as a scrolling list of zoomable PhotoViews, each loaded by
 * Glide from the item's image address at the picture's full size. While a page loads it shows the
 * R.mipmap.pla placeholder, then fades in. The height string given at construction decides on
 * every bind whether a page fills the list or wraps its content. Each address is logged before
 * loading, failures are logged, and a tap is passed to the hosting vwdownchapter activity only
 * when the context is one.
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
import com.melsatra.comiccms.activity.vwdownchapter;
import com.melsatra.comiccms.list.list_comicimage;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.List;

public class downcomicimageadapter extends RecyclerView.Adapter<downcomicimageadapter.comicimageadapterholder> {
    private Context context;
    private List<list_comicimage> listComicimages;
    /**
     * Stored beside height, but only height is read while binding.
     */
    private String width;
    private String height;

    public downcomicimageadapter(Context context, List<list_comicimage> listComicimages, String width, String height) {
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
            // A height string containing "max" makes each page as tall as the list, and any other
            // string lets it take its image's height. Both branches set the value, so a recycled
            // holder never keeps an earlier row's setting.
            ViewGroup.LayoutParams lp = holder.pic.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            ViewGroup.LayoutParams lp = holder.pic.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Glide加载图片
        main.log("加载地址"+listComicimages.get(position).getImageurl());

        // The placeholder stays until the picture is decoded, then the default cross-fade runs.
        // Loading at the original size skips downscaling to the view, so PhotoView zooms into the
        // full-resolution image.
        Glide.with(holder.pic.getContext())
                .load(listComicimages.get(position).getImageurl())
                .placeholder(R.mipmap.pla)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions()
                        .override(Target.SIZE_ORIGINAL,Target.SIZE_ORIGINAL)
                )
                .diskCacheStrategy(DiskCacheStrategy.ALL)

                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        // A null exception is logged as "未知错误" instead of being dereferenced.
                        main.log("加载错误"+(e!=null?e.getMessage():"未知错误"));

                        // Returning false keeps Glide's normal failure handling, so the request
                        // still reports its failure to the PhotoView target after the message is
                        // logged.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // Returning false lets Glide place the drawable and run the transition
                        // itself.
                        return false;
                    }
                })

                .into(holder.pic);



        // The listener is reset on every bind, so recycled holders never keep an older row's
        // listener.
        holder.pic.setOnClickListener(v -> {
            if (context instanceof vwdownchapter) {
                ((vwdownchapter) context).onImageClick();
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count follows the list passed at construction, which is stored and not copied.
        return listComicimages.size();
    }

    /**
     * The PhotoView is found once per inflated row, and later binds reuse it without another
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
