package com.melsatra.comiccms.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melsatra.comiccms.R;
import com.melsatra.comiccms.list.list_sort;

import java.util.List;

/**
 * ViewPager2 pages of the home tabs: each list_sort gets its fragment_list_sort view up front, so
 * main can look up and fill the lists of a page before ViewPager2 binds it.
 */
public class sortadapter extends RecyclerView.Adapter<sortadapter.sortadapterholder> {
    private Activity activity;
    private List<list_sort> listSorts;

    public sortadapter(Activity activity, List<list_sort> listSorts) {
        this.activity = activity;
        this.listSorts = listSorts;
        for (list_sort listSort : listSorts) {
            View view = LayoutInflater.from(activity).inflate(R.layout.fragment_list_sort, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            listSort.setView(view);
        }
    }

    // main loads each page once into its own view, so a page's view is never reused for another page
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public sortadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new sortadapterholder(listSorts.get(viewType).getView());
    }

    @Override
    public void onBindViewHolder(@NonNull sortadapterholder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return listSorts.size();
    }

    public static class sortadapterholder extends RecyclerView.ViewHolder {
        public sortadapterholder(View currentView) {
            super(currentView);
        }
    }
}
