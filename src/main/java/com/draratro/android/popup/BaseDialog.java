/*
 * Base for dialogs built on an AlertDialog.Builder: a subclass puts its view on builder in its
 * constructor, and show() then creates the dialog, displays it and restyles its window. Subclass
 * click handlers dismiss the stored dialog and pass the chosen index and text to
 * itemClickListener.
 */
package com.draratro.android.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;

public class BaseDialog {
    protected Context context;
    protected AlertDialog.Builder builder;
    protected ItemClickListener itemClickListener;
    /**
     * Set only by show(), so it stays null until the first show; each show() call replaces it with
     * a newly created dialog.
     */
    protected AlertDialog dialog;
    protected LayoutInflater inflater;

    public BaseDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(this.context);
        inflater = LayoutInflater.from(this.context);
    }

    public BaseDialog setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }

    public AlertDialog show() {
        dialog = builder.show();
        // The window width is the screen width minus this margin on both sides; the height keeps
        // the value the window already has after showing.
        int horizontalMargin = ScreenUtils.dpToPx(10f);
        int windowWidth = ScreenUtils.getScreenWidth() - 2 * horizontalMargin;
        dialog.getWindow().setLayout(windowWidth, dialog.getWindow().getAttributes().height);
        View decorView = dialog.getWindow().getDecorView();
        int cornerRadius = ScreenUtils.dpToPx(12f);
        decorView.setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, (float) cornerRadius));
        decorView.setPadding(0, 0, 0, 0);
        return dialog;
    }

    public interface ItemClickListener {
        void onClickItem(int which, String reason);
    }
}
