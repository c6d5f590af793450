/*
 * List adapter that shows the SSID of each Wi-Fi scan result, one row per result. setScanResults
 * replaces the backing list with the caller's own list and does not notify the view. Rows are
 * recycled through a ViewHolder stored in each row's tag.
 */
package com.tallator.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvavik.nvdemo.R;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ScanResult> scanResults;
	private Context context;

	public WifiListAdapter(Context context) {
		this.context = context;
		scanResults = new ArrayList<ScanResult>();
		inflater = LayoutInflater.from(context);
	}

	public void setScanResults(List<ScanResult> scanResults) {
		// The given list itself is kept, so later changes by the caller show up here. Call
		// notifyDataSetChanged after setting it.
		this.scanResults = scanResults;
	}

	@Override
	public int getCount() {
		return scanResults.size();
	}

	@Override
	public Object getItem(int position) {
		return scanResults.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// A row is inflated only when there is none to recycle. A recycled row gets its text view
		// back from the tag without another lookup.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.wc__wifi_listview_item, null);
			// 名称
			TextView ssidView = (TextView) convertView.findViewById(R.id.wc__wifi_listview_item_id);
			holder = new ViewHolder();
			holder.ssidView = ssidView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ssidView.setText(scanResults.get(position).SSID);
		return convertView;
	}

	class ViewHolder {
		TextView ssidView;
	}
}
