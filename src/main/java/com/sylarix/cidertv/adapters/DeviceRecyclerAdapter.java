/*
 * Binds a list of Device entries to card rows showing each device's name and IP address. Callers
 * change the list through add, insert, replace, remove and clear, but none of these calls a notify
 * method, so the RecyclerView shows changes only once the caller notifies it. Two optional
 * listeners are shared by every row, and whether a settings listener is set decides which row
 * indicator stays visible.
 */
package com.sylarix.cidertv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.sylarix.cidertv.R;
import com.sylarix.cidertv.models.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceRecyclerAdapter
extends RecyclerView.Adapter<DeviceRecyclerAdapter.DeviceHolder> {

	/**
	 * Can be null when built from a null list; getItemCount guards against that, but the other
	 * accessors do not.
	 */
	private List<Device> devices;

	public List<Device> getDevices() {
		return devices;
	}

	private View.OnClickListener onClickListener;
	private View.OnClickListener onSettingsClickListener;

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}
	public void setOnSettingsClickListener(View.OnClickListener onSettingsClickListener) {
		this.onSettingsClickListener = onSettingsClickListener;
	}

	public boolean contains(Device device) {
		return devices.contains(device);
	}

	/**
	 * When no list exists yet, the caller's list is adopted itself rather than copied, so later
	 * changes to either side are shared.
	 */
	public void add(List<Device> items) {
		if (devices != null)
			devices.addAll(items);
		else
			devices = items;
	}

	public void add(Device item) {
		if (devices == null)
			devices = new ArrayList<>();

		devices.add(item);
	}

	/**
	 * Replaces the list instead of emptying it, so a list taken earlier from getDevices keeps its
	 * old items.
	 */
	public void clear() {
		devices = new ArrayList<>();
	}

	/**
	 * The Integer is unboxed, so a null position throws NullPointerException; insert and replace
	 * behave the same way.
	 */
	public Device getItem(Integer position) {
		return devices.get(position);
	}

	public void remove(int position) {
		devices.remove(position);
	}

	public void insert(Device device, Integer position) {
		devices.add(position, device);
	}

	public void replace(Device device, Integer position) {
		devices.set(position, device);
	}

	public DeviceRecyclerAdapter() {
		devices = new ArrayList<>();
	}

	public DeviceRecyclerAdapter(List<Device> items) {
		// Keeps a reference to the caller's list, not a copy.
		devices = items;
	}

	@Override
	public int getItemCount() {
		return devices != null ? devices.size() : 0;
	}

	@Override
	public DeviceRecyclerAdapter.DeviceHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_list_item, viewGroup, false);
		return new DeviceRecyclerAdapter.DeviceHolder(v);
	}

	@Override
	public void onBindViewHolder(final DeviceRecyclerAdapter.DeviceHolder holder, int i) {

		holder.name.setText(devices.get(i).getName());
		holder.address.setText(devices.get(i).getIp());
		holder.setPosition(i);
		// One listener serves all cards and receives the clicked view, not the row index.
		if (onClickListener != null)
			holder.cv.setOnClickListener(onClickListener);
		// With a settings listener, the arrow is hidden and the image area becomes clickable;
		// without one, the dots are hidden instead.
		if (onSettingsClickListener != null) {
			holder.arrow.setVisibility(View.GONE);
			holder.rl.setOnClickListener(onSettingsClickListener);
		}
		else
			holder.dots.setVisibility(View.GONE);
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	public class DeviceHolder extends RecyclerView.ViewHolder {

		CardView cv;
		TextView name;
		TextView address;
		View dots;
		View arrow;
		RelativeLayout rl;

		/**
		 * Updated on every bind, so it follows the row currently shown by a recycled holder.
		 */
		int position;

		public DeviceHolder(View view) {
			super(view);
			cv = view.findViewById(R.id.card_view);
			name = view.findViewById(R.id.name);
			address = view.findViewById(R.id.address);
			dots = view.findViewById(R.id.dots);
			arrow = view.findViewById(R.id.arrow);
			rl = view.findViewById(R.id.image_layout);
		}

		public void setPosition(int i) {
			position = i;
		}
	}
}
