/*
 * Runs the app's main screen: a bottom navigation bar switches between a home pane of category
 * tabs, a bookshelf, a download list and a personal page, and a fifth item opens a web page.
 * onCreate binds views, then init creates the handler and HTTP client that login and initSort
 * depend on, then the local lists are read from files through FileStorageUtils. Each remote comic
 * list (recommend, rank, per-category) keeps its own page counter and SmartRefreshLayout, and
 * every response path finishes that layout. The bookshelf is first shown from stored files; then a
 * batch of detail requests flags books with new chapters, writes the flag back to their files and
 * re-sorts the shelf when the batch ends. The static views and helpers are set in onCreate and
 * nulled in onDestroy, so the static loaders only work while this activity is alive.
 */
package com.melsatra.comiccms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.AnimationUtils;
import com.melsatra.comiccms.Uitl.ExceptionHandler;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.Uitl.ImageDownloader;
import com.melsatra.comiccms.Uitl.NavigationBarHelper;
import com.melsatra.comiccms.Uitl.NetworkRequestManager;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.melsatra.comiccms.Uitl.UiThreadUtils;
import com.melsatra.comiccms.adapter.bookadapter;
import com.melsatra.comiccms.adapter.comicadapter;
import com.melsatra.comiccms.adapter.downitemadapter;
import com.melsatra.comiccms.adapter.lsadapter;
import com.melsatra.comiccms.adapter.sortadapter;
import com.melsatra.comiccms.list.list_book;
import com.melsatra.comiccms.list.list_comic;
import com.melsatra.comiccms.list.list_down_item;
import com.melsatra.comiccms.list.list_sort;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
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

/**
 * Call order in onCreate matters: findId must fill the view fields before init attaches listeners,
 * and init must create handler, client and the two fixed tab entries before login and initSort
 * post requests or append categories.
 */
public class main extends AppCompatActivity {

    /**
     * Caps automatic reward-ad retries after onError. With 3, the first three failures each
     * schedule a new load 1.5 s later; the fourth failure resets the count to 0 and asks the user
     * through a dialog instead.
     */
    private static final int MAX_AD_RETRY = 3;
    /**
     * Login is retried every 2 s up to this many times. The counter is reset only by a successful
     * login, so once three retries are used up, a later failure shows the toast at once.
     */
    private static final int MAX_LOGIN_RETRY = 3;
    private int adRetryCount = 0;
    private int loginRetryCount = 0;

    /**
     * Created in onCreate and read by the static initBook, initLsbook and initDown, which are
     * static so they can be called without an instance; it is set to null in onDestroy.
     */
    public static FileStorageUtils fileStorageUtils;
    public static ImageDownloader imageDownloader;

    /**
     * Holds the bookshelf update batch most recently started by initBook, so the next initBook
     * call can cancel it before replacing it.
     */
    public static NetworkRequestManager.BatchRequestExecutor currentBookUpdateExecutor;

    /**
     * Static so the static loaders can end the pull-to-refresh animation with finishRefresh after
     * rebuilding their lists.
     */
    public static SmartRefreshLayout hcsmart,booksmart;
    private LinearLayout rank,Sort,Recommend;
    private TabLayout shortcut;
    private ViewPager2 sortpgview;
    private BottomNavigationView bottomnav;
    private List<list_sort> listSorts;
    private List<String> sortname;
    public static String AndroidID;
    /**
     * Client for the login, category and comic-list requests in this class; created in init, so
     * none of those requests may run before init.
     */
    private OkHttpClient client;
    public static OkHttpClient staticClient;
    /**
     * Constructed on the main thread in init, so posted Runnables and delayed retries run on the
     * UI thread; only the enqueue happens there, and the request itself runs asynchronously in
     * OkHttp.
     */
    private Handler handler;
    /**
     * Read only when tabs are first built: the tab at this position gets the 19 sp selected style.
     * It is never changed here, so tab 0 starts styled as selected and later changes go through
     * the tab listener.
     */
    private int selectedTablayoutItem = 0;
    /**
     * Value of the type query parameter for rank requests; one of day, week, month or total, set
     * by the rank buttons before each reload.
     */
    private String rank_type = "day";
    /**
     * One marker per pager position: a non-null entry means that page's lists and listeners were
     * already set up, so onPageSelected does the setup only the first time a page is shown.
     * Positions must stay below 999.
     */
    private String[] loadView = new String[999];
    /**
     * 1-based page counters: a refresh resets to 1, a load-more increments before the request, and
     * a network failure on load-more steps back by one.
     */
    private int Recommendpage = 1;
    private int Rankpage = 1;
    /**
     * Kept in step with sortname and listSorts by pager position. Positions 0 and 1 hold the fixed
     * recommend and rank entries with id "0", so server categories start at position 2.
     */
    private List<String> sortID;
    /**
     * Page counter for each pager position, all set to 1 in init; indexed the same way as
     * loadView.
     */
    private int[] sortpages = new int[999];
    public static final String navselected_color = "#92c6f9";
    public static final String navunselected_color = "#9e9e9e";
    public static final String progress_color = "#f67b29";
    public static final String chapter_selected_color = "#f67b29";
    public static final String chapter_unselected_color = "#9e9e9e";
    public static String readMode = "vertical"; // 阅读模式
    public static boolean volumePageEnabled = false; // 音量键翻页功能开关
    public static final String img_color = "#f2680c"; //图标颜色
    public static final String rank_btn_bg = "#000000";   //排行漫画按钮背景色
    public static final String rank_text_color = "#ffffff"; //排行漫画按钮字体色
    public static final String selected_color = "#000000";   //选项卡选中字体色
    public static final String unselected_color = "#9e9e9e"; //选项卡未选中字体色
    /**
     * Static so the static loaders can set their adapters: lslist shows history horizontally,
     * hclist the downloads and rbooklist the bookshelf.
     */
    public static RecyclerView
            lslist,
            hclist,
            rbooklist;

