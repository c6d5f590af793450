package com.tallator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavik.nvdemo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one string per row. Each row's TextView is kept in a ViewHolder stored as the view's tag,
 * so recycled rows skip findViewById.
 */
public class ListBtnAdapter extends BaseAdapter {
	private String logTag = "ListBtnAdapter";
	private Context context;
	private List<String> items;
	private LayoutInflater inflater = null;

	public ListBtnAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		items = new ArrayList<String>();
	}

	/**
	 * The old list is cleared before the new one is stored, so a caller still holding it sees it
	 * empty; the same list given again is kept as it is. The view is not notified here; call
	 * notifyDataSetChanged afterwards.
	 */
	public void setItems(List<String> items) {
		if (this.items != null && this.items != items) {
			this.items.clear();
		}
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		// A null convertView means there is no row to reuse, so a new one is inflated once and its
		// holder is cached.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_btn_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(items.get(position));

		return convertView;

	}

	final class ViewHolder {
		public TextView nameView;
	}

}
