/*
 * Displays the images of one comic chapter as a continuous vertical strip or as one page at a
 * time, with the layout chosen by main.readMode: "vertical" gives the strip, "normal" gives
 * left-to-right pages and "japanese" gives right-to-left pages. A ChapterManager built over
 * vwcomic.pubchapterlist fetches each chapter's image URLs asynchronously. Its callbacks switch to
 * the UI thread and fill either SeamlessComicAdapter, which in vertical mode also appends and
 * prepends neighbouring chapters as the reader scrolls, or PagerImageAdapter. Scroll and page
 * callbacks write currentVisibleChapterIndex, currentImagePosition and imagecount, and the header,
 * seek bar, bookshelf button and a history writer that runs every 500 ms read them. onCreate looks
 * up the views, then wires adapters and listeners, then reads the intent's page and loads the
 * chapter, in that order. A daily reward-ad prompt, three bottom sheets and volume-key paging
 * complete the screen.
 */
package com.melsatra.comiccms.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.melsatra.comiccms.adapter.PagerImageAdapter;
import com.melsatra.comiccms.adapter.SeamlessComicAdapter;
import com.melsatra.comiccms.adapter.downchapteradapter;
import com.melsatra.comiccms.list.SeamlessImageItem;
import com.melsatra.comiccms.list.list_comicimage;
import com.melsatra.comiccms.list.list_chapter;
import com.melsatra.comiccms.manager.ChapterManager;
import com.melsatra.comiccms.view.TouchInterceptorFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many fields below are static, so every instance of the activity shares them and code holding no
 * reference to the activity can reach them; each onCreate reassigns the view fields through
 * setfindId and init.
 */
public class vwchapter extends AppCompatActivity {

    // 常量
    private static final int MAX_AD_RETRY = 3;
    /**
     * In vertical mode the previous chapter is requested when the list scrolls upward and the
     * first visible adapter position is this value or less, e.g. position 2 triggers a request and
     * position 4 does not.
     */
    private static final int SCROLL_TO_TOP_THRESHOLD = 3;
    /**
     * The next chapter is requested while scrolling down once this many or fewer rows remain after
     * the last visible one, e.g. 50 rows with row 41 last visible leaves 9, which triggers a
     * request.
     */
    private static final int PRELOAD_THRESHOLD = 10;
    /**
     * Milliseconds that must pass after the last onScrolled call before scrollStopRunnable clears
     * isScrolling; image taps inside that window are ignored by onImageClick.
     */
    private static final long SCROLL_STOP_DELAY = 300;

    // 静态变量
    public static int chapterposition;

    /**
     * Order of the contents sheet's chapter list, flipped by the fanzhuan button, which installs a
     * new layout manager on each press.
     */
    private boolean ascendingOrder = true;
    /**
     * Same order flag as ascendingOrder, but for the download sheet's list, flipped by hcfanzhuan.
     */
    private boolean hcAscendingOrder = true;
    public static RecyclerView chapterlist;
    public static RecyclerView imagelist;
    /**
     * thisdowns grows by 10 each time Show_Jl receives a valid reward.
     */
    public static int thisdowns, thisjlads;
    public static OkHttpClient client;
    /**
     * Last seek bar value dragged by the user; the jump to that page waits until the finger is
     * lifted in onStopTrackingTouch.
     */
    private int setprogress = 0;
    /**
     * True while the control bars are shown; autoHideRunnable hides them only while it is still
     * true, so a manual hide makes a pending auto-hide do nothing.
     */
    public static boolean controlshow;

    /**
     * Parent of control_header, assigned in setfindId; showing or hiding it shows or hides the
     * header and footer together.
     */
    public static ViewGroup controlContainer;

    /**
     * Contents sheet, which the showml and fanzhuan clicks expand and the back key closes first.
     */
    public static BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    /**
     * Settings sheet, which the showset click expands.
     */
    public static BottomSheetBehavior<LinearLayout> bottomSheetBehaviorb;
    /**
     * Download sheet, which the showdown and hcfanzhuan clicks expand.
     */
    public static BottomSheetBehavior<LinearLayout> bottomSheetBehaviorc;
    public static LinearLayout control_header;
    public static LinearLayout control_footer;
    public static RecyclerView downlist;
    private LinearLayout seekbarlayout;
    private RadioGroup readModeGroup;
    private RadioButton modeVertical, modeNormal, modeJapanese;
    private ViewPager2 viewPager2;
    private PagerImageAdapter pagerAdapter;
    // 单页模式触摸区域容器
    private TouchInterceptorFrameLayout pagerContainer;
    // 音量键翻页开关
    private SwitchCompat volumePageSwitch;
    /**
     * Shows "page/total" in the overlay while the seek bar is being dragged.
     */
    public static TextView seekbartext;

    /**
     * Loading indicator shown during each chapter load and hidden in both the success and failure
     * callbacks.
     */
    public static LinearProgressIndicator progress_horizontal;
    /**
     * Page seek bar; its range is 0..imagecount and its value is the one-based page number.
     */
    public static SeekBar seekbar;

    // 分镜漫画模式成员变量
    private SeamlessComicAdapter seamlessAdapter;
    /**
     * Stays null until initSeamlessMode finds a non-empty chapter list; a change of reading mode
     * releases it and builds a new one.
     */
    private ChapterManager chapterManager;
    /**
     * Keeps the 2-second refresh loop alive; cleared in stopUpdatingChapterInfo so the next run of
     * the runnable does not post itself again.
     */
    private boolean isUpdatingInfo = false;
    private TextView chapterNameText;
    private TextView chapterProgressText;
    private TextView timeBatteryText;
    /**
     * Header that shows chapter name, page and time; it is visible exactly when the control bars
     * are hidden.
     */
    public static MaterialCardView chapterInfoContainer;

    /**
     * Main-looper handler created in init; it carries the history loop, ad retries, the
     * control-bar auto-hide and end().
     */
    public static Handler handler;

    /**
     * Valid reward ads counted toward start.AD_CS; being static, the count survives reopening this
     * screen while the process lives.
     */
    public static int dayads; // 每日广告数

    /**
     * Image count of the chapter being read; it is rewritten by page changes, scroll events and
     * chapter jumps, and zero makes the header show "0/0".
     */
    public static int imagecount; // 当前章节图片总数

    private int currentImagePosition = 0; // 当前阅读的具体图片页码（章节内第几张图）

    /**
     * onCreate stores img_position minus one, so a missing extra gives -1, which both initial-load
     * callbacks treat as no jump.
     */
    private int targetImgPosition = 0; // 目标章节内图片位置索引（来自 Intent 的 img_position）

    public static TextView addbooktext;
    public static List<String> imagvwpgpics;


    private FileStorageUtils fileStorageUtils;

    /**
     * Both loading flags are cleared on success and on failure, so one failed request does not
     * block later attempts.
     */
    private boolean isLoadingNextChapter = false; // 标记正在加载下一章
    private boolean isLoadingPrevChapter = false; // 标记正在加载上一章
    /**
     * Taken from the first visible image row in vertical mode or set directly on a jump; the
     * header, the previous/next buttons, seek bar jumps and the saved history all use it.
     */
    private int currentVisibleChapterIndex = 0; // 当前可见的章节索引
    private int savedScrollOffset = 0; // 保存的滚动偏移量（用于向上加载后恢复位置）
    /**
     * Consecutive failed daily-ad loads; it is reset when the limit is reached or a reward
     * arrives.
     */
    private int adRetryCount = 0;

    /**
     * 滚动状态检测，滚动中忽略图片点击
     */
    private Handler scrollHandler = new Handler();
    /**
     * Assigned only in initScrollStopDetection at the end of onCreate; its run clears isScrolling.
     */
    private Runnable scrollStopRunnable;
    /**
     * True from the first scroll event until the list settles or SCROLL_STOP_DELAY passes without
     * a new one.
     */
    private boolean isScrolling = false;

