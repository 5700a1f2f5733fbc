package com.obvador.app.platform.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Supplies the drawables for the img tags of HTML shown in a TextView. Each starts empty and is
 * filled when its image has loaded, and the TextView is then laid out again.
 */
public class HtmlImageGetter implements Html.ImageGetter {

    private Context  mContext;
    private TextView mTextView;

    public HtmlImageGetter(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                drawable.addLevel(1, 1, new BitmapDrawable(mContext.getResources(), loadedImage));
                drawable.setBounds(0, 0, loadedImage.getWidth(), loadedImage.getHeight());
                drawable.setLevel(1);
                mTextView.setText(mTextView.getText());
            }
        });
        return drawable;
    }
}