    /**
     * Writes debug output under one fixed log tag, so this screen's messages can be filtered
     * together.
     */
    public static void log(String str){
        Log.d("comicCmsLog",str);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 恢复滚动位置状态
        if (savedInstanceState != null) {
            // The static position survives within a process anyway; reading the bundle also
            // restores it after the process was recreated.
            bookshelfScrollPosition = savedInstanceState.getInt("bookshelfScrollPosition", 0);
        }

//全面屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // Must precede findId and init, which look up and configure views from this layout.
        setContentView(R.layout.main);
        
        // 初始化图片下载器
        imageDownloader = new ImageDownloader(this);
        
        // 获取Android设备ID
        AndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // 初始化文件存储工具
        fileStorageUtils = new FileStorageUtils(this);

        // The fields filled here are dereferenced by init, so this call must come first.
        findId();

        staticClient = new OkHttpClient();

        // Creates the two fixed tab entries (recommend, rank) that initSort later appends server
        // categories to, and sets all sortpages entries to 1.
        init(this);
        
        //设置默认选项卡标题
        initSort(this);

        //登录请求设置头像
        login();

        // A malformed book or history file throws JSONException, which stops that loader part-way;
        // the exception is caught here so the rest of onCreate still runs. onStart runs both
        // loaders again right after onCreate.
        try {
            initBook(this);
            initLsbook(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //下载列表初始化
        initDown(this);

        //插屏广告初始化
        Show_CP(this);

        //公告启动器
        ShowGG(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 保存滚动位置
        if (rbooklist != null && rbooklist.getLayoutManager() != null) {
            // The cast relies on initBook having set a LinearLayoutManager. An empty list gives a
            // negative position, which onResume and initBook skip because they only scroll for
            // values above 0.
            bookshelfScrollPosition = ((LinearLayoutManager) rbooklist.getLayoutManager()).findFirstVisibleItemPosition();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 恢复滚动位置
        if (rbooklist != null && bookshelfScrollPosition > 0) {
            // Delayed by 100 ms so the scroll lands after onStart has rebuilt the bookshelf
            // adapter and the list has had a chance to lay it out.
            rbooklist.postDelayed(() -> {
                if (rbooklist.getLayoutManager() != null) {
                    rbooklist.getLayoutManager().scrollToPosition(bookshelfScrollPosition);
                }
            }, 100);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated process can restore the bookshelf position in onCreate or
        // onRestoreInstanceState.
        outState.putInt("bookshelfScrollPosition", bookshelfScrollPosition);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bookshelfScrollPosition = savedInstanceState.getInt("bookshelfScrollPosition", 0);
    }

    private void findId(){
        hcsmart = findViewById(R.id.hcsmart);
        hclist = findViewById(R.id.hclist);
        lslist = findViewById(R.id.lslist);
        bottomnav = findViewById(R.id.bottomnav);
        rbooklist = findViewById(R.id.rbooklist);
        booksmart = findViewById(R.id.booksmart);
        shortcut = findViewById(R.id.shortcut);
        sortpgview = findViewById(R.id.sortpgview);
    }

    /**
     * Sets up the ad-free banner, the home, history and search buttons, both refresh layouts, the
     * fixed tab data and the bottom navigation. The context is this activity, which is why it can
     * be cast to Activity for the ad calls.
     */
    private void init(Context context){

        ((TextView)findViewById(R.id.adcstext)).setText("观看"+start.AD_CS+"个广告全天任意阅读");
        // The banner sggg stays visible when DAY_AD is null, or when DAY_AD contains "ok" but the
        // YMD_FILE marker that loaddayad writes is absent. It is hidden when the marker exists, or
        // when DAY_AD is set without "ok".
        if (start.DAY_AD != null){
            if (start.DAY_AD.contains("ok")){
                //这里读取本地存储文件
                if (fileStorageUtils.isFileExists(start.YMD_FILE)){
                    findViewById(R.id.sggg).setVisibility(View.GONE);
                }
            }else {
                //广告已关闭
                findViewById(R.id.sggg).setVisibility(View.GONE);
            }
        }

        ((ImageView)findViewById(R.id.startls)).setColorFilter(Color.parseColor(img_color));

        //观看广告以获得免广权益
        findViewById(R.id.gkgg).setOnClickListener(v -> loaddayad((Activity) context,context));

        ImageView imageView = findViewById(R.id.lwimg);
        // Plays the animated GIF resource once loaded, with a cross-fade.
        Glide.with(imageView.getContext())
                .asGif()
                .load(R.mipmap.giftpremiumanimation)
                .apply(new RequestOptions())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);

        //下载内容刷新
        hcsmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                initDown(context);
            }
        });

        //初始化分类标题
        sortID = new ArrayList<>();
        sortname = new ArrayList<>();

        client = new OkHttpClient();

        handler = new Handler();
        // Two empty pages, ids "0" and two names are added together, so listSorts, sortID and
        // sortname all start with two aligned entries for positions 0 and 1.
        listSorts = new ArrayList<>();
        listSorts.add(new list_sort());
        listSorts.add(new list_sort());
        sortID.add("0");
        sortID.add("0");
        sortname.add("推荐");
        sortname.add("排行");
        // Every category page starts at page 1; loadSortComic also resets its entry to 1 on each
        // refresh.
        for (int i = 0;i < sortpages.length;i++){
            sortpages[i] = 1;
        }

        //书籍列表刷新
        booksmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                try {
                    initBook(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // 历史记录按钮
        findViewById(R.id.startls).setOnClickListener(v -> {
            context.startActivity(new Intent(context,ls.class));
        });

        // 历史入口
        findViewById(R.id.startlsjl).setOnClickListener(v -> {
            context.startActivity(new Intent(context,ls.class));
        });

        // 搜索按钮
        findViewById(R.id.startsearch).setOnClickListener(v -> {
            context.startActivity(new Intent(context, search.class));
        });

        //底部导航栏按钮监听
        bottomnav.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                LinearLayout
                        homelayout = findViewById(R.id.homelayout),
                        booklayout = findViewById(R.id.booklayout),
                        mylayout = findViewById(R.id.mylayout),
                        huancunlayout = findViewById(R.id.huancunlayout);
                if (item.getItemId() == R.id.main_menu_home){
                    homelayout.setVisibility(View.VISIBLE);
                    booklayout.setVisibility(View.GONE);
                    mylayout.setVisibility(View.GONE);
                    huancunlayout.setVisibility(View.GONE);
                    return true;
                } else if (item.getItemId() == R.id.main_menu_book){
                    booklayout.setVisibility(View.VISIBLE);
                    mylayout.setVisibility(View.GONE);
                    homelayout.setVisibility(View.GONE);
                    huancunlayout.setVisibility(View.GONE);
                    try {
                        initBook(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (item.getItemId() == R.id.main_menu_down){
                    booklayout.setVisibility(View.GONE);
                    mylayout.setVisibility(View.GONE);
                    homelayout.setVisibility(View.GONE);
                    huancunlayout.setVisibility(View.VISIBLE);
                    return true;
                } else if (item.getItemId() == R.id.main_menu_my){
                    huancunlayout.setVisibility(View.GONE);
                    mylayout.setVisibility(View.VISIBLE);
                    booklayout.setVisibility(View.GONE);
                    homelayout.setVisibility(View.GONE);
                    try {
                        initLsbook(context);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //我的VIP专区显示广告
                    Show_Xxl((Activity) context);

                    return true;
                } else if (item.getItemId() == R.id.main_menu_qbook) {
                    Intent intent = new Intent(context, webview.class).putExtra("weburl", "http://board.comic.example/");
                    context.startActivity(intent);
                }

                return false;
            }
        });

        //底部导航栏项目颜色(导航栏选中图标颜色+选中文本颜色+未选中状态颜色)
        ColorStateList bottomnav_item_color = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{}
                },
                new int[]{
                        Color.parseColor(navselected_color),// selected状态下的颜色
                        Color.parseColor(navunselected_color) // 默认状态下的颜色
                }
        );
        // A fully transparent color hides the Material active-indicator pill behind the selected
        // icon.
        bottomnav.setItemActiveIndicatorColor(ColorStateList.valueOf(Color.parseColor("#00000000")));
        bottomnav.setItemTextColor(bottomnav_item_color);
        bottomnav.setItemIconTintList(bottomnav_item_color);
        // Needed because FLAG_LAYOUT_NO_LIMITS lets the bar draw under the system navigation bar;
        // the padding keeps its items above it.
        int normalNavHeight = NavigationBarHelper.getNavigationBarHeight(context); // 获取导航栏高度
        bottomnav.setPadding(0,0,0,normalNavHeight); // 设置底部导航栏内边距
        // The value is in pixels, not dp, so the icon's physical size changes with screen density.
        bottomnav.setItemIconSize(70); // 设置底部导航栏图标尺寸
    }

    /**
     * Sends the device ID to the login endpoint and, on success, shows nickname, ID and avatar.
     * The call is posted to the main-thread handler and enqueued there; OkHttp then calls back on
     * a background thread, so every view change is wrapped in runOnUiThread.
     */
    private void login(){
        ImageView userpic = findViewById(R.id.userpic);
        TextView username = findViewById(R.id.username);
        TextView user = findViewById(R.id.user);
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=userLogin&user="+AndroidID)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Trace: the first failure moves the count 0 to 1 and calls login again
                        // after 2 s; after three such retries the count is 3 and the next failure
                        // shows the toast without retrying.
                        if (loginRetryCount < MAX_LOGIN_RETRY) {
                            loginRetryCount++;
                            if (handler != null) {
                                handler.postDelayed(() -> login(), 2000);
                            } else {
                                runOnUiThread(() -> Toast.makeText(main.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            runOnUiThread(() -> Toast.makeText(main.this, "登录失败，请检查网络连接", Toast.LENGTH_SHORT).show());
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // The body can only be read once; it is trimmed so surrounding
                            // whitespace does not break JSON parsing.
                            JSONObject jsonObject = new JSONObject(response.body().string().trim());
                            String msg = jsonObject.optString("msg");
                            // Only a msg containing the success text updates the profile; any
                            // other msg is ignored without a message, and a parse error is only
                            // printed.
                            if (msg.contains("成功")){
                                loginRetryCount = 0;
                                // data is read as a string and parsed again, so it works whether
                                // the server sends it as an object or as an encoded JSON string.
                                JSONObject obj = new JSONObject(jsonObject.optString("data"));
                                runOnUiThread(() -> {
                                    username.setText(obj.optString("nichen"));
                                    user.setText("ID:"+obj.optString("name"));
                                    Glide.with(userpic.getContext())
                                            .load(obj.optString("pic"))
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .apply(new RequestOptions())
                                            .into(userpic);
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the category list, appends it after the fixed recommend and rank entries, then
     * builds the pager adapter, links it to the tab bar and registers the tab and page listeners.
     * Until this succeeds the pager has no adapter.
     */
    private void initSort(Context context){
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=getComicClass")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> {
                            log("http://api.comic.example/api.php"+e.getMessage());
                            Toast.makeText(context, "服务器连接失败或网络未连接！"+e.getMessage(), Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string().trim());
                            String msg = jsonObject.optString("msg");
                            if (msg.contains("成功")){
                                JSONArray jsonArray = jsonObject.optJSONArray("data");
                                List<String> sortname1 = new ArrayList<>();
                                List<String> sortID1 = new ArrayList<>();
                                // Captured once so the UI-thread loop adds exactly one page per
                                // category, keeping the three lists the same length. Example: 5
                                // categories make 7 entries, and pager position 2 is the first
                                // server category.
                                int length = jsonArray.length();
                                for (int i = 0;i < length;i++){
                                    JSONObject obj = new JSONObject(jsonArray.optString(i));
                                    sortname1.add(obj.optString("name"));
                                    sortID1.add(obj.optString("id"));
                                }
                                runOnUiThread(() -> {
                                    // The lists are extended on the UI thread because the tab
                                    // configurator and page callbacks read them there.
                                    sortname.addAll(sortname1);
                                    sortID.addAll(sortID1);
                                    for (int i = 0;i < length;i++){listSorts.add(new list_sort());}
                                    sortadapter sortadapter = new sortadapter(main.this,listSorts);
                                    sortpgview.setAdapter(sortadapter);
                                    // Keeps up to five pages on each side of the current one
                                    // alive, so pages already set up through loadView keep their
                                    // loaded content while nearby.
                                    sortpgview.setOffscreenPageLimit(5);
                                    // Builds one tab per pager page, titled from sortname at the
                                    // same position; only the tab at selectedTablayoutItem gets
                                    // the larger selected style. attach must follow setAdapter so
                                    // the mediator can read the page count.
                                    new TabLayoutMediator(shortcut, sortpgview, new TabLayoutMediator.TabConfigurationStrategy() {
                                        @Override
                                        public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                                            TextView title = new TextView(context);
                                            title.setText(sortname.get(position));
                                            if (position == selectedTablayoutItem){
                                                title.setTextSize(19);
                                                title.setTextColor(Color.parseColor(selected_color));
                                            }else {
                                                title.setTextSize(16);
                                                title.setTextColor(Color.parseColor(unselected_color));
                                            }
                                            tab.setCustomView(title);
                                        }
                                    }).attach();
                                    // Registered after attach so the tab listener restyles later
                                    // selections and the page callback starts each page's first
                                    // load.
                                    setSortTabtext(context);
                                    setSortpgview(context);
                                });
                            }else {
                                runOnUiThread(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                            }
                        } catch (JSONException e) {
                            // A parse failure is reported with the exception text; no tabs are
                            // built in that case or when msg is not a success.
                            runOnUiThread(() -> Toast.makeText(context, "解析失败！请联系管理员，报错 => "+e.getMessage(), Toast.LENGTH_SHORT).show());
                        }
                    }
                });
            }
        });
    }

    //设置分类标题
    private void setSortTabtext(Context context){
        // Each change replaces the tab's custom view with a fresh TextView. A newly selected title
        // grows to 19 sp through an animation, and a deselected one is set straight to 16 sp,
        // matching the sizes used when tabs are first built.
        shortcut.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView title = new TextView(context);
                title.setTextColor(Color.parseColor(selected_color));
                title.setText(sortname.get(tab.getPosition()));
                tab.setCustomView(null);
                tab.setCustomView(title);
                AnimationUtils.textGrowAnimation(title,19,100);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView title = new TextView(context);
                title.setTextColor(Color.parseColor(unselected_color));
                title.setText(sortname.get(tab.getPosition()));
                title.setTextSize(16);
                tab.setCustomView(null);
                tab.setCustomView(title);
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    //设置viewpage2分类布局
    private void setSortpgview(Context context){
        // Loads a page's content the first time it is selected, not when it is created.
        sortpgview.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The marker is written before loading, so a second selection of the same position
                // never repeats the setup, even if the load fails.
                if (loadView[position] == null) {
                    loadView[position] = "loadview "+position+" OK";
                    // These lookups use the views of pages 0 and 1 whenever any page is selected
                    // for the first time, so both of those pages' views must exist at that point.
                    Recommend = listSorts.get(0).getView().findViewById(R.id.Recommend);
                    rank = listSorts.get(1).getView().findViewById(R.id.rank);

                    if (position == 0){
                        setRecommend(context);
                        Recommend.setVisibility(View.VISIBLE);
                    }else {
                        if (position == 1){
                            //首页固定排行榜
                            setRank(context);
                            rank.setVisibility(View.VISIBLE);
                        }else {
                            // Positions from 2 up are server categories. An exception while
                            // setting one up shows a dialog whose only button closes this
                            // activity.
                            try {
                                Sort = listSorts.get(position).getView().findViewById(R.id.Sort);
                                Sort.setVisibility(View.VISIBLE);
                                setSortlists(context,position);
                            }catch (Exception e){
                                ShowUtw.show(context,"分类加载错误！",e.getMessage(), "好", new ShowUtw.UtwOnclickA() {
                                    @Override
                                    public void click() {
                                        finish();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    //首页推荐设置
    private void setRecommend(Context context){
        // Binds the recommend page's list and refresh layout: pull-to-refresh reloads page 1,
        // load-more appends the next page, and the first page is requested directly at the end.
        RecyclerView Recommendlist = listSorts.get(0).getView().findViewById(R.id.Recommendlist);
        SmartRefreshLayout Recommendsmart = listSorts.get(0).getView().findViewById(R.id.Recommendsmart);
        Recommendsmart.autoRefresh();
        Recommendsmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadRecommendComic(context,false,Recommendlist,Recommendsmart);
            }
        });
        Recommendsmart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadRecommendComic(context,true,Recommendlist,Recommendsmart);
            }
        });
        loadRecommendComic(context,false,Recommendlist,Recommendsmart);
    }

    //加载首页推荐漫画
    private void loadRecommendComic(Context context,boolean loadmore,RecyclerView Recommendlist,SmartRefreshLayout smartRefreshLayout){
        // Example: the first load sets page 1; two load-mores request pages 2 and 3; a failed
        // third load-more requests page 4, fails and steps back to 3, so the next attempt asks for
        // 4 again.
        if (loadmore){
            Recommendpage++;
        }else {
            Recommendpage = 1;
        }
        // The URL is built when the posted Runnable runs, so it uses whatever value Recommendpage
        // has then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=getRecommendComic&page="+Recommendpage)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> {
                            // The page that failed is asked for again by the next load.
                            if (loadmore) Recommendpage--;
                            smartRefreshLayout.finishRefresh();
                            smartRefreshLayout.finishLoadMore();
                            Toast.makeText(context, "推荐加载失败！服务器或网络未连接！", Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Expected shape: msg plus data.list, an array of comics with name,
                            // serialize, pic, id and content.
                            JSONObject jsonObject = new JSONObject(response.body().string().trim());
                            String msg = jsonObject.optString("msg");
                            if (msg.contains("成功")){
                                JSONObject obj = new JSONObject(jsonObject.optString("data"));
                                JSONArray list = obj.optJSONArray("list");
                                List<list_comic> list_comics = new ArrayList<>();
                                for (int i = 0;i < list.length();i++){
                                    JSONObject comic = new JSONObject(list.optString(i));
                                    list_comic list_comic = new list_comic(
                                            comic.optString("name"),
                                            comic.optString("serialize"),
                                            comic.optString("pic"),
                                            comic.optString("id"),
                                            comic.optString("content")
                                    );
                                    list_comics.add(list_comic);
                                }
                                // Load-more appends to the list the current adapter already holds
                                // and notifies it; a refresh instead installs a new adapter with a
                                // 3-column grid, dropping earlier pages.
                                if (loadmore){
                                    comicadapter comicadapter = (comicadapter) Recommendlist.getAdapter();
                                    List<list_comic> list_comicList = comicadapter.getListComicList();
                                    runOnUiThread(() -> {
                                        // Added on the UI thread, where the list reads it.
                                        list_comicList.addAll(list_comics);
                                        smartRefreshLayout.finishLoadMore();
                                        comicadapter.notifyDataSetChanged();
                                    });
                                }else {
                                    comicadapter comicadapter = new comicadapter(list_comics,context);
                                    runOnUiThread(() -> {
                                        smartRefreshLayout.finishRefresh();
                                        Recommendlist.setAdapter(comicadapter);
                                        Recommendlist.setLayoutManager(new GridLayoutManager(context,3));
                                    });
                                }
                            }else {
                                // Every outcome ends both the refresh and the load-more animation,
                                // because the request could have come from either one. Only a
                                // network failure steps the page back; a non-success msg or a
                                // parse error leaves it advanced.
                                runOnUiThread(() -> {
                                    smartRefreshLayout.finishRefresh();
                                    smartRefreshLayout.finishLoadMore();
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(() -> {
                                smartRefreshLayout.finishRefresh();
                                smartRefreshLayout.finishLoadMore();
                                Toast.makeText(context, "推荐漫画解析失败！请联系管理员！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        });
    }

    //设置排行
    private void setRank(Context context){
        // Binds the rank page: four buttons a to d choose day, week, month and total. The chosen
        // button gets the dark background and white text, and the other three are reset to white
        // with dark gray text.
        RecyclerView ranklist = listSorts.get(1).getView().findViewById(R.id.ranklist);
        SmartRefreshLayout ranksmart = listSorts.get(1).getView().findViewById(R.id.ranksmart);
        LinearLayout ritemlayouta = listSorts.get(1).getView().findViewById(R.id.ritemlayouta),
                ritemlayoutb = listSorts.get(1).getView().findViewById(R.id.ritemlayoutb),
                ritemlayoutc = listSorts.get(1).getView().findViewById(R.id.ritemlayoutc),
                ritemlayoutd = listSorts.get(1).getView().findViewById(R.id.ritemlayoutd);
        TextView ritemtwa = listSorts.get(1).getView().findViewById(R.id.ritemtwa),
                ritemtwb = listSorts.get(1).getView().findViewById(R.id.ritemtwb),
                ritemtwc = listSorts.get(1).getView().findViewById(R.id.ritemtwc),
                ritemtwd = listSorts.get(1).getView().findViewById(R.id.ritemtwd);
        // Button a is highlighted at start to match the default rank_type of day.
        ritemlayouta.setBackgroundColor(Color.parseColor(rank_btn_bg));
        ritemtwa.setTextColor(Color.parseColor(rank_text_color));
        ranksmart.autoRefresh();
        // The initial load runs before the listeners are set; they only handle later pulls and
        // load-mores.
        loadRankComic(context,false,ranklist,ranksmart);
        ranksmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadRankComic(context,false,ranklist,ranksmart);
            }
        });
        ranksmart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadRankComic(context,true,ranklist,ranksmart);
            }
        });

        // clicklistenb serves button a (day). Each button listener sets rank_type before reloading
        // page 1, so the new request carries the new type.
        View.OnClickListener clicklistenb = v -> {
            rank_type = "day";
            ranksmart.autoRefresh();
            loadRankComic(context,false,ranklist,ranksmart);
            ritemlayouta.setBackgroundColor(Color.parseColor(rank_btn_bg));
            ritemtwa.setTextColor(Color.parseColor(rank_text_color));
            ritemlayoutb.setBackgroundColor(getColor(R.color.white));
            ritemtwb.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutc.setBackgroundColor(getColor(R.color.white));
            ritemtwc.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutd.setBackgroundColor(getColor(R.color.white));
            ritemtwd.setTextColor(Color.parseColor("#2c2c2c"));
        };
        ritemlayouta.setOnClickListener(clicklistenb);

        // clicklistenc serves button b (week), with the same reload and restyle steps as button a.
        View.OnClickListener clicklistenc = v -> {
            rank_type = "week";
            ranksmart.autoRefresh();
            loadRankComic(context,false,ranklist,ranksmart);
            ritemlayoutb.setBackgroundColor(Color.parseColor(rank_btn_bg));
            ritemtwb.setTextColor(Color.parseColor(rank_text_color));
            ritemlayouta.setBackgroundColor(getColor(R.color.white));
            ritemtwa.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutc.setBackgroundColor(getColor(R.color.white));
            ritemtwc.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutd.setBackgroundColor(getColor(R.color.white));
            ritemtwd.setTextColor(Color.parseColor("#2c2c2c"));
        };
        ritemlayoutb.setOnClickListener(clicklistenc);
        
        // clicklistend serves button c (month).
        View.OnClickListener clicklistend = v -> {
            rank_type = "month";
            ranksmart.autoRefresh();
            loadRankComic(context,false,ranklist,ranksmart);
            ritemlayoutc.setBackgroundColor(Color.parseColor(rank_btn_bg));
            ritemtwc.setTextColor(Color.parseColor(rank_text_color));
            ritemlayouta.setBackgroundColor(getColor(R.color.white));
            ritemtwa.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutb.setBackgroundColor(getColor(R.color.white));
            ritemtwb.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutd.setBackgroundColor(getColor(R.color.white));
            ritemtwd.setTextColor(Color.parseColor("#2c2c2c"));
        };
        ritemlayoutc.setOnClickListener(clicklistend);
        
        // Button d (total) uses an inline listener with the same steps.
        ritemlayoutd.setOnClickListener(v -> {
            rank_type = "total";
            ranksmart.autoRefresh();
            loadRankComic(context, false, ranklist, ranksmart);
            ritemlayoutd.setBackgroundColor(Color.parseColor(rank_btn_bg));
            ritemtwd.setTextColor(Color.parseColor(rank_text_color));
            ritemlayouta.setBackgroundColor(getColor(R.color.white));
            ritemtwa.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutb.setBackgroundColor(getColor(R.color.white));
            ritemtwb.setTextColor(Color.parseColor("#2c2c2c"));
            ritemlayoutc.setBackgroundColor(getColor(R.color.white));
            ritemtwc.setTextColor(Color.parseColor("#2c2c2c"));
        });
    }

    //加载首页排行漫画
    private void loadRankComic(Context context,boolean loadmore,RecyclerView ranklist,SmartRefreshLayout smartRefreshLayout){
        // Works like the recommend counter: reset to 1 on refresh, incremented on load-more and
        // stepped back only on a network failure. Switching the rank type always reloads from page
        // 1.
        if (loadmore){
            Rankpage++;
        }else {
            Rankpage = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both rank_type and Rankpage are read when the Runnable runs, after any button
                // change that came before it.
                final Request request = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=getComicRank&type="+rank_type+"&page="+Rankpage)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> {
                            // The page that failed is asked for again by the next load.
                            if (loadmore) Rankpage--;
                            smartRefreshLayout.finishRefresh();
                            smartRefreshLayout.finishLoadMore();
                            Toast.makeText(context, "推荐加载失败！服务器或网络未连接！", Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string().trim());
                            String msg = jsonObject.optString("msg");
                            if (msg.contains("成功")){
                                JSONObject obj = new JSONObject(jsonObject.optString("data"));
                                JSONArray list = obj.optJSONArray("list");
                                List<list_comic> list_comics = new ArrayList<>();
                                for (int i = 0;i < list.length();i++){
                                    JSONObject comic = new JSONObject(list.optString(i));
                                    list_comic list_comic = new list_comic(
                                            comic.optString("name"),
                                            comic.optString("serialize"),
                                            comic.optString("pic"),
                                            comic.optString("id"),
                                            comic.optString("content")
                                    );
                                    list_comics.add(list_comic);
                                }
                                // Same append-or-replace rule as the recommend list: load-more
                                // grows the current adapter's list, a refresh installs a new
                                // adapter and grid.
                                if (loadmore){
                                    comicadapter comicadapter = (comicadapter) ranklist.getAdapter();
                                    List<list_comic> list_comicList = comicadapter.getListComicList();
                                    runOnUiThread(() -> {
                                        // Added on the UI thread, where the list reads it.
                                        list_comicList.addAll(list_comics);
                                        smartRefreshLayout.finishLoadMore();
                                        comicadapter.notifyDataSetChanged();
                                    });
                                }else {
                                    comicadapter comicadapter = new comicadapter(list_comics,context);
                                    runOnUiThread(() -> {
                                        smartRefreshLayout.finishRefresh();
                                        ranklist.setAdapter(comicadapter);
                                        ranklist.setLayoutManager(new GridLayoutManager(context,3));
                                    });
                                }
                            }else {
                                runOnUiThread(() -> {
                                    smartRefreshLayout.finishRefresh();
                                    smartRefreshLayout.finishLoadMore();
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(() -> {
                                smartRefreshLayout.finishRefresh();
                                smartRefreshLayout.finishLoadMore();
                                Toast.makeText(context, "推荐漫画解析失败！请联系管理员！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        });
    }

    //设置分类列表
    private void setSortlists(Context context,int position){
        // Binds a category page at the given pager position. Its page counter is
        // sortpages[position] and its server category is sortID.get(position), so both are looked
        // up by the same position.
        RecyclerView sortlist = listSorts.get(position).getView().findViewById(R.id.sortlist);
        SmartRefreshLayout sortsmart = listSorts.get(position).getView().findViewById(R.id.sortsmart);
        sortsmart.autoRefresh();
        sortsmart.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadSortComic(context,false,sortlist,sortsmart,position);
            }
        });
        sortsmart.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadSortComic(context,true,sortlist,sortsmart,position);
            }
        });
        loadSortComic(context,false,sortlist,sortsmart,position);
    }

    //加载分类漫画列表
    private void loadSortComic(Context context,boolean loadmore,RecyclerView sortlist, SmartRefreshLayout smartRefreshLayout,int position){
        // Each category keeps its own counter, so paging one tab does not affect another. Example:
        // three load-mores on position 4 leave sortpages[4] at 4 while the other entries stay as
        // they were.
        if (loadmore){
            sortpages[position]++;
        }else {
            sortpages[position] = 1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final Request request = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=getComicListByClass&cid="+sortID.get(position)+"&page="+sortpages[position])
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(() -> {
                            // The page that failed is asked for again by the next load.
                            if (loadmore) sortpages[position]--;
                            smartRefreshLayout.finishRefresh();
                            smartRefreshLayout.finishLoadMore();
                            Toast.makeText(context, "推荐加载失败！服务器或网络未连接！", Toast.LENGTH_SHORT).show();
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string().trim());
                            String msg = jsonObject.optString("msg");
                            if (msg.contains("成功")){
                                JSONObject obj = new JSONObject(jsonObject.optString("data"));
                                JSONArray list = obj.optJSONArray("list");
                                List<list_comic> list_comics = new ArrayList<>();
                                for (int i = 0;i < list.length();i++){
                                    JSONObject comic = new JSONObject(list.optString(i));
                                    list_comic list_comic = new list_comic(
                                            comic.optString("name"),
                                            comic.optString("serialize"),
                                            comic.optString("pic"),
                                            comic.optString("id"),
                                            comic.optString("content")
                                    );
                                    list_comics.add(list_comic);
                                }
                                // Same append-or-replace rule as the other lists.
                                if (loadmore){
                                    comicadapter comicadapter = (comicadapter) sortlist.getAdapter();
                                    List<list_comic> list_comicList = comicadapter.getListComicList();
                                    runOnUiThread(() -> {
                                        // Added on the UI thread, where the list reads it.
                                        list_comicList.addAll(list_comics);
                                        smartRefreshLayout.finishLoadMore();
                                        comicadapter.notifyDataSetChanged();
                                    });
                                }else {
                                    comicadapter comicadapter = new comicadapter(list_comics,context);
                                    runOnUiThread(() -> {
                                        smartRefreshLayout.finishRefresh();
                                        sortlist.setAdapter(comicadapter);
                                        sortlist.setLayoutManager(new GridLayoutManager(context,3));
                                    });
                                }
                            }else {
                                runOnUiThread(() -> {
                                    smartRefreshLayout.finishRefresh();
                                    smartRefreshLayout.finishLoadMore();
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                });
                            }
                        } catch (JSONException e) {
                            runOnUiThread(() -> {
                                smartRefreshLayout.finishRefresh();
                                smartRefreshLayout.finishLoadMore();
                                Toast.makeText(context, "推荐漫画解析失败！请联系管理员！", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the bookshelf from the JSON files under book, showing books marked as updated
     * first, then checks each book against the server in a batch. It uses only static fields, so
     * rbooklist, booksmart and fileStorageUtils must be set, meaning this activity has to be
     * alive.
     */
    public static void initBook(Context context) throws JSONException {
        List<String> file_name = fileStorageUtils.getDirListByTime("book",false);
        List<list_book> listBooks = new ArrayList<>();
        for (String f_name : file_name) {
            // Each file holds one book's JSON; an unreadable entry throws and aborts the whole
            // rebuild, because the exception is passed on to the caller.
            JSONObject jsonObject = new JSONObject(fileStorageUtils.readFile("book/" + f_name));
            list_book listBook = new list_book(
                    jsonObject.optString("title"),
                    jsonObject.optString("pic"),
                    jsonObject.optString("uptext"),
                    jsonObject.optString("id"),
                    jsonObject.optString("this"),
                    jsonObject.optString("count")
            );
            // imgposition defaults to "0" when a file does not have it.
            listBook.setImgposition(jsonObject.optString("imgposition", "0"));
            // 加载更新状态
            boolean isUpdated = jsonObject.optBoolean("hasUpdate", false);
            listBook.setUpdated(isUpdated);
            listBooks.add(listBook);
        }

        // 有更新的漫画排在前面
        List<list_book> orderedBooks = new ArrayList<>();
        List<list_book> updatedBooks = new ArrayList<>();
        List<list_book> otherBooks = new ArrayList<>();
        for (list_book listBook : listBooks) {
            if (listBook.isUpdated()) {
                updatedBooks.add(listBook);
                continue;
            }
            otherBooks.add(listBook);
        }
        orderedBooks.addAll(updatedBooks);
        orderedBooks.addAll(otherBooks);
        listBooks.clear();
        listBooks.addAll(orderedBooks);

        // This listBooks object is the one the batch callback later reorders in place before
        // notifying this adapter; replacing it with a new list would leave that callback updating
        // a list the adapter was not given.
        bookadapter bookadapter = new bookadapter(context, listBooks);
        rbooklist.setAdapter(bookadapter);
        rbooklist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        booksmart.finishRefresh();

        // 恢复滚动位置
        if (bookshelfScrollPosition > 0) {
            rbooklist.post(() -> {
                if (rbooklist.getLayoutManager() != null) {
                    rbooklist.getLayoutManager().scrollToPosition(bookshelfScrollPosition);
                }
            });
        }

        // 如果书架为空，直接返回，不需要后台更新检查
        if (listBooks.isEmpty()) {
            return;
        }

        // 使用独立批量请求执行器进行书架漫画更新检查
        if (currentBookUpdateExecutor != null) {
            currentBookUpdateExecutor.cancelBatch();
        }

        // The current time in the name gives each batch a distinct identifier.
        currentBookUpdateExecutor = new NetworkRequestManager.BatchRequestExecutor("book_update_" + System.currentTimeMillis());

        // Once all detail requests have finished, the books are split again by the updated flag
        // they may have received and the shelf is redrawn. This runs on the UI thread because it
        // changes the adapter's list.
        currentBookUpdateExecutor.setBatchCallback(() -> {
            // 批量检查完成后，按更新状态重新排序并刷新UI
            UiThreadUtils.runOnUiThreadSafe(() -> {
                // 重新排序，将有更新的漫画排到最前面
                List<list_book> updatedList = new ArrayList<>();
                List<list_book> nonUpdatedList = new ArrayList<>();

                for (list_book book : listBooks) {
                    if (book.isUpdated()) {
                        updatedList.add(book);
                    } else {
                        nonUpdatedList.add(book);
                    }
                }

                // 更新原始列表
                listBooks.clear();
                listBooks.addAll(updatedList);
                listBooks.addAll(nonUpdatedList);

                bookadapter.notifyDataSetChanged();
            });
        });

            // 将批量请求添加到独立的批量执行器中
        for (list_book book : listBooks) {
            // The file path is rebuilt from the title plus .comic; if the book was saved under
            // another name, isFileExists fails and only the in-memory book is updated.
            String mid = book.getId();
            String bookname = book.getTitle() + ".comic";
            String bname = "book/" + bookname;  

            // 创建漫画详情请求
                Request comicDetailRequest = new Request.Builder()
                        .get()
                        .url("http://api.comic.example/api.php?action=getComicDetail&mid=" + mid)
                        .build();

            currentBookUpdateExecutor.addRequest(comicDetailRequest, new NetworkRequestManager.RequestCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    ExceptionHandler.safeExecute(() -> {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseBody);
                                        String msg = jsonObject.optString("msg");
                                        if (msg.contains("成功")) {
                                            // 获取章节列表信息
                                            JSONObject dataObj = new JSONObject(jsonObject.optString("data"));
                                            JSONArray chapList = dataObj.optJSONArray("chapters");
                                    // A response with no chapters array counts as 0 chapters, so
                                    // it can never mark a book as updated.
                                    int newChapterCount = chapList != null ? chapList.length() : 0;

                                    // 获取当前存储的章节数
                                    int currentCount = 0;
                                    // An empty or non-numeric stored count is treated as 0.
                                    // Example: count "" with 12 chapters on the server gives 12 >
                                    // 0, so the book is flagged and its count becomes "12".
                                    try {
                                        currentCount = Integer.parseInt(book.getCount());
                                    } catch (NumberFormatException e) {
                                        currentCount = 0;
                                                        }

                                    // 检查是否有新章节
                                    if (newChapterCount > currentCount) {
                                        // 有新章节，标记为有更新
                                        book.setUpdated(true);
                                        book.setCount(String.valueOf(newChapterCount));

                                        // 同时更新本地存储的文件
                                        if (fileStorageUtils.isFileExists(bname)) {
                                                            try {
                                                                JSONObject bookObj = new JSONObject(fileStorageUtils.readFile(bname));
                                                // Both values are written back so the next rebuild
                                                // sorts the book first and compares against the new
                                                // count.
                                                bookObj.put("count", String.valueOf(newChapterCount));
                                                bookObj.put("hasUpdate", true);
                                                fileStorageUtils.writeFile(bname, bookObj.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                                e.printStackTrace();
                            }
                                    });
                        }

                @Override
                public void onError(IOException e) {
                    // 静默处理网络错误
                    ExceptionHandler.logException(e);
                }
            });
        }
    }

    /**
     * Builds the horizontal history list from the files under ls, in the order getDirListByTime
     * returns. Unlike the bookshelf it runs no server check and no reordering.
     */
    public static void initLsbook(Context context) throws JSONException {
        List<String> file_name = fileStorageUtils.getDirListByTime("ls",false);
        List<list_book> listBooks = new ArrayList<>();
        for (String f_name : file_name){
            JSONObject jsonObject = new JSONObject(fileStorageUtils.readFile("ls/"+f_name));
            list_book listBook = new list_book(
                    jsonObject.optString("title"),
                    jsonObject.optString("pic"),
                    jsonObject.optString("uptext"),
                    jsonObject.optString("id"),
                    jsonObject.optString("this"),
                    jsonObject.optString("count")
            );
            // 包含阅读位置信息，用于显示阅读记录
            listBook.setImgposition(jsonObject.optString("imgposition", "0"));
            listBooks.add(listBook);
        }
        lsadapter lsadapter = new lsadapter(context, listBooks);
        lslist.setAdapter(lsadapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        lslist.setLayoutManager(layoutManager);
    }

    //从文件读取下载列表
    public static void initDown(Context context){
        // Each entry under down is one comic; the number shown beside it is the count of
        // directories inside it, found recursively.
        List<String> file_name = fileStorageUtils.getDirListByNumber("down",false);
        List<list_down_item> manhualist_downs = new ArrayList<>();
        for (String fname : file_name){
            int size = fileStorageUtils.getDirCountInDirRecursive("down/"+fname);
            manhualist_downs.add(new list_down_item(fname,String.valueOf(size)));
        }
        downitemadapter adapter = new downitemadapter(context,manhualist_downs);
        hclist.setAdapter(adapter);
        hclist.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
        // Ends the pull-to-refresh started on hcsmart; calling it with no refresh in progress is
        // harmless.
        hcsmart.finishRefresh();
    }

    //插屏广告
    private void Show_CP(Activity activity){
        // The interstitial ad loads only when SHOW_CP is set and contains "ok"; null skips it.
        if (start.SHOW_CP != null){
            if (start.SHOW_CP.contains("ok")) {
                YLAdSdk.loadInteractionAd(activity, "YOUR_INTERACTION_AD_ID", new YLAdLoadAdapter());
            }
        }
    }

    //公告启动器
    private void ShowGG(Context context){
        // At most one dialog is shown. The sectioned announcement wins when ANNOUNCEMENT_SWITCH
        // contains "ok"; otherwise, whether that switch is null or not "ok", the plain notice
        // shows when SHOW_GG contains "ok".
        if (start.ANNOUNCEMENT_SWITCH != null) {
            if (start.ANNOUNCEMENT_SWITCH.contains("ok")){
                // 分段式公告框
                ShowUtw.showAnnouncement(context,
                    start.ANNOUNCEMENT_TITLE,
                    start.ANNOUNCEMENT_SECTIONS,
                    start.ANNOUNCEMENT_HIGHLIGHT,
                    new ShowUtw.UtwOnclickA() {
                        @Override
                        public void click() {
                        }
                    });
            } else if (start.SHOW_GG != null) {
                if (start.SHOW_GG.contains("ok")){
                    ShowUtw.show(context, start.GG_BT, start.GG_TEXT,"收到", new ShowUtw.UtwOnclickA() {
                        @Override
                        public void click() {

                        }
                    });
                }
            }
        } else if (start.SHOW_GG != null) {
            if (start.SHOW_GG.contains("ok")){
                ShowUtw.show(context, start.GG_BT, start.GG_TEXT,"收到", new ShowUtw.UtwOnclickA() {
                    @Override
                    public void click() {

                    }
                });
            }
        }
    }

    // 在VIP区显示广告
    private void Show_Xxl(Activity activity){
        // Loads the feed ad into my_ad_xxl each time the My pane is selected, if SHOW_XXL contains
        // "ok".
        if (start.SHOW_XXL != null){
            if (start.SHOW_XXL.contains("ok")) {
                ViewGroup relativeLayout = findViewById(R.id.my_ad_xxl);
                YLAdSdk.loadExpressAd(activity, relativeLayout, "YOUR_EXPRESS_AD_ID", new YLAdLoadAdapter());
            }
        }
    }

    /**
     * Counts rewards collected in this activity instance toward start.AD_CS. It is kept in memory
     * only; the finished state is stored solely as the YMD_FILE marker.
     */
    private int dayads;
    
    //观看广告获取今日免广权益
    private void loaddayad(Activity activity,Context context){
        // 添加提示告诉用户正在加载
        Toast.makeText(activity, "正在观看广告..." + "第"+(dayads+1)+"次", Toast.LENGTH_SHORT).show();
        
        // Loads one rewarded ad. A successful reward either loads the next ad or, once dayads
        // reaches start.AD_CS, writes the marker file and hides the banner. Errors are retried
        // automatically up to MAX_AD_RETRY times, then the user is asked.
        YLAdSdk.loadRewardAd(activity, "YOUR_REWARD_AD_ID", new YLRewardAdAdapter() {
            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                
                log("广告加载失败: code=" + code + ", msg=" + message);
                
                if (adRetryCount < MAX_AD_RETRY) {
                    adRetryCount++;
                    Toast.makeText(activity, "请求失败(" + code + ")！正在重试(" + adRetryCount + "/" + MAX_AD_RETRY + ")...", Toast.LENGTH_SHORT).show();
                    // The retry goes through the main-thread handler, so onDestroy's
                    // removeCallbacksAndMessages cancels a pending retry.
                    handler.postDelayed(() -> loaddayad(activity,context), 1500);
                } else {
                    // Reset before the dialog so that choosing to retry allows three more
                    // automatic attempts.
                    adRetryCount = 0;
                    ShowUtw.show(context, "广告加载失败", 
                        "错误码: " + code + "\n错误信息: " + message + "\n请检查网络连接后重试",
                        "重试", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() { loaddayad(activity,context); }
                        @Override
                        public void clickB() { }
                    });
                }
            }

            @Override
            public void onReward(AdInfo adInfo, boolean success, Map<String, Object> customData) {
                super.onReward(adInfo, success, customData);
                // A reward ends any run of errors, so the next failure starts counting from 0
                // again.
                adRetryCount = 0;
                
                if (success) {
                    dayads++;
                    // Example with AD_CS = 3: the first and second rewards each load the next ad,
                    // and the third brings dayads to 3, which writes the marker that init checks
                    // on the next launch.
                    if (dayads >= start.AD_CS) {
                        //广告已观看完毕，写入本地标记
                        fileStorageUtils.writeFile(start.YMD_FILE,"ok");
                        findViewById(R.id.sggg).setVisibility(View.GONE);
                        Toast.makeText(activity, "今日无广告权益解锁成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        //继续观看广告
                        loaddayad(activity,context);
                    }
                } else {
                    // An unsuccessful reward does not count. The dialog shows the remaining
                    // number, AD_CS minus dayads: watching loads another ad, and cancelling closes
                    // this activity.
                    ShowUtw.show(context, "温馨提示", "再观看 "+(start.AD_CS - dayads)+" 个广告即可免除今日无广告权益哦！", "观看", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() { loaddayad(activity,context); }
                        @Override
                        public void clickB() { finish(); }
                    });
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs each time the screen becomes visible again, for example after returning from
        // another activity, so the three lists reflect changes to their files. The bookshelf
        // rebuild also restarts its update batch.
        super.onStart();
        
        // 页面出现时刷新书架、历史和下载列表
        try {
            initBook(this);
            initLsbook(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initDown(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending login and ad retries so they cannot run against a destroyed activity.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        
        // 确保下载器在activity销毁时释放资源
        if (imageDownloader != null) {
            imageDownloader.release();
        }
        // After this, the static loaders would find null fields, so they must not be called once
        // this activity is gone.
        staticClient = null;
        fileStorageUtils = null;
        imageDownloader = null;
        booksmart = null;
        hcsmart = null;
        rbooklist = null;
        lslist = null;
        hclist = null;
    }

    // 书架滚动位置
    private static int bookshelfScrollPosition = 0;
}
