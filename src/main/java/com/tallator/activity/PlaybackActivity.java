/*
 * Shows the photos and videos found under the camera root path as two grid pages in a ViewPager,
 * where a tap opens the item and a long press starts a multi-select mode that feeds delete and
 * share actions from a popup menu. Loading runs on a background thread in loadMediaFiles, and then
 * on the main thread handler message 0 builds both adapters, first deleting any video whose paired
 * .mp4 is under 160000 bytes. Selection is held in three places that the handlers update together:
 * each item's selected flag, the selectedPhotos or selectedVideos list, and the matching counter.
 * isPhotoSelecting and isVideoSelecting tell the grid click handlers whether a tap toggles a
 * checkbox or opens the item. currentTab, kept by the page change listener, decides which grid the
 * menu actions and the cancel button act on.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tallator.config.CameraConfig;
import com.tallator.config.PhotoItem;
import com.tallator.config.SwitchSettings;
import com.tallator.config.VideoItem;
import com.tallator.images.PhotosAdapter;
import com.tallator.images.VideosAdapter;
import com.calvavik.nvdemo.R;
import com.zennora.icamera.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists camera photos and videos in two swipeable grids, with multi-select for deleting and
 * sharing. Media is loaded from TALLATOR/PHOTOS and TALLATOR/VIDEOS under the root path returned
 * by CameraConfig.
 */
public class PlaybackActivity extends Activity implements OnClickListener {

	/**
	 * Log tag shared by most log calls in this class.
	 */
	private static final String TAG = "PlaybackActivity";

	private TextView titleText;
	/**
	 * Measured in a posted runnable after layout, so it stays 0 until the action bar has been laid
	 * out. It is the y offset that drops the more-menu popup just below the bar.
	 */
	private int actionBarHeight;
	private RelativeLayout actionBarLayout;
	private FrameLayout backButtonFrame;
	private ImageView moreButton;
	private PopupWindow moreMenuPopup;
	private SimpleAdapter menuAdapter;
	/**
	 * Screen width in pixels, read once in onCreate. It sets the popup width (a quarter) and,
	 * through PageChangeListener.startOffset, how far the tab cursor slides.
	 */
	private int screenWidth;
	private ImageView photoTab;
	private ImageView videoTab;
	private ImageView cursor;
	/**
	 * Starting x of the tab cursor. initActionBar sets it to 0, so the cursor rests at the left
	 * edge under the photo tab.
	 */
	private int cursorOffset = 0;
	private String currentVideoPath;
	/**
	 * Filled in handler message 0 with videos whose .mp4 clip is under 160000 bytes.
	 * deleteSmallVideos consumes and clears it.
	 */
	private ArrayList<VideoItem> smallVideos;
	private TextView selectCountText = null;
	/**
	 * True while taps on the photo grid toggle selection instead of opening the viewer. A long
	 * press or select all sets it, and the cancel button, the delete menu row and the dialog's
	 * cancel clear it.
	 */
	private boolean isPhotoSelecting = false;
	/**
	 * Same role as isPhotoSelecting, for the video grid.
	 */
	private boolean isVideoSelecting = false;
	private boolean isSelectionLocked = false;

	private ProgressDialog progressDialog;
	/**
	 * Rebuilt from photos on every normal tap and handed to PhotoViewActivity with the tapped
	 * index.
	 */
	private ArrayList<String> photoPaths;

	/**
	 * Supplies the root path and loads the photo and video lists. loadMediaFiles calls its loaders
	 * off the main thread.
	 */
	private CameraConfig mediaLoader;

	private boolean isLoading = false;
	private int pendingIndex = 0;

	private List<View> pageViews;
	private ViewPager viewPager;
	private GridView videoGrid;
	private GridView photoGrid;
	private List<VideoItem> videos = new ArrayList<VideoItem>();
	/**
	 * Static, so the list is reachable from other classes as PlaybackActivity.photos. Each load
	 * empties the old list object and then points this field at a new one, so a holder of the old
	 * reference sees an empty list.
	 */
	public static List<PhotoItem> photos = new ArrayList<PhotoItem>();
	// 分别记录选择删除的视频的数目和选择删除的照片的数目
	private int selectedVideoCount = 0;
	/**
	 * The delete menu checks these counters, not the list sizes, before opening a confirm dialog.
	 * They are zeroed on delete and cancel and set to the full list size on select all.
	 */
	private int selectedPhotoCount = 0;

	private int selectMode = 0;
	private int clickedPhotoIndex = 0;

	private PopupWindow sharePopup;
	/**
	 * Items in the order they were picked. deleteSelectedVideos walks this list, and select all
	 * replaces it with every item in videos.
	 */
	private List<VideoItem> selectedVideos = new ArrayList<VideoItem>();
	private List<PhotoItem> selectedPhotos = new ArrayList<PhotoItem>();
	List<Map<String, Object>> menuItems = new ArrayList<Map<String, Object>>();
	/**
	 * 0 is the photo page and 1 the video page. These match the page indexes in initViewPager and
	 * PageTabClickListener.
	 */
	private int currentTab = 0; // 按①②左右滑动切换时，用来保存位置
	boolean isLeWei = false;

	private TextView deleteButton;
	private TextView cancelButton;
	private TextView selectAllButton;
	private LinearLayout bottomLayout;
	private RelativeLayout deleteLayout = null;

	/**
	 * Both adapters are created only in handler message 0, after a load finishes, and a new pair
	 * is made on every reload.
	 */
	private VideosAdapter videoAdapter;
	private PhotosAdapter photoAdapter;

	private SwitchSettings settings;
	
	/**
	 * Binds the delete, cancel and select-all text views to actionBarClickListener. Of these
	 * three, only tv_cancel has a case there, so the other two fall to its default branch.
	 */
	private void initBottomBar() {
		bottomLayout = (LinearLayout) findViewById(R.id.linearLayout_bottom);
		deleteButton = (TextView) findViewById(R.id.tv_delete);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		selectAllButton = (TextView) findViewById(R.id.tv_select_all);

		deleteButton.setOnClickListener(actionBarClickListener);
		cancelButton.setOnClickListener(actionBarClickListener);
		selectAllButton.setOnClickListener(actionBarClickListener);

	}

