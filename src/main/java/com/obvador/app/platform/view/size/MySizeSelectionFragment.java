/*
 * Shows one category's sizes as a radio group and reports each newly checked size to the host
 * activity. The category is put in the arguments by newInstance and read in onCreate. onCreateView
 * then builds one RadioButton per size, with the button id set to the size's index, and checks the
 * sizes already marked selected. The host must implement OnMySizeCategoryItemSelectListener, which
 * onAttach enforces by casting.
 */
package com.obvador.app.platform.view.size;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.MySizeCategory;
import com.obvador.app.platform.model.Size;

public class MySizeSelectionFragment extends Fragment {

    private static final String MY_SIZE_CATEGORY = "mysizecategory";

    private RadioGroup mRadioGrup;
    private MySizeCategory mMySizeCategory;

    private OnMySizeCategoryItemSelectListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MySizeSelectionFragment.
     */
    public static MySizeSelectionFragment newInstance(MySizeCategory mySizeCategory) {
        MySizeSelectionFragment fragment = new MySizeSelectionFragment();
        Bundle args = new Bundle();
        args.putSerializable(MY_SIZE_CATEGORY, mySizeCategory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates the fragment through this public no-argument constructor, and the
     * category is restored from the arguments.
     */
    public MySizeSelectionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMySizeCategory = (MySizeCategory) getArguments().getSerializable(MY_SIZE_CATEGORY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_size_selection, container, false);

        mRadioGrup = (RadioGroup) view.findViewById(R.id.fragment_my_size_radio_grup);

        // Buttons are added in list order, so their position in the group matches their index in
        // mySizes.
        for (int i = 0; i < mMySizeCategory.mySizes.size(); i++) {
            final Size size = mMySizeCategory.mySizes.get(i);

            final RadioButton radioButton = new RadioButton(getActivity());

            radioButton.setText(size.size);
            // Ids run from 0 to n-1, which lets the change listener map a checked id straight back
            // to a list index.
            radioButton.setId(i);
            // Preset checks are applied before the listener is attached below, so restoring
            // earlier selections does not report them to the activity as new picks.
            radioButton.setChecked(size.isSelected);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            radioButton.setLayoutParams(params);
            mRadioGrup.addView(radioButton);
        }

        mRadioGrup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // checkedId is the checked button's id, which is also the index assigned to it above.
                final Size size = mMySizeCategory.mySizes.get(checkedId);

                Log.i("SelectSize", checkedId + " selected " + size.id);

                // A RadioGroup keeps one button checked, so each call reports the single size now
                // chosen in this category.
                mListener.onMySizeSelected(size);
            }
        });

        return view;
    }

    /**
     * Casting here makes a host without the interface fail with a message naming the activity when
     * attached, rather than on the first pick.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnMySizeCategoryItemSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnMySizeCategoryItemSelectListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener stops the fragment from holding the activity after detach.
        mListener = null;
    }

    public interface OnMySizeCategoryItemSelectListener {

        public void onMySizeSelected(Size mySize);
    }
}
