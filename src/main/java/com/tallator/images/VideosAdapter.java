/*
 * Supplies grid cells for a list of video items, each showing a thumbnail, a name derived from the
 * thumbnail's file name, and either a play icon or, in edit mode, a checkbox bound to the item's
 * checked flag. Cells are recycled through a view holder kept as the view's tag. Thumbnails load
 * through the shared BitmapLoader at the last measured cell size. On a cache miss a placeholder
 * shows until the callback finds the cell by its path tag and fills in the image and name.
 */
package com.tallator.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallator.config.VideoItem;
import com.calvavik.nvdemo.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class VideosAdapter extends BaseAdapter {
    /**
     * Shared by all cells and set by their measure callbacks; at its initial 0x0 the loader
     * decodes thumbnails at full size.
     */
    private Point measuredSize = new Point(0, 0);
    private HashMap<Integer,Boolean> checkedStates = new HashMap<>();
    private boolean editMode = false;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebinds the visible cells so that each swaps between its play icon and checkbox.
        notifyDataSetChanged();
    }

    private List<VideoItem> items;
    protected LayoutInflater inflater;
    private GridView gridView;

    public VideosAdapter(Context context, List<VideoItem> items, GridView gridView) {
        this.items = items;
        this.gridView = gridView;
        this.inflater = LayoutInflater.from(context);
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
        // The position serves as the ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String imgPath = items.get(position).path;

        // Every ".jpg" in the file name is replaced: "clip01.jpg" becomes "clip01.mp4",
        // "a.jpg.jpg" becomes "a.mp4.mp4", and a name without ".jpg" is left unchanged.
        String videoName = new File(imgPath).getName().replace(".jpg", ".mp4");
        final VideoViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gridview_videos, null);
            viewHolder = new VideoViewHolder();
            viewHolder.image = (MyImageView) convertView.findViewById(R.id.iv_Videos_Item);
            viewHolder.name = (TextView) convertView.findViewById(R.id.tv_Videos_Name_Item);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.iv_delect_select_icon);
            viewHolder.playIcon = (ImageView) convertView.findViewById(R.id.iv_Videos_Playback_Item);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.video_checkbox);
            // Attached only to newly inflated cells; recycled cells keep their existing listener.
            viewHolder.image
                    .setOnMeasureListener(new MyImageView.OnMeasureListener() {
                        @Override
                        public void onMeasured(int width, int height) {
                            measuredSize.set(width, height);
                        }
                    });
            convertView.setTag(viewHolder);
        } else {
            // A recycled cell is reset before it is rebound to the new item.
            viewHolder = (VideoViewHolder) convertView.getTag();
            viewHolder.image.setImageResource(R.drawable.no_photo_and_video);
            viewHolder.name.setText("");
        }
        // In edit mode the checkbox takes the play icon's place, and its state comes from the
        // item.
        if (editMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.playIcon.setVisibility(View.GONE);
            viewHolder.checkBox.setChecked(items.get(position).isChecked());
        } else {
            viewHolder.playIcon.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // The path tag lets the asynchronous callback locate this cell, and only while it still
        // shows this path.
        viewHolder.image.setTag(imgPath);
        Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(
                imgPath, measuredSize,
                new BitmapLoader.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, String path) {
                        // Null when no view in the grid still carries this path, in which case the
                        // result is dropped.
                        ImageView imageView = (ImageView) gridView.findViewWithTag(path);
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                            String videoName = new File(path).getName().replace(".jpg", ".mp4");
                            // The name goes to the cell the image went to, which a recycled
                            // cell's holder may no longer be.
                            ((VideoViewHolder) ((View) imageView.getParent()).getTag()).name.setText(videoName);
                        }
                    }
                });
        // A cache hit binds immediately; otherwise the placeholder and empty name stay until the
        // callback runs.
        if (bitmap != null) {
            viewHolder.image.setImageBitmap(bitmap);
            viewHolder.name.setText(videoName);
        } else {
            viewHolder.image.setImageResource(R.drawable.friends_sends_pictures_no);
            viewHolder.name.setText("");
        }
        return convertView;
    }

    /**
     * Caches the child views of one inflated cell so that rebinding needs no lookups.
     */
    public static class VideoViewHolder {
        public MyImageView image;
        public TextView name;
        public ImageView deleteIcon = null;
        public ImageView playIcon = null;
        public CheckBox checkBox;
    }
}
