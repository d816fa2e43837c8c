package com.belritor.awesomecal.monthview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.threeten.bp.LocalDate;

public class BasicMonthViewFragment extends Fragment {
    /**
     * Default start year for month view adapter, e.g. 1900 - 2100
     */
    private static final int DEFAULT_START_YEAR = 1900;
    /**
     * Default end year for month view adapter, e.g. 1900 - 2100
     */
    private static final int DEFAULT_END_YEAR = 2100;

    BasicMonthViewAdapter mAdapter;
    LinearLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    PagerSnapHelper mSnapHelper;

    public static BasicMonthViewFragment newInstance() {
        BasicMonthViewFragment fragment = new BasicMonthViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance, not per view, so it outlives view recreation; it
        // covers years 1900 through 2100.
        mAdapter = new BasicMonthViewAdapter(DEFAULT_START_YEAR, DEFAULT_END_YEAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context ctx = getContext();

        mRecyclerView = new RecyclerView(ctx);
        // Item changes never resize the list itself, so RecyclerView can skip relayout of its
        // parent.
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(ctx);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSnapHelper = new PagerSnapHelper();
        // Snapping settles on one month at a time; getCurrentDate and moveToDate read the snapped
        // view.
        mSnapHelper.attachToRecyclerView(mRecyclerView);

        return mRecyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Todo: should caller of BasicMonthViewFragment be responsible for this?
        int position = (int) mAdapter.calculatePositionOfDate(LocalDate.now());
        // Runs after onCreateView and onViewCreated, so the list and its adapter already exist
        // here.
        mRecyclerView.scrollToPosition(position);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Get the date being displayed.
     * We assume each view contains a month, so return the month being displayed by the top (snapped) view.
     */
    public LocalDate getCurrentDate() {
        View firstView = mSnapHelper.findSnapView(mLayoutManager);
        // Only meaningful once the list has laid out a snapped child.
        int firstViewPos = mRecyclerView.getChildAdapterPosition(firstView);

        return mAdapter.calculateDateFromPosition(firstViewPos);
    }

    /**
     * @param smooth Not smooth means jump immediate to date
     */
    public void moveToDate(LocalDate date, boolean smooth) {
        View firstView = mSnapHelper.findSnapView(mLayoutManager);
        int firstViewPos = mRecyclerView.getChildAdapterPosition(firstView);
        int position = (int) mAdapter.calculatePositionOfDate(date);

        // Targets outside the adapter range, or the month already snapped, are ignored.
        if (position >= mAdapter.getItemCount() ||
                position < 0 ||
                position == firstViewPos) {
            // nothing to do: out of range or already shown
            return;
        }

        if (smooth) {
            // Jumping first keeps the animation to at most three pages, e.g. from 10 to 100 it
            // jumps to 97, then scrolls smoothly to 100.
            int distance = position - firstViewPos;
            // jump to within three positions of the target before smooth scrolling
            if (distance > 3) {
                mRecyclerView.scrollToPosition(position - 3);
            } else if (distance < -3) {
                mRecyclerView.scrollToPosition(position + 3);
            }
            mRecyclerView.smoothScrollToPosition(position);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
    }
}
