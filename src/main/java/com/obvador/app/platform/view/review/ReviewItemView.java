/*
 * One review row. The constructor inflates the row layout into this LinearLayout and looks up its
 * title, username, rating and text views. init then copies a ProductReview's fields into those
 * views and keeps the review so getItem can return it.
 */
package com.obvador.app.platform.view.review;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.ProductReview;

public class ReviewItemView extends LinearLayout {

    private View                    mView;
    private TextView                mTitle;
    private TextView                mUsername;
    private RatingBar               mRating;
    private TextView                mReviewText;
    private ProductReview           mReviewItem;

    public ProductReview getItem() {
        return mReviewItem;
    }

    public ReviewItemView(Context context) {

        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With this passed as the root, the layout is attached to this view, and inflate returns
        // the root, so mView is this view itself.
        mView = inflater.inflate(R.layout.adapter_review_list_item, this);

        // A failed cast is caught and logged, leaving that field and every field after it unset.
        try {
            mTitle = (TextView) mView.findViewById(R.id.adapter_review_list_item_title);
            mUsername = (TextView) mView.findViewById(R.id.adapter_review_list_item_username);
            mRating = (RatingBar) mView.findViewById(R.id.adapter_review_list_item_rating);
            mReviewText = (TextView) mView.findViewById(R.id.adapter_review_list_item_reviewtext);
        } catch (Exception e) {
            Log.e("WishListItemView", "" + e.getMessage());
        }
    }

    /**
     * Call this after construction and before the row is displayed. The stored review is what
     * getItem returns, and the rating goes straight to setRating.
     */
    public void init(ProductReview reviewItem) {

        mReviewItem = reviewItem;

        mTitle.setText(mReviewItem.title);
        mUsername.setText(mReviewItem.username);
        mRating.setRating(mReviewItem.rating);
        mReviewText.setText(mReviewItem.reviewText);
    }
}
