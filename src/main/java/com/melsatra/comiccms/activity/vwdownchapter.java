package com.melsatra.comiccms.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.adapter.downcomicimageadapter;
import com.melsatra.comiccms.adapter.vwdownchapteradapter;
import com.melsatra.comiccms.list.list_chapter;
import com.melsatra.comiccms.list.list_comicimage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class vwdownchapter extends AppCompatActivity {
    public static int chapterposition;
    public static BottomSheetBehavior<LinearLayout> bottomSheetBehavior;
    private FileStorageUtils fileStorageUtils;
    private String comicname;
    private List<list_chapter> chapters;
    private RecyclerView imagelist, chapterlist;
    private LinearLayout control_header, control_footer;
    private TextView bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vwdownchapter);
        fileStorageUtils = new FileStorageUtils(this);
        comicname = getIntent().getStringExtra("name");
        imagelist = findViewById(R.id.imagelist);
        chapterlist = findViewById(R.id.chapterlist);
        control_header = findViewById(R.id.control_header);
        control_footer = findViewById(R.id.control_footer);
        bt = findViewById(R.id.bt);

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheetLayout));
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setPeekHeight(0);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        chapters = new ArrayList<>();
        for (String name : fileStorageUtils.getDirListByNumber("down/" + comicname, true)) {
            chapters.add(new list_chapter(name, "", name));
        }
        chapterlist.setAdapter(new vwdownchapteradapter(this, chapters));
        chapterlist.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        imagelist.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        findViewById(R.id.showml).setOnClickListener(v -> bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED));
        findViewById(R.id.end).setOnClickListener(v -> finish());

        loadComicImage(this, 0, false, 0);
    }

    public static void loadComicImage(Context context, int index, boolean reverse, int imgPosition) {
        if (context instanceof vwdownchapter) {
            ((vwdownchapter) context).showChapter(index, imgPosition);
        }
    }

    private void showChapter(int index, int imgPosition) {
        if (index < 0 || index >= chapters.size()) return;
        chapterposition = index;
        String dir = "down/" + comicname + "/" + chapters.get(index).getBt();
        List<list_comicimage> images = new ArrayList<>();
        for (String name : fileStorageUtils.getDirListByNumber(dir, true)) {
            images.add(new list_comicimage(new File(getFilesDir(), dir + "/" + name).getAbsolutePath()));
        }
        imagelist.setAdapter(new downcomicimageadapter(this, images, "", ""));
        imagelist.scrollToPosition(imgPosition);
        bt.setText(chapters.get(index).getBt());
        chapterlist.getAdapter().notifyDataSetChanged();
    }

    public void onImageClick() {
        int visibility = control_header.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        control_header.setVisibility(visibility);
        control_footer.setVisibility(visibility);
    }
}
