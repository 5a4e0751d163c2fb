package com.melsatra.comiccms.list;

import android.view.View;

public class list_sort {
    private View view;

    public View getView() {return view;}

    public void setView(View view) {this.view = view;}
}