	/**
	 * Tab images map to pages 0 and 1 through PageTabClickListener. The photo tab starts
	 * highlighted because the pager starts on page 0.
	 */
	private void initTabs() {
		photoTab = (ImageView) findViewById(R.id.text1);
		videoTab = (ImageView) findViewById(R.id.text2);
		deleteLayout = (RelativeLayout) findViewById(R.id.ly_check_delect_layout);

		photoTab.setOnClickListener(new PageTabClickListener(0));
		videoTab.setOnClickListener(new PageTabClickListener(1));
		selectCountText = (TextView) findViewById(R.id.tv_select_item);

		// Initial highlight only. Later changes are made in PageChangeListener.onPageSelected.
		photoTab.setImageResource(R.drawable.playback_title_photo_h);
	}

	/**
	 * Builds the two pages in a fixed order, photos then videos, so a page index equals
	 * currentTab. It then wires tap and long-press handling on both grids.
	 */
	private void initViewPager() {

		viewPager = (ViewPager) findViewById(R.id.vPager);
		pageViews = new ArrayList<View>();
		LayoutInflater inflater = getLayoutInflater();
		// The grids are looked up inside these inflated page views rather than through the
		// activity, because the pages are not yet attached to the window.
		pageViews.add(inflater.inflate(R.layout.layout_photos, null));
		pageViews.add(inflater.inflate(R.layout.layout_videos, null));

		viewPager.setAdapter(new PageViewAdapter(pageViews));

		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new PageChangeListener());

