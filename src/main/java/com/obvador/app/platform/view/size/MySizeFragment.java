/*
 * Shows one size group as a card with its title and, below it, every size marked selected across
 * all of the group's categories, or a fallback message when none is. The group is put in the
 * arguments bundle by newInstance and read back in onCreate, so onCreateView relies on that order
 * having run. The change button hands the group to the host activity, which onAttach requires to
 * implement OnMySizeClickListener and onDetach releases.
 */
package com.obvador.app.platform.view.size;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.MySize;
import com.obvador.app.platform.model.MySizeCategory;
import com.obvador.app.platform.model.Size;

import java.util.ArrayList;
import java.util.List;

public class MySizeFragment extends Fragment {

    private static final String MYSIZE = "mysize";

    private Button mMySizeShopNow;
    private Button mMySizeChange;
    private TextView mMySizeTitle;
    private TextView mMySizeSelectedSizes;
    private MySize mMySize;

    private OnMySizeClickListener mListener;

    /**
     * Stores the group as a Serializable argument rather than in a field, so the framework can
     * rebuild the fragment with the same group after recreation.
     */
    public static MySizeFragment newInstance(MySize mySize) {
        MySizeFragment fragment = new MySizeFragment();
        Bundle args = new Bundle();
        args.putSerializable(MYSIZE, mySize);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to re-create the fragment; the data
     * comes from the arguments, not from here.
     */
    public MySizeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMySize = (MySize) getArguments().getSerializable(MYSIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_size, container, false);

        mMySizeTitle = (TextView) view.findViewById(R.id.fragment_my_size_title);
        mMySizeSelectedSizes = (TextView) view.findViewById(R.id.fragment_my_size_selected);
        mMySizeChange = (Button) view.findViewById(R.id.fragment_my_size_change);

        mMySizeTitle.setText(mMySize.title);

        // Labels are gathered in category order, then in size order within each category, which
        // fixes the order in which they are shown.
        List<String> mySelectedSizes = new ArrayList<>();

        for (MySizeCategory mySizeCategory : mMySize.mySizesCategories) {
            for (Size size : mySizeCategory.mySizes) {

                if (size.isSelected) {
                    mySelectedSizes.add(size.size);
                }
            }
        }

        // An empty list can't go through the trimming below, because lastIndexOf would return -1
        // and substring would throw, so it gets the fallback message instead.
        if (mySelectedSizes.size() > 0) {
            String selectedSizesContent = "";
            for (String myselectedSize : mySelectedSizes) {
                selectedSizesContent = selectedSizesContent + myselectedSize + ", ";
            }

            // Sizes "S" and "M" build "S, M, "; cutting at the last comma leaves "S, M". That
            // comma is always the appended separator, so commas inside a label are kept.
            String sizesText = selectedSizesContent.substring(0, selectedSizesContent.lastIndexOf(','));

            mMySizeSelectedSizes.setText(sizesText);
        } else {
            mMySizeSelectedSizes.setText(getString(R.string.message_no_my_size_selected));
        }


        // The click reaches the activity's onChangeSizeClicked with the group this card was
        // created for.
        mMySizeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mListener.onChangeSizeClicked(mMySize);
            }
        });

        return view;
    }

    public void onButtonPressed(Uri uri) {

        if (mListener != null) {
            mListener.onChangeSizeClicked(mMySize);
        }
    }

    /**
     * A host that does not implement the interface fails here, with a ClassCastException naming
     * the activity, instead of later at the first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMySizeClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMySizeClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the detached fragment from holding on to the activity.
        mListener = null;
    }

    /**
     * The host activity implements this. MySizesActivity uses it to open the selection screen for
     * the tapped group.
     */
    public interface OnMySizeClickListener {
        public void onChangeSizeClicked(MySize mySize);
    }

}
