/*
 * Shows the bookshelf, where each row carries a cover, title, update text, reading progress and an
 * update badge taken from a list_book. A tap on any of three areas runs through a ClickGuard
 * debounce with a 500 ms interval. For a book flagged as updated, the tap first rewrites its
 * stored JSON file under book/ to save the current count and clear hasUpdate. It then opens
 * vwcomic directly in reading mode. A long press asks for confirmation, deletes that file and
 * calls main.initBook with the context to reload the shelf.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.ClickGuard;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.melsatra.comiccms.activity.main;
import com.melsatra.comiccms.activity.vwcomic;
import com.melsatra.comiccms.list.list_book;
import com.google.android.material.card.MaterialCardView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * bookadapter：书架适配器
 * 用于管理和显示漫画书列表，支持更新标记、点击跳转到漫画页面、长按删除功能
 */
public class bookadapter extends RecyclerView.Adapter<bookadapter.bookadapterholder> {
    /**
     * Kept by reference, so the shelf shows whatever the caller's list holds when rows are bound.
     */
    private List<list_book> listBookList;
    private Context context;

    public bookadapter(Context context, List<list_book> listBookList) {
        this.context = context;
        this.listBookList = listBookList;
    }

    @NonNull
    @Override
    public bookadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewtype) {
        View currentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_book, parent, false);
        return new bookadapterholder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull bookadapterholder holder, int position) {
        list_book currentBook = listBookList.get(position);
        Glide.with(holder.pic.getContext())
                .load(currentBook.getPic())
                .centerInside()
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.pic);
        holder.title.setText(currentBook.getTitle());
        holder.uptext.setText(currentBook.getUptext());

        // 阅读进度显示逻辑
        int readPosition = 0;
        try {
            // The position is stored as a string. Integer.parseInt throws NumberFormatException
            // for null or non-numeric text, which leaves the value at 0.
            readPosition = Integer.parseInt(currentBook.getThisposition());
        } catch (NumberFormatException e) {
            // 使用默认值0
        }
        // The stored position counts from zero, so it is shown plus one. A stored "3" displays
        // chapter 4, while the total from getCount is shown unchanged.
        holder.readProgress.setText("看到:" + (readPosition + 1) + "章/ 总" + currentBook.getCount() + "章");

        // 显示更新标记
        if (currentBook.isUpdated()) {
            // Both branches set the visibility because a recycled holder may still show the badge
            // from its previous book.
            holder.tvUpdate.setVisibility(View.VISIBLE);
        } else {
            holder.tvUpdate.setVisibility(View.GONE);
        }

        String id = currentBook.getId();
        // The file path is built from the book's title, not its id.
        String fileuri = "book/" + currentBook.getTitle() + ".comic";

        // 统一的点击事件处理 - 使用防抖机制
        View.OnClickListener clickListener = view -> {
            // The debounce key is built from the book id and the hash code of the view that was
            // tapped.
            String clickKey = ClickGuard.generateKey("book_click", id, view.hashCode());
            ClickGuard.debounce(clickKey, () -> {
                // 如果有更新，清除更新状态
                if (currentBook.isUpdated()) {
                    FileStorageUtils fileStorageUtils = new FileStorageUtils(context);
                    // The file is only rewritten when it already exists. A missing file is not
                    // recreated, and the book still opens.
                    if (fileStorageUtils.isFileExists(fileuri)) {
                        try {
                            String content = fileStorageUtils.readFile(fileuri);
                            JSONObject jsonObject = new JSONObject(content);
                            // Only count and hasUpdate are changed. Every other field read from
                            // the file is written back as it was.
                            jsonObject.put("count", currentBook.getCount());
                            jsonObject.put("hasUpdate", false); // 标记为已阅读
                            fileStorageUtils.writeFile(fileuri, jsonObject.toString());
                        } catch (JSONException e) {
                            // A parse or put failure skips the write and leaves the file as it
                            // was, but the comic still opens below.
                            e.printStackTrace();
                        }
                    }
                }

                // 统一进入阅读状态
                Intent intent = new Intent(context, vwcomic.class);
                intent.putExtra("cid", id);
                // Tells vwcomic to go straight to reading instead of stopping on the details page.
                intent.putExtra("direct_to_read", true); // 直接进入阅读模式
                context.startActivity(intent);
            }, 500L);
        };

        // 设置点击事件
        holder.click.setOnClickListener(clickListener);
        holder.imageArea.setOnClickListener(clickListener);
        holder.textArea.setOnClickListener(clickListener);

        // 长按删除功能
        View.OnLongClickListener longClickListener = view -> {
            // The first button (clickA) confirms removal and the second (clickB) does nothing.
            ShowUtw.show(context, "温馨提示", "是否移除书架？", "确定", "取消", new ShowUtw.UtwOnclickB() {
                @Override
                public void clickA() {
                    FileStorageUtils fileStorageUtils = new FileStorageUtils(bookadapter.this.context);
                    if (fileStorageUtils.deleteFile(fileuri)) {
                        Toast.makeText(bookadapter.this.context, "移除书架成功！", Toast.LENGTH_SHORT).show();
                        try {
                            // The adapter's own list is not edited here, so main.initBook is
                            // relied on to reload the shelf after the file is gone.
                            main.initBook(bookadapter.this.context);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(bookadapter.this.context, "移除书架失败！", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void clickB() {
                   // 取消操作
                }
            });
            // Returning true consumes the long press, so the tap listener on the same view does
            // not also fire.
            return true;
        };

        // 设置长按事件
        holder.click.setOnLongClickListener(longClickListener);
        holder.imageArea.setOnLongClickListener(longClickListener);
        holder.textArea.setOnLongClickListener(longClickListener);
    }

    @Override
    public int getItemCount() {
        return listBookList.size();
    }


    public static class bookadapterholder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView uptext;
        TextView readProgress; // 阅读进度文本框
        TextView title;
        LinearLayout click;
        TextView tvUpdate;
        MaterialCardView imageArea;
        LinearLayout textArea;

        public bookadapterholder(View currentView) {
            super(currentView);
            pic = currentView.findViewById(R.id.pic);
            uptext = currentView.findViewById(R.id.uptext);
            // The view with id lsjl holds the reading progress text.
            readProgress = currentView.findViewById(R.id.lsjl); // 阅读进度
            title = currentView.findViewById(R.id.title);
            click = currentView.findViewById(R.id.click);
            tvUpdate = currentView.findViewById(R.id.tv_update);
            imageArea = currentView.findViewById(R.id.image_area);
            textArea = currentView.findViewById(R.id.text_area);
        }
    }

}
