/*
 * Shows modal dialogs built from the app's layouts and the shared "dialog" background drawable.
 * The two show overloads build Material alert dialogs with one or two buttons and remember the
 * last one shown, so Close can dismiss it. showAnnouncement fills a custom layout from a JSON list
 * of subtitle/text sections, falling back step by step to plain text when the JSON does not fit.
 * showAnnouncementSimple and showUpdate build the same kind of custom dialog from plain strings.
 * None of the dialogs can be dismissed by back or outside touch, so their buttons or Close are the
 * way out.
 */
package com.melsatra.comiccms.Uitl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melsatra.comiccms.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ShowUtw {

    /**
     * Replaced by every show call; it holds the builder of the most recent alert dialog.
     */
    public static MaterialAlertDialogBuilder materialAlertDialogBuilder;

    // 最近一次通过 show 显示的对话框，供 Close 关闭
    private static AlertDialog alertDialog;

    /**
     * Everything is static; instances are not meant to be created.
     */
    private ShowUtw() {
    }

    /**
     * @param context
     * @param title
     * @param message
     * @param b1
     * @param utw     Interface(只有一个确定按钮)    点击监听:utw
     *                继承方式:UtwOnclickA{
     *                      @Override
     *                      public void click(){
     *                      }
     *                }
     */
    public static void show(Context context, String
            title, String message, String b1,
                            UtwOnclickA utw) {
        // With a listener, the button runs click() and then cancels the dialog; without one it
        // just dismisses it. Either way the dialog closes.
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder
                (context)
                .setTitle(title)
                .setBackground(context.getDrawable(R.drawable.dialog))
                .setPositiveButton(b1, (dialogInterface, i) -> {
                    if (utw != null) {
                        utw.click();
                        dialogInterface.cancel();
                    } else {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .setMessage(message);
        // show() builds and displays the dialog. Storing the result lets Close reach it, but a
        // later show call overwrites the reference, so only the newest dialog can be closed that
        // way.
        alertDialog = materialAlertDialogBuilder.show();
    }

    /**
     * 显示带确定和取消两个按钮的对话框
     * @param utw 点击监听，clickA 对应 b1，clickB 对应 b2
     */
    public static void show(Context context, String
            title, String message, String b1
            , String b2, UtwOnclickB utw) {
        // Two-button variant. Each button closes the dialog after calling clickA or clickB,
        // following the same listener-or-dismiss rule as above.
        materialAlertDialogBuilder = new MaterialAlertDialogBuilder
                (context)
                .setTitle(title)
                .setBackground(context.getDrawable(R.drawable.dialog))
                .setPositiveButton(b1, (dialogInterface, i) -> {
                    if (utw != null) {
                        utw.clickA();
                        dialogInterface.cancel();
                    } else {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(b2, (dialogInterface, i) -> {
                    if (utw != null) {
                        utw.clickB();
                        dialogInterface.cancel();
                    } else {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false)
                .setMessage(message);
        alertDialog = materialAlertDialogBuilder.show();
    }

    /**
     * 显示带标题的警告框
     * @param context
     * @param title 警告框标题
     * @param contentJson 内容JSON数组字符串，格式：[{"subtitle":"副标题","text":"内容段落"}]
     * @param highlightText 高亮显示的内容
     * @param utw 点击监听
     */
    public static void showAnnouncement(Context context, String title, 
                                       String contentJson, String highlightText, 
                                       UtwOnclickA utw) {
        // A plain Dialog that is not stored in alertDialog, so Close cannot dismiss it; its button
        // is the way out.
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.setContentView(R.layout.dialog_announcement);
        dialog.getWindow().setBackgroundDrawable(
            context.getDrawable(R.drawable.dialog));
        dialog.setCancelable(false);

        // 设置整体宽度和高度（宽度80%，高度66%）
        Window window = dialog.getWindow();
        if (window != null) {
            // Sized from the screen. For example, on a 1080×2400 screen the window becomes
            // 864×1584 pixels.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            
            layoutParams.width = (int) (screenWidth * 0.8); // 宽度80%
            layoutParams.height = (int) (screenHeight * 0.66); // 高度66%
            window.setAttributes(layoutParams);
        }

        TextView titleView =
                dialog.findViewById(R.id.announcement_title);
        android.widget.LinearLayout contentContainer = 
                dialog.findViewById(R.id.announcement_content_container);
        android.widget.LinearLayout highlightContainer =
                dialog.findViewById(R.id.announcement_highlight_container);
        TextView highlightTextView =
                dialog.findViewById(R.id.announcement_highlight_text);
        com.google.android.material.button.MaterialButton button =
                dialog.findViewById(R.id.announcement_button);

        // 设置按钮宽度为对话框宽度的90%
        android.view.ViewGroup.LayoutParams buttonParams = 
                button.getLayoutParams();
        int screenWidth = context.getResources()
                .getDisplayMetrics().widthPixels;
        // The same 80% width times 90%, so a 1080-pixel screen gives a 777-pixel button (777.6
        // truncated).
        int buttonWidth = (int) (screenWidth * 0.8 * 0.9); // 对话框宽度的90%
        buttonParams.width = buttonWidth;
        button.setLayoutParams(buttonParams);

        // 设置警告框标题
        titleView.setText(title);

        // 清空容器并添加内容项
        contentContainer.removeAllViews();
        // Three formats are tried in turn: a top-level array of sections, then an object with a
        // "sections" array or a "text" field, then the raw string as text.
        try {
            org.json.JSONArray contentArray = new org.json.JSONArray(contentJson);
            for (int i = 0; i < contentArray.length(); i++) {
                // getJSONObject throws if an element is not an object. The catch then runs with
                // the items already added still in the container, and the raw-text fallback
                // appends after them.
                org.json.JSONObject contentItem = contentArray.getJSONObject(i);
                // A missing key yields "", which hides the subtitle below.
                String subtitle = contentItem.optString("subtitle", "");
                String text = contentItem.optString("text", "");

                // Inflated with attachToRoot false so the container's layout params apply, then
                // added explicitly with addView.
                View contentView = LayoutInflater.from(context)
                        .inflate(R.layout.item_announcement_content, contentContainer, false);
                TextView subtitleView =
                        contentView.findViewById(R.id.content_subtitle);
                TextView textView =
                        contentView.findViewById(R.id.content_text);

                // 副标题为空时隐藏
                if (subtitle.isEmpty()) {
                    // GONE rather than INVISIBLE, so an empty subtitle takes no space.
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setText(subtitle);
                    subtitleView.setVisibility(View.VISIBLE);
                }
                textView.setText(text);

                contentContainer.addView(contentView);
            }
        } catch (org.json.JSONException e) {
            // 解析数组失败时，尝试作为含 sections 数组的对象处理
            try {
                org.json.JSONObject contentObj = new org.json.JSONObject(contentJson);
                // optJSONArray returns null when "sections" is absent or is not an array.
                org.json.JSONArray sectionsArray = contentObj.optJSONArray("sections");
                if (sectionsArray != null) {
                    for (int i = 0; i < sectionsArray.length(); i++) {
                        org.json.JSONObject section = sectionsArray.getJSONObject(i);
                        String subtitle = section.optString("subtitle", "");
                        String text = section.optString("text", "");

                        View contentView = LayoutInflater.from(context)
                                .inflate(R.layout.item_announcement_content, contentContainer, false);
                        TextView subtitleView =
                                contentView.findViewById(R.id.content_subtitle);
                        TextView textView =
                                contentView.findViewById(R.id.content_text);

                        if (subtitle.isEmpty()) {
                            subtitleView.setVisibility(View.GONE);
                        } else {
                            subtitleView.setText(subtitle);
                            subtitleView.setVisibility(View.VISIBLE);
                        }
                        textView.setText(text);

                        contentContainer.addView(contentView);
                    }
                } else {
                    // 没有 sections 时，显示对象的 text 字段（缺省为原始内容）
                    String text = contentObj.optString("text", contentJson);
                    // A single item for an object without sections. Its "text" value is used, or
                    // the whole JSON string when the object has no "text".
                    View contentView = LayoutInflater.from(context)
                            .inflate(R.layout.item_announcement_content, contentContainer, false);
                    TextView subtitleView =
                            contentView.findViewById(R.id.content_subtitle);
                    TextView textView =
                            contentView.findViewById(R.id.content_text);
                    
                    subtitleView.setVisibility(View.GONE);
                    textView.setText(text);
                    contentContainer.addView(contentView);
                }
            } catch (org.json.JSONException e2) {
                // 如果都失败，直接将内容作为文本显示
                View contentView = LayoutInflater.from(context)
                        .inflate(R.layout.item_announcement_content, contentContainer, false);
                TextView subtitleView =
                        contentView.findViewById(R.id.content_subtitle);
                TextView textView =
                        contentView.findViewById(R.id.content_text);
                
                subtitleView.setVisibility(View.GONE);
                // Input that is neither a JSON array nor an object, such as plain prose, is shown
                // verbatim.
                textView.setText(contentJson);
                contentContainer.addView(contentView);
            }
        }

        // 设置主要内容（高亮显示）
        if (highlightText != null && !highlightText.isEmpty()) {
            // Shown only for a non-null, non-empty highlight; otherwise the highlight area is
            // removed from the layout.
            highlightContainer.setVisibility(View.VISIBLE);
            highlightTextView.setText(highlightText);
        } else {
            highlightContainer.setVisibility(View.GONE);
        }

        // The listener runs before dismiss, and the dialog closes even when utw is null.
        button.setOnClickListener(v -> {
            if (utw != null) {
                utw.click();
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * 显示只含一段文本的警告框
     * @param context
     * @param title 警告框标题
     * @param content 警告框内容文本
     * @param utw 点击监听
     */
    public static void showAnnouncementSimple(Context context, String title, 
                                            String content, UtwOnclickA utw) {
        // Uses the same layout as showAnnouncement but with no JSON parsing: one untitled content
        // item, and no highlight.
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.setContentView(R.layout.dialog_announcement);
        dialog.getWindow().setBackgroundDrawable(
            context.getDrawable(R.drawable.dialog));
        dialog.setCancelable(false);

        // 设置整体高度和宽度
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            
            // Same sizing as showAnnouncement: 80% width and 66% height of the screen.
            layoutParams.width = (int) (screenWidth * 0.8); // 宽度80%
            layoutParams.height = (int) (screenHeight * 0.66); // 高度66%
            window.setAttributes(layoutParams);
        }

        TextView titleView =
                dialog.findViewById(R.id.announcement_title);
        android.widget.LinearLayout contentContainer = 
                dialog.findViewById(R.id.announcement_content_container);
        android.widget.LinearLayout highlightContainer =
                dialog.findViewById(R.id.announcement_highlight_container);
        com.google.android.material.button.MaterialButton button =
                dialog.findViewById(R.id.announcement_button);

        // 设置按钮宽度为对话框宽度的90%
        android.view.ViewGroup.LayoutParams buttonParams = 
                button.getLayoutParams();
        int screenWidth = context.getResources()
                .getDisplayMetrics().widthPixels;
        int buttonWidth = (int) (screenWidth * 0.8 * 0.9);
        buttonParams.width = buttonWidth;
        button.setLayoutParams(buttonParams);

        // 设置警告框标题
        titleView.setText(title);

        // 清空容器并添加单个内容项
        contentContainer.removeAllViews();
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.item_announcement_content, contentContainer, false);
        TextView subtitleView =
                contentView.findViewById(R.id.content_subtitle);
        TextView textView =
                contentView.findViewById(R.id.content_text);
        
        // The subtitle and the highlight area are both hidden, leaving only the title, the text
        // and the button.
        subtitleView.setVisibility(View.GONE);
        textView.setText(content);
        contentContainer.addView(contentView);

        // 隐藏高亮区域
        highlightContainer.setVisibility(View.GONE);

        button.setOnClickListener(v -> {
            if (utw != null) {
                utw.click();
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * 显示更新弹窗（带下载按钮）
     * @param context 上下文
     * @param version 版本号
     * @param content 更新内容
     * @param downloadUrl 未使用
     * @param utw 点击监听
     */
    public static void showUpdate(Context context, String version, 
                                 String content, String downloadUrl, 
                                 UtwOnclickA utw) {
        // Only the width is set here, at 85% (918 pixels on a 1080-pixel screen); the height comes
        // from the dialog_update layout.
        android.app.Dialog dialog = new android.app.Dialog(context);
        dialog.setContentView(R.layout.dialog_update);
        dialog.getWindow().setBackgroundDrawable(
            context.getDrawable(R.drawable.dialog));
        dialog.setCancelable(false);

        // 设置整体宽度
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            android.util.DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            
            layoutParams.width = (int) (screenWidth * 0.85); // 宽度85%
            window.setAttributes(layoutParams);
        }

        TextView titleView =
                dialog.findViewById(R.id.update_title);
        // Shows the version with a "V" prefix, so "1.2" is displayed as "V1.2".
        TextView versionView =
                dialog.findViewById(R.id.update_version);
        TextView contentView = 
                dialog.findViewById(R.id.update_content);
        com.google.android.material.button.MaterialButton downloadButton =
                dialog.findViewById(R.id.update_download);
        com.google.android.material.button.MaterialButton cancelButton =
                dialog.findViewById(R.id.update_cancel);

        // 设置版本号
        versionView.setText("V" + version);
        
        // 设置更新内容
        contentView.setText(content);

        // 下载按钮点击事件
        downloadButton.setOnClickListener(v -> {
            // Only the download button reaches the listener, and the dialog closes afterward
            // either way.
            if (utw != null) {
                utw.click();
            }
            dialog.dismiss();
        });
        
        // 取消按钮点击事件
        cancelButton.setOnClickListener(v -> {
            // Cancel closes the dialog without calling utw.
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Single-action listener used by the one-button show and by the custom dialogs.
     */
    public interface UtwOnclickA {
        void click();
    }

    /**
     * clickA is bound to the first (positive) button and clickB to the second (negative) one.
     */
    public interface UtwOnclickB {
        void clickA();

        void clickB();
    }

    /**
     * Closes only the last dialog from a show overload. The announcement and update dialogs are
     * never stored, and before any show call the reference is null, so nothing happens.
     */
    public static void Close() {
        if (alertDialog != null) {
            // Skips dismiss when the dialog was already closed by one of its buttons.
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }
}
