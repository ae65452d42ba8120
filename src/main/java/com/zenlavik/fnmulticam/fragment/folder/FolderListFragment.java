/*
 * Shows a portrait list of browsable folders and opens the one the user taps: the phone folder,
 * the editing folder, an analysis entry, the SD folder, and one entry for each connected remote or
 * OTG camera. The static launch method either opens a single folder directly or shows this
 * fragment through FragmentSwitcher. loadFolders rebuilds the folders list, which the adapter
 * draws and the click listener reads by row position. It runs when the view is created and again
 * on each camera-list change. A click passes the chosen item to FragmentLauncher or
 * FolderFragment.launch.
 */
package com.zenlavik.fnmulticam.fragment.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.download.ScreenScaler;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.tracking.FragmentLauncher;
import com.zenlavik.fnmulticam.fragment.editing.EditingFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveController;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import java.util.ArrayList;

public class FolderListFragment extends BaseFragment {

	/**
	 * Created in onCreate, so it is ready before onCreateView and the adapter's getView use it to
	 * scale inflated layouts.
	 */
	private ScreenScaler screenHelper;

	/**
	 * Backing list shared by the adapter and the click listener; row positions index straight into
	 * it, so any change must be followed by notifyDataSetChanged.
	 */
	private ArrayList<FolderItem> folders = new ArrayList<FolderItem>();

