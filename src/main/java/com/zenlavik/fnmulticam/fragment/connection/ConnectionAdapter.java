/*
 * Binds a flat list of ConnectionItem rows to recycled views. Header rows show a title strip.
 * Camera rows show a name, a connect or disconnect button, setting and folder buttons and a group
 * switch. The hosting code must call setConnectionLayout before any row handler runs, and may call
 * setListView so that checkCamera and uncheckCamera can reach visible rows. Each camera's inGroup
 * flag is the shared state: the switch, the disconnect button and the connect thread all write it,
 * and getView reads it back when a row is rebound. Connecting and disconnecting run on worker
 * threads, and switch updates are posted back to the UI thread.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.download.ScreenScaler;
import com.alrivel.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.dialog.ConnectionDialog;
import com.zenlavik.fnmulticam.fragment.setting.SettingFragment;
import com.zenlavik.fnmulticam.fragment.folder.FolderFragment;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import java.util.ArrayList;

/**
 * List adapter that mixes title header rows and camera rows. It keeps each row's switch in step
 * with the camera's inGroup flag and with the group layout, which holds at most four cameras.
 */
public class ConnectionAdapter extends BaseListAdapter
{
    /**
     * Built in the constructor with the activity and fixed 1080, 1920 and 0 arguments, and applied
     * to every newly inflated row view.
     */
    private ScreenScaler scaler;
    /**
     * Holds the caller's list by reference. getCount, getItem and getView all read it by position,
     * so the caller's later edits show up after the adapter is notified.
     */
    private ArrayList<ConnectionItem> connections;
    private Activity activity;
    /**
     * Optional. While it is null, checkCamera and uncheckCamera only change the camera's flag and
     * touch no view.
     */
    private FNListView listView;
    /**
     * Must be set before a connect, disconnect or switch handler fires, because those handlers
     * call it without a null check.
     */
    private ConnectionGroupLayout connectionLayout;

    public ConnectionAdapter(Activity activity, ArrayList<ConnectionItem> connections)
    {
        scaler = new ScreenScaler(activity, 1080, 1920, 0);
        this.activity = activity;
        this.connections = connections;
    }

    /**
     * Clears inGroup, then scans only the rows currently attached to the list view and turns off
     * the switch of the first row whose holder camera equals this camera. Header rows have a null
     * holder camera and are skipped. Off-screen rows are left alone and pick up the cleared flag
     * when getView rebinds them.
     */
    public void uncheckCamera(CameraBase camera)
    {
        camera.inGroup = false;
        if (listView != null) {
            for (int i = 0; i < listView.getListChildCount(); i++) {
                ViewHolder holder = (ViewHolder) listView.getChildAtPosition(i).getTag();
                if (holder == null || holder.camera == null) {
                    continue;
                }

                if (holder.camera.equals(camera)) {
                    holder.toggle.setChecked(false);
                    break;
                }
            }
        }
    }

    public void setConnectionLayout(ConnectionGroupLayout connectionLayout)
    {
        this.connectionLayout = connectionLayout;
    }

    public void setListView(FNListView listView)
    {
        this.listView = listView;
    }

    /**
     * Comes from the item's isHeader flag. isEnabled negates it, so header rows cannot be clicked
     * or selected.
     */
    @Override
    public boolean isHeader(int position)
    {
        return connections.get(position).isHeader;
    }

    /**
     * Works like uncheckCamera but sets the flag and checks the matching visible switch. It does
     * not call the group layout itself. The connect handler posts it to the UI thread after a
     * successful connect.
     */
    public void checkCamera(CameraBase camera)
    {
        camera.inGroup = true;
        if (listView != null) {
            for (int i = 0; i < listView.getListChildCount(); i++) {
                ViewHolder holder = (ViewHolder) listView.getChildAtPosition(i).getTag();
                if (holder == null || holder.camera == null) {
                    continue;
                }

                if (holder.camera.equals(camera)) {
                    holder.toggle.setChecked(true);
                    break;
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        return connections.size();
    }

    @Override
    public Object getItem(int position)
    {
        return connections.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so an id follows the slot rather than the camera when
        // the list changes.
        return position;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_connectionitem,
                                                                null);
            scaler.scale(convertView);

            holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.ll_item);
            holder.titleLayout = (FrameLayout) convertView.findViewById(R.id.fl_title);
            holder.titleText = (TextView) convertView.findViewById(R.id.txt_title);

            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.toggle = (FNSwitch) convertView.findViewById(R.id.sw);
            holder.settingButton = (ImageView) convertView.findViewById(R.id.img_setting);
            holder.folderButton = (ImageView) convertView.findViewById(R.id.img_folder);
            holder.connectButton = (ImageView) convertView.findViewById(R.id.img_connection);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ConnectionItem item = connections.get(position);
        // Header rows hide the camera layout and clear holder.camera, which is how checkCamera and
        // uncheckCamera tell them apart from camera rows.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);

            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);

            holder.camera = null;
        } else {
            holder.titleLayout.setVisibility(View.GONE);

            final CameraBase camera = item.camera;
            holder.camera = camera;
            holder.nameText.setText(camera.name);
            holder.nameText.setSelected(true);

            // On connected rows the button shows the disconnect image. For the phone camera it is
            // hidden unless AppConfig.isRestricted is true. For example, a phone with isRestricted
            // false gets GONE, while any non-phone camera gets VISIBLE.
            if (item.type == ConnectionItem.ConnectionType.TYPE_CONNECTED) {
                holder.connectButton.setImageResource(R.drawable.connection_btn_disconnect);
                holder.connectButton.setVisibility(
                        (camera.type == CameraBase.CameraType.CAMERA_PHONE && !AppConfig.isRestricted) ?
                        View.GONE : View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The camera leaves the group layout before it is disconnected. The
                        // disconnect call runs on a new thread, off the UI thread.
                        camera.inGroup = false;
                        connectionLayout.uncheckCamera(camera);
                        (new Thread(new Runnable()
                        {
                            public void run()
                            {
                                camera.disconnect(true);
                            }
                        })).start();
                    }
                });

