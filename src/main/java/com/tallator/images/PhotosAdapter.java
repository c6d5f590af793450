/*
 * Supplies grid cells for a list of photo items, each showing a thumbnail, its file name and, in
 * edit mode, a checkbox bound to the item's checked flag. Cells are recycled through a view holder
 * stored as the view's tag. Thumbnails come from the shared BitmapLoader at the last measured cell
 * size. On a cache miss the cell shows a placeholder, and the asynchronous callback finds the cell
 * by its path tag to set the image and name.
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

import com.tallator.config.PhotoItem;
import com.calvavik.nvdemo.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class PhotosAdapter extends BaseAdapter {
    private String TAG = PhotosAdapter.class.getSimpleName();
    /**
     * Shared by all cells and updated by each cell's measure callback; it stays 0x0 until the
     * first measure, and at 0x0 the loader decodes at full size.
     */
    private Point measuredSize = new Point(0, 0);
    private HashMap<Integer,Boolean> checkedStates = new HashMap<>();
    private boolean editMode = false;

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Rebinds the visible cells so their checkboxes appear or hide.
        notifyDataSetChanged();
    }

    private List<PhotoItem> items;
    protected LayoutInflater inflater;
    private GridView gridView;

    public PhotosAdapter(Context context, List<PhotoItem> items,
                         GridView gridView) {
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
        // The position doubles as the ID, so IDs are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String imgPath = items.get(position).path;
        String imgName = new File(imgPath).getName();
        final PhotoViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_gridview_photos, null);
            viewHolder = new PhotoViewHolder();
            viewHolder.image = (com.tallator.images.MyImageView) convertView
                    .findViewById(R.id.child_image);
            viewHolder.name = (TextView) convertView.findViewById(R.id.child_tv);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.photo_checkbox);
            viewHolder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_delect_photo_select_icon);

            // The listener is attached only when a cell is first created; recycled cells keep the
            // listener they already have.
            viewHolder.image
                    .setOnMeasureListener(new com.tallator.images.MyImageView.OnMeasureListener() {
                        @Override
                        public void onMeasured(int width, int height) {
                            measuredSize.set(width, height);
                        }
                    });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PhotoViewHolder) convertView.getTag();
            // A recycled cell is reset before it is rebound; the image is then set again below.
            viewHolder.image.setImageResource(R.drawable.no_photo_and_video);
            viewHolder.name.setText("");
        }
        if (editMode) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox state is read from the item itself.
            viewHolder.checkBox.setChecked(items.get(position).isChecked());
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
        // The path tag is how the load callback finds this cell; once the cell is rebound to
        // another path, a pending callback for the old path no longer matches it.
        viewHolder.image.setTag(imgPath);
        Bitmap bitmap = BitmapLoader.getInstance().loadBitmap(
                imgPath, measuredSize,
                new com.tallator.images.BitmapLoader.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, String path) {
                        // Returns the first view in the grid tagged with this path, or null if
                        // that cell has scrolled away or been rebound, in which case nothing is
                        // updated.
                        ImageView imageView = (ImageView) gridView.findViewWithTag(path);
                        if (bitmap != null && imageView != null) {
                            imageView.setImageBitmap(bitmap);
                            String imageName = new File(path).getName();
                            // The name goes to the cell the image went to, which a recycled
                            // cell's holder may no longer be.
                            ((PhotoViewHolder) ((View) imageView.getParent()).getTag()).name.setText(imageName);
                        }
                    }
                });
        // A cache hit binds immediately; on a miss the placeholder and empty name remain until the
        // callback runs.
        if (bitmap != null) {
            viewHolder.image.setImageBitmap(bitmap);
            viewHolder.name.setText(imgName);
        } else {
            viewHolder.image.setImageResource(R.drawable.friends_sends_pictures_no);
            viewHolder.name.setText("");
        }

        return convertView;
    }

    /**
     * Holds the child views found once per inflated cell, so rebinding skips the findViewById
     * lookups.
     */
    public static class PhotoViewHolder {
        public com.tallator.images.MyImageView image;
        public TextView name;
        public CheckBox checkBox;
        public ImageView selectIcon;
    }

}
