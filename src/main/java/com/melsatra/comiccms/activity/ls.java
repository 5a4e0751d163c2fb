/*
 * Shows the reading history. Each file in the "ls" storage directory holds one book record as
 * JSON, and the screen parses them all into a vertical RecyclerView. The list is rebuilt in
 * onCreate, again in onStart, and again after the clear button deletes the directory, each time
 * with a fresh adapter.
 */
package com.melsatra.comiccms.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.Uitl.FileStorageUtils;
import com.melsatra.comiccms.adapter.lsadapter;
import com.melsatra.comiccms.list.list_book;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ls extends AppCompatActivity {
    private RecyclerView lslist;
    private FileStorageUtils fileStorageUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window=getWindow();
        // Lets the layout extend past the screen bounds, under the system bars.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.ls);

        fileStorageUtils=new FileStorageUtils(this);
        lslist=findViewById(R.id.lslist);

        findViewById(R.id.end).setOnClickListener(v->finish());

        findViewById(R.id.clear).setOnClickListener(v->{
            // Deletes the whole history directory, then reloads so the list shows whatever is left
            // on disk.
            fileStorageUtils.deleteDir("ls");
            try {
                initLsbook(ls.this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        try {
            initLsbook(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * onStart also runs right after onCreate on first launch, so the list is built twice then;
     * later it picks up records saved while another screen was in front.
     */
    @Override
    protected void onStart() {
        super.onStart();
        try {
            initLsbook(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A JSONException from any single file aborts the whole load before setAdapter, so the list
     * already on screen stays as it was.
     */
    private void initLsbook(Context context) throws JSONException{

        List<list_book> booklist=new ArrayList<>();

        // The order of these names becomes the display order of the list.
        List<String> list=fileStorageUtils.getDirListByTime("ls",false);

        for (String bookname:list){
            String json=fileStorageUtils.readFile("ls/"+bookname);
            JSONObject book=new JSONObject(json);

            // optString returns an empty string for a missing key, so absent fields never throw
            // here.
            list_book item=new list_book(book.optString("title"),
                    book.optString("pic"),
                    book.optString("uptext"),
                    book.optString("id"),
                    book.optString("this"),
                    book.optString("count"));
            item.setImgposition(book.optString("imgposition","0"));
            booklist.add(item);
        }

        // Each reload creates a new adapter that replaces the old one.
        lsadapter adapter=new lsadapter(context,booklist);
        lslist.setAdapter(adapter);
        lslist.setLayoutManager(new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false));
    }
}
