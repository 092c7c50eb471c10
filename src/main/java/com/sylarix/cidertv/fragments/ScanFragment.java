/*
 * Shows a vertical list of devices through DeviceRecyclerAdapter. The click listener passed to
 * newInstance is stored before the view exists and handed to the adapter in onCreateView, so taps
 * on list items are handled by whoever created the fragment.
 */
package com.sylarix.cidertv.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.adapters.DeviceRecyclerAdapter;

public class ScanFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private DeviceRecyclerAdapter mAdapter;
    private LocalBroadcastManager mLocalBroadcastManager;
    private View.OnClickListener mOnClickListener;

    /**
     * The listener must be supplied here; it is only read when the view is created.
     */
    public static ScanFragment newInstance(View.OnClickListener onClickListener) {
        ScanFragment scanFragment = new ScanFragment();
        scanFragment.mOnClickListener = onClickListener;
        return scanFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // Tells the list that adapter changes do not alter its own size, so it can skip a full
        // layout pass on item updates.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new DeviceRecyclerAdapter();
        mAdapter.setOnClickListener(mOnClickListener);
        mRecyclerView.setAdapter(mAdapter);

        view.findViewById(R.id.manual).setOnClickListener(v -> {
        });

        return view;
    }
}
