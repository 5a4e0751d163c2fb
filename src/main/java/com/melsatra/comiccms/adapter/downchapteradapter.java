/*
 * Lists a comic's chapters by title and time, and on a tap offers either to cache that chapter's
 * pictures or to call vwchapter.Show_Jl. Caching runs as a chain. A dialog confirms the choice, a
 * GET for the chapter's picture list goes out through the shared vwchapter OkHttp client, and the
 * JSON reply becomes a list of image URLs. main.imageDownloader then saves them under a folder
 * named after the comic and the chapter. Status text is written into the list_chapter titles and
 * the row is rebound. The static vwchapter.thisdowns counter is shared with the activity.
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
import com.melsatra.comiccms.activity.vwchapter;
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

public class downchapteradapter extends RecyclerView.Adapter<downchapteradapter.chapteradapterholder> {
    private Context context;
    private List<list_chapter> chapters;


    public downchapteradapter(Context context, List<list_chapter> chapters) {
        this.context = context;
        this.chapters = chapters;
    }

    @NonNull
    @Override
    public chapteradapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chapter, parent, false);
        return new chapteradapterholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final chapteradapterholder holder, int thisposition) {


        holder.bt.setText(chapters.get(thisposition).getBt());

        //time
        holder.time.setText(chapters.get(thisposition).getTime());

        // Title and id are captured at bind time, so every later status suffix is added to this
        // title and not to text already carrying an earlier suffix.
        String chapterTitle = chapters.get(thisposition).getBt();
        String chapterid = chapters.get(thisposition).getId();
        holder.click.setOnClickListener(v -> {
            main.log(start.SHOW_JL);
            // The cache dialog opens when start.SHOW_JL is null, does not contain "ok", or
            // vwchapter.thisdowns is above zero. For example, SHOW_JL "ok" with thisdowns 3
            // caches, while "ok" with 0 leads to the other dialog.
            if (start.SHOW_JL == null || !start.SHOW_JL.contains("ok") || vwchapter.thisdowns > 0) {
                ShowUtw.show(context, "缓存提示", "是否缓存该章节？ 如果是移动数据情况下将消耗大量流量缓存图片！", "取消", "缓存", new ShowUtw.UtwOnclickB() {
                    @Override
                    public void clickA() {

                    }

                    @Override
                    public void clickB() {
                        Toast.makeText(context, "正在努力缓存中(((φ(◎ロ◎;)φ))),请不要离开...", Toast.LENGTH_LONG).show();
                        // The request is built inside a Runnable posted to vwchapter.handler.
                        // enqueue runs the call on OkHttp's own threads, so onFailure and
                        // onResponse arrive off that thread and post back through the handler for
                        // toasts and row updates.
                        vwchapter.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //发起API请求
                                String apiUrl = "http://app.comic-api.example/api.php?action=getChapterPics&cid=" + chapterid;
                                Request request = new Request.Builder()
                                        .get()
                                        .url(apiUrl)
                                        .build();
                                vwchapter.client.newCall(request).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // The toast is posted through vwchapter.handler and not
                                        // shown straight from the OkHttp callback thread.
                                        vwchapter.handler.post(() -> {
                                            Toast.makeText(context, "下载失败！网络未连接或服务器未响应！", Toast.LENGTH_SHORT).show();
                                        });
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        try {
                                            //解析初始化
                                            JSONObject jo = new JSONObject(response.body().string().trim());
                                            // optString gives "" when "msg" is missing, so a reply
                                            // without it goes to the else branch.
                                            String msg = jo.optString("msg");
                                            //值请求成功时开始解析
                                            if (msg.contains("成功")) {
                                                // The count drops as soon as the server reports
                                                // success, before any picture is fetched, whatever
                                                // the download result later turns out to be.
                                                vwchapter.thisdowns--;
                                                // "data" is read as text and parsed again, so it
                                                // works whether the server sends a nested object,
                                                // whose optString is its JSON text, or a
                                                // JSON-encoded string.
                                                JSONObject jsonObject = new JSONObject(jo.optString("data"));
                                                JSONArray picArray = jsonObject.optJSONArray("pics");
                                                List<String> pics = new ArrayList<>();
                                                for (int i = 0; i < picArray.length(); i++) {
                                                    // Each entry is parsed the same way and only its
                                                    // "img" field is kept, so pics follows the server's
                                                    // order, and an entry without "img" adds "".
                                                    JSONObject picObject = new JSONObject(picArray.optString(i));
                                                    pics.add(picObject.optString("img"));
                                                }
                                                //返回主线程更新状态
                                                vwchapter.handler.post(() -> {
                                                    // The suffix goes onto the captured title in the
                                                    // model, so a rebind shows "title | 正在缓存..." even if
                                                    // the holder has since moved to another position.
                                                    chapters.get(thisposition).setBt(chapterTitle + " | 正在缓存...");
                                                    // The row is rebound: the holder may show another row by now.
                                                    notifyItemChanged(thisposition);
                                                });
                                                //开始下载图片
                                                main.imageDownloader.downloadImages(pics, "down/" + pathSegment(vwcomic.ComicTitle) + "/" + pathSegment(chapterTitle), new ImageDownloader.DownloadCallback() {
                                                    // The pictures are saved under "down/" plus the
                                                    // comic title and the chapter title, each passed
                                                    // through pathSegment. Per-picture success, failure
                                                    // and progress are ignored, and only the totals
                                                    // reported at the end change the row.
                                                    @Override
                                                    public void onDownloadSuccess(String imageUrl, String localPath) {
                                                    }

                                                    @Override
                                                    public void onDownloadFailed(String imageUrl, String e) {
                                                    }

                                                    @Override
                                                    public void onDownloadProgress(String imageUrl, int progress, long downloaded, long total) {
                                                    }

                                                    @Override
                                                    public void onAllDownloadCompleted(int successCount, int failCount, int total) {
                                                        // The text is written to the model and the row is
                                                        // rebound, since a scroll may have given this
                                                        // holder to another row.
                                                        chapters.get(thisposition).setBt(chapterTitle + " |完成|下载数量:" + successCount + "总共:" + total);
                                                        // For example, 18 of 20 pictures saved gives the
                                                        // title "|完成|下载数量:18总共:20". Unlike the other row
                                                        // updates, this one is not posted through
                                                        // vwchapter.handler.
                                                        notifyItemChanged(thisposition);
                                                    }
                                                });
                                            } else {
                                                // The server's own message is shown, and thisdowns
                                                // stays unchanged on this path.
                                                vwchapter.handler.post(() -> {
                                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                                });
                                            }
                                        } catch (JSONException e) {
                                            // thisdowns has already been lowered when the parse
                                            // error comes after the success check, and not when it
                                            // comes before it.
                                            vwchapter.handler.post(() -> {
                                                chapters.get(thisposition).setBt(chapterTitle + " | 数据解析失败!请重试!");
                                                Toast.makeText(context, "数据解析失败！无法缓存，请重试！", Toast.LENGTH_SHORT).show();
                                                holder.bt.setText(chapterTitle + " |失败");
                                            });
                                        }
                                    }
                                });
                            }
                        });

                    }
                });
            } else {
                ShowUtw.show(context, "温馨提示", "当前可缓存章节次数为 0 ，观看一个视频广告即可获得10次缓存章节次数。", "取消", "观看", new ShowUtw.UtwOnclickB() {
                    @Override
                    public void clickA() {

                    }

                    @Override
                    public void clickB() {
                        Toast.makeText(context, "正在请求广告，请稍等...", Toast.LENGTH_SHORT).show();
                        // The context is cast to Activity, so this path needs the adapter to have
                        // been created with an Activity.
                        vwchapter.Show_Jl((Activity) context, context);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return chapters.size();
    }

    /**
     * String.valueOf turns a null name into "null", and forward and back slashes become "_" so a
     * title cannot add folder levels. "." and ".." become "_" and "__"; for example, "Vol 1/Ch 2"
     * becomes "Vol 1_Ch 2".
     */
    private static String pathSegment(String name) {
        String segment = String.valueOf(name).replace('/', '_').replace('\\', '_');
        if (segment.equals(".") || segment.equals("..")) {
            return segment.replace('.', '_');
        }
        return segment;
    }

    /**
     * Each inflated row looks up its three views once, and the tap target is the click layout, not
     * the text views.
     */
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
