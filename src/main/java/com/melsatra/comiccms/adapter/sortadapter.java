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
 * ViewPager2 pages of the home tabs: each page inflates fragment_list_sort and hands its view to
 * its list_sort, where main looks up and fills the lists.
 */
public class sortadapter extends RecyclerView.Adapter<sortadapter.sortadapterholder> {
    private Activity activity;
    private List<list_sort> listSorts;

    public sortadapter(Activity activity, List<list_sort> listSorts) {
        this.activity = activity;
        this.listSorts = listSorts;
    }

    // main loads each page once into its own view, so a page's view is never reused for another page
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @NonNull
    @Override
    public sortadapterholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View currentView = LayoutInflater.from(activity).inflate(R.layout.fragment_list_sort, parent, false);
        return new sortadapterholder(currentView);
    }

    @Override
    public void onBindViewHolder(@NonNull sortadapterholder holder, int position) {
        listSorts.get(position).setView(holder.itemView);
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
