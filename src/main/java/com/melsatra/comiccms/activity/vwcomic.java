/*
 * Shows one comic's detail page, chosen by the "cid" intent extra, and fetches its details as JSON
 * over OkHttp. The response fills the header views, a recommendation grid, a chapter list and a
 * download sheet, and is copied into public statics (ComicTitle, ComicId, pubchapterlist,
 * chapteradapterb) that the shelf, history, download and reader screens read. Because a detail
 * screen opened from here overwrites those statics, each instance keeps its own copy and restores
 * it in onStart. Two bottom sheets start hidden, and the back key closes them. A shelf button
 * toggles a "book/<title>.comic" record, and a resume row reads "ls/" history first and "book/"
 * second.
 */
package com.melsatra.comiccms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.ClickGuard;
import com.melsatra.comiccms.Uitl.ExceptionHandler;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.melsatra.comiccms.Uitl.UiThreadUtils;
import com.melsatra.comiccms.adapter.chapteradapter;
import com.melsatra.comiccms.adapter.chapteradapterb;
import com.melsatra.comiccms.adapter.comicadapter;
import com.melsatra.comiccms.adapter.vwcomicdownchapteradapter;
import com.melsatra.comiccms.list.list_chapter;
import com.melsatra.comiccms.list.list_comic;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vwcomic extends AppCompatActivity {
    /**
     * Extra cache allowance granted by rewarded ads. It starts at 0 when the class loads, grows by
     * 10 per verified reward in Show_Jl, and is shared by every instance because it is static.
     */
    public static int thisdowns=0;
    /**
     * CID comes from the intent in initComic and PIC from the detail response. The Comic* fields
     * are written only by shareShownComic, so a later vwcomic instance replaces them for the whole
     * process.
     */
    public static String CID,PIC,ComicTitle,ComicId,ComicPic,ComicUptext;
    /**
     * Both client and handler are recreated in init on every onCreate. The handler is bound to the
     * main looper.
     */
    public static OkHttpClient client;
    public static Handler handler;
    /**
     * Replaced by an empty list in init, then by the parsed chapters once the detail arrives.
     */
    public static List<list_chapter> pubchapterlist;
    public static chapteradapterb chapteradapterb;
    private FileStorageUtils fileStorageUtils;
    private RecyclerView downlist,tjlist,chapterlist;
    private TextView alltext,bt,hot,pf,uptime,desc,gxsj;
    private BottomSheetBehavior<LinearLayout> bottomSheetBehavior,bottomSheetBehaviorhc;
    private ImageView cover_bg,cover;
    private LinearLayout showchapter;
    /**
     * True means normal order. One flag each for the catalog list (ascendingOrder) and the
     * download list (hcAscendingOrder), flipped by their toggle buttons.
     */
    private boolean ascendingOrder=true,hcAscendingOrder=true;
    /**
     * This screen's own comic once its detail has arrived, null before. onStart puts it back into
     * the shared statics, which a detail screen opened from here replaces.
     */
    private JSONObject shownComic;
    /**
     * This screen's chapter list and catalog adapter, captured on the UI thread together with
     * shownComic so that shareShownComic can put them back into the statics.
     */
    private List<list_chapter> shownChapters;
    private chapteradapterb shownCatalog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the window's layout extend beyond the screen limits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.vwcomic);
        // Created before init, because the shelf button's listener set up there reads and writes
        // files through it.
        fileStorageUtils = new FileStorageUtils(this);
        // View lookup has to follow setContentView and come before init, initClick and initComic,
        // which all use the cached view fields.
        setfindId();
        init(this);
        initClick(this);
        // Runs last because its request callbacks use the client, handler and views prepared by
        // the earlier calls.
        initComic(this);

        LinearLayout downll=findViewById(R.id.bottomdownlayout);
        LinearLayout bottomSheetLayout = findViewById(R.id.bottomSheetLayout);
        // Download sheet: hideable with zero peek height and hidden at first, so it appears only
        // when "showdown" is tapped.
        bottomSheetBehaviorhc= BottomSheetBehavior.from(downll);
        bottomSheetBehaviorhc.setHideable(true);
        bottomSheetBehaviorhc.setPeekHeight(0);
        bottomSheetBehaviorhc.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehaviorhc.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // With a peek height of 0 a collapsed sheet is invisible but not hidden, and
                // onKeyDown would spend a back press on it. Turning collapsed into hidden leaves
                // only the expanded and hidden states.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehaviorhc.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                main.log(String.valueOf(newState));
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        findViewById(R.id.showdown).setOnClickListener(view -> {
            bottomSheetBehaviorhc.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        // The catalog sheet is set up the same way as the download sheet, including the
        // collapsed-to-hidden rule.
        bottomSheetBehavior= BottomSheetBehavior.from(bottomSheetLayout);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
                main.log(String.valueOf(newState));
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
        showchapter.setOnClickListener(view -> {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        // Loads the inline ad, only if the remote switch allows it.
        Show_Xxl(vwcomic.this);
    }
    /**
     * Loads a rewarded ad for unit start.AD_JL. A load error shows a retry toast. A verified
     * reward adds 10 to thisdowns and shows a confirmation dialog, and an unverified one asks the
     * user to retry. The success toast is posted through the static handler, so a vwcomic must
     * already have run init.
     */
    public static void Show_Jl(Activity activity, Context context) {
        YLAdSdk.loadRewardAd(activity, start.AD_JL, new YLRewardAdAdapter() {
            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                Toast.makeText(context, "请求广告失败！请重试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReward(AdInfo adInfo, boolean verify, Map<String, Object> extension) {
                super.onReward(adInfo, verify, extension);
                if (verify) { // 有效观看，可在此处发送奖励哦~
                    // Posted to the main-looper handler so the toast runs on the UI thread
                    // whichever thread delivers the reward callback.
                    handler.post(() -> {
                        Toast.makeText(activity, "观看完成！返回即可获得奖励！", Toast.LENGTH_SHORT).show();
                    });
                    // Each verified view adds 10, so two completed ads take the allowance from 0
                    // to 20.
                    thisdowns+=10;
                    ShowUtw.show(context, "恭喜您O(∩_∩)O", "广告观看完成！缓存次数+10", "收到", new ShowUtw.UtwOnclickA() {
                        @Override
                        public void click() {
                        }
                    });
                } else {
                    Toast.makeText(context, "请重试！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void Show_Xxl(Activity activity) {
        // Loads only when start.SHOW_XXL is non-null and contains "ok". The ad is placed in the
        // ad_xxl container with a listener adapter that overrides nothing.
        if (start.SHOW_XXL!=null) if (start.SHOW_XXL.contains("ok")) YLAdSdk.loadExpressAd(activity, findViewById(R.id.ad_xxl), start.AD_XXL, new YLAdLoadAdapter());
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press closes one open sheet, the catalog first and then the download sheet.
        // Only when both are hidden does the press reach the default handling. With both open, the
        // first press hides the catalog, the second hides the downloads, and the third leaves the
        // screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (bottomSheetBehavior.getState()!= BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            }else {
                if (bottomSheetBehaviorhc.getState()!= BottomSheetBehavior.STATE_HIDDEN) {
                    bottomSheetBehaviorhc.setState(BottomSheetBehavior.STATE_HIDDEN);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible again, so the "上次看到" row picks up progress
        // saved by vwchapter. Until the detail response arrives the statics hold another comic,
        // and the success path calls ls; after it, this comic goes back into them first.
        if (shownComic == null) return;
        shareShownComic();
        // A malformed saved file only prints here. Because ls makes the row visible before
        // parsing, the row keeps its earlier text and listener in that case.
        try {
            ls(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Resets the chapter list, creates the main-thread handler and the HTTP client, and wires the
     * download-order toggle, the read button and the shelf button. It must run before initComic,
     * which uses client and handler.
     */
    private void init(Context context) {
        // Anything that reads this static sees an empty list, not the previous comic's, until the
        // detail response replaces it.
        pubchapterlist = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        TextView hcfz = findViewById(R.id.hcfanzhuan);
        hcfz.setOnClickListener(view -> {
            // Reverse layout combined with stack-from-end lists the last chapter first, starting
            // at the top. Each tap installs a new layout manager, so the scroll position resets.
            // The label reads "反转" while reversed and "正序" while in normal order.
            if (hcAscendingOrder) {
                // 逆序排列
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(true);
                layoutManager.setStackFromEnd(true);
                downlist.setLayoutManager(layoutManager);
                hcfz.setText("反转");
                hcAscendingOrder = false;
            } else {
                // 修改为正序排列
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(false);
                layoutManager.setStackFromEnd(false);
                downlist.setLayoutManager(layoutManager);
                hcfz.setText("正序");
                hcAscendingOrder = true;
            }
            // The sheet is expanded after every toggle, whatever state it was in.
            bottomSheetBehaviorhc.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        TextView ljydtxt=findViewById(R.id.ljydtxt);
        LinearLayout ljydbtn=findViewById(R.id.ljydbtn);
        ljydtxt.setTextColor(Color.parseColor("#ffffff"));
        ljydbtn.setBackgroundColor(Color.parseColor("#000000"));
        ljydbtn.setOnClickListener(view -> {
            // 检查缓存，优先跳转到缓存位置; until this comic's detail has arrived the statics
            // belong to another comic, so nothing opens
            if (shownComic != null) jumpToReadingPage();
        });
        LinearLayout jrsjbtn=findViewById(R.id.jrsjbtn);
        TextView jrsjtxt=findViewById(R.id.jrsjtxt);
        jrsjbtn.setOnClickListener(view -> {
            // Shelf record: "this" is the 0-based chapter index (ls shows it plus one), and
            // "imgposition" is the image within it. "count" is the chapter count as a string, so
            // 120 chapters give "120".
            JSONObject json=new JSONObject();
            try {
                json.put("title",ComicTitle)
                        .put("pic",ComicPic)
                        .put("uptext",ComicUptext)
                        .put("id",ComicId)
                        .put("this","0")
                        .put("count",String.valueOf(pubchapterlist.size()))
                        .put("imgposition",0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The title becomes part of a file path, so names with separators or NUL are refused
            // before any file is touched, and so is everything before this comic's detail has
            // arrived, while the statics still hold another comic.
            if (shownComic == null || !isPlainName(ComicTitle)) {
                Toast.makeText(context,"加入书架失败！",Toast.LENGTH_SHORT).show();
                return;
            }
            // An existing record means the comic is on the shelf, so a tap deletes it. Otherwise
            // the record is written. The label flips only when the file operation reports success.
            if (fileStorageUtils.isFileExists("book/"+ComicTitle+".comic")){
                if (fileStorageUtils.deleteFile("book/"+ComicTitle+".comic")){
                    Toast.makeText(context,"已移除书架",Toast.LENGTH_SHORT).show();
                    jrsjtxt.setText("加入书架");
                } else {
                    Toast.makeText(context,"移除书架失败",Toast.LENGTH_SHORT).show();
                }
            }else {
                if (fileStorageUtils.writeFile("book/"+ComicTitle+".comic",json.toString())){
                    Toast.makeText(context,"加入书架成功！",Toast.LENGTH_SHORT).show();
                    jrsjtxt.setText("移除书架");
                } else {
                    Toast.makeText(context,"加入书架失败！请检查是否有储存权限！",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Puts this screen's comic into the shared statics that the shelf, history, download and
     * reader code read.
     */
    private void shareShownComic() {
        // ComicId comes from the intent's "cid", not from the response. Title, picture and status
        // text come from the detail's "name", "pic" and "serialize" keys, and a missing key gives
        // an empty string.
        ComicTitle=shownComic.optString("name");
        ComicId=getIntent().getStringExtra("cid");
        ComicPic=shownComic.optString("pic");
        ComicUptext=shownComic.optString("serialize");
        // Restoring the list and adapter lets the reader and catalog code see this comic's
        // chapters again after another detail screen replaced them.
        pubchapterlist=shownChapters;
        chapteradapterb=shownCatalog;
    }
    /**
     * Fills the "上次看到" resume row from the history record in "ls/", or else from the shelf record
     * in "book/", and hides the row when neither exists. A tap opens vwchapter with the saved
     * chapter and image positions. It throws JSONException when a record does not parse.
     */
    private void ls(Context context) throws JSONException {
        TextView lstext=findViewById(R.id.lstext);
        LinearLayout startls=findViewById(R.id.startls);
        // A title containing '/', '\\' or NUL never reaches a file path, and the row is simply
        // hidden. isPlainName accepts null.
        if (!isPlainName(ComicTitle)) {
            startls.setVisibility(View.GONE);
            return;
        }
        if (fileStorageUtils.isFileExists("ls/"+ComicTitle+".comic")){
            startls.setVisibility(View.VISIBLE);
            JSONObject lsJson = new JSONObject(fileStorageUtils.readFile("ls/"+ComicTitle+".comic"));
            // Missing keys default to 0. A record with "this":4 shows "上次看到:5章" and reopens
            // chapter index 4.
            int thispositiona = lsJson.optInt("this", 0);
            int imgpositiona = lsJson.optInt("imgposition", 0);
            lstext.setText("上次看到:"+(thispositiona +1)+"章");
            // The lambda captures the positions read now. Because ls runs again on every onStart,
            // the listener is replaced with fresh values after reading.
            startls.setOnClickListener(view -> {
                // Start new activity and pass values
                Intent intent = new Intent(context, vwchapter.class);
                intent.putExtra("chapter_position", thispositiona);
                intent.putExtra("img_position", imgpositiona);
                context.startActivity(intent);
            });
        } else {
            // 检查book目录下是否有缓存
            if (fileStorageUtils.isFileExists("book/"+ComicTitle+".comic")) {
                startls.setVisibility(View.VISIBLE);
                JSONObject bookJson = new JSONObject(fileStorageUtils.readFile("book/"+ComicTitle+".comic"));
                int thispositiona = bookJson.optInt("this", 0);
                int imgpositiona = bookJson.optInt("imgposition", 0);
                lstext.setText("上次看到:"+(thispositiona +1)+"章");
                startls.setOnClickListener(view -> {
                    // Start new activity and pass values
                    Intent intent = new Intent(context, vwchapter.class);
                    intent.putExtra("chapter_position", thispositiona);
                    intent.putExtra("img_position", imgpositiona);
                    context.startActivity(intent);
                });
            } else {
                startls.setVisibility(View.GONE);
            }
        }
    }
    /**
     * The "end" button finishes the screen. The "fanzhuan" button toggles the catalog list's
     * order, works like the download toggle but with its own flag, and opens the catalog sheet. A
     * manager set here before the detail arrives is kept by the success path.
     */
    private void initClick(Context context) {
        findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView fz = findViewById(R.id.fanzhuan);
        fz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                if (ascendingOrder) {
                    // 逆序排列
                    layoutManager.setStackFromEnd(true);
                    layoutManager.setReverseLayout(true);
                    chapterlist.setLayoutManager(layoutManager);
                    fz.setText("反转");
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    ascendingOrder = false;
                } else {
                    // 修改为正序排列
                    layoutManager.setStackFromEnd(false);
                    layoutManager.setReverseLayout(false);
                    chapterlist.setLayoutManager(layoutManager);
                    fz.setText("正序");
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    ascendingOrder = true;
                }
            }
        });
    }
    /**
     * Caches the views used later by the toggles, the detail callback and ls. It needs the layout
     * set by setContentView.
     */
    private void setfindId() {
        downlist=findViewById(R.id.downlist);
        chapterlist=findViewById(R.id.chapterlist);
        showchapter=findViewById(R.id.showchapter);
        tjlist=findViewById(R.id.tjlist);
        gxsj=findViewById(R.id.gxsj);
        alltext=findViewById(R.id.alltext);
        desc=findViewById(R.id.desc);
        uptime=findViewById(R.id.uptime);
        pf=findViewById(R.id.pf);
        hot=findViewById(R.id.hot);
        bt=findViewById(R.id.bt);
        cover_bg=findViewById(R.id.cover_bg);
        cover=findViewById(R.id.cover);
    }
    /**
     * Opens the reader at the saved position, with the same lookup order as ls: "ls/" history
     * first, then the "book/" shelf record, then no record. An unsafe title or a record that fails
     * to parse opens vwchapter without position extras.
     */
    private void jumpToReadingPage() {
        if (!isPlainName(ComicTitle)) {
            startActivity(new Intent(this, vwchapter.class));
            return;
        }
        // 优先检查ls目录下的缓存（历史阅读记录）
        if (fileStorageUtils.isFileExists("ls/"+ComicTitle+".comic")) {
            // Unlike ls, a parse failure here does not propagate. It still opens the reader, just
            // without positions.
            try {
                JSONObject lsJson = new JSONObject(fileStorageUtils.readFile("ls/"+ComicTitle+".comic"));
                int thispositiona = lsJson.optInt("this", 0);
                int imgpositiona = lsJson.optInt("imgposition", 0);
                
                // 启动阅读页面，传递缓存位置
                Intent intent = new Intent(this, vwchapter.class);
                intent.putExtra("chapter_position", thispositiona);
                intent.putExtra("img_position", imgpositiona);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                startActivity(new Intent(this, vwchapter.class));
            }
        } else if (fileStorageUtils.isFileExists("book/"+ComicTitle+".comic")) {
            // 如果ls目录没有缓存，检查book目录下的缓存（书架中的漫画）
            try {
                JSONObject bookJson = new JSONObject(fileStorageUtils.readFile("book/"+ComicTitle+".comic"));
                int thispositiona = bookJson.optInt("this", 0);
                int imgpositiona = bookJson.optInt("imgposition", 0);
                
                // 启动阅读页面，传递缓存位置
                Intent intent = new Intent(this, vwchapter.class);
                intent.putExtra("chapter_position", thispositiona);
                intent.putExtra("img_position", imgpositiona);
                startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
                startActivity(new Intent(this, vwchapter.class));
            }
        } else {
            // 如果都没有缓存，使用默认启动
            Intent intent = new Intent(this, vwchapter.class);
            startActivity(intent);
        }
    }

    /**
     * True for null, and for names without '/', '\\' or NUL. "One Piece" passes, while "A/B" and
     * "A\\B" fail, which keeps titles from adding directory levels to the "book/" and "ls/" paths.
     */
    private static boolean isPlainName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0);
    }

    /**
     * Reads "cid" and, unless it is empty, requests the comic detail asynchronously. The success
     * path fills the lists and views, publishes the comic to the statics, refreshes the resume row
     * and shelf label, and may jump straight to the reader. The failure and error paths show
     * dialogs whose exit button finishes the screen. Retry calls this method again, which rereads
     * the extra and sends a new request.
     */
    private void initComic(Context context) {
        CID = getIntent().getStringExtra("cid");
        // A null or empty cid shows "漫画不存在！" and finishes without sending any request.
        if (CID == null || CID.isEmpty()) {
            Toast.makeText(context, "漫画不存在！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Posting to the main-looper handler delays the enqueue until the current main-thread
            // work, such as onCreate, has returned. The call itself then runs on OkHttp's threads.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Request comicrequest = new Request.Builder()
                            .get()
                            .url("http://app.comic.example/api.php?action=getComicDetail&mid=" + CID)
                            .build();
                    // The cid is appended directly as the "mid" query parameter.
                    client.newCall(comicrequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            ExceptionHandler.safeNetworkCallback(() ->
                                    // 使用防抖机制，防止重复显示错误对话框
                                    ClickGuard.debounce("initComic_retry_" + CID, () -> UiThreadUtils.runOnUiThreadSafe(() -> {
                                        ShowUtw.show(context, "漫画获取失败", 
                                            "服务器未响应或网络连接失败！",
                                            "取消", "重试", new ShowUtw.UtwOnclickB() {
                                                // Cancel finishes the screen. Retry is debounced per
                                                // cid for 1000 ms, so a double tap sends only one
                                                // new request.
                                                @Override
                                                public void clickA() { finish(); }
                                                @Override
                                                public void clickB() {
                                                    // 防止快速重复点击重试按钮
                                                    ClickGuard.debounce("initComic_retry_action_" + CID, 
                                                        () -> {
                                                            initComic(context);
                                                            Toast.makeText(context, "正在重新获取...", Toast.LENGTH_SHORT).show();
                                                        }, 1000L);
                                                }
                                            });
                                    }), 500L), // 500ms防抖
                                null
                            );
                        }
                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // 使用安全的网络回调包装
                            ExceptionHandler.safeNetworkCallback(
                                () -> {
                                    try {
                                        // The body is read and parsed on OkHttp's callback thread.
                                        // Only view and field updates that the UI reads are posted
                                        // to the UI thread.
                                        String json_string = response.body().string().trim();
                                        JSONObject body_json = new JSONObject(json_string);
                                        // "data" and "comic" are parsed again from their string
                                        // forms. A missing key gives "", which new JSONObject
                                        // rejects, so the parse-error dialog appears.
                                        JSONObject data=new JSONObject(body_json.optString("data"));
                                        JSONObject comic=new JSONObject(data.optString("comic"));
                                        String msg=body_json.optString("msg");
                                        // Success is decided by "msg" containing "成功". Any other
                                        // message is shown in a dialog whose button exits.
                                        if (msg.contains("成功")) {
                                            PIC=comic.optString("pic");
                                            JSONArray tjarr=data.optJSONArray("recommend");
                                            // An absent or empty "recommend" array leaves tjlist
                                            // without an adapter. Otherwise the recommendations
                                            // fill a 3-column grid.
                                            if (tjarr!=null&&tjarr.length()>0){
                                                List<list_comic> list_comics = new ArrayList<>();
                                                for (int i = 0; i < tjarr.length(); i++) {
                                                    // Each element is parsed again from its string form,
                                                    // so a non-object element raises JSONException and
                                                    // ends parsing with the error dialog.
                                                    JSONObject data_data_json = new JSONObject(tjarr.optString(i));
                                                    list_comics.add(new list_comic(data_data_json.optString("name"),
                                                            data_data_json.optString("serialize"),
                                                            data_data_json.optString("pic"),
                                                            data_data_json.optString("id"),
                                                            data_data_json.optString("content")));
                                                }
                                                comicadapter comicadapter1 = new comicadapter(list_comics, context);
                                                UiThreadUtils.runOnUiThreadSafe(()->{
                                                    tjlist.setAdapter(comicadapter1);
                                                    tjlist.setLayoutManager(new GridLayoutManager(context, 3));
                                                });
                                            }
                                            JSONArray chapterarr=data.optJSONArray("chapters");
                                            // With no chapters, no adapters are built.
                                            // pubchapterlist and chapteradapterb keep what they
                                            // held, and the UI block below captures those values
                                            // as this screen's.
                                            if (chapterarr!=null&&chapterarr.length()>0){
                                                List<list_chapter> chapterlistlist = new ArrayList<>();
                                                for (int i = 0; i < chapterarr.length(); i++) {
                                                    JSONObject chapterobj=new JSONObject(chapterarr.optString(i));
                                                    chapterlistlist.add(new list_chapter(chapterobj.optString("name"),
                                                            chapterobj.optString("addtime"),chapterobj.optString("id")));
                                                }
                                                // pubchapterlist backs the chapter list and the
                                                // catalog; the download sheet writes its status
                                                // into rows of its own copies.
                                                pubchapterlist=chapterlistlist;
                                                // The download adapter gets a copy, so status it
                                                // writes into its rows does not show up in the rows
                                                // shared by chapteradapter and chapteradapterb.
                                                vwcomicdownchapteradapter downcomicadapter = new vwcomicdownchapteradapter(context,list_chapter.copyOf(chapterlistlist));
                                                chapteradapter chadap = new chapteradapter(context,chapterlistlist);
                                                chapteradapterb=new chapteradapterb(context,chapterlistlist);
                                                UiThreadUtils.runOnUiThreadSafe(()-> {
                                                    // An order toggled before the detail arrived keeps
                                                    // its layout manager.
                                                    chapterlist.setAdapter(chadap);
                                                    if (chapterlist.getLayoutManager() == null) chapterlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                                    downlist.setAdapter(downcomicadapter);
                                                    if (downlist.getLayoutManager() == null) downlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                                });
                                            }
                                            UiThreadUtils.runOnUiThreadSafe(()->{
                                                // shownComic is set on the UI thread, in the same
                                                // place onStart reads it. From here on the read and
                                                // shelf buttons work, and onStart restores this
                                                // comic.
                                                shownComic=comic;
                                                shownChapters=pubchapterlist;
                                                shownCatalog=chapteradapterb;
                                                // Publishing before ls and the shelf check makes
                                                // both look up files under this comic's title.
                                                shareShownComic();
                                                bt.setText(comic.optString("name"));
                                                hot.setText(comic.optString("hits"));
                                                pf.setText(comic.optString("score"));
                                                uptime.setText(comic.optString("serialize"));
                                                desc.setText(comic.optString("content"));
                                                gxsj.setText(comic.optString("addtime")+"更新");
                                                alltext.setText(comic.optString("all"));
                                                Glide.with(cover_bg)
                                                        .load(PIC)
                                                        .apply(new RequestOptions())
                                                        .transition(DrawableTransitionOptions.withCrossFade())
                                                        .centerCrop()
                                                        .into(cover_bg);
                                                Glide.with(cover)
                                                        .load(PIC)
                                                        .apply(new RequestOptions())
                                                        .transition(DrawableTransitionOptions.withCrossFade())
                                                        .centerCrop()
                                                        .into(cover);
                                                // The same cover is loaded into both image views,
                                                // and the background copy is dimmed to 45% opacity.
                                                cover_bg.setAlpha(0.45f);
                                                try {
                                                    ls(context);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // 检查是否已在书架，更新按钮文本
                                                if (isPlainName(ComicTitle) && fileStorageUtils.isFileExists("book/"+ComicTitle+".comic")){
                                                    TextView jrsjtxt = findViewById(R.id.jrsjtxt);
                                                    jrsjtxt.setText("移除书架");
                                                }
                                                
                                                // 如果设置了直接阅读，立即跳转到阅读页面
                                                if (getIntent().getBooleanExtra("direct_to_read", false)) {
                                                    jumpToReadingPage();
                                                }
                                            });
                                        } else {
                                            UiThreadUtils.runOnUiThreadSafe(() -> ShowUtw.show(context, "获取出错", msg, "退出", new ShowUtw.UtwOnclickA() {
                                                @Override
                                                public void click() {
                                                    finish();
                                                }
                                            }));
                                        }
                                    } catch (JSONException e) {
                                        // JSON解析异常处理
                                        UiThreadUtils.runOnUiThreadSafe(() -> 
                                            ShowUtw.show(context, "漫画解析出错", e.getMessage(), "退出", new ShowUtw.UtwOnclickA() {
                                                @Override
                                                public void click() {
                                                    finish();
                                                }
                                            }));
                                    } catch (IOException e) {
                                        // 网络IO异常处理
                                        ExceptionHandler.logException(e);
                                    }
                                },
                                () -> ExceptionHandler.logException(new IOException("网络请求解析异常"))
                            );
                        }
                    });
                }
            });
        }
    }
}