    /**
     * Rebuilt on each resume and unregistered on pause and destroy.
     */
    private BroadcastReceiver batteryReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this call stays above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars and lays content out behind them; sticky immersive
        // mode lets a swipe reveal the bars briefly without clearing these flags.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        // Short-edges cutout mode lets the pages draw into a display cutout instead of leaving
        // that strip empty.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(lp);


        setContentView(R.layout.vwchapter);

        // When the system clears the fullscreen flag, e.g. after the bars are revealed, the same
        // flags are set again so the reader returns to fullscreen.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );
                }
            }
        });
        // Runs first because init and setclick use the fields it assigns, e.g. init calls
        // progress_horizontal.setIndicatorColor.
        setfindId();
        // 调用 init() 方法进行初始化
        init(this);
        // Needs fileStorageUtils, which init has just created, for the bookshelf button.
        setclick(this);

        // The saved imgposition is the one-based page number; the index is one less.
        targetImgPosition = getIntent().getIntExtra("img_position", 0) - 1;
        // Called only after targetImgPosition and chapterposition are set, because the
        // initial-load callbacks read both.
        initSeamlessMode();

        // The three sheet roots; each is driven by its own BottomSheetBehavior below.
        LinearLayout bottomSheetLayout = findViewById(R.id.bottomSheetLayout);
        LinearLayout bottomSheetLayoutb = findViewById(R.id.bottomSheetLayoutb);
        LinearLayout bottomdownlayout = findViewById(R.id.bottomdownlayout);

        // 初始化底部选项栏行为
        bottomSheetBehaviorb = BottomSheetBehavior.from(bottomSheetLayoutb);
        // A peek height of 0 with hiding allowed leaves no visible strip; the callback turns any
        // collapse into a hide, so the sheet is either fully expanded or gone.
        bottomSheetBehaviorb.setPeekHeight(0); // 设置初始隐藏
        bottomSheetBehaviorb.setHideable(true);
        bottomSheetBehaviorb.setState(BottomSheetBehavior.STATE_HIDDEN); // 初始隐藏
        // Without this callback a drag down would leave the sheet in the collapsed state, which
        // the back key checks treat as open.
        bottomSheetBehaviorb.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // 折叠时直接隐藏
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehaviorb.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // 不需要额外的滑动处理逻辑
            }
        });

        // 初始化 BottomSheetBehavior
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // Contents sheet, set up the same way as the settings sheet: hideable, no peek, hidden at
        // start.
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(0); // 设置初始隐藏
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN); // 默认隐藏
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // 折叠时直接隐藏
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Collapsing goes straight to hidden so the back key's state check sees it as
                    // closed.
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // 不需要额外的滑动处理逻辑
            }
        });

        // 初始化 BottomSheetBehavior
        bottomSheetBehaviorc = BottomSheetBehavior.from(bottomdownlayout);
        // Download sheet, set up the same way as the other two.
        bottomSheetBehaviorc.setHideable(true);
        bottomSheetBehaviorc.setPeekHeight(0); // 设置初始隐藏
        bottomSheetBehaviorc.setState(BottomSheetBehavior.STATE_HIDDEN); // 默认隐藏

        // Turns a collapse into a hide, as for the other sheets.
        bottomSheetBehaviorc.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // 折叠时直接隐藏
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    bottomSheetBehaviorc.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // 不需要额外的滑动处理逻辑

            }
        });

        // Starts the history loop; its first run is posted, so it happens after onCreate returns,
        // when initSeamlessMode has already set currentVisibleChapterIndex.
        onRefloadLsjl(this);

        // 弹出观看广告弹窗
        Show_Dayad(this,this);

        // 初始化滚动停止检测
        initScrollStopDetection();
    }

    /**
     * 初始化分镜漫画模式（无缝模式）
     */
    private void initSeamlessMode() {
        // With no chapters, chapterManager stays null and no list or pager is filled;
        // updateChapterInfo then shows the loading text.
        if (vwcomic.pubchapterlist == null || vwcomic.pubchapterlist.isEmpty()) {
            return;
        }

        // 初始化 ChapterManager
        chapterManager = new ChapterManager(this, client, vwcomic.pubchapterlist);
        // The manager and the visible index both start at the chapter from the intent, e.g.
        // chapter_position 7 makes chapter 7 current.
        chapterManager.setCurrentChapter(chapterposition);
        currentVisibleChapterIndex = chapterposition;

        // 根据阅读模式设置不同的布局
        if (main.readMode.equals("vertical")) {
            // Only the exact string "vertical" selects the strip; any other mode uses the pager.
            initVerticalMode();
        } else {
            initPagerMode();
        }
    }

    /**
     * 初始化条漫模式（垂直滑动）
     */
    private void initVerticalMode() {
        // The strip and the pager share one screen, so the pager and its touch container are
        // hidden.
        imagelist.setVisibility(View.VISIBLE);
        viewPager2.setVisibility(View.GONE);
        pagerContainer.setVisibility(View.GONE);

        // 创建分镜适配器
        seamlessAdapter = new SeamlessComicAdapter(this);
        // Taps on images come back here; onImageClick ignores them while the list is moving.
        seamlessAdapter.setOnImageClickListener(() -> onImageClick());

        // 设置 RecyclerView
        imagelist.setAdapter(seamlessAdapter);
        // Vertical, not reversed, so adapter position 0 is at the top.
        imagelist.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // 添加滚动监听
        addSeamlessScrollListener();

        // 加载初始章节
        loadInitialChapter();
    }

    /**
     * 初始化单页模式（横向滑动）
     */
    private void initPagerMode() {
        // The pager container stays visible because it receives the taps that turn pages.
        imagelist.setVisibility(View.GONE);
        viewPager2.setVisibility(View.VISIBLE);
        pagerContainer.setVisibility(View.VISIBLE);

        // 加载初始章节（异步）
        loadInitialPagerChapter();
    }

    /**
     * 加载初始章节（单页模式）
     */
    private void loadInitialPagerChapter() {
        // 显示加载进度条
        if (progress_horizontal != null) {
            // Shown before the asynchronous load and hidden again in both callbacks.
            progress_horizontal.setVisibility(View.VISIBLE);
        }

        // Callbacks may arrive off the UI thread, so each wraps its view work in runOnUiThread.
        chapterManager.loadChapter(chapterposition, new ChapterManager.ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> imageUrls, String chapterTitle) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }

                    // 将图片URL转换为list_comicimage对象
                    List<list_comicimage> pages = new ArrayList<>();
                    // Each URL becomes one page, so page index i is image i of the chapter.
                    for (String url : imageUrls) {
                        pages.add(new list_comicimage(url));
                    }

                    // 创建PagerImageAdapter
                    pagerAdapter = new PagerImageAdapter(vwchapter.this, pages);

                    // 设置 ViewPager2 适配器
                    viewPager2.setAdapter(pagerAdapter);

                    // 设置方向
                    if (main.readMode.equals("japanese")) {
                        // A right-to-left layout makes the next page lie to the left, so swiping
                        // right advances, as in japanese reading order.
                        viewPager2.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    } else {
                        viewPager2.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                    }

                    // 设置触摸事件
                    setupViewPager2TouchListener(pages.size());

                    // 设置进度条最大值
                    if (seekbar != null) {
                        // The maximum equals the page count because the seek bar value is
                        // one-based, e.g. 20 pages give a range of 0..20.
                        seekbar.setMax(imageUrls.size());
                    }
                    // Set here too because the page callback runs only when a page is selected,
                    // not when the adapter is set.
                    imagecount = imageUrls.size();

                    // 处理初始跳转
                    if (targetImgPosition > 0 && targetImgPosition < imageUrls.size()) {
                        // Index 4, from img_position 5, shows page five without animation; index 0
                        // is already current and -1 fails the check. Clearing the target keeps
                        // later chapter loads from reusing it.
                        viewPager2.setCurrentItem(targetImgPosition, false);
                        targetImgPosition = 0;
                    }

                    // Refreshes the header for the new chapter before any page change.
                    updateChapterInfo();
                });
            }

            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }
                    // Retry calls this method again with the same chapterposition; Exit closes the
                    // reader.
                    ShowUtw.show(vwchapter.this, "加载失败", "无法加载章节: " + error, "重试", "退出", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            loadInitialPagerChapter();
                        }

                        @Override
                        public void clickB() {
                            finish();
                        }
                    });
                });
            }
        });
    }

    /**
     * 设置ViewPager2的触摸事件监听器
     */
    private void setupViewPager2TouchListener(int totalImages) {
        // Only x and width are used, so every reported touch on the container acts as a tap on one
        // of three zones.
        pagerContainer.setOnTouchListener(new TouchInterceptorFrameLayout.OnTouchListener() {
            @Override
            public void onTouchEvent(float x, float y, int action, int width, int height) {
                // x是相对于pagerContainer的X坐标，width是容器宽度
                handlePagerClick(x, width, totalImages);
            }
        });
    }

    /**
     * 处理ViewPager页面点击事件
     * @param x 点击的X坐标
     * @param containerWidth 容器宽度
     * @param totalImages 总页数
     */
    private void handlePagerClick(float x, int containerWidth, int totalImages) {
        // 将容器宽度分成 0-25%、25%-75%、75%-100%
        float width = containerWidth;
        // Worked example with a width of 1080: the thresholds are 270 and 810, so x 100 falls on
        // the left, 500 in the middle and 900 on the right.
        float leftThreshold = width * 0.25f;
        float rightThreshold = width * 0.75f;

        // The outer zones swap meaning in japanese mode, because its pages run right to left.
        if (x < leftThreshold) {
            // 点击左边25%区域
            if (main.readMode.equals("japanese")) {
                // 日漫模式：左边是下一页
                goToNextPage(totalImages);
            } else {
                // 普通模式：左边是上一页
                goToPrevPage();
            }
        } else if (x > rightThreshold) {
            // 点击右边25%区域
            if (main.readMode.equals("japanese")) {
                // 日漫模式：右边是上一页
                goToPrevPage();
            } else {
                // 普通模式：右边是下一页
                goToNextPage(totalImages);
            }
        } else {
            // 点击中间50%区域，切换控制栏显示
            toggleControlBars();
        }
    }

    /**
     * 跳转到下一页
     * @param totalImages 总页数
     */
    private void goToNextPage(int totalImages) {
        // Stops at the last index, e.g. with 20 pages nothing happens on item 19; the caller
        // supplies the total.
        int currentItem = viewPager2.getCurrentItem();
        if (currentItem < totalImages - 1) {
            viewPager2.setCurrentItem(currentItem + 1, true);
        }
    }

    /**
     * 跳转到上一页
     */
    private void goToPrevPage() {
        // Stops at item 0, so a tap on the first page does nothing.
        int currentItem = viewPager2.getCurrentItem();
        if (currentItem > 0) {
            viewPager2.setCurrentItem(currentItem - 1, true);
        }
    }

    /**
     * 加载初始章节
     */
    private void loadInitialChapter() {
        // 显示加载进度条
        if (progress_horizontal != null) {
            // Vertical-mode counterpart of loadInitialPagerChapter, but it fills the seamless
            // adapter instead of a pager.
            progress_horizontal.setVisibility(View.VISIBLE);
        }

        // Same request as in pager mode; the result is turned into seamless rows instead of pages.
        chapterManager.loadChapter(chapterposition, new ChapterManager.ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> imageUrls, String chapterTitle) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }
                    // The built rows include non-image rows as well as images, so adapter
                    // positions do not equal image indexes.
                    List<SeamlessImageItem> items = chapterManager.buildChapterImageList(chapterIndex, imageUrls, chapterTitle);

                    // setItems replaces everything, so the list holds only this chapter until
                    // neighbours are added.
                    seamlessAdapter.setItems(items);

                    // 预加载下一章
                    if (chapterManager.hasNextChapter()) {
                        // Warms the next chapter without a callback; the later load in
                        // checkAndLoadNextChapter does the appending.
                        chapterManager.preloadNextChapter(null);
                    }

                    // 处理初始跳转
                    if (targetImgPosition > 0 && targetImgPosition < imageUrls.size()) {
                        // In vertical mode the adapter position is the image index plus one. For
                        // example, img_position 5 (index 4) scrolls to position 5. An index of 0 or one not
                        // below the image count leaves the list at the top. The target is cleared
                        // afterwards, so only the first load uses it.
                        int scrollPosition = targetImgPosition + 1;
                        imagelist.scrollToPosition(scrollPosition);
                        targetImgPosition = 0;
                    }

                    // Sets the header before any scroll event has reported a visible row.
                    updateChapterInfo();
                });
            }

            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }
                    // Retry repeats this load; Exit finishes the activity.
                    ShowUtw.show(vwchapter.this, "加载失败", "无法加载章节: " + error, "重试", "退出", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            loadInitialChapter();
                        }

                        @Override
                        public void clickB() {
                            finish();
                        }
                    });
                });
            }
        });
    }

    /**
     * 添加分镜模式滚动监听器
     */
    private void addSeamlessScrollListener() {
        // One listener drives three jobs: the tap-suppression flag, the chapter and page readout,
        // and loading of neighbouring chapters.
        imagelist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Idle clears the flag at once and cancels the pending timer, so a tap right after
                // a fling stops is accepted.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isScrolling = false;
                    scrollHandler.removeCallbacks(scrollStopRunnable);
                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isScrolling = true;
                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    isScrolling = true;
                }
                // The header is refreshed on every state change as well as on every scroll.
                updateChapterInfo();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll event re-arms the 300 ms timer, so frames every 16 ms keep
                // isScrolling true until 300 ms after the last one.
                isScrolling = true;
                scrollHandler.removeCallbacks(scrollStopRunnable);
                scrollHandler.postDelayed(scrollStopRunnable, SCROLL_STOP_DELAY);

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Without a linear layout manager there are no visible positions to read, so the
                // rest is skipped.
                if (lm == null) return;

                // When no rows are laid out the find methods return -1, which the loop bound
                // position >= 0 skips.
                int totalItemCount = seamlessAdapter.getItemCount();
                int lastVisibleItem = lm.findLastVisibleItemPosition();
                int firstVisibleItem = lm.findFirstVisibleItemPosition();

                // The first image row on screen names the chapter and page; RecyclerView also
                // calls onScrolled with 0, 0 when a layout changes the visible rows.
                for (int position = firstVisibleItem; position >= 0 && position <= lastVisibleItem; position++) {
                    SeamlessImageItem item = seamlessAdapter.getItem(position);
                    // 类型 0 为图片项
                    if (item != null && item.getType() == SeamlessImageItem.TYPE_IMAGE) {
                        // The first image row on screen sets all three values, e.g. a row with
                        // image index 4 of 20 gives page 5 and count 20.
                        currentVisibleChapterIndex = item.getChapterIndex();
                        // imageIndexInChapter 是从 0 开始的，所以需要 +1
                        // totalImagesInChapter 是章节内图片总数，imagecount 就是它
                        currentImagePosition = item.getImageIndexInChapter() + 1;
                        imagecount = item.getTotalImagesInChapter();
                        break;
                    }
                }

                // 加载下一章
                if (dy > 0 && !isLoadingNextChapter && totalItemCount - lastVisibleItem <= PRELOAD_THRESHOLD) {
                    // dy > 0 limits this to downward movement; e.g. 60 rows with row 52 last
                    // visible leaves 8, which is within the threshold of 10.
                    checkAndLoadNextChapter();
                }

                // 加载上一章
                if (dy < 0 && !isLoadingPrevChapter && firstVisibleItem <= SCROLL_TO_TOP_THRESHOLD) {
                    // Upward movement with row 2 first visible (2 <= 3) asks for the chapter
                    // before the visible one.
                    checkAndLoadPrevChapter();
                }

                // Called after the loop so the header shows the chapter and page just found.
                updateChapterInfo();
            }
        });
    }

    /**
     * 检查并加载下一章
     */
    private void checkAndLoadNextChapter() {
        // The flag is checked again because this method can be reached between the flag being set
        // and the load finishing.
        if (isLoadingNextChapter || seamlessAdapter == null) return;

        // 类型 3 为末尾项，已到末尾时不再加载
        SeamlessImageItem loadingItem = seamlessAdapter.getItem(seamlessAdapter.getItemCount() - 1);
        // An end row at the bottom means the last chapter is already in the list, so nothing more
        // is loaded.
        if (loadingItem != null && loadingItem.getType() == SeamlessImageItem.TYPE_END) {
            return;
        }

        // The next chapter follows the last chapter in the list, so a chapter is never appended
        // twice while an earlier one is still visible.
        int nextChapterIndex = (loadingItem == null ? currentVisibleChapterIndex : loadingItem.getChapterIndex()) + 1;
        // Worked example with 30 chapters: if the last row belongs to chapter 29, index 30 is out
        // of range, so the loading row is replaced by the end row and later calls stop at the
        // check above.
        if (nextChapterIndex >= vwcomic.pubchapterlist.size()) {
            seamlessAdapter.removeLoadingItem();
            seamlessAdapter.addEndItem();
            return;
        }

        // The flag is set before the request, so scroll events arriving during the load do not
        // start a second one.
        isLoadingNextChapter = true;
        // A loading row goes to the bottom while the request runs.
        seamlessAdapter.addLoadingItem();

        chapterManager.loadChapter(nextChapterIndex, new ChapterManager.ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> imageUrls, String chapterTitle) {
                runOnUiThread(() -> {
                    // The loading row is removed before appending, so the new chapter's rows
                    // follow the previous chapter directly.
                    seamlessAdapter.removeLoadingItem();
                    List<SeamlessImageItem> chapterItems = chapterManager.buildChapterImageList(chapterIndex, imageUrls, chapterTitle);
                    seamlessAdapter.addItems(chapterItems);

                    // chapterposition and the manager's current chapter now name the newest
                    // appended chapter, which can be ahead of the one on screen.
                    chapterposition = chapterIndex;
                    chapterManager.setCurrentChapter(chapterIndex);

                    // Keeps one chapter ahead warm, so the next append can arrive sooner.
                    if (chapterManager.hasNextChapter()) {
                        chapterManager.preloadNextChapter(null);
                    }

                    // Cleared only after the rows are in place, so the next trigger sees the new
                    // last chapter.
                    isLoadingNextChapter = false;

                    // 更新 UI 显示当前章节信息
                    updateChapterInfo();
                });
            }

            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                runOnUiThread(() -> {
                    // The loading row is removed and the flag cleared, so the next scroll near the
                    // bottom tries again.
                    seamlessAdapter.removeLoadingItem();
                    isLoadingNextChapter = false;
                    Toast.makeText(vwchapter.this, "加载下一话失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 检查并加载上一章
     */
    private void checkAndLoadPrevChapter() {
        // One upward load at a time; a second trigger during the load returns here.
        if (isLoadingPrevChapter) return;
        // Chapter 0 has nothing before it, so upward scrolling stops loading there.
        if (currentVisibleChapterIndex <= 0) return;

        int prevChapterIndex = currentVisibleChapterIndex - 1;
        if (prevChapterIndex < 0) return;

        // Set before the request so further upward scroll events do not request the same chapter
        // again.
        isLoadingPrevChapter = true;

        // The top edge of adapter position 0 is saved, if that row is laid out, to restore the
        // view after rows are inserted above it.
        LinearLayoutManager layoutManager = (LinearLayoutManager) imagelist.getLayoutManager();
        if (layoutManager != null) {
            View firstVisibleView = layoutManager.findViewByPosition(0);
            if (firstVisibleView != null) {
                savedScrollOffset = firstVisibleView.getTop();
            }
        }

        // The layout manager captured above is reused in the callback to restore the position.
        chapterManager.loadChapter(prevChapterIndex, new ChapterManager.ChapterLoadCallback() {
            @Override
            public void onChapterLoaded(int chapterIndex, List<String> imageUrls, String chapterTitle) {
                runOnUiThread(() -> {
                    // Built as in the other loads, then inserted above the current rows.
                    List<SeamlessImageItem> chapterItems = chapterManager.buildChapterImageList(chapterIndex, imageUrls, chapterTitle);
                    // The difference in item counts is the number of inserted rows, e.g. 40 before
                    // and 62 after gives 22.
                    int oldItemCount = seamlessAdapter.getItemCount();
                    seamlessAdapter.addItemsAtTop(chapterItems);
                    int newItemCount = seamlessAdapter.getItemCount();
                    int addedCount = newItemCount - oldItemCount;

                    if (layoutManager != null) {
                        // Scrolling to the old first row, now at position 22 in the example, with
                        // its saved offset keeps the same image on screen instead of jumping to
                        // the new chapter.
                        layoutManager.scrollToPositionWithOffset(addedCount, savedScrollOffset);
                    }

                    // As with appending, chapterposition follows the newest loaded chapter, here
                    // the one now at the top.
                    chapterposition = chapterIndex;
                    chapterManager.setCurrentChapter(chapterIndex);
                    isLoadingPrevChapter = false;

                    updateChapterInfo();
                });
            }

            @Override
            public void onChapterLoadFailed(int chapterIndex, String error) {
                runOnUiThread(() -> {
                    // Only the flag is cleared; no placeholder row was added for upward loads.
                    isLoadingPrevChapter = false;
                    Toast.makeText(vwchapter.this, "加载上一话失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 初始化滚动停止检测
     */
    private void initScrollStopDetection() {
        // Shared by the scroll listener, which posts it with SCROLL_STOP_DELAY, and onDestroy,
        // which removes it.
        scrollStopRunnable = new Runnable() {
            @Override
            public void run() {
                isScrolling = false;
            }
        };
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Regaining focus, e.g. after a dialog closes, restores the same immersive flags set in
        // onCreate.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            |View.SYSTEM_UI_FLAG_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    protected void onResume() {
        // Paired with onPause, so the refresh loop and battery receiver run only while the screen
        // is in front.
        super.onResume();
        // 重新开始定时更新章节信息
        startUpdatingChapterInfo();
    }

    @Override
    protected void onPause() {
        // Stops the periodic refresh and unregisters the battery receiver.
        super.onPause();
        // 停止定时更新章节信息
        stopUpdatingChapterInfo();
    }

    /**
     * 开始定时更新章节信息（每2秒更新）
     */
    private void startUpdatingChapterInfo() {
        // The flag prevents a second resume from starting a second refresh chain and a second
        // receiver.
        if (!isUpdatingInfo) {
            isUpdatingInfo = true;
            updateHandler.post(updateChapterInfoRunnable);
            // A new receiver is created and registered on every start.
            registerBatteryReceiver();
        }
    }

    /**
     * 停止定时更新章节信息
     */
    private void stopUpdatingChapterInfo() {
        // Clearing the flag first means a run that is already queued will not post itself again.
        isUpdatingInfo = false;
        if (updateHandler != null) {
            updateHandler.removeCallbacks(updateChapterInfoRunnable);
        }
        // 注销电量接收器
        if (batteryReceiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // e.g. when onPause and then onDestroy both stop; that case is ignored.
            try {
                unregisterReceiver(batteryReceiver);
            } catch (IllegalArgumentException e) {
                // 接收器未注册，忽略
            }
        }
    }


    /**
     * Created in init on the main looper; it is null before init runs.
     */
    private Handler updateHandler;
    /**
     * The first run comes at once from startUpdatingChapterInfo; each run then schedules the next
     * 2000 ms later while isUpdatingInfo holds.
     */
    private Runnable updateChapterInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (isUpdatingInfo) {
                updateChapterInfo();
                // 每2秒更新一次
                updateHandler.postDelayed(this, 2000);
            }
        }
    };

    /**
     * 更新章节信息（UI 头部，显示当前章节和进度）
     */
    private void updateChapterInfo() {
        // 在主线程中更新 UI
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any exception while reading state or setting views is printed and the refresh is
                // skipped, so the loop keeps going.
                try {
                    // 更新章节名
                    String chapterName;
                    if (chapterManager != null) {
                        // The name shown follows the chapter on screen, not chapterposition, which
                        // can point at a chapter loaded ahead.
                        chapterName = chapterManager.getChapterName(currentVisibleChapterIndex);
                    } else {
                        chapterName = "加载中...";
                    }

                    // A null or empty name shows the unknown-chapter text instead.
                    if (chapterName != null && !chapterName.isEmpty()) {
                        // 限制长度
                        if (chapterName.length() > 15) {
                            // A name over 15 characters is cut to 12 plus "...", e.g. 20
                            // characters become 15.
                            chapterName = chapterName.substring(0, 12) + "...";
                        }
                        chapterNameText.setText(chapterName);
                    } else {
                        chapterNameText.setText("未知章节");
                    }

                    // 更新进度
                    if (imagecount > 0) {
                        // E.g. page 3 of 20 shows "3/20".
                        String progress = currentImagePosition + "/" + imagecount;
                        chapterProgressText.setText(progress);

                        // 同步更新 SeekBar
                        if (seekbar != null) {
                            // Setting the maximum before the progress keeps a value larger than
                            // the old maximum from being clamped.
                            seekbar.setMax(imagecount);
                            seekbar.setProgress(currentImagePosition);
                        }
                    } else {
                        // A count of zero means no chapter has reported its size yet.
                        chapterProgressText.setText("0/0");
                    }

                    // 更新时间和电量
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    // The time uses the device locale and the 24-hour HH:mm pattern.
                    String timeStr = sdf.format(new Date());
                    // Read on every refresh from the sticky battery broadcast.
                    String batteryStr = getBatteryLevel();
                    timeBatteryText.setText(timeStr + " | " + batteryStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取电量百分比
     */
    private String getBatteryLevel() {
        try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Missing extras read as -1, and a zero scale would divide by zero, so both cases
                // fall through to the unknown text.
                if (level >= 0 && scale > 0) {
                    // Integer percentage, e.g. level 57 and scale 100 give 57, and level 3 and
                    // scale 4 give 75.
                    int batteryLevel = (level * 100) / scale;
                    return batteryLevel + "%";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "电量未知";
    }

    /**
     * 注册电量变化监听器
     */
    private void registerBatteryReceiver() {
        // Every battery broadcast refreshes the header, so the percentage changes between the
        // 2-second ticks.
        batteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateChapterInfo();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registered on each start and unregistered on each stop, in pairs.
        registerReceiver(batteryReceiver, filter);
    }

    /**
     * Connects the seek bar to paging; it is called from init once the views exist.
     */
    private void setupSeekBarListener() {
        if (seekbar != null) {
            // The listener turns a dragged one-based page number into a scroll position or pager
            // item when the finger is lifted.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are handled, so setProgress calls from updateChapterInfo and
                    // the page callback do not feed back here.
                    if (fromUser) {
                        // 更新当前页码和进度信息，松手后再跳转
                        currentImagePosition = progress;
                        // 更新进度显示
                        String progressText = progress + "/" + imagecount;
                        chapterProgressText.setText(progressText);
                        seekbartext.setText(progress + "/" + imagecount);
                        // The value is stored and applied in onStopTrackingTouch, so dragging does
                        // not move the pages.
                        setprogress = progress;
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (seekbarlayout != null) {
                        // The overlay showing the page number is visible only while a finger is on
                        // the bar.
                        seekbarlayout.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    if (seekbarlayout != null) {
                        seekbarlayout.setVisibility(View.GONE);
                    }
                    // The progress is the one-based page number: pager item progress - 1, and in
                    // vertical mode the offset from the chapter's header row.
                    if(setprogress == imagecount){

                        // In vertical mode the target is the chapter's start row plus the page,
                        // e.g. start row 40 and page 5 give position 45.
                        if(main.readMode.equals("vertical")){
                            if(imagelist != null){
                                imagelist.scrollToPosition(seamlessAdapter.findChapterStartPosition(currentVisibleChapterIndex) + setprogress);
                            }
                        } else {
                            if(viewPager2 != null){
                                // The pager is zero-based, so page 20 of 20 is item 19.
                                viewPager2.setCurrentItem(setprogress-1, true);
                            }
                        }
                    } else {
                        if(main.readMode.equals("vertical")){
                            if(imagelist != null && seamlessAdapter != null){
                                // Looks up where the visible chapter's rows begin, since earlier
                                // chapters can sit above it in the list.
                                int chapterStartPosition = seamlessAdapter.findChapterStartPosition(currentVisibleChapterIndex);
                                // Only a start position that is not negative is used; otherwise
                                // the list stays where it is.
                                if(chapterStartPosition >= 0) {
                                    int targetPosition = chapterStartPosition + setprogress;
                                    imagelist.scrollToPosition(targetPosition);
                                }
                            }

                        } else {
                            if(viewPager2 != null){
                                // E.g. page 7 becomes item 6.
                                viewPager2.setCurrentItem(setprogress - 1, true);
                            }

                        }
                        // Refreshes the header after the jump.
                        updateChapterInfo();
                    }

                }
            });
        }
    }




    private void Show_Dayad(Activity activity,Context context) {
        // The prompt appears only when the start.DAY_AD flag contains "ok" and today's unlock file
        // is absent; fileStorageUtils must already exist, which init guarantees.
        if (start.DAY_AD != null && start.DAY_AD.contains("ok") && !fileStorageUtils.isFileExists(start.YMD_FILE)) {
            ShowUtw.show(context, "温馨提示", "观看" + start.AD_CS + "个广告今日即可任意畅读！" + "\n我们深知广告影响体验，添加每日一广告实属无奈。这份微薄的收入，是支持我们持续开发、扩充自建源和推进汉化的唯一来源。您的理解与分享，都是帮助我们走下去的重要力量.", "观看", "取消", new ShowUtw.UtwOnclickB() {
                @Override
                public void clickA() {
                    // Watching starts the ad chain, which repeats until start.AD_CS valid rewards
                    // are counted.
                    loaddayad(activity, context);
                }
                @Override
                public void clickB() {
                    // Declining closes the reader.
                    finish();
                }
            });
        }
    }

    private void loaddayad(Activity activity,Context context) {
        // The toast shows the next attempt number, e.g. "2" after one valid reward.
        Toast.makeText(activity,"正在观看广告...第" + (dayads + 1) + "次",Toast.LENGTH_SHORT).show();

        // The adapter's callbacks drive retries, reward counting and unlocking.
        YLAdSdk.loadRewardAd(activity,"YOUR_REWARD_AD_ID", new YLRewardAdAdapter() {

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                main.log("广告加载失败: code=" + code + ", msg=" + message);
                // Up to three automatic retries 1.5 s apart: failures move the counter 1, 2, 3,
                // and a fourth failure shows the dialog.
                if (adRetryCount < MAX_AD_RETRY) {
                    adRetryCount++;
                    Toast.makeText(activity, "请求失败("+code+")！正在重试("+adRetryCount+"/"+MAX_AD_RETRY+")...", Toast.LENGTH_SHORT).show();
                    // The retry is posted on the shared main handler, which onDestroy clears.
                    handler.postDelayed(() -> loaddayad(activity, context), 1500);
                } else {
                    // Resetting gives the dialog's retry button another three automatic retries.
                    adRetryCount = 0;
                    ShowUtw.show(context, "广告加载失败", "错误码: " + code + "\n错误信息: " + message + "\n请检查网络连接后重试", "重试", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() { loaddayad(activity, context); }
                        @Override
                        public void clickB() { }
                    });
                }
            }

            @Override
            public void onReward(AdInfo adInfo, boolean rewardValid, Map<String, Object> map) {
                super.onReward(adInfo, rewardValid, map);
                // A reward ends a failure streak, so the retry counter starts again from zero.
                adRetryCount = 0;

                // Worked example with start.AD_CS of 2: the first valid reward sets dayads to 1
                // and loads another ad; the second sets 2 and writes the unlock file that
                // Show_Dayad checks.
                if(rewardValid){
                    dayads++;
                    if(dayads >= start.AD_CS){
                        // 标记今日已解锁
                        fileStorageUtils.writeFile(start.YMD_FILE, "ok");
                        Toast.makeText(activity,"今日无广告权益解锁成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        loaddayad(activity, context);
                    }
                } else {
                    // An invalid reward counts nothing; the dialog shows how many are still
                    // needed, and cancelling closes the reader.
                    ShowUtw.show(context, "温馨提示", "再观看 " + (start.AD_CS - dayads) + " 个广告即可免除今日无广告权益哦！", "观看", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            loaddayad(activity, context);
                        }
                        @Override
                        public void clickB() {
                            finish();
                        }
                    });
                }
            }
        });

    }

    /**
     * Static, so other screens can offer the download reward; it relies on the static handler,
     * which exists only after an instance has run init.
     */
    public static void Show_Jl(Activity activity, Context context) {

        YLAdSdk.loadRewardAd(activity,"YOUR_REWARD_AD_ID", new YLRewardAdAdapter(){

            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                main.log("激励广告加载失败: code=" + code + ", msg=" + message);
                Toast.makeText(context,"请求广告失败("+code+")！请重试！",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReward(AdInfo adInfo, boolean rewardValid, Map<String, Object> map) {
                super.onReward(adInfo, rewardValid, map);
                if(rewardValid){
                    // The toast is posted to the main handler, so it shows on the UI thread.
                    handler.post(() -> {
                        Toast.makeText(activity,"观看完成！返回即可获得奖励！",Toast.LENGTH_SHORT).show();
                    });
                    // Each valid reward adds 10 to the download allowance.
                    thisdowns += 10;
                    ShowUtw.show(context, "恭喜您O(∩_∩)O", "广告观看完成！缓存次数+10","收到", new ShowUtw.UtwOnclickA() {
                        @Override
                        public void click() {
                        }
                    });
                } else {
                    // An invalid reward changes no count and only asks for another try.
                    Toast.makeText(context,"请重试！",Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    // 按键事件处理，监听返回和音量键（仅翻页模式）
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 仅当开启音量键翻页且不是条漫模式时，处理音量键事件
        if (main.volumePageEnabled && !main.readMode.equals("vertical")) {
            // Volume keys turn pages only in the two pager modes with the switch on; returning
            // true consumes the key so the volume does not change.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // 根据阅读模式处理音量加键
                if (main.readMode.equals("japanese")) {
                    // imagecount acts as the page limit, e.g. 20 pages stop at item 19.
                    goToNextPage(imagecount);
                } else {
                    goToPrevPage();
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // 根据阅读模式处理音量减键
                if (main.readMode.equals("japanese")) {
                    // In japanese mode volume down goes back a page, mirroring volume up.
                    goToPrevPage();
                } else {
                    goToNextPage(imagecount);
                }
                return true;
            }
        }
        // 监听返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the first open sheet, checked in the order contents, settings, download,
            // and one press closes only one; with none open the default back runs.
            if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN); // 关闭底部弹窗
                return true; // 事件已处理
            }
            if (bottomSheetBehaviorb.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehaviorb.setState(BottomSheetBehavior.STATE_HIDDEN); // 关闭底部弹窗
                return true; // 事件已处理
            }
            if (bottomSheetBehaviorc.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                bottomSheetBehaviorc.setState(BottomSheetBehavior.STATE_HIDDEN); // 关闭底部弹窗
                return true; // 事件已处理
            }
        }
        // Any key not consumed above, including back with every sheet hidden, gets the default
        // handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Clears the reading state and stops every loop and request this screen started.
        super.onDestroy();
        setprogress = 0;
        currentImagePosition = 0;
        if (handler != null) {
            // Removing everything on the shared handler ends the history loop, a pending auto-hide
            // and any queued ad retry.
            handler.removeCallbacksAndMessages(null);
        }
        if (client != null) {
            // Cancels every queued and running call on this client, so late responses do not reach
            // a finished screen.
            client.dispatcher().cancelAll();
        }
        controlshow = false;
        // Covers the case where the loop is still running, and unregisters the receiver; an absent
        // registration is ignored.
        stopUpdatingChapterInfo();
        if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
        }

        // 清理滚动停止检测
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
        // 释放 ChapterManager 资源
        if (chapterManager != null) {
            // A manager exists only if initSeamlessMode found chapters, hence the null check.
            chapterManager.release();
        }
    }


    /**
     * Saves a history record every 500 ms: the comic fields, the visible chapter index as a
     * string, the chapter count and the one-based page, written to "ls/<title>.comic" and also to
     * "book/<title>.comic" when that file exists.
     */
    private void onRefloadLsjl(Context context) {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // The same keys are used by the bookshelf button, so both files have the
                        // same layout.
                        jsonObject.put("title", vwcomic.ComicTitle)
                                .put("pic", vwcomic.ComicPic)
                                .put("uptext", vwcomic.ComicUptext)
                                .put("id", vwcomic.ComicId)
                                .put("this", String.valueOf(currentVisibleChapterIndex))
                                .put("count", String.valueOf(vwcomic.pubchapterlist.size()))
                                .put("imgposition", currentImagePosition);

                        // 写入阅读记录
                        fileStorageUtils.writeFile("ls/" + vwcomic.ComicTitle + ".comic", jsonObject.toString());

                        // 如果在书架中，也更新书架
                        if (fileStorageUtils.isFileExists("book/" + vwcomic.ComicTitle + ".comic")) {
                            // The bookshelf copy is updated only if the comic is already on the
                            // shelf; this loop never creates it.
                            fileStorageUtils.writeFile("book/" + vwcomic.ComicTitle + ".comic", jsonObject.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reposts itself, so the loop runs until onDestroy removes the handler's
                    // callbacks.
                    handler.postDelayed(this, 500);
                }
            });
        }
    }

    /**
     * Wires the control-bar buttons; it needs fileStorageUtils and the views from setfindId.
     */
    private void setclick(Context context) {

        LinearLayout addbook = findViewById(R.id.addbook);

        ImageView syz = findViewById(R.id.syz);
        ImageView xyz = findViewById(R.id.xyz);

        TextView fanzhuan = findViewById(R.id.fanzhuan);

        LinearLayout showml = findViewById(R.id.showml);
        // Expands the contents sheet.
        showml.setOnClickListener(v -> {
            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED); // 展开目录弹窗
            }
        });

        TextView hcfanzhuan = findViewById(R.id.hcfanzhuan);
        // Each press installs a new LinearLayoutManager with reverse layout and stack-from-end
        // both on or both off, sets the label to the new order and opens the download sheet.
        hcfanzhuan.setOnClickListener(v -> {
            if (hcAscendingOrder) {
                // 切换为反序
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(true);
                layoutManager.setStackFromEnd(true);
                if (downlist != null) {
                    downlist.setLayoutManager(layoutManager);
                }
                hcfanzhuan.setText("反转");
                hcAscendingOrder = false;
            } else {
                // 切换为正序
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(false);
                layoutManager.setStackFromEnd(false);
                if (downlist != null) {
                    downlist.setLayoutManager(layoutManager);
                }
                hcfanzhuan.setText("正序");
                hcAscendingOrder = true;
            }

            if (bottomSheetBehaviorc != null) {
                bottomSheetBehaviorc.setState(BottomSheetBehavior.STATE_EXPANDED); // 展开缓存弹窗
            }
        });

        // 设置按钮点击事件，切换排序方式
        fanzhuan.setOnClickListener(v -> {
            // Same toggle as for the download list, applied to the contents list, which then
            // opens.
            if (ascendingOrder) {
                // 切换为反序
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(true);
                layoutManager.setStackFromEnd(true);
                if (chapterlist != null) {
                    chapterlist.setLayoutManager(layoutManager);
                }
                fanzhuan.setText("反转");
                ascendingOrder = false;
            } else {
                // 切换为正序
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setReverseLayout(false);
                layoutManager.setStackFromEnd(false);
                if (chapterlist != null) {
                    chapterlist.setLayoutManager(layoutManager);
                }
                fanzhuan.setText("正序");
                ascendingOrder = true;
            }

            if (bottomSheetBehavior != null) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED); // 展开目录弹窗
            }
        });

        // 上一话点击事件
        syz.setOnClickListener(v -> {
            // jumpToChapter rejects index -1 with a toast, so chapter 0 has no previous chapter.
            jumpToChapter(currentVisibleChapterIndex - 1, 0);
        });

        // 下一话点击事件
        xyz.setOnClickListener(v -> {
            // An index equal to the chapter count is rejected with the no-next-chapter toast.
            jumpToChapter(currentVisibleChapterIndex + 1, 0);
        });

        // 设置属性
        findViewById(R.id.showset).setOnClickListener(v -> {
            if (bottomSheetBehaviorb != null) {
                bottomSheetBehaviorb.setState(BottomSheetBehavior.STATE_EXPANDED); // 展开设置弹窗
            }
        });

        findViewById(R.id.showdown).setOnClickListener(v -> {
            if (bottomSheetBehaviorc != null) {
                bottomSheetBehaviorc.setState(BottomSheetBehavior.STATE_EXPANDED); // 展开缓存弹窗
            }
        });

        // 退出阅读
        findViewById(R.id.end).setOnClickListener(v -> {
            finish();
        });

        // Toggles shelf membership by the existence of "book/<title>.comic": an existing file is
        // deleted, otherwise the record is written; the label shows the action the next tap will
        // take.
        addbook.setOnClickListener(v -> {
            // 创建一个 JSON 对象
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", vwcomic.ComicTitle)
                        .put("pic", vwcomic.ComicPic)
                        .put("uptext", vwcomic.ComicUptext)
                        .put("id", vwcomic.ComicId)
                        .put("this", String.valueOf(currentVisibleChapterIndex))
                        .put("count", String.valueOf(vwcomic.pubchapterlist.size()))
                        .put("imgposition", currentImagePosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // 检查文件是否存在
            if (fileStorageUtils.isFileExists("book/" + vwcomic.ComicTitle + ".comic")) {
                if (fileStorageUtils.deleteFile("book/" + vwcomic.ComicTitle + ".comic")) {
                    Toast.makeText(context, "已移除书架", Toast.LENGTH_SHORT).show();
                    addbooktext.setText("加入书架");
                } else {
                    Toast.makeText(context, "移除书架失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                // A failed write leaves the label unchanged and shows the storage-permission hint.
                if (fileStorageUtils.writeFile("book/" + vwcomic.ComicTitle + ".comic", jsonObject.toString())) {
                    Toast.makeText(context, "加入书架成功！", Toast.LENGTH_SHORT).show();
                    addbooktext.setText("移除书架");
                } else {
                    Toast.makeText(context, "加入书架失败！请检查是否有储存权限！", Toast.LENGTH_SHORT).show();
                }

            }


        });

    }

    /**
     * 跳转到指定章节（无缝模式下，滚动到对应位置）
     * @param chapterIndex 目标章节索引
     * @param imgPosition 章节内的图片位置（从0开始，默认为0表示第一张）
     */
    public void jumpToChapter(int chapterIndex, int imgPosition) {
        // Both bounds are checked before any loading, so an invalid index only shows a toast.
        if (chapterIndex < 0) {
            Toast.makeText(this, "没有上一章了！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (chapterIndex >= vwcomic.pubchapterlist.size()) {
            Toast.makeText(this, "没有下一章了！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The pager modes have no seamless list: the pager is rebuilt for the chapter.
        if (!main.readMode.equals("vertical")) {
            // The pager is rebuilt from page one of the new chapter; imgPosition is not passed on
            // this path.
            chapterposition = chapterIndex;
            currentVisibleChapterIndex = chapterIndex;
            loadInitialPagerChapter();
            return;
        }

        // 显示加载进度条
        if (progress_horizontal != null) {
            progress_horizontal.setVisibility(View.VISIBLE);
        }

        // 加载目标章节
        chapterManager.loadChapter(chapterIndex, new ChapterManager.ChapterLoadCallback() {
            // In vertical mode the whole list is replaced by the target chapter.
            @Override
            public void onChapterLoaded(int index, List<String> imageUrls, String chapterTitle) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }

                    // 构建分镜列表项
                    List<SeamlessImageItem> items = chapterManager.buildChapterImageList(
                            index, imageUrls, chapterTitle);

                    // 设置列表项
                    seamlessAdapter.setItems(items);

                    // setItems drops previously appended chapters, so the list and all indexes
                    // restart at this chapter.
                    chapterposition = index;
                    currentVisibleChapterIndex = index;
                    chapterManager.setCurrentChapter(index);

                    // 预加载下一章
                    if (chapterManager.hasNextChapter()) {
                        // Both neighbours are warmed, because scrolling can extend the list in
                        // either direction from here.
                        chapterManager.preloadNextChapter(null);
                    }
                    // 预加载上一章
                    if (chapterManager.hasPreviousChapter()) {
                        chapterManager.preloadPreviousChapter(null);
                    }

                    // 滚动到指定位置，不超过图片数量
                    int targetPosition = imgPosition + 1;
                    // Worked example: imgPosition 0 gives row 1, the first image after the header;
                    // imgPosition 25 in a 20-image chapter gives 26, clamped to 19.
                    if(targetPosition >= imageUrls.size()){
                        targetPosition = imageUrls.size()-1;
                    }
                    // Scrolls the seamless list to the clamped row.
                    imagelist.scrollToPosition(targetPosition);
                    // Row n of the chapter is its page n; no scroll event reports it when the
                    // visible rows stay the same.
                    currentImagePosition = targetPosition;
                    // Set directly because no scroll callback will report it until the list moves.
                    imagecount = imageUrls.size();

                    // 更新目录高亮
                    if (chapterlist != null) {
                        // The contents list scrolls to the chapter and rebinds every row, so rows
                        // that depend on the current chapter are redrawn.
                        chapterlist.scrollToPosition(index);
                        if (chapterlist.getAdapter() != null) {
                            chapterlist.getAdapter().notifyDataSetChanged();
                        }
                    }

                    // 更新界面信息
                    updateChapterInfo();
                });
            }

            @Override
            public void onChapterLoadFailed(int index, String error) {
                runOnUiThread(() -> {
                    // 隐藏加载进度条
                    if (progress_horizontal != null) {
                        progress_horizontal.setVisibility(View.GONE);
                    }
                    // Failure keeps the current list and only reports the error.
                    Toast.makeText(vwchapter.this, "加载章节失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Must run before init and setclick, which use the fields assigned here.
     */
    private void setfindId() {
        downlist = findViewById(R.id.downlist);
        addbooktext = findViewById(R.id.addbooktext);

        // 新的分镜漫画模式控件
        readModeGroup = findViewById(R.id.readModeGroup);
        modeVertical = findViewById(R.id.modeVertical);
        modeNormal = findViewById(R.id.modeNormal);
        modeJapanese = findViewById(R.id.modeJapanese);
        // The pager is looked up early so its page callback is registered once, whichever
        // chapter's adapter is set later.
        viewPager2 = findViewById(R.id.viewPager2);
        // 设置页面变化监听: registered once, it reports the page shown, whichever chapter's adapter is set
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pagePosition) {
                currentImagePosition = pagePosition + 1; // 页码从1开始
                // The count comes from the adapter shown now, so it is correct after a chapter
                // jump replaces the adapter.
                imagecount = pagerAdapter.getItemCount();
                if (seekbar != null) {
                    // The seek bar follows the page, e.g. item 4 sets progress 5.
                    seekbar.setProgress(currentImagePosition);
                }
                updateChapterInfo();
            }
        });
        pagerContainer = findViewById(R.id.pagerContainer);
        volumePageSwitch = findViewById(R.id.volumePageSwitch);

        // 控制栏相关控件
        control_header = findViewById(R.id.control_header);
        control_footer = findViewById(R.id.control_footer);
        if (control_header != null) {
            // Whatever view contains control_header becomes the container that is shown and
            // hidden.
            controlContainer = (ViewGroup) control_header.getParent();
        }
        seekbartext = findViewById(R.id.seekbartext);
        seekbar = findViewById(R.id.seekbar);
        progress_horizontal = findViewById(R.id.progress_horizontal);
        chapterlist = findViewById(R.id.chapterlist);
        imagelist = findViewById(R.id.imagelist);

        // UI 组件
        chapterNameText = findViewById(R.id.chapter_name_text);
        chapterProgressText = findViewById(R.id.chapter_progress_text);
        timeBatteryText = findViewById(R.id.time_battery_text);
        chapterInfoContainer = findViewById(R.id.chapter_info_container);
        seekbarlayout = findViewById(R.id.seekbarlayout);
    }


    /**
     * Creates shared helpers and fills the lists; onCreate calls it after setfindId and before
     * setclick.
     */
    private void init(Context context) {
        // 初始化FileStorageUtils
        fileStorageUtils = new FileStorageUtils(context);
        TextView bt = findViewById(R.id.bt);
        bt.setText(vwcomic.ComicTitle);
        // The indicator colour is parsed from the main.progress_color string.
        progress_horizontal.setIndicatorColor(Color.parseColor(main.progress_color));
        // Missing extra means chapter 0; initSeamlessMode later makes this the current chapter.
        chapterposition = getIntent().getIntExtra("chapter_position", 0);
        main.log("position" + chapterposition);
        // The main-looper handler is recreated on every onCreate, replacing the previous one.
        handler = new Handler(Looper.getMainLooper());
        // 初始化OkHttpClient
        client = new OkHttpClient();
        // 初始化Handler
        updateHandler = new Handler(Looper.getMainLooper());

        // The contents list uses the chapter adapter held by vwcomic, when both exist.
        if (chapterlist != null && vwcomic.chapteradapterb != null) {
            // 设置适配器
            chapterlist.setAdapter(vwcomic.chapteradapterb);
            chapterlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        }

        // 设置缓存列表
        if (downlist != null && vwcomic.pubchapterlist != null) {
            // The download list gets its own downchapteradapter built from list_chapter.copyOf
            // over the chapter list.
            downchapteradapter chapterAdapter = new downchapteradapter(context, list_chapter.copyOf(vwcomic.pubchapterlist));
            downlist.setAdapter(chapterAdapter);
            downlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        }

        // 设置 SeekBar 监听
        setupSeekBarListener();
        // 设置阅读模式监听
        setupReadModeListener();
        // 设置音量键翻页开关监听
        setupVolumePageSwitch();
        // 设置当前阅读模式
        updateReadModeSelection();
        // 设置加入书架文本
        if (fileStorageUtils.isFileExists("book/" + vwcomic.ComicTitle + ".comic")) {
            // A file already on the shelf makes the button offer removal.
            addbooktext.setText("移除书架");
        }
        // 首次更新章节信息UI
        updateChapterInfo();
    }

    /**
     * 设置阅读模式监听器
     */
    private void setupReadModeListener() {
        // The mode buttons set main.readMode; because this listener is registered before
        // updateReadModeSelection, checking the saved mode's button runs it, and a known mode
        // leaves the string unchanged, so nothing is rebuilt.
        readModeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            String previousMode = main.readMode;

            if (checkedId == R.id.modeVertical) {
                main.readMode = "vertical";
            } else if (checkedId == R.id.modeNormal) {
                main.readMode = "normal";
            } else if (checkedId == R.id.modeJapanese) {
                main.readMode = "japanese";
            }

            // 只有模式改变时才重新初始化: from the chapter on screen, with the old manager released
            if (!previousMode.equals(main.readMode)) {
                // The rebuild starts from the chapter on screen, with the old manager released
                // before initSeamlessMode creates a new one.
                chapterposition = currentVisibleChapterIndex;
                if (chapterManager != null) chapterManager.release();
                initSeamlessMode();
            }
        });
    }

    /**
     * 设置音量键翻页开关监听
     */
    private void setupVolumePageSwitch() {
        // 初始化开关状态
        volumePageSwitch.setChecked(main.volumePageEnabled);
        // 监听开关变化
        volumePageSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The change takes effect on the next key press, since onKeyDown reads
            // main.volumePageEnabled each time.
            main.volumePageEnabled = isChecked;
        });
    }

    /**
     * 更新阅读模式选择
     */
    private void updateReadModeSelection() {
        // Checks the button matching the saved mode, which also runs the mode listener.
        switch (main.readMode) {
            case "vertical":
                modeVertical.setChecked(true);
                break;
            case "normal":
                modeNormal.setChecked(true);
                break;
            case "japanese":
                modeJapanese.setChecked(true);
                break;
            // An unrecognised mode string falls back to vertical.
            default:
                modeVertical.setChecked(true);
                main.readMode = "vertical";
                break;
        }
    }

    // 分镜漫画模式：点击图片后切换控制栏显示
    public void onImageClick() {
        // 忽略滚动过程中的点击
        if (isScrolling) {
            // A tap during scrolling or within SCROLL_STOP_DELAY after it is treated as part of
            // the scroll.
            return;
        }
        toggleControlBars();
    }

    /**
     * 切换控制栏显示/隐藏
     */
    public void toggleControlBars() {
        // Until setfindId has found all four views, the toggle does nothing.
        if (controlContainer == null || control_header == null || control_footer == null || chapterInfoContainer == null) {
            return;
        }

        // 取消之前的自动隐藏任务
        handler.removeCallbacks(autoHideRunnable);

        // Controls and the chapter header swap visibility, so exactly one of them is shown after
        // each toggle.
        if (controlContainer.getVisibility() == View.VISIBLE) {
            // 隐藏控制栏
            controlContainer.setVisibility(View.GONE);
            // 同时显示章节信息
            chapterInfoContainer.setVisibility(View.VISIBLE);
            controlshow = false;
        } else {
            // 显示控制栏
            controlContainer.setVisibility(View.VISIBLE);
            // 同时隐藏章节信息
            chapterInfoContainer.setVisibility(View.GONE);
            // The removeCallbacks above means each show restarts the 3 s auto-hide timer.
            controlshow = true;

            // 3秒后自动隐藏
            handler.postDelayed(autoHideRunnable, 3000);
        }
    }

    /**
     * 自动隐藏控制栏的Runnable
     */
    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only if the bars are still shown, so a manual hide before the 3 s pass is not
            // undone.
            if (controlshow && controlContainer != null) {
                controlContainer.setVisibility(View.GONE);
                // 同时显示章节信息
                chapterInfoContainer.setVisibility(View.VISIBLE);
                controlshow = false;
            }
        }
    };

    /**
     * Static finish helper; the finish is posted to the main handler and does nothing if no
     * instance has created the handler yet.
     */
    public static void end(Context context) {
        if (handler != null) {
            handler.post(() -> {
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            });
        }
    }

    /**
     * Only a vwchapter context reacts, by jumping to the chapter and image; the reverse argument
     * is not used.
     */
    public static void loadComicImage(Context context, int index, boolean reverse, int imgPosition) {
        if (context instanceof vwchapter) {
            ((vwchapter) context).jumpToChapter(index, imgPosition);
        }
    }

    private void addImageScrollListener() {
    }

}
