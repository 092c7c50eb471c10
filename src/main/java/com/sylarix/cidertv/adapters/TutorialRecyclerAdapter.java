/*
 * Shows tutorial pages in a RecyclerView, each with a drawable drawn as a view background and a
 * line of text. Items are only appended through add, in the order they are shown, and add does not
 * notify the view.
 */
package com.sylarix.cidertv.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sylarix.cidertv.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialRecyclerAdapter
		extends RecyclerView.Adapter<TutorialRecyclerAdapter.TutorialHolder> {

	/**
	 * Pairs a drawable resource id with its text; the adapter reads the fields directly.
	 */
	public static class TutorialItem {
		int drawableResource;
		String text;

		public TutorialItem(int drawableResource, String text) {
			this.drawableResource = drawableResource;
			this.text = text;
		}
	}

	/**
	 * Starts empty, so getItemCount returns 0 before any add.
	 */
	private List<TutorialItem> items = new ArrayList<>();

	public void add(TutorialItem item) {
		items.add(item);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public TutorialHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tutorial_item, viewGroup, false);
		return new TutorialRecyclerAdapter.TutorialHolder(v);
	}

	@Override
	public void onBindViewHolder(final TutorialHolder holder, int i) {

		// A background drawable is stretched to fill the view's bounds.
		holder.imageView.setBackgroundResource(items.get(i).drawableResource);
		holder.text.setText(items.get(i).text);
	}

	public class TutorialHolder extends RecyclerView.ViewHolder {

		View imageView;
		TextView text;

		public TutorialHolder(View view) {
			super(view);
			imageView = view.findViewById(R.id.tut_image);
			text = view.findViewById(R.id.tut_text);
		}
	}
}