                holder.settingButton.setVisibility(View.VISIBLE);
                // The phone camera opens settings with a null camera; any other camera passes
                // itself.
                holder.settingButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (camera.type == CameraBase.CameraType.CAMERA_PHONE) {
                            SettingFragment.launch(null, false);
                        } else {
                            SettingFragment.launch(camera, false);
                        }
                    }
                });

                holder.folderButton.setVisibility(View.VISIBLE);
                holder.folderButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The folder opens only when playback mode is usable. The phone browses
                        // the local folder, an OTG camera from its USB root, and any other camera
                        // by its path.
                        if (camera.canUseMode(true, CameraBase.CameraMode.MODE_PLAYBACK)) {
                            if (camera.type == CameraBase.CameraType.CAMERA_PHONE) {
                                FolderFragment.launch(activity, FolderFragment.FolderType.TYPE_LOCAL,
                                                                    MyApplication.localFolderPath, null, null,
                                                                    false, false);
                            } else if (camera.type != CameraBase.CameraType.CAMERA_OTG) {
                                FolderFragment.launch(activity, FolderFragment.FolderType.TYPE_CAMERA,
                                                                    camera.info.path, null, camera, false,
                                                                    false);
                            } else {
                                FolderFragment.launch(activity, FolderFragment.FolderType.TYPE_CAMERA,
                                                                    camera.info.path, camera.info.usbRoot, camera, false,
                                                                    false);
                            }
                        }
                    }
                });

                // The group switch is shown only when AppConfig.isRestricted is false.
                holder.toggle.setVisibility(!AppConfig.isRestricted ? View.VISIBLE : View.GONE);
                // The switch state comes from inGroup rather than the view, because recycled
                // views keep the previous row's state.
                holder.toggle.setChecked(camera.inGroup);
                holder.toggle.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(FNSwitch switchView,
                            boolean isChecked)
                    {
                        // Switching on adds the camera only while the layout's count is below
                        // PLACES. Otherwise the switch is turned back off and inGroup keeps its
                        // old value.
                        if (isChecked) {
                            // at most four cameras can be placed in the group layout
                            if (connectionLayout.getCameraCount() < ConnectionGroupLayout.PLACES) {
                                camera.inGroup = true;
                                // The phone camera is added with the local background colour and
                                // every other camera with the remote one.
                                if (camera.type == CameraBase.CameraType.CAMERA_PHONE) {
                                    connectionLayout.addCamera(camera, R.color.connection_local_connected_bg);
                                } else {
                                    connectionLayout.addCamera(camera, R.color.connection_remote_connected_bg);
                                }
                            } else {
                                switchView.setChecked(false);
                            }
                        } else {
                            // Switching off clears the flag and has the group layout drop the
                            // camera.
                            camera.inGroup = false;
                            connectionLayout.uncheckCamera(camera);
                        }
                    }
                });
            } else {
                // Rows that are not connected show only the connect button; settings, folder and
                // switch are hidden below.
                holder.connectButton.setImageResource(R.drawable.connection_btn_connect);
                holder.connectButton.setVisibility(View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The tap is ignored while DialogBuilder reports a dialog as showing.
                        if (DialogBuilder.isShowing())
                            return;

                        // The dialog is created on the UI thread, and its connectCamera call then
                        // runs on the worker thread below.
                        final ConnectionDialog dialog = ConnectionDialog.create(activity,
                                                                                camera.name);
                        (new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // After a successful connect, the camera is checked into the group
                                // only if the layout count is still below PLACES. checkCamera is
                                // posted to the UI thread because it changes views. A failed
                                // connect or a full layout leaves inGroup unchanged.
                                if (dialog.connectCamera(camera) &&
                                    connectionLayout.getCameraCount() < ConnectionGroupLayout.PLACES) {
                                    MyApplication.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            checkCamera(camera);
                                        }
                                    });
                                }
                            }
                        })).start();
                    }
                });

                holder.settingButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
            }

            // Set after both branches, so connected and unconnected rows both take the item's
            // background.
            holder.itemLayout.setBackgroundResource(item.background);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Cached row views, stored as each row's tag. camera holds the bound camera on camera rows and
     * null on headers, and is the key that checkCamera and uncheckCamera match against.
     */
    private class ViewHolder
    {
        public FrameLayout titleLayout;
        public RelativeLayout itemLayout;

        public CameraBase camera;
        public TextView nameText;
        public TextView titleText;
        public ImageView connectButton;
        public ImageView folderButton;
        public ImageView settingButton;
        public FNSwitch toggle;
    }
}