		photoGrid = (GridView) pageViews.get(0).findViewById(R.id.gd_Photos);
		photoGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Applications.currentMode = 1;
				clickedPhotoIndex = position;
				// With no selection mode active, a tap opens the full-screen viewer on the whole
				// list at the tapped index.
				if (!isPhotoSelecting) {
					// Message 1 makes the handler call loadMedia, which shows a loading dialog and
					// rescans both folders while the viewer opens.
					handler.sendEmptyMessage(1);
					photoPaths = new ArrayList<String>();

					if (photos.size() > 0) {
						for (int i = 0; i < photos.size(); i++) {
							photoPaths.add(photos.get(i).path);
						}
					}

					Intent intent = new Intent(PlaybackActivity.this,
							PhotoViewActivity.class);

					intent.putStringArrayListExtra("photosPathList", photoPaths);
					// The extra key is spelled positon, and a reader of this extra must use that
					// same spelling.
					intent.putExtra("positon", position);
					startActivity(intent);

				} else {
					Log.e("", "====isInDelete===" + isPhotoSelecting);
					// 改变多选框的状态，以及更新Adapter
					PhotosAdapter.PhotoViewHolder holder = (PhotosAdapter.PhotoViewHolder) view
							.getTag();
					// The holder is the tag PhotosAdapter stored on the row view. The checkbox
					// state after this toggle decides below whether the photo is added or removed.
					holder.checkBox.toggle();

					PhotoItem item = photos.get(position);
					// 改变PhotoItem对象的选中状态，并添加或移除待删除的照片List
					Log.e("", "=isChecked()==" + holder.checkBox.isChecked());

					// Ticked adds the item and counts it. Unticked removes it only while the
					// counter is above zero, so the counter never goes negative; for example, a
					// count of 2 becomes 1 and the item leaves selectedPhotos.
					if (holder.checkBox.isChecked()) {
						photos.get(position).setSelected(true);// 把图片选中
						selectedPhotoCount++;// 选中图片+1
						selectedPhotos.add(photos.get(position));// 待删除照片list添加图片
					} else {
						Log.e(TAG, "--selectPhotoCount--" + selectedPhotoCount);
						photos.get(position).setSelected(false);
						// If the counter is already 0, the flag is cleared but the list is left
						// unchanged.
						if (selectedPhotoCount > 0) {
							selectedPhotoCount--;
							selectedPhotos.remove(photos.get(position));
							Log.e(TAG, "------------------");
						}
					}

					photoAdapter.notifyDataSetChanged();
					Log.e(TAG, "选中删除照片的数量=" + selectedPhotoCount);
				}
			}
		});

		// A long press turns on photo selecting and edit mode, so every later tap toggles
		// checkboxes until cancel, delete or the dialog's cancel turns it off.
		photoGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Applications.isLandscape = true;
						isPhotoSelecting = true;
						selectMode = 0;
						photoAdapter.setEditMode(true);
						// 改变多选框的状态，以及更新Adapter
						PhotosAdapter.PhotoViewHolder holder = (PhotosAdapter.PhotoViewHolder) view
								.getTag();
						holder.checkBox.toggle(); // 把图片选中

						// A long press enters photo edit mode and always marks the pressed item
						// selected. It is added to selectedPhotos so that a later delete or share
						// sees it.
						// A photo already selected stays in the list once.
						if (!photos.get(position).isChecked()) {
							photos.get(position).setSelected(true); // 改变选中状态
							selectedPhotoCount++; // 待删除列表里添加选中的个数
							selectedPhotos.add(photos.get(position)); // 待删除照片list添加照片
						}

						photoAdapter.notifyDataSetChanged();
						// Returning true consumes the long press, so the grid does not also
						// deliver an item click for the same touch.
						return true;
					}
				});

		// Video grid handlers mirror the photo ones, with their own flag, counter and selection
		// list.
		videoGrid = (GridView) pageViews.get(1).findViewById(R.id.gd_Videos);
		videoGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isVideoSelecting) {
					// 视频
					String videoPath = videos.get(position).path;
					// The item path decides the player. A path containing VIDEOS/VIDEO, such as
					// one under TALLATOR/VIDEOS named VIDEO1.jpg, goes to VideoPlayer, and any
					// other goes to VideoPlayerActivity. Both get the unchanged path in the
					// videoPath extra.
					boolean containsVideoDir = videoPath.contains("VIDEOS/VIDEO");
					if (!containsVideoDir) {
						Log.i("PlaybackActivity", "-----------------" + containsVideoDir
								+ "-------" + videoPath);
						Intent intent = new Intent(PlaybackActivity.this,
								VideoPlayerActivity.class);
						intent.putExtra("videoPath",
								videos.get(position).path);
						startActivity(intent);

					} else {
						Log.i("PlaybackActivity", "-----------------" + containsVideoDir
								+ "-------" + videoPath);
						Intent intent = new Intent(PlaybackActivity.this,
								VideoPlayer.class);
						intent.putExtra("videoPath",
								videos.get(position).path);
						startActivity(intent);
					}

				} else {
					// 改变多选框的状态，以及更新Adapter
					VideosAdapter.VideoViewHolder holder = (VideosAdapter.VideoViewHolder) view
							.getTag();
					// The checkbox state after this toggle decides whether the video is added or
					// removed, by the same rules as the photo grid.
					holder.checkBox.toggle();
					Log.e(TAG, "=isChecked()==" + holder.checkBox.isChecked());
					// 改变VideoItem对象的选中状态，并添加或移除待删除的视频List
					if (holder.checkBox.isChecked()) {
						videos.get(position).setSelected(true);
						selectedVideos.add(videos.get(position));
						selectedVideoCount++;
						Log.e(TAG, "video++++++++++++++++++");
					} else {
						videos.get(position).setSelected(false);
						// The counter guard keeps the count at 0 or above. An untick at count 0
						// only clears the flag.
						if (selectedVideoCount > 0) {
							selectedVideoCount--;
							selectedVideos.remove(videos.get(position));
							Log.e(TAG, "video------------------");
						}
					}

					videoAdapter.notifyDataSetChanged();
					Log.e(TAG, "删除的视频数目: " + selectedVideoCount);
				}
			}
		});

		videoGrid
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						Applications.isLandscape = true;
						isVideoSelecting = true;
						selectMode = 0;
						videoAdapter.setEditMode(true);
						// 改变多选框的状态，以及更新Adapter
						VideosAdapter.VideoViewHolder holder = (VideosAdapter.VideoViewHolder) view
								.getTag();
						holder.checkBox.toggle();

						// A long press enters video edit mode and always marks the pressed item
						// selected, counting it toward the delete list.
						// A video already selected stays in the list once.
						if (!videos.get(position).isChecked()) {
							videos.get(position).setSelected(true); // 改变待删除视频的选中状态
							selectedVideos.add(videos.get(position)); // 待删除list里添加视频
							selectedVideoCount++; // 待删除列表里添加选中的个数
						}

						videoAdapter.notifyDataSetChanged();
						return true;
					}
				});
	}

	/**
	 * For each selected video this deletes the file at the item's path and then any sibling in the
	 * same folder named with .jpg replaced by .mp4. For example, clip1.jpg also removes clip1.mp4.
	 * The item is then dropped from videos, and the selection is reset. Nothing happens when no
	 * video is selected.
	 */
	public void deleteSelectedVideos() {
		if (selectedVideos.size() > 0) {
			// A dialog that is already showing is reused rather than stacking a second one.
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, null,
						"DeleteFile...");
				progressDialog.setCancelable(false);
			}

			if (selectedVideos.size() <= 0) {
				Toast.makeText(this, R.string.no_choose_delete_video,
						Toast.LENGTH_SHORT).show();
			}
			// Runs on the calling thread, which is the main thread when this comes from the
			// confirm dialog, so the progress dialog is shown and dismissed within this one call.
			for (int i = 0; i < selectedVideos.size(); i++) {
				VideoItem item = selectedVideos.get(i);
				File file = new File(item.path);
				deleteFileRecursive(file); // 删除相应的文件

				// 同时删除同目录下同名的 .mp4 文件
				File parent = file.getParentFile();
				// Siblings are matched by exact file name in the item's own folder, so only a clip
				// beside its thumbnail is found.
				File[] brothers = parent.listFiles();
				for (int j = 0; j < brothers.length; j++) {
					if (brothers[j].getName().equals(
							file.getName().replace(".jpg", ".mp4"))) {
						deleteFileRecursive(brothers[j]);
					}
				}

				videos.remove(item); // 从视频列表中移除视频
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Counter and list are reset together so the next selection starts from zero.
			selectedVideoCount = 0; // 待删除个数置为0
			selectedVideos.clear(); // 待删除列表中清变为空
			videoAdapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Deletes each selected photo's file, removes it from photos and resets the selection. Unlike
	 * videos, no paired file is looked for.
	 */
	public void deleteSelectedPhotos() {

		if (selectedPhotos.size() > 0) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, null, "删除文件...");
				progressDialog.setCancelable(false);
			}

			// photos.remove takes the same object reference the selection list holds, since both
			// come from the photos list.
			for (int i = 0; i < selectedPhotos.size(); i++) {
				PhotoItem item = selectedPhotos.get(i);
				File file = new File(item.path);
				deleteFileRecursive(file); // 删除相应的文件
				photos.remove(item); // 从照片列表中移除照片
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			selectedPhotoCount = 0;
			selectedPhotos.clear();
			photoAdapter.notifyDataSetChanged();
			Toast.makeText(this, R.string.delete_success, Toast.LENGTH_LONG)
					.show();
		}

	}

	/**
	 * Deletes depth first. A missing path returns at once, a file is deleted directly, and a
	 * directory has all its children deleted before the final delete removes the emptied folder.
	 * Results of delete are not checked.
	 */
	private void deleteFileRecursive(File file) {
		if (!file.exists()) {
			return;
		}
		// File.delete removes a directory only when it is empty, which is why the children go
		// first.
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			int len = files.length;
			for (int i = 0; i < len; i++) {
				deleteFileRecursive(files[i]);
			}
		}
		// For a plain file this second delete finds nothing left and returns false. For a
		// directory it removes the now-empty folder.
		file.delete();
	}

	/**
	 * Sets up the tab cursor and the action bar buttons, and schedules the first media load.
	 */
	private void initActionBar() {
		cursor = (ImageView) findViewById(R.id.cursor);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int currentWidth = dm.widthPixels;
		cursorOffset = 0;
		Matrix matrix = new Matrix();
		Bitmap src = BitmapFactory.decodeResource(getResources(),
				R.drawable.qrcode_scan_line);
		// The cursor is scaled to half the screen width so it covers one of the two tabs. On a
		// 1080-pixel screen it is 540 wide, at half the source bitmap's height.
		int cursorWidth = currentWidth / 2;
		int cursorHeight = src.getHeight() / (2);
		Bitmap dst = scaleBitmap(src, cursorWidth, cursorHeight);
		cursor.setImageBitmap(dst);
		// A translation of cursorOffset, which is 0, keeps the cursor under the photo tab at
		// start.
		matrix.postTranslate(cursorOffset, 0);
		cursor.setImageMatrix(matrix);

		titleText = (TextView) findViewById(R.id.txt_Playback_Actionbar);

		// Posting delays the first load until the view is attached and onCreate has returned, so
		// photoGrid and videoGrid exist when handler message 0 sets their adapters.
		titleText.post(new Runnable() {

			@Override
			public void run() {
				loadMedia();
				Log.e("initImageView()", "老是加载");
			}
		});
		backButtonFrame = (FrameLayout) findViewById(R.id.frame_playback_actionbar_back);
		backButtonFrame.setOnClickListener(actionBarClickListener);

		actionBarLayout = (RelativeLayout) findViewById(R.id.layout_actionbar);
		moreButton = (ImageView) findViewById(R.id.iv_playback_actionbar_more);
		moreButton.setOnClickListener(actionBarClickListener);

		// The height is only known after layout, so it is read in a posted runnable.
		actionBarLayout.post(new Runnable() {

			@Override
			public void run() {
				actionBarHeight = actionBarLayout.getHeight();
			}
		});
	}

	/**
	 * Handles the back frame, the more button and the bottom cancel text.
	 */
	private OnClickListener actionBarClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.frame_playback_actionbar_back:
				onBackPressed();
				break;
			case R.id.iv_playback_actionbar_more:
				// showMoreMenu must run first because it creates the moreMenuPopup that
				// showMorePopup displays.
				showMoreMenu();
				showMorePopup();
				break;
			// Cancel turns off selecting and edit mode only for the current tab. Items' selected
			// flags, the selection list and the counter are left as they were.
			case R.id.tv_cancel:
				if (currentTab == 1) {// cancle video delete
					isVideoSelecting = false;
					videoAdapter.setEditMode(false);
				}
				if (currentTab == 0) {// cancle photo delete
					isPhotoSelecting = false;
					photoAdapter.setEditMode(false);
				}
				// Resets the more icon and hides the cancel text until something shows it again.
				moreButton.setImageResource(R.drawable.actionbar_more);
				cancelButton.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	// true while the menu has no share entry, so later positions shift by one
	boolean shareItemMissing = true;
	/**
	 * Created during field setup on the main thread, so its callback runs on the main looper.
	 * Message 0 finishes a load and message 1 starts one.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Sent after loadMediaFiles swaps in fresh lists. It closes the loading dialog and
			// rebuilds both grids.
			case 0:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// image grid
				photoAdapter = new PhotosAdapter(PlaybackActivity.this, photos,
						photoGrid);
				photoGrid.setAdapter(photoAdapter);
				// video grid
				smallVideos = new ArrayList<VideoItem>();
				// Collects videos whose clip is too small before the video adapter exists, so the
				// grid never lists them.
				for (int i = 0; i < videos.size(); i++) {
					VideoItem item = videos.get(i);
					// The clip is looked up by swapping .jpg for .mp4 in the item path.
					// File.length returns 0 for a missing file, so an item with no clip also
					// counts as small.
					String clipPath = item.path.replace(".jpg", ".mp4");
					long len = new File(clipPath).length();
					// A clip of 150000 bytes is deleted, and one of 160000 bytes or more is kept.
					if (len < 160000) {// delete small video
						smallVideos.add(item);
					}
				}
				// Deletes both the thumbnail and the clip of each small video and drops it from
				// videos, before the adapter below is given that list.
				deleteSmallVideos();// 删除小视频

				videoAdapter = new VideosAdapter(PlaybackActivity.this, videos,
						videoGrid);
				videoGrid.setAdapter(videoAdapter);
				break;
			// Reload request, for example from a photo tap that opens the viewer.
			case 1:
				loadMedia();
				break;
			default:
				break;
			}
			// Returning true marks every message as handled.
			return true;
		}
	});

	/**
	 * The init calls run in this order: initActionBar sets cursorOffset, which PageChangeListener
	 * reads when initViewPager creates it. The load that initActionBar posts only runs after all
	 * four are done.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback);

		// Keeps the display on while this activity's window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			((Applications) getApplication()).cancelExit();
		}

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		isLeWei = getIntent().getBooleanExtra("isLeWei", false);// 标记是否为乐位
		// Paired with the unregister in onStop. onRestart registers it again.
		registerDeleteReceiver();

		mediaLoader = new CameraConfig(this);
		settings = new SwitchSettings(this);

		initActionBar();
		initTabs();
		initViewPager();
		initBottomBar();

		Log.e("", "currIndex=====" + currentTab);
	}

	/**
	 * The home item also goes on to the superclass after onBackPressed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reapplies the saved language on every resume, so a change made in another screen shows on
	 * return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		applyLanguage();
	}

	@Override
	protected void onRestart() {
		// onStop unregistered the receiver, so it is registered again before the activity becomes
		// visible.
		super.onRestart();
		registerDeleteReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterDeleteReceiver();
		Log.d(TAG, "on stop.. unregister");

	}

	/**
	 * A share popup still showing when the activity is destroyed would leak its window, so it is
	 * dismissed first.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sharePopup != null && sharePopup.isShowing()) {
			sharePopup.dismiss();
			sharePopup = null;
		}
	}

	/**
	 * Only redraws the photo grid from the current photos list and does not reload from disk. It
	 * needs photoAdapter, which exists once the first load has finished.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only this one action is registered in registerDeleteReceiver, so this check filters
			// the same action.
			if (intent.getAction().equals(
					"com.action.send.ACTION_DELETE_PHOTO")) {
				Log.e(TAG, "get receiver");
				photoAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * The hardware menu key opens the same popup as the more button, and the event still goes to
	 * the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMoreMenu();
			showMorePopup();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Reads the isEnglish string from the isEnglish preferences file. "true" switches to English,
	 * "false" to simplified Chinese, and "default" or a missing value leaves the system locale.
	 * This choice also decides whether buildMenuData adds the share row.
	 */
	private void applyLanguage() {
		SharedPreferences settingsStorage = getSharedPreferences("isEnglish",
				Context.MODE_PRIVATE);
		String isEnglish = settingsStorage.getString("isEnglish", "default");

		// With the default value the locale is left untouched.
		if (isEnglish.equals("default")) {
			String language = getResources().getConfiguration().locale
					.getLanguage();
		} else {
			// Any value other than "true" or "false" changes nothing.
			if (isEnglish != null && isEnglish.equals("true")) {
				setAppLocale(Locale.ENGLISH);
				titleText.setText(R.string.tv_allfile);
			} else if (isEnglish != null && isEnglish.equals("false")) {
				setAppLocale(Locale.SIMPLIFIED_CHINESE);
				titleText.setText(R.string.tv_allfile);
			}
		}
	}

	/**
	 * Changes the locale on this app's resources, so later getString calls, such as those in
	 * buildMenuData, use the new language.
	 */
	private void setAppLocale(Locale locale) {
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// The Configuration object from the resources is changed in place before
		// updateConfiguration applies it.
		config.locale = locale;
		resources.updateConfiguration(config, dm);
	}

	/**
	 * Builds a new share popup on each call, with one row per platform, and shows it at the bottom
	 * left over the action bar's window. Rows for QQ and Sina Weibo are hidden when isClientValid
	 * reports their client is not usable. Each row's tap goes to this activity's onClick.
	 */
	private void showSharePopup() {

		ShareSDK.initSDK(this);
		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.share_layout, null, false);
		sharePopup = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);

		TextView sina = (TextView) contentView.findViewById(R.id.sina);
		TextView qq = (TextView) contentView.findViewById(R.id.QQ);
		TextView qzone = (TextView) contentView.findViewById(R.id.qzone);
		TextView tencentWeibo = (TextView) contentView
				.findViewById(R.id.tencentweibo);
		TextView wechat = (TextView) contentView.findViewById(R.id.wechat);
		TextView wechatmoments = (TextView) contentView
				.findViewById(R.id.wechatmoments);
		TextView wechatfavorite = (TextView) contentView
				.findViewById(R.id.wechatfavorite);
		// Focusable with outside touch and a background drawable set, the popup closes when the
		// user touches outside it.
		sharePopup.setFocusable(true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.color.bao_blue1)));
		sharePopup.setOutsideTouchable(true);
		// Showing is posted so the anchor view is attached when showAtLocation runs.
		actionBarLayout.post(new Runnable() {

			@Override
			public void run() {
				if (actionBarLayout != null) {
					sharePopup.showAtLocation(actionBarLayout, Gravity.BOTTOM
							| Gravity.LEFT, 0, 0);

				}
			}
		});
		// Client checks run after show has been posted, and rows hidden here are gone before the
		// posted show runs.
		SinaWeibo sinaWeibo = new SinaWeibo(this);
		boolean validSinaWeibo = sinaWeibo.isClientValid();

		QQ qqPlatform = new QQ(this);
		boolean validQQ = qqPlatform.isClientValid();

		if (!validQQ) {
			qq.setVisibility(View.GONE);

		}

		if (!validSinaWeibo) {
			sina.setVisibility(View.GONE);
		}
		// Every row, including hidden ones, shares the onClick below, which switches on the view
		// id.
		sina.setOnClickListener(this);
		qq.setOnClickListener(this);
		qzone.setOnClickListener(this);
		tencentWeibo.setOnClickListener(this);
		wechat.setOnClickListener(this);
		wechatmoments.setOnClickListener(this);
		wechatfavorite.setOnClickListener(this);

	}

	/**
	 * Called for the share rows. sharePaths was filled by the menu's share row before the popup
	 * opened, and each row id maps to one platform name for shareToPlatform.
	 */
	@Override
	public void onClick(View view) {

		
		if (sharePaths.length != 0) {
			Log.e(TAG, sharePaths.length + "............");
		} else
			Toast.makeText(this, R.string.choose_share_photo, Toast.LENGTH_LONG)
					.show();
		// Ids not listed here, such as any other view using this listener, do nothing.
		switch (view.getId()) {
		case R.id.sina:
			shareToPlatform(sharePaths, SinaWeibo.NAME);
			break;
		case R.id.QQ:
			shareToPlatform(sharePaths, cn.sharesdk.tencent.qq.QQ.NAME);
			break;
		case R.id.qzone:
			shareToPlatform(sharePaths, QZone.NAME);
			break;
		case R.id.wechat:
			shareToPlatform(sharePaths, Wechat.NAME);
			break;
		case R.id.wechatmoments:
			shareToPlatform(sharePaths, WechatMoments.NAME);
			break;
		case R.id.wechatfavorite:
			shareToPlatform(sharePaths, WechatFavorite.NAME);
			break;
		case R.id.tencentweibo:
			shareToPlatform(sharePaths, TencentWeibo.NAME);

			break;
		}

	}

	/**
	 * 一键分享
	 * 
	 * @param paths
	 *            要分享的图片路径
	 * @param platform
	 *            分享到的平台的名称
	 */
	private void shareToPlatform(String[] paths, String platform) {

		// Starts the one-click share UI for one platform with the given image paths, an empty text
		// and a fixed comment. When platform is null, no platform is set.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setText("");
		// setImagePath is called once for each path in order.
		for (int i = 0; i < paths.length; i++) {
			oks.setImagePath(paths[i]);
		}

		oks.setComment("我是测试评论文本");
		oks.setSite(getString(com.calvavik.mjpeg.R.string.app_name));

		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * Asks before deleting the selected videos. The title uses the plural string when more than
	 * one is selected.
	 */
	private void showDeleteVideoDialog() {

		Log.e("TAG", "delectList.size()" + selectedVideos.size());
		// Confirm runs deleteSelectedVideos. Cancel clears every video's flag, zeroes the counter
		// and leaves edit mode.
		new AlertDialog.Builder(this)
				.setTitle(
						(selectedVideos.size() > 1) ? R.string.delete_files
								: R.string.delete_file)
				.setMessage("")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteSelectedVideos();
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.cancel0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel video delete mode
								isVideoSelecting = false;
								for (int i = 0; i < videos.size(); i++) {
									videos.get(i).setSelected(false);
								}
								selectedVideoCount = 0;
								// removeAll drops from the selection list each item that is also
								// in the current videos list.
								selectedVideos.removeAll(videos);
								videoAdapter.setEditMode(false);
								Log.e(TAG, "===取消视频全选===");
								Log.e(TAG, "选中删除视频的数量="
										+ selectedVideoCount);

								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Same flow as showDeleteVideoDialog, for photos and deleteSelectedPhotos.
	 */
	private void showDeletePhotoDialog() {
		Log.e("TAG", "----delectPhotoList.size()----" + selectedPhotos.size());
		new AlertDialog.Builder(this)
				.setTitle(
						(selectedPhotos.size() > 1) ? R.string.delete_files
								: R.string.delete_file)
				.setMessage("")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteSelectedPhotos();
								dialog.dismiss();
							}

						})
				.setNegativeButton(R.string.cancel0,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel photo delete
								isPhotoSelecting = false;

								for (int i = 0; i < photos.size(); i++) {
									photos.get(i).setSelected(false);
								}
								selectedPhotoCount = 0;
								// Drops from the selection list each item that is also in the
								// current photos list.
								selectedPhotos.removeAll(photos);
								photoAdapter.setEditMode(false);

								Log.e(TAG, "===取消照片全选===");
								Log.e(TAG, "选中删除照片的数量="
										+ selectedPhotoCount);

								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * One path per selected photo, in selection order. It is written by the menu's share row and
	 * read by onClick.
	 */
	private String[] sharePaths;

	/**
	 * Shows the popup made by the most recent showMoreMenu, anchored top right with a y offset of
	 * actionBarHeight so it sits below the action bar.
	 */
	private void showMorePopup() {
		moreMenuPopup.setFocusable(true);
		moreMenuPopup.setBackgroundDrawable(new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(),
						R.color.transparent)));
		// Together with the background drawable set above, this lets a touch outside close the
		// popup.
		moreMenuPopup.setOutsideTouchable(true);
		// If actionBarHeight is still 0 because layout has not run, the popup opens at the top
		// edge instead.
		moreMenuPopup.showAtLocation(actionBarLayout, Gravity.TOP
				| Gravity.RIGHT, 0, actionBarHeight);
	}

	/**
	 * Builds the more-menu popup at a quarter of the screen width. Its rows come from
	 * buildMenuData, and a click is mapped to a fixed action code before the switch.
	 */
	private void showMoreMenu() {

		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.popup_playback_actionbar_more, null);
		// A new popup and adapter are built on every open, so the rows follow the current locale
		// and the current value of shareItemMissing.
		moreMenuPopup = new PopupWindow(contentView, screenWidth / 4,
				LayoutParams.WRAP_CONTENT);

		// Row clicks are handled here, and the row position is mapped to an action before the
		// switch.
		ListView listView = (ListView) contentView
				.findViewById(R.id.listview_Popup_actionbar_more);
		menuAdapter = new SimpleAdapter(this, buildMenuData(),
				R.layout.list_item_playback_menu, new String[] { "icon",
						"info" }, new int[] { R.id.icon, R.id.info });
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Codes are 0 select all, 1 cancel, 2 share and 3 delete. Without the share row,
				// delete sits at row 2 and is moved to 3. For example, in English a tap on row 2
				// becomes 3 and deletes, while in Chinese row 2 stays 2 and shares.
				if (shareItemMissing) {
					if (position >= 2) {
						position++;
					}
				}
				// Each case acts on currentTab and closes the popup.
				switch (position) {
				// delete
				case 3:
					Log.e(TAG, "===删除===");
					selectMode = 1;
					// Delete leaves edit mode first, then opens the confirm dialog only when the
					// tab was selecting and its counter is above zero. Otherwise a toast says
					// nothing was chosen.
					if (currentTab == 1) { // Videos
						if (isVideoSelecting) {
							isVideoSelecting = false;
							videoAdapter.setEditMode(false);
							if (selectedVideoCount > 0) {
								showDeleteVideoDialog();
							} else {
								Toast.makeText(PlaybackActivity.this,
										R.string.no_choose_delete_video,
										Toast.LENGTH_SHORT).show();
							}

						} else {
							Toast.makeText(PlaybackActivity.this,
									R.string.no_choose_delete_video,
									Toast.LENGTH_SHORT).show();
						}

					}
					// A separate if rather than else, but currentTab holds only one value at a
					// time, so only one block runs.
					if (currentTab == 0) { // PHOTOS

						Log.e(TAG, "===删除照片没有===");
						if (isPhotoSelecting) {
							isPhotoSelecting = false;
							photoAdapter.setEditMode(false);
							if (selectedPhotoCount > 0) {
								showDeletePhotoDialog();
							} else {
								Toast.makeText(PlaybackActivity.this,
										R.string.no_choose_delete_photo,
										Toast.LENGTH_SHORT).show();
							}
							Log.e(TAG, "===删除照片没有===");
						} else {
							Toast.makeText(PlaybackActivity.this,
									R.string.no_choose_delete_photo,
									Toast.LENGTH_SHORT).show();
						}

					}
					moreMenuPopup.dismiss();
					break;
				case 2:

					// Share on the photo tab copies the selected paths into sharePaths and opens
					// the share popup only when at least one is selected.
					if (currentTab == 0) {// Photos
						ArrayList<Uri> photoUri = new ArrayList<Uri>();
						// The array is sized from the current selection, so an empty selection
						// gives length 0 and the toast branch.
						sharePaths = new String[selectedPhotos.size()];
						for (int i = 0; i < selectedPhotos.size(); i++) {
							sharePaths[i] = selectedPhotos.get(i).path;
							photoUri.add(Uri.parse(selectedPhotos.get(i).path));// 路径转成Uri;
						}
						if (sharePaths.length <= 0) {
							Toast.makeText(PlaybackActivity.this,
									R.string.choose_share_photo,
									Toast.LENGTH_LONG).show(); // 选择要说分享的照片
						} else {
							Toast.makeText(PlaybackActivity.this, "只可分享一张图片",
									Toast.LENGTH_SHORT).show();
							showSharePopup(); // 分享照片
						}
					}

					// On the video tab the selected paths are read, but sharing is refused with a
					// toast.
					if (currentTab == 1) {// Videos
						ArrayList<Uri> videoUri = new ArrayList<Uri>();
						for (int i = 0; i < selectedVideos.size(); i++) {
							currentVideoPath = selectedVideos.get(i).path;
							Log.e("PlaybackActivity", "分享视频的路径"
									+ currentVideoPath);
							videoUri.add(Uri.parse(selectedVideos.get(i).path));
						}
						Toast.makeText(PlaybackActivity.this,
								R.string.video_no_share, Toast.LENGTH_SHORT)
								.show(); // 视频不能分享
					}
					moreMenuPopup.dismiss();
					break;
				// Select all marks every item on the current tab and replaces the selection list
				// with the whole list, so no item is listed twice and the counter equals the list
				// size.
				case 0:
					Log.e(TAG, "===全选===");
					// select all
					if (currentTab == 0) { // Photos
						isPhotoSelecting = true;
						for (int i = 0; i < photos.size(); i++) {
							photos.get(i).setSelected(true);
						}
						// For example, 12 photos give a counter of 12 and a selection list of the
						// same 12 objects.
						selectedPhotoCount = photos.size();
						// Clearing before addAll keeps items picked by hand from being added a
						// second time.
						selectedPhotos.clear();
						selectedPhotos.addAll(photos);
						photoAdapter.setEditMode(true);
						Log.e(TAG, "===全选全选全选全选全选全选===" + selectedPhotoCount);
						Log.e(TAG, "选中删除照片的数量=" + selectedPhotoCount);
					}
					if (currentTab == 1) { // Videos
						isVideoSelecting = true;
						for (int i = 0; i < videos.size(); i++) {
							videos.get(i).setSelected(true);
						}

						selectedVideoCount = videos.size();
						selectedVideos.clear();
						selectedVideos.addAll(videos);
						videoAdapter.setEditMode(true);
					}
					moreMenuPopup.dismiss();
					break;
				// Cancel clears every item's flag, zeroes the counter and leaves edit mode for the
				// current tab.
				case 1:
					Log.e(TAG, "===取消===");
					selectMode = 1;
					// Cancel select all
					if (currentTab == 1) { // Videos
						isVideoSelecting = false;

						for (int i = 0; i < videos.size(); i++) {
							videos.get(i).setSelected(false);
						}
						selectedVideoCount = 0;
						// removeAll drops each item that is also in the current videos list from
						// the selection.
						selectedVideos.removeAll(videos);
						videoAdapter.setEditMode(false);

					}
					if (currentTab == 0) { // Photos
						isPhotoSelecting = false;

						for (int i = 0; i < photos.size(); i++) {
							photos.get(i).setSelected(false);
						}
						selectedPhotoCount = 0;
						selectedPhotos.removeAll(photos);
						photoAdapter.setEditMode(false);

						Log.e(TAG, "===取消照片全选===");
						Log.e(TAG, "选中删除照片的数量=" + selectedPhotoCount);

					}
					moreMenuPopup.dismiss();
					break;

				default:
					break;
				}
			}
		});
	}

	/**
	 * Rows are, in order, select all, cancel, share only when the locale's language code ends with
	 * zh, and delete. shareItemMissing is set to match, and the click handler in showMoreMenu uses
	 * it to map positions.
	 */
	private List<Map<String, Object>> buildMenuData() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		Map<String, Object> item = new HashMap<String, Object>();

		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.select_all);
		item.put("info", getString(R.string.tv_select_all));
		list.add(item);

		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.playback_cancel);
		item.put("info", getString(R.string.str_cancel));
		list.add(item);

		// Chinese language add share function
		shareItemMissing = true;
		// The share row is added only for a Chinese locale. For zh the share row is row 2 and
		// delete is row 3.
		if (getResources().getConfiguration().locale.getLanguage().endsWith(
				"zh")) {
			item = new HashMap<String, Object>();
			item.put("icon", R.drawable.share);
			item.put("info", getString(R.string.tv_share));
			list.add(item);
			// The flag is set anew on every build, so the positions follow the current locale.
			shareItemMissing = false; // 中文下是显示分享功能
		}

		item = new HashMap<String, Object>();
		item.put("icon", R.drawable.delete);
		item.put("info", getString(R.string.tv_Playback_Delete));
		list.add(item);

		return list;
	}

	/**
	 * Deletes each item in smallVideos along with its .mp4 sibling, in the same way as
	 * deleteSelectedVideos, and drops it from videos. Called from handler message 0 before the
	 * video adapter is built.
	 */
	public void deleteSmallVideos() {
		if (smallVideos.size() > 0) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				progressDialog = ProgressDialog.show(this, null,
						"DeleteFile...");
				progressDialog.setCancelable(false);
			}

			for (int i = 0; i < smallVideos.size(); i++) {
				VideoItem item = smallVideos.get(i);
				File file = new File(item.path);
				deleteFileRecursive(file); // 删除相应的文件

				// 同时删除同目录下同名的 .mp4 文件
				File parent = file.getParentFile();
				File[] brothers = parent.listFiles();
				for (int j = 0; j < brothers.length; j++) {
					if (brothers[j].getName().equals(
							file.getName().replace(".jpg", ".mp4"))) {
						deleteFileRecursive(brothers[j]);
					}
				}

				videos.remove(item); // 从视频列表中移除视频
			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// The counter is zeroed here, and smallVideos is emptied so a later load starts a
			// fresh list.
			selectedVideoCount = 0; // 待删除个数置为0
			smallVideos.clear(); // 小视频列表清空
		}
	}

	/**
	 * Shows a loading dialog and starts the background load. Handler message 0 dismisses the
	 * dialog once both lists are in place.
	 */
	private void loadMedia() {
		progressDialog = ProgressDialog
				.show(PlaybackActivity.this, null, "Loading...");
		// Both folders sit under the same root, for example root/TALLATOR/PHOTOS and
		// root/TALLATOR/VIDEOS.
		loadMediaFiles(new File(mediaLoader.getRootPath() + "/TALLATOR/PHOTOS"), new File(
				mediaLoader.getRootPath() + "/TALLATOR/VIDEOS"));

	}

	/**
	 * Serves the two fixed page views. Each view is its own key object, which is why
	 * isViewFromObject compares identity.
	 */
	public class PageViewAdapter extends PagerAdapter {

		public List<View> pageViews;

		public PageViewAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		/**
		 * Views are reused, not rebuilt: the same inflated page is added back to the pager
		 * whenever it is needed.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		/**
		 * The key returned by instantiateItem is the view itself, so an identity check matches
		 * them.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}
	}

	/**
	 * Switches the pager to a fixed page. The tab images and cursor then update in
	 * PageChangeListener.onPageSelected.
	 */
	public class PageTabClickListener implements OnClickListener {

		private int position = 0;

		public PageTabClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// Page changes from a tap and from a swipe both go through the same listener, so both
			// stay in step.
			viewPager.setCurrentItem(position);
		}
	}

	/**
	 * Updates the tab images, slides the cursor and records currentTab when the selected page
	 * changes.
	 */
	public class PageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Computed once when initViewPager creates this listener. With cursorOffset 0 it is half
		 * the screen width, for example 540 on a 1080-pixel screen, which is the x of the video
		 * tab.
		 */
		int startOffset = (screenWidth / 2) + cursorOffset * 2;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			
		}

		/**
		 * A move from page 1 to 0 slides the cursor from startOffset back to 0, and a move from 0
		 * to 1 slides it from cursorOffset to startOffset.
		 */
		@Override
		public void onPageSelected(int position) {
			Animation animation = null;
			switch (position) {
			case 0: // current moved to photos
				if (currentTab == 1) {// position photos, currentTab videos;
					photoTab.setImageResource(R.drawable.playback_title_photo_h);
					videoTab.setImageResource(R.drawable.playback_title_video);
					animation = new TranslateAnimation(startOffset, 0, 0, 0);

					if (isPhotoSelecting) {// current photo
						Log.e("", "00000000000000000");

					} else {
						Log.e("", "1111111111111111111");
					}
				}
				break;
			case 1:// current moved to video

				if (currentTab == 0) {// position videos, currentTab photos;
					photoTab.setImageResource(R.drawable.playback_title_photo);
					videoTab.setImageResource(R.drawable.playback_title_video_h);
					// The slide runs from the left edge to the video tab's x.
					animation = new TranslateAnimation(cursorOffset,
							startOffset, 0, 0);
					if (isVideoSelecting) {// current video
						Log.e("", "222222222222222");

					} else {
						Log.e("", "33333333333333333");
					}
				}
				break;
			}
			// Recorded before the animation starts, so menu actions after this see the new tab.
			currentTab = position;
			// setFillAfter keeps the cursor at its end position after the 300 ms slide.
			animation.setFillAfter(true);
			animation.setDuration(300);
			cursor.startAnimation(animation);
			Log.e("", "arg0currIndex=====" + currentTab);
		}

	}

	/**
	 * Loads both lists on a new thread, then posts a runnable to the main thread that swaps in the
	 * lists and runs handler message 0 before the runnable returns.
	 */
	private void loadMediaFiles(final File photoDirectory,
			final File videoDirectory) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<PhotoItem> loadedPhotos = mediaLoader.loadPhotos(photoDirectory);
				final List<VideoItem> loadedVideos = mediaLoader.loadVideos(videoDirectory);
				// Both lists are replaced by new objects on the main thread, in the same pass as
				// handler case 0 builds the adapters on them, so the grids never see their lists
				// change under them.
				handler.post(new Runnable() {

					@Override
					public void run() {
						photos.clear();
						photos = loadedPhotos;
						videos.clear();
						videos = loadedVideos;

						Log.e(TAG, "images size:" + photos.size() + " videos size:"
								+ videos.size());
						// dispatchMessage calls the handler's callback directly instead of
						// queuing, so the adapters are rebuilt in this same runnable, right after
						// the swap.
						handler.dispatchMessage(handler.obtainMessage(0));
					}
				});
			}
		}).start();
	}

	/**
	 * Scales src by separate x and y factors to exactly dstWidth by dstHeight, with filtering on.
	 */
	private Bitmap scaleBitmap(Bitmap src, int dstWidth, int dstHeight) {
		int width = src.getWidth();
		int height = src.getHeight();
		Matrix matrix = new Matrix();
		// For example, a 200 by 10 source scaled to 540 by 5 gives factors of 2.7 and 0.5.
		float scaleWidth = ((float) dstWidth) / width;
		float scaleHeight = ((float) dstHeight) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		return Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
	}

	private void registerDeleteReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.action.send.ACTION_DELETE_PHOTO");
		// Registered in onCreate and again in onRestart, after each onStop. The receiver only asks
		// the photo grid to redraw from the current photos list.
		registerReceiver(deleteReceiver, intentFilter);
	}

	private void unregisterDeleteReceiver() {
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered. The catch absorbs that.
			unregisterReceiver(deleteReceiver);
		} catch (Exception ex) {

		}
	}

}
