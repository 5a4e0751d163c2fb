/*
 * Keeps one flat list that mixes image pages, chapter headers, a loading row and an end row, so
 * several chapters read as one continuous strip. The type stored in each item is also the
 * RecyclerView view type. onCreateViewHolder picks a layout from it, and onBindViewHolder casts
 * the holder by it, so the two switches must stay in step. Every list change goes through
 * setItems, addItems, addItemsAtTop or the loading and end helpers, and each sends the matching
 * notify call so adapter positions stay in sync. Taps on an image go to the registered listener,
 * or to the hosting vwchapter when none is set.
 */
package com.melsatra.comiccms.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.melsatra.comiccms.activity.vwchapter;
import com.melsatra.comiccms.list.SeamlessImageItem;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

/**
 * SeamlessComicAdapter 是一个 RecyclerView 的适配器，用于展示无缝连接的漫画图片
 * 项目类型：0 图片，1 章节标题，2 加载中，3 完结
 */
public class SeamlessComicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Owned by the adapter. setItems replaces it with a copy, and the other mutators change it in
     * place.
     */
    private List<SeamlessImageItem> items;

    // 点击监听器
    private OnImageClickListener imageClickListener;

    /**
     * Callback for a tap on an image page. It takes priority over the hosting activity's own
     * handler.
     */
    public interface OnImageClickListener {
        void onImageClick();
    }

    /**
     * Starts with an empty list, so nothing shows until setItems or addItems is called.
     */
    public SeamlessComicAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    // 设置数据项
    public void setItems(List<SeamlessImageItem> newItems) {
        // Copies the incoming list, so later changes to the caller's list do not reach the
        // adapter. A full refresh follows because every position may have changed.
        this.items = new ArrayList<>(newItems);
        notifyDataSetChanged();
    }

    // 添加图片项
    public void addItems(List<SeamlessImageItem> newItems) {
        // The size is taken before addAll so the insert starts at the old end. For example, 10
        // items plus 5 new ones report an insert at position 10 with a count of 5.
        int oldSize = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(oldSize, newItems.size());
    }

    // 在顶部添加图片项
    public void addItemsAtTop(List<SeamlessImageItem> newItems) {
        // Every existing item shifts down by the number added. With 3 new items, the old first
        // item moves from position 0 to position 3.
        items.addAll(0, newItems);
        notifyItemRangeInserted(0, newItems.size());
    }

    // 移除加载项
    public void removeLoadingItem() {
        // Scans from the end, where addLoadingItem appends the row. It removes only the last
        // loading row found and then stops.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getType() == SeamlessImageItem.TYPE_LOADING) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    // 移除完结项
    public void removeEndItem() {
        // Same backwards scan as for the loading row. Only the last end row found is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getType() == SeamlessImageItem.TYPE_END) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    // 添加加载项
    public void addLoadingItem() {
        // 检查是否已经有加载项，避免重复加载
        for (SeamlessImageItem item : items) {
            // A linear scan over every item keeps this method from adding a second loading row.
            if (item.getType() == SeamlessImageItem.TYPE_LOADING) {
                return; // 已经有加载项了，不再添加
            }
        }
        items.add(SeamlessImageItem.createLoading());
        // The new row sits at size minus one after the add, so that is the position reported.
        notifyItemInserted(items.size() - 1);
    }

    // 添加完结项
    public void addEndItem() {
        // 检查是否已经有结束项，避免重复添加
        for (SeamlessImageItem item : items) {
            // The same duplicate check as for the loading row, applied to the end row.
            if (item.getType() == SeamlessImageItem.TYPE_END) {
                return; // 已经有结束项了，不再添加
            }
        }
        items.add(SeamlessImageItem.createEnd());
        notifyItemInserted(items.size() - 1);
    }

    // 获取指定位置的项
    public SeamlessImageItem getItem(int position) {
        // Out-of-range positions, including -1, return null instead of throwing, so callers must
        // check for null.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    // 获取视图类型
    @Override
    public int getItemViewType(int position) {
        // The item's type is returned as is, so the TYPE_ constants double as view type ids.
        return items.get(position).getType();
    }

    // 创建ViewHolder
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any view type not listed falls through to the image layout.
        switch (viewType) {
            case SeamlessImageItem.TYPE_CHAPTER_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_header, parent, false);
                return new ChapterHeaderViewHolder(view);
            case SeamlessImageItem.TYPE_LOADING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
                return new LoadingViewHolder(view);
            case SeamlessImageItem.TYPE_END:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_end, parent, false);
                return new EndViewHolder(view);
            case SeamlessImageItem.TYPE_IMAGE:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comicimage, parent, false);
                return new ImageViewHolder(view);
        }
    }

    // 绑定ViewHolder
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        SeamlessImageItem item = items.get(position);

        // There is no default branch, so an item whose type matches none of these cases is left
        // unbound.
        switch (item.getType()) {
            case SeamlessImageItem.TYPE_CHAPTER_HEADER:
                ((ChapterHeaderViewHolder) holder).bind(item);
                break;
            case SeamlessImageItem.TYPE_LOADING:
                ((LoadingViewHolder) holder).bind();
                break;
            case SeamlessImageItem.TYPE_END:
                ((EndViewHolder) holder).bind();
                break;
            case SeamlessImageItem.TYPE_IMAGE:
                ((ImageViewHolder) holder).bind(item, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // 查找章节开始位置
    public int findChapterStartPosition(int chapterIndex) {
        // Returns the position of the first header with a matching chapter index, or -1 when the
        // list has no header for that chapter.
        for (int i = 0; i < items.size(); i++) {
            SeamlessImageItem item = items.get(i);
            if (item.getType() == SeamlessImageItem.TYPE_CHAPTER_HEADER &&
                item.getChapterIndex() == chapterIndex) {
                return i;
            }
        }
        return -1;
    }

    // 图片ViewHolder
    class ImageViewHolder extends RecyclerView.ViewHolder {
        PhotoView pic;
        RelativeLayout rootLayout;

        ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            pic = itemView.findViewById(R.id.pic);
        }

        void bind(SeamlessImageItem item, int position) {
            // 重置图片高度为自适应
            ViewGroup.LayoutParams layoutParams = pic.getLayoutParams();
            // Each bind sets the height back to WRAP_CONTENT, so the view sizes to the newly
            // loaded image whatever height a recycled holder's params carried.
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            pic.setLayoutParams(layoutParams);

            // Unlike the pager adapter, no placeholder is set, so the view stays empty until the
            // full-size image arrives.
            Glide.with(pic.getContext())
                    .load(item.getImageUrl())
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .apply(new RequestOptions()
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(pic);

            // The field is read at tap time, so a listener registered after binding still receives
            // the tap. Without one, the context is used only if it is a vwchapter.
            pic.setOnClickListener(v -> {
                if (imageClickListener != null) {
                    imageClickListener.onImageClick();
                } else if (context instanceof vwchapter) {
                    ((vwchapter) context).onImageClick();
                }
            });
        }
    }

    // 加载ViewHolder
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar loadingProgress;
        TextView loadingText;

        LoadingViewHolder(View itemView) {
            super(itemView);
            loadingProgress = itemView.findViewById(R.id.loading_progress);
            loadingText = itemView.findViewById(R.id.loading_text);
        }

        void bind() {
            // The loading row always shows the same fixed text.
            loadingText.setText("正在加载下一话...");
        }
    }

    // 完结项ViewHolder
    class EndViewHolder extends RecyclerView.ViewHolder {
        EndViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Nothing to bind, because the end row's content comes entirely from the item_end layout.
         */
        void bind() {
        }
    }

    // 章节标题ViewHolder
    class ChapterHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView chapterTitle;

        ChapterHeaderViewHolder(View itemView) {
            super(itemView);
            chapterTitle = itemView.findViewById(R.id.chapter_title);
        }

        void bind(SeamlessImageItem item) {
            // The header shows the chapter name stored in the item.
            chapterTitle.setText(item.getChapterName());
        }
    }
}
