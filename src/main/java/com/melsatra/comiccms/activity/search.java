/*
 * Runs a keyword search against the server and keeps a short history of recent searches. The
 * search button, the Enter key, the keyboard's search action and a tapped history chip all set the
 * sou flag before calling performSearch or performSearchWithKeyword, so overlapping requests are
 * not started. History lives in SharedPreferences as a JSON array, oldest first, and is read
 * through getHistorySet. Every change rewrites that array and redraws the chips through
 * loadSearchHistory. Results fill a three-column grid, or the empty-result layout when nothing
 * comes back.
 */
package com.melsatra.comiccms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.KeyboardUtils;
import com.melsatra.comiccms.adapter.comicadapter;
import com.melsatra.comiccms.list.list_comic;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search extends AppCompatActivity {
    private LinearLayout rootlayout;
    private RecyclerView soulist;
    private Handler handler;
    private OkHttpClient client;
    private EditText edittext;
    private ImageView searchBtn;
    /**
     * Busy flag. It is set before a search starts and cleared by the failure, parse-error, success
     * and no-result handlers; while it is true, further search triggers are ignored.
     */
    private boolean sou;
    //搜索历史相关
    private LinearLayout historyContainer;
    private ChipGroup historyChipGroup;
    private ImageView clearHistoryIcon;
    private SharedPreferences historyPrefs;
    private static final String HISTORY_PREFS_NAME = "search_history";
    /**
     * Older storage kept as an unordered string set; it is read only as a fallback while
     * keyword_list has never been written.
     */
    private static final String HISTORY_KEY = "keywords";
    //按搜索先后保存的历史（JSON数组，旧的在前）；没有它时读入旧版的无序集合
    private static final String HISTORY_LIST_KEY = "keyword_list";
    /**
     * When an eleventh distinct keyword is added, the oldest entry is dropped.
     */
    private static final int MAX_HISTORY_SIZE = 10;
    //空结果显示
    private LinearLayout noResultLayout;

    private int spage=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //允许布局延伸到屏幕边界之外
        Window window=getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.search);
        rootlayout = findViewById(R.id.rootlayout);
        soulist =findViewById(R.id.soulist);
        // Bound to the main looper, so posted runnables run on the UI thread; the network call
        // itself is handed to OkHttp with enqueue.
        handler=new Handler(Looper.getMainLooper());
        client=new OkHttpClient();
        edittext=findViewById(R.id.edittext);
        searchBtn=findViewById(R.id.search_btn);
        noResultLayout=findViewById(R.id.no_result_layout);

        //初始化搜索历史
        initSearchHistory();
        // Must come after initSearchHistory, which sets historyContainer, historyChipGroup and
        // historyPrefs used here.
        loadSearchHistory();

        //结束按钮
        findViewById(R.id.end).setOnClickListener(v->finish());

        //搜索按钮点击
        searchBtn.setOnClickListener(v->{
            if (!sou) {
                sou=true;
                performSearch(search.this);

            }
        });

        //输入框回车事件
        edittext.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // KEYCODE_ENTER 代表回车键
                if (keyCode==KeyEvent.KEYCODE_ENTER) {
                    if (!sou) {
                        sou=true;
                        performSearch(search.this);

                    }
                }
                return false;
            }
        });

        //软键盘搜索按钮
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action, so the keyboard does not apply its
                // default handling as well.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
                    if (!sou) {
                        sou=true;
                        performSearch(search.this);

                    }
                    return true;
                }
                return false;
            }
        });
        // Loads the banner only if the startup config enabled it.
        Show_Hf(this);
    }

    //初始化搜索历史功能
    private void initSearchHistory() {
        historyContainer = findViewById(R.id.history_container);
        historyChipGroup = findViewById(R.id.history_chip_group);
        clearHistoryIcon = findViewById(R.id.clear_history);
        
        //初始化SharedPreferences
        historyPrefs = getSharedPreferences(HISTORY_PREFS_NAME, Context.MODE_PRIVATE);
        
        //清除历史按钮点击事件
        clearHistoryIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchHistory();
            }
        });
    }
    
    //加载搜索历史
    private void loadSearchHistory() {
        // Entries come back oldest first, matching the order in which they were saved.
        Set<String> historySet = getHistorySet();
        List<String> historyList = new ArrayList<>(historySet);
        
        //如果历史记录为空，隐藏整个历史容器
        if (historyList.isEmpty()) {
            historyContainer.setVisibility(View.GONE);
            return;
        }
        
        //显示历史容器
        historyContainer.setVisibility(View.VISIBLE);
        historyChipGroup.removeAllViews();
        
        //添加历史记录
        for (int i = historyList.size() - 1; i >= 0; i--) {
            final String keyword = historyList.get(i);
            if (!TextUtils.isEmpty(keyword)) {
                addHistoryChip(keyword);
            }
        }
    }
    
    //添加单个历史记录标签
    private void addHistoryChip(final String keyword) {
        Chip chip = new Chip(this);
        chip.setText(keyword);
        
        //设置标签样式 - 极简灰度风
        chip.setChipBackgroundColor(ColorStateList.valueOf(Color.parseColor("#f5f5f5")));
        chip.setTextColor(Color.parseColor("#9e9e9e"));
        chip.setChipStrokeColor(ColorStateList.valueOf(Color.parseColor("#e0e0e0")));
        chip.setChipStrokeWidth(1f);
        chip.setRippleColorResource(android.R.color.holo_blue_light);
        
        //显示关闭按钮
        chip.setCloseIconVisible(true);
        chip.setCloseIconTint(ColorStateList.valueOf(Color.parseColor("#9e9e9e")));
        
        //点击标签填入搜索框并执行搜索
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edittext.setText(keyword);
                // Puts the cursor after the filled-in text.
                edittext.setSelection(keyword.length());
                //隐藏历史容器
                historyContainer.setVisibility(View.GONE);
                //隐藏键盘
                KeyboardUtils.hideSoftKeyboard(search.this);
                //隐藏空结果布局，显示搜索结果
                noResultLayout.setVisibility(View.GONE);
                soulist.setVisibility(View.VISIBLE);
                // Goes straight to performSearchWithKeyword, which does not touch the history, so
                // a tapped chip keeps its place in the list.
                if (!sou) {
                    sou=true;
                    performSearchWithKeyword(search.this, keyword);
                }
            }
        });
        
        //删除标签
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSearchHistory(keyword);
            }
        });
        
        historyChipGroup.addView(chip);
    }
    
    //添加搜索历史（去重）
    private void addSearchHistory(String keyword) {
        // Ignores keywords that are only whitespace; otherwise the keyword is stored exactly as
        // passed, without trimming.
        if (TextUtils.isEmpty(keyword.trim())) {
            return;
        }
        
        Set<String> historySet = getHistorySet();
        // A LinkedHashSet keeps insertion order, which is what makes the first element the oldest.
        Set<String> newHistorySet = new LinkedHashSet<>(historySet);
        
        //先删除已存在的相同关键词（不区分大小写）
        String lowerKeyword = keyword.toLowerCase();
        // Iterates over a copy so removing from newHistorySet does not disturb the loop. The match
        // ignores case: searching "Abc" after "abc" leaves only "Abc", now at the newest end.
        for (String existing : new HashSet<>(newHistorySet)) {
            if (existing.toLowerCase().equals(lowerKeyword)) {
                newHistorySet.remove(existing);
            }
        }
        
        // Added last, so it counts as the most recent entry.
        newHistorySet.add(keyword);
        
        //限制历史记录数量：删除最早的一条
        if (newHistorySet.size() > MAX_HISTORY_SIZE) {
            List<String> list = new ArrayList<>(newHistorySet);
            newHistorySet.remove(list.get(0));
        }
        
        //保存
        SharedPreferences.Editor editor = historyPrefs.edit();
        // Writes the ordered list key on every save; once it exists, getHistorySet no longer falls
        // back to the legacy set.
        editor.putString(HISTORY_LIST_KEY, new JSONArray(newHistorySet).toString());
        editor.apply();
        
        //刷新显示
        loadSearchHistory();
    }
    
    //删除单个历史记录
    private void removeSearchHistory(String keyword) {
        Set<String> historySet = getHistorySet();
        Set<String> newHistorySet = new LinkedHashSet<>(historySet);
        
        String lowerKeyword = keyword.toLowerCase();
        for (String existing : new HashSet<>(newHistorySet)) {
            if (existing.toLowerCase().equals(lowerKeyword)) {
                newHistorySet.remove(existing);
                // Stops at the first case-insensitive match.
                break;
            }
        }
        
        //保存
        SharedPreferences.Editor editor = historyPrefs.edit();
        editor.putString(HISTORY_LIST_KEY, new JSONArray(newHistorySet).toString());
        editor.apply();
        
        //刷新显示
        loadSearchHistory();
    }
    
    //读取搜索历史，按搜索先后排列
    private Set<String> getHistorySet() {
        Set<String> history = new LinkedHashSet<>();
        try {
            // If keyword_list is absent, the default is the legacy string set converted to JSON
            // text, so old history still loads, in that set's iteration order. On a JSONException,
            // whatever was read before the error is returned.
            JSONArray list = new JSONArray(historyPrefs.getString(HISTORY_LIST_KEY,
                    new JSONArray(historyPrefs.getStringSet(HISTORY_KEY, new HashSet<>())).toString()));
            for (int i = 0; i < list.length(); i++) {
                history.add(list.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return history;
    }
    
    //清空搜索历史
    private void clearSearchHistory() {
        SharedPreferences.Editor editor = historyPrefs.edit();
        // Stores an empty array rather than removing the key; removing it would make getHistorySet
        // fall back to the legacy set again.
        editor.putString(HISTORY_LIST_KEY, new JSONArray().toString());
        editor.apply();
        
        //隐藏历史容器
        historyContainer.setVisibility(View.GONE);
        
        Toast.makeText(this, "搜索历史已清空", Toast.LENGTH_SHORT).show();
    }

    private void Show_Hf(Activity activity){
        //展示横幅
        if (start.SHOW_HF!=null&&start.SHOW_HF.contains("ok")){
            ViewGroup hf=findViewById(R.id.ad_hf);
            YLAdSdk.loadBannerAd(activity, hf,start.AD_HF,new YLAdLoadAdapter());
        }
    }

    //执行搜索
    private void performSearch(Context context) {
        String keyword = String.valueOf(edittext.getText());
        if (!keyword.isEmpty()) {
            //保存搜索历史
            addSearchHistory(keyword);
            
            //隐藏历史容器
            historyContainer.setVisibility(View.GONE);
            
            //隐藏键盘
            KeyboardUtils.hideSoftKeyboard(context);
            
            //执行搜索
            performSearchWithKeyword(context, keyword);
        } else {
            // No request is started, so the busy flag is released immediately.
            sou = false;
            Toast.makeText(context, "搜索关键词不可为空！", Toast.LENGTH_SHORT).show();
        }
    }
    
    //通过关键词执行搜索
    private void performSearchWithKeyword(Context context, String keyword) {
        if (!keyword.isEmpty()) {
            KeyboardUtils.hideSoftKeyboard(context);
            // Defers building the request to the next main-loop turn; enqueue then runs the call
            // on OkHttp's own threads.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Request request=new Request.Builder()
                            .get()
                            .url(start.API+"?action=searchComic&keyword="+Uri.encode(keyword))
                            .build();
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // OkHttp callbacks run off the main thread, so the toast and the flag
                            // reset are moved onto the UI thread.
                            runOnUiThread(()->{
                                Toast.makeText(context,"服务器未响应或网络未连接！",Toast.LENGTH_SHORT).show();
                                sou=false;
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            try {
                                // The body is trimmed before parsing. "data" is read as text and
                                // parsed again, because optString returns a nested object's JSON
                                // text.
                                JSONObject json=new JSONObject(response.body().string().trim());

                                String msg=json.optString("msg");
                                // Success is recognised only when msg contains 成功; any other
                                // message is handled by the no-result branch.
                                if (msg.contains("成功")){
                                    JSONObject data=new JSONObject(json.optString("data"));
                                    JSONArray list=data.optJSONArray("list");

                                    List<list_comic> listComic=new ArrayList<>();

                                    for (int i =0; i < list.length(); i++) {
                                        // Each list element is read as text and parsed into its
                                        // own object.
                                        JSONObject comic=new JSONObject(list.optString(i));

                                        list_comic comic1=new list_comic(comic.optString("name"),
                                                comic.optString("serialize"),
                                                comic.optString("pic"),
                                                comic.optString("id"),
                                                comic.optString("content"));
                                        listComic.add(comic1);
                                    }

                                    runOnUiThread(()->{
                                        //检查搜索结果是否为空
                                        if (listComic.isEmpty()) {
                                            //隐藏RecyclerView，显示空结果布局
                                            soulist.setVisibility(View.GONE);
                                            noResultLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            //隐藏空结果布局，显示RecyclerView
                                            noResultLayout.setVisibility(View.GONE);
                                            soulist.setVisibility(View.VISIBLE);
                                            comicadapter adapter=new comicadapter(listComic,context);
                                            soulist.setAdapter(adapter);
                                            // Shows the results as a three-column grid.
                                            soulist.setLayoutManager(new GridLayoutManager(context,3));
                                        }
                                        sou=false;
                                    });
                                }else {
                                    runOnUiThread(()->{
                                        //搜索失败或无结果，隐藏RecyclerView，显示空结果布局
                                        soulist.setVisibility(View.GONE);
                                        noResultLayout.setVisibility(View.VISIBLE);
                                        sou=false;
                                    });
                                }

                            } catch (JSONException e) {
                                // Malformed JSON shows a parse-failure toast and releases the busy
                                // flag.
                                runOnUiThread(()->{
                                    Toast.makeText(context,"搜索结果解析失败",Toast.LENGTH_SHORT).show();
                                    sou=false;
                                });
                            }
                        }
                    });
                }
            });
        } else {
            sou = false;
            Toast.makeText(context, "搜索关键词不可为空！", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        //onResume时只在搜索框为空时显示历史，避免搜索后回来时弹出历史
        if (edittext.getText().toString().isEmpty()) {
            loadSearchHistory();
            //隐藏搜索结果和空结果提示
            soulist.setVisibility(View.GONE);
            noResultLayout.setVisibility(View.GONE);
        } else {
            //搜索框有内容时，隐藏历史容器
            historyContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler!=null){
            // Removes any pending posted search runnable so it does not run after the activity is
            // gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
