/*
 * Startup screen that fetches the app configuration and hands control to the main screen. The
 * config is app.json, fetched from the same server directory as API; it fills public static fields
 * with ad switches, notice text and announcement settings that other screens read, for example
 * search reads SHOW_HF and AD_HF. If the server reports a newer version than Appver, an update
 * dialog is shown instead of continuing. Otherwise a splash ad is shown, or a one-second delay
 * passes, before main starts. Network or parse failures show a retry/exit dialog whose retry runs
 * init again.
 */
package com.melsatra.comiccms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.BrowserUtils;
import com.melsatra.comiccms.Uitl.ShowUtw;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLAdLoadAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class start extends AppCompatActivity {
    //全局参数
    private Handler handler;
    private OkHttpClient client;
    /**
     * Placement identifiers passed to the ad SDK's load calls; AD_KP is used for the splash here
     * and AD_HF for the banner in search.
     */
    public static final String AD_JL="1371";
    public static final String AD_HF="1372";
    public static final String AD_CP="1373";
    public static final String AD_XXL="1374";
    public static final String AD_KP="1370";
    public static String GG_TEXT;
    public static String GG_BT;


    // ==================== 公告配置 ====================
    public static String ANNOUNCEMENT_TITLE;       // 公告标题
    public static String ANNOUNCEMENT_HIGHLIGHT;   // 重点提醒
    public static String ANNOUNCEMENT_SECTIONS;    // 章节列表（JSON格式）
    public static String ANNOUNCEMENT_SWITCH;      // 公告开关

    /**
     * Taken from the "adcs" key of the ad object, defaulting to 0 when it is missing.
     */
    public static int AD_CS;

    /**
     * Base API endpoint; the startup config is fetched by swapping its file name for app.json.
     */
    public static final String API="http://app.comichost.example/api.php";
    public static final String CJ_URL="http://fb.comichost.example/";
    /**
     * The update dialog appears only when the server's ver is strictly greater: 111 triggers it,
     * while 110 continues to the splash.
     */
    private int Appver=110;

    private ViewGroup ad_kp;

    /**
     * Raw switch strings from the config's ad object. Callers treat a value containing "ok" as
     * enabled; each field is null until the config has been parsed.
     */
    public static String SHOW_JL;
    public static String SHOW_CP;
    public static String SHOW_HF;
    public static String SHOW_KP;
    public static String SHOW_XXL;
    public static final int LIST_MOD=3;

    /**
     * Path under dayad named by the current day in yyyyMMdd form, with a .txt extension.
     */
    public static String YMD_FILE;
    public static String SHOW_GG;
    public static String DAY_AD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window=getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.start);

        handler=new Handler(Looper.getMainLooper());
        client=new OkHttpClient();
        ad_kp=findViewById(R.id.ad_kp);

        // init only posts work to the main looper, so YMD_FILE below is assigned before the
        // request is even built.
        init(this,this);

        SimpleDateFormat dayFormat=new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        YMD_FILE="dayad/"+dayFormat.format(new Date())+".txt";
    }

    private void init(Activity activity,Context context){

        handler.post(new Runnable() {
            @Override
            public void run() {

                Request request=new Request.Builder()
                        .get()
                        .url(API.replace("api.php","app.json"))
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // On a network failure, "retry" calls init again and "exit" closes this
                        // screen.
                        runOnUiThread(()->ShowUtw.show(context,"启动失败","1.服务器可能响应失败\n2.网络可能未连接！\n3.官网comichost.example",
                                "重试","退出", new ShowUtw.UtwOnclickB() {
                                    @Override
                                    public void clickA() {
                                        init(activity,context);
                                    }

                                    @Override
                                    public void clickB() {
                                        finish();
                                    }
                                }));
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {

                            String string=response.body().string().trim();
                            JSONObject data=new JSONObject(string);

                            // A missing appinfo or ad key makes optString return an empty string,
                            // and parsing that throws a JSONException, which leads to the
                            // parse-failure dialog.
                            JSONObject appinfo=new JSONObject(data.optString("appinfo"));
                            JSONObject ad=new JSONObject(data.optString("ad"));

                            //解析广告信息
                            SHOW_CP=ad.optString("cp");
                            SHOW_XXL=ad.optString("xxl");
                            SHOW_JL=ad.optString("jl");
                            SHOW_HF=ad.optString("hf");
                            SHOW_KP=ad.optString("kp");
                            DAY_AD=ad.optString("dayad");

                            SHOW_GG=data.optString("ggswitch");
                            GG_TEXT=data.optString("gg");
                            GG_BT=data.optString("ggbt");
                            AD_CS=ad.optInt("adcs",0);
                            
                            // ==================== 获取公告配置 ====================
                            JSONObject announcement=data.optJSONObject("announcement");
                            if (announcement!=null){
                                ANNOUNCEMENT_SWITCH=announcement.optString("switch","no");
                                ANNOUNCEMENT_TITLE=announcement.optString("title","");
                                ANNOUNCEMENT_HIGHLIGHT=announcement.optString("highlight","");
                                // Sections are kept as JSON text, defaulting to an empty array
                                // "[]".
                                ANNOUNCEMENT_SECTIONS=announcement.optJSONArray("sections")!=null
                                    ?announcement.optJSONArray("sections").toString():"[]";
                            }else {
                                //未配置公告时，使用默认关闭状态
                                ANNOUNCEMENT_SWITCH="no";
                                ANNOUNCEMENT_TITLE="";
                                ANNOUNCEMENT_HIGHLIGHT="";
                                ANNOUNCEMENT_SECTIONS="[]";
                            }

                            //检查版本更新
                            if (appinfo.optInt("ver")>Appver){
                                runOnUiThread(()->ShowUtw.showUpdate(context,
                                        String.valueOf(appinfo.optInt("ver")),
                                        appinfo.optString("text"), 
                                        appinfo.optString("link"),
                                        new ShowUtw.UtwOnclickA() {
                                    @Override
                                    public void click() {
                                        BrowserUtils.openBrowser(context,appinfo.optString("link"));
                                        finish();
                                    }
                                }));
                            }else {
                                //展示开屏广告
                                ShowKp(activity,context,SHOW_KP);
                            }
                        } catch (JSONException e) {
                            runOnUiThread(()->ShowUtw.show(context, "启动失败",
                                    "App数据解析失败！\n"+e.getMessage(),
                                    "重试", "退出", new ShowUtw.UtwOnclickB() {
                                        @Override
                                        public void clickA() {
                                            init(activity,context);
                                        }

                                        @Override
                                        public void clickB() {
                                            finish();
                                        }
                                    }));
                        }
                    }
                });
            }
        });
    }

    /**
     * Finishing here takes the startup screen off the back stack, so Back from main does not
     * return to it.
     */
    private void startMain(Context context){
        context.startActivity(new Intent(context,main.class));
        finish();
    }

    private void ShowKp(Activity activity,Context context,String kp){
        // SHOW_KP comes from optString, which gives an empty string rather than null for a missing
        // key, so it is never null here.
        if (kp.contains("ok")){

            // An ad error, closing the ad and clicking it each lead on to the main screen.
            YLAdSdk.loadSplashAd(activity,ad_kp,AD_KP,new YLAdLoadAdapter(){

                @Override
                public void onError(int code, String msg) {
                    super.onError(code, msg);
                    startMain(context);
                }

                @Override
                public void onAdClose(AdInfo adInfo) {
                    super.onAdClose(adInfo);
                    startMain(context);
                }

                @Override
                public void onAdClick(AdInfo adInfo) {
                    super.onAdClick(adInfo);
                    startMain(context);
                }
            });
        }
        else {
            // With the splash ad disabled, the main screen opens after a fixed 1000 ms delay.
            handler.postDelayed(()->startMain(context),1000);
            
        }
    }

    /**
     * Debug logging under the tag "startlog".
     */
    private void log(String text){Log.d("startlog",text);}

}