	private ListView listView;
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift whenever loadFolders rebuilds the list in a
			// different order.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FolderItem item = folders.get(position);
			ViewHolder vHolder;
			// New rows are inflated and scaled once, and their child views are cached in a
			// ViewHolder; recycled rows reuse that holder from the tag.
			if (v == null) {
				vHolder = new ViewHolder();
				v = LayoutInflater.from(getContext()).inflate(R.layout.adapter_folderitem, null);
				screenHelper.scale(v);
				vHolder.container = (LinearLayout) v.findViewById(R.id.ll_bg);
				vHolder.thumb = (ImageView) v.findViewById(R.id.img_thumb);
				vHolder.titleView = (TextView) v.findViewById(R.id.txt);
				v.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) v.getTag();
			}

			// All three fields are set on every call because a recycled row still shows the
			// previous item's icon, title and background.
			vHolder.thumb.setImageResource(item.iconRes);
			vHolder.titleView.setText(item.title);
			vHolder.container.setBackgroundResource(item.backgroundRes);

			return v;
		}
	};
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FolderItem item = folders.get(position);
			// Entries without a camera source always open; camera entries open only when the
			// camera accepts playback mode, otherwise the tap does nothing.
			if (item.source == null || item.source.canUseMode(true, CameraBase.CameraMode.MODE_PLAYBACK)) {
				// Only the ANALYSIS entry from the three-argument constructor has a null path and
				// TRACKING type; it opens FragmentLauncher on the phone folder.
				if (item.path == null && item.type.equals(FolderFragment.FolderType.TYPE_TRACKING) && AppConfig.analysisEnabled) {
					FragmentLauncher.launch(getContext(), getActivity().getApplication(), MyApplication.localFolderPath, item.source, false);
				} else if (item.path.equals(MyApplication.editingFolderPath)) {
					// Opening the editing folder starts with an empty editing session
					EditingFragment.clips.clear();
					EditingFragment.textItems.clear();
					EditingFragment.imageItems.clear();
					EditingFragment.drawItems.clear();
					EditingFragment.musicItems.clear();
					EditingFragment.allItems.clear();
					// This is the only branch that passes true as the sixth launch argument.
					FolderFragment.launch(getContext(), item.type, item.path, null, item.source, true, false);
				} else if (item.source != null && item.source.type == CameraBase.CameraType.CAMERA_OTG) {
					// Only OTG cameras pass their USB root; remote cameras launch with null even
					// though the item stores it.
					FolderFragment.launch(getContext(), item.type, item.path, item.usbRoot, item.source, false, false);
				} else {
					// Reached by the phone and SD folders and by remote cameras.
					FolderFragment.launch(getContext(), item.type, item.path, null, item.source, false, false);
				}
			}
		}
	};

	// Opens the only available folder directly; otherwise shows the folder list
	public static void launch(Context context, boolean isLiveMode, boolean addToBackStack) {
		// Counts remote and OTG cameras and keeps the last one of each kind, so a kept source is
		// only used when its count is exactly 1.
		ArrayList<CameraBase> connectedCameras = CameraBase.getConnectedCameras();
		CameraBase otgSource = null;
		CameraBase remoteSource = null;

		int otgCount = 0;
		int remoteCount = 0;

		for (CameraBase c : connectedCameras) {
			if (c.type == CameraBase.CameraType.CAMERA_REMOTE) {
				remoteCount++;
				remoteSource = c;
			} else if (c.type == CameraBase.CameraType.CAMERA_OTG) {
				otgCount++;
				otgSource = c;
			}
		}

		// Checks run in order: live mode; then, with editing off, no remote camera plus a phone
		// path opens it, else the SD path, else exactly one OTG camera; then exactly one remote
		// camera whatever the OTG count. For example, editing off with one remote and one OTG
		// opens the remote folder, while no paths and two OTG cameras show the list.
		if (isLiveMode) {
			// In live mode nothing is shown here; the method only activates LiveController.
			LiveController.setActive(true);
		} else if (!AppConfig.editingEnabled && remoteCount == 0 && MyApplication.localFolderPath != null) {
			FolderFragment.launch(context, FolderFragment.FolderType.TYPE_LOCAL, MyApplication.localFolderPath, null, null, false, false);
		} else if (!AppConfig.editingEnabled && remoteCount == 0 && MyApplication.sdFolderPath != null) {
			FolderFragment.launch(context, FolderFragment.FolderType.TYPE_LOCAL, MyApplication.sdFolderPath, null, null, false, false);
		} else if (!AppConfig.editingEnabled && remoteCount == 0 && otgCount == 1) {
			FolderFragment.launch(context, FolderFragment.FolderType.TYPE_OTG, otgSource.info.path, otgSource.info.usbRoot, otgSource, false, false);
		} else if (!AppConfig.editingEnabled && remoteCount == 1) {
			FolderFragment.launch(context, FolderFragment.FolderType.TYPE_CAMERA, remoteSource.info.path, null, remoteSource, false, false);
		} else {
			FragmentSwitcher.show(new FolderListFragment(), addToBackStack);
		}
	}

	private void loadFolders(ArrayList<CameraBase> connectedCameras) {
		// Cleared first so repeated camera-list changes do not add duplicate entries.
		folders.clear();

		// Rows appear in this order: phone, editing (only alongside the phone folder), ANALYSIS,
		// SD, then cameras in the order getConnectedCameras returns them.
		if (MyApplication.localFolderPath != null) {
			folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, getString(AppConfig.usePhoneFolder ? R.string.fn_title_phone_folder : R.string.fn_title_phone_app_folder), MyApplication.localFolderPath));
			if (AppConfig.editingEnabled && MyApplication.editingFolderPath != null) {
				folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, getString(R.string.fn_editing_entrance), MyApplication.editingFolderPath));
			}
		}

		if (AppConfig.analysisEnabled) {
			folders.add(new FolderItem(R.drawable.folder_local, R.drawable.folder_local_bg, "ANALYSIS"));
		}

		if (MyApplication.sdFolderPath != null) {
			folders.add(new FolderItem(R.drawable.folder_local_sd, R.drawable.folder_local_sd_bg, getString(R.string.fn_title_phone_sd_folder), MyApplication.sdFolderPath));
		}

		// Both kinds build the same item, typed TYPE_CAMERA even for OTG; the click listener tells
		// them apart by source.type. Cameras of any other type get no row.
		for (CameraBase c : connectedCameras) {
			if (c.type == CameraBase.CameraType.CAMERA_REMOTE) {
				folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, c.name, c));
			} else if (c.type == CameraBase.CameraType.CAMERA_OTG) {
				folders.add(new FolderItem(R.drawable.folder_camera, R.drawable.folder_camera_bg, c.name, c));
			}
		}

		// Without this the ListView keeps drawing the old rows against the new list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCameraListChanged(ArrayList<CameraBase> connectedCameras) {
		// Rebuilds the whole list from the given cameras instead of patching individual rows.
		loadFolders(connectedCameras);
	}

	@Override
	public void startLiveMode() {
		LiveController.setActive(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenHelper = new ScreenScaler(getActivity(), 1080, 1920, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Locks portrait before the action bar and layout are built.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		getActionBar().setCoverMode(false);
		getActionBar().setLeftButton(0, null);
		getActionBar().showBackButton();
		getActionBar().setTitle(getString(R.string.fn_title_file_broswer), null);
		getActionBar().setPopupListener(null, false);
		getActionBar().show();

		View v = inflater.inflate(R.layout.fragment_folder_launch, null);
		screenHelper.scale(v);

		listView = (ListView) v.findViewById(R.id.lv);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setSelector(R.color.transparent);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		// Fills the list with the cameras known now; onCameraListChanged reloads it later.
		loadFolders(CameraBase.getConnectedCameras());
		return v;
	}

	@Override
	public void onDestroyView() {
		// Detaches the adapter from the dying ListView; the adapter and folders belong to the
		// fragment and outlive the view.
		listView.setAdapter(null);
		super.onDestroyView();
	}

	private class FolderItem {
		public int iconRes;
		public int backgroundRes;
		public String title;
		public FolderFragment.FolderType type;
		public String path;
		/**
		 * Copied from the camera's info; null for phone, SD, editing and tracking entries.
		 */
		public com.github.a.a.b.e usbRoot;
		public CameraBase source;

		/**
		 * Entry with no path, USB root or source; it always launches as TYPE_TRACKING.
		 */
		public FolderItem(int iconRes, int backgroundRes, String title) {
			this.type = FolderFragment.FolderType.TYPE_TRACKING;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
		}

		/**
		 * Reads path and usbRoot from source.info, so source must not be null.
		 */
		public FolderItem(int iconRes, int backgroundRes, String title, CameraBase source) {
			this.type = FolderFragment.FolderType.TYPE_CAMERA;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
			this.path = source.info.path;
			this.usbRoot = source.info.usbRoot;
			this.source = source;
		}

		/**
		 * Used for phone, SD and editing folders; these have no camera source, so clicks on them
		 * skip the playback-mode check.
		 */
		public FolderItem(int iconRes, int backgroundRes, String title, String path) {
			this.type = FolderFragment.FolderType.TYPE_LOCAL;
			this.iconRes = iconRes;
			this.backgroundRes = backgroundRes;
			this.title = title;
			this.path = path;
			this.usbRoot = null;
			this.source = null;
		}
	}

	/**
	 * Cached in each row's tag so rebinding a recycled row avoids repeated findViewById calls.
	 */
	private class ViewHolder {
		public LinearLayout container;
		public ImageView thumb;
		public TextView titleView;
	}
}
