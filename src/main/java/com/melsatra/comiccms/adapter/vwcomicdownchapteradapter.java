/*
 * Binds a comic's chapter list to rows that show each chapter's title and time, and turns a tap
 * into a caching flow for that chapter. A tap opens a confirmation dialog through ShowUtw. When
 * the gate in start.SHOW_JL is on and vwcomic.thisdowns is used up, the dialog offers a video ad
 * through vwcomic.Show_Jl instead. Confirming a cache fetches the chapter's picture list with
 * vwcomic.client, spends one unit of vwcomic.thisdowns, and hands the image URLs to
 * main.imageDownloader, rewriting the row title as the job moves along. The work shares static
 * state on vwcomic and main, and most UI updates go back through vwcomic.handler.
 */
package com.melsatra.comiccms.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.ImageDownloader;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.melsatra.comiccms.activity.main;
import com.melsatra.comiccms.activity.start;
import com.melsatra.comiccms.activity.vwcomic;
import com.melsatra.comiccms.list.list_chapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the list by reference, so the title edits made during caching change the caller's
 * list_chapter objects directly.
 */
public class vwcomicdownchapteradapter extends RecyclerView.Adapter<vwcomicdownchapteradapter.chapteradapterholder> {
    private List<list_chapter> chapters;
    private Context context;
    public vwcomicdownchapteradapter(Context context, List<list_chapter> chapters){
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same list_chapter layout, and viewType is ignored.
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
    public void onBindViewHolder(@NonNull chapteradapterholder holder, int thisposition) {
        holder.bt.setText(chapters.get(thisposition).getBt());
        holder.time.setText(chapters.get(thisposition).getTime());
        // Title and id are copied into finals at bind time so the nested callbacks can use them.
        // The folder name and status texts below are built from this title, not from any later
        // getBt value, so a status suffix is never appended twice.
        final String chapterTitle = chapters.get(thisposition).getBt();
        final String chapterid = chapters.get(thisposition).getId();
        holder.click.setOnClickListener((v) -> {
            main.log(start.SHOW_JL);

            // The ad prompt appears only when SHOW_JL is non-null, contains "ok", and thisdowns is
            // zero or negative. If SHOW_JL is null, a tap goes straight to the cache dialog even
            // at thisdowns 0.
            if(start.SHOW_JL!=null&&start.SHOW_JL.contains("ok")&&vwcomic.thisdowns<=0){
                ShowUtw.show(context,"温馨提示", "当前可缓存章节次数为 0 ，观看一个视频广告即可获得10次缓存章节次数。"
                        ,"取消", "观看",new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {}
                            @Override
                            public void clickB() {
                                Toast.makeText(context,"正在请求广告，请稍等...", Toast.LENGTH_SHORT).show();
                                // The context given to the constructor must be an Activity here,
                                // or this cast throws ClassCastException.
                                vwcomic.Show_Jl((Activity)context,context);
                            }
                        });
            }else {
                // Warns that caching on mobile data uses a lot of traffic; only the second button
                // starts any work.
                ShowUtw.show(context,"缓存提示", "是否缓存该章节？ 如果是移动数据情况下将消耗大量流量缓存图片！"
                        ,"取消", "缓存",new ShowUtw.UtwOnclickB() {
                            @Override
                            public void clickA() {}
                            @Override
                            public void clickB() {
                                Toast.makeText(context,"正在努力缓存中(((φ(◎ロ◎;)φ))),请不要离开...", Toast.LENGTH_LONG).show();
                                // The request itself runs asynchronously through enqueue; this
                                // post only defers building and sending it until the handler's
                                // looper runs the Runnable.
                                vwcomic.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The chapter id is appended to the cid query parameter
                                        // as-is, without URL encoding.
                                        Request request = new Request.Builder().get().url("http://app.comic.example/api.php?action=getChapterPics&cid="+chapterid).build();
                                        vwcomic.client.newCall(request).enqueue(new Callback() {
                                            @Override
                                            public void onFailure(Call call, IOException e) {
                                                // OkHttp calls back on a background thread, so the
                                                // toast is posted to vwcomic.handler instead of
                                                // being shown here.
                                                vwcomic.handler.post(() -> Toast.makeText(context,"下载失败！网络未连接或服务器未响应！", Toast.LENGTH_SHORT).show());
                                            }
                                            @Override
                                            public void onResponse(Call call, Response response) throws IOException {
                                                try {
                                                    // The whole body is read as text and trimmed before
                                                    // parsing; a body that is not a JSON object throws
                                                    // JSONException and lands in the catch below.
                                                    JSONObject jsonObject = new JSONObject(response.body().string().trim());
                                                    String msg = jsonObject.optString("msg");
                                                    // Success is judged only by the msg text containing
                                                    // "成功" ("success"); any other msg is shown to the
                                                    // user as a toast.
                                                    if (msg.contains("成功")){
                                                        // One unit is spent per successful picture-list
                                                        // fetch, before any image is downloaded, and the
                                                        // decrement runs on the OkHttp thread.
                                                        vwcomic.thisdowns-=1;
                                                        // data is re-parsed from its string form, so this
                                                        // works whether the server sends a nested object or
                                                        // a JSON-encoded string.
                                                        jsonObject = new JSONObject(jsonObject.optString("data"));
                                                        JSONArray jsonArray = jsonObject.optJSONArray("pics");
                                                        List<String> downImgList = new ArrayList<>();
                                                        // Collects each entry's img field in order: for pics
                                                        // [{"img":"a"},{"img":"b"}] the list is ["a","b"],
                                                        // and an entry without img adds an empty string.
                                                        for(int i =0;i<jsonArray.length();i++){
                                                            jsonObject = new JSONObject(jsonArray.optString(i));
                                                            String imgurl = jsonObject.optString("img");
                                                            downImgList.add(imgurl);
                                                        }
                                                        vwcomic.handler.post(()->{
                                                            chapters.get(thisposition).setBt(
                                                                    chapterTitle+" | 正在缓存...");
                                                            // The row is rebound: the holder may show another row by now.
                                                            notifyItemChanged(thisposition);
                                                        });
                                                        // Images go to the relative folder
                                                        // down/<ComicTitle>/<chapter title>, for example
                                                        // down/X/Ch 1 for comic X and chapter Ch 1.
                                                        main.imageDownloader.downloadImages(
                                                                downImgList, "down/"+vwcomic.ComicTitle+"/"+chapterTitle,
                                                                new ImageDownloader.DownloadCallback() {
                                                            @Override
                                                            public void onDownloadProgress(String imageUrl, int total, long downloadedBytes, long totalBytes) {
                                                            }
                                                            @Override
                                                            public void onDownloadSuccess(String imageUrl, String savePath) {
                                                                // 单张图片下载成功
                                                            }
                                                            @Override
                                                            public void onDownloadFailed(String imageUrl, String errorMessage) {
                                                                // 单张图片下载失败
                                                            }
                                                            // Only the final tally reaches the row: with success
                                                            // 18 and total 20, the title becomes "Ch 1
                                                            // |完成|下载数量:18总共:20".
                                                            @Override
                                                            public void onAllDownloadCompleted(int success, int failed, int total) {
                                                                // 所有图片下载完成
                                                                chapters.get(thisposition).setBt(
                                                                        chapterTitle+" |完成|下载数量:"+success+"总共:"+total);
                                                                notifyItemChanged(thisposition);
                                                            }
                                                        });
                                                    }else {
                                                        vwcomic.handler.post(()->Toast.makeText(context,msg, Toast.LENGTH_SHORT).show());
                                                    }
                                                }catch (JSONException e){
                                                    // On a parse failure, the model gets the longer
                                                    // message, which appears on the next bind, while the
                                                    // captured holder shows " |失败" at once without a
                                                    // notify.
                                                    vwcomic.handler.post(()->{
                                                        chapters.get(thisposition).setBt(
                                                                chapterTitle+" | 数据解析失败!请重试!");
                                                        Toast.makeText(context,"数据解析失败！无法缓存，请重试！", Toast.LENGTH_SHORT).show();
                                                        holder.bt.setText(chapterTitle+" |失败");
                                                    });

                                                }

                                            }
                                        });
                                    }
                                });
                            }
                        });
            }

        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }
}
