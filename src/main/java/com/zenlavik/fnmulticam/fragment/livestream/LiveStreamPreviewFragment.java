/*
 * Runs the preview screen for one live stream, fetched from the repository under a fixed tag, and
 * mirrors that stream's state in a status indicator, a control button and, for YouTube streams, an
 * embedded player. onCreate registers a state listener and calls checkStreamState, which either
 * shows a progress dialog and asks the stream to refresh, or tears down a completed or deleted
 * stream. Teardown changes the camera's "rtmp_enable" setting from "on" to "off" on a worker
 * thread, then posts back to the UI thread to clear saved broadcast preferences, remove the stream
 * from the repository and finish. updateControls maps each state to the views and runs a blink
 * thread while streaming, and the public static flags record that the stream list changed and that
 * this screen finished.
 */
package com.zenlavik.fnmulticam.fragment.livestream;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.download.ScreenScaler;
import com.zenlavik.fnmulticam.MyApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.camera.CameraBase;
import com.zenlavik.fnmulticam.setting.ExtraConfig;
import com.zenlavik.fnmulticam.dialog.ProgressDialogs;
import com.zenlavik.fnmulticam.fragment.BaseFragment;
import com.zenlavik.fnmulticam.fragment.FragmentSwitcher;
import com.zenlavik.fnmulticam.fragment.livestream.help.HelpDialog;
import com.zenlavik.fnmulticam.livestream.LiveStream;
import com.zenlavik.fnmulticam.livestream.LiveStreamRepository;
import com.zenlavik.fnmulticam.widget.DialogBuilder;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class LiveStreamPreviewFragment extends BaseFragment {
	private CameraBase camera;
	/**
	 * Fetched once in onCreate and never null-checked, so every listener, callback and click
	 * handler below assumes onCreate has already run.
	 */
	private LiveStream stream;
	private LiveStreamRepository streamManager;

	private ImageView logoView;
	private ImageView statusIcon;
	private TextView statusText;
	private Button controlButton;
	private TextView helpText;
	private TextView facebookLinkText;

	private ScreenScaler scaler;

	private YouTubePlayerSupportFragment youtubePlayerFragment;
	private YouTubePlayer youtubePlayer;

	/**
	 * Keeps the blink loop running; clearing it ends the loop after its current one-second sleep,
	 * and updateControls starts a new thread only when it finds the flag false.
	 */
	private boolean blinking = false;
	/**
	 * Tracks which phase the blink toggle is in; it is read and written only inside the runnable
	 * posted to the UI thread.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set to true on every path that removes the stream from the repository and finishes, and when
	 * this screen closes at once because LiveStreamNavigator.opened is set.
	 */
	public static boolean liveStreamChanged = false;
	/**
	 * Set by finish() before the fragment is closed through the base class.
	 */
	public static boolean finished = false;

	/**
	 * Creates a fresh fragment, attaches the camera to it and hands it to FragmentSwitcher; isPush
	 * is passed through unchanged.
	 */
	public static void show(CameraBase camera, boolean isPush) {
		LiveStreamPreviewFragment previewFragment = new LiveStreamPreviewFragment();
		// The camera is set directly on the instance, not passed through fragment arguments. An
		// instance the framework recreates therefore has camera null, and every rtmp_enable
		// check tests for that first.
		previewFragment.camera = camera;

		FragmentSwitcher.show(previewFragment, isPush);
	}

	/**
	 * Shared by the control button, the help text and the link text, and dispatches on the clicked
	 * view's id. The button stops a live stream through streamCallback, tears down a completed or
	 * deleted one without a dialog, and does nothing in other states, which updateControls
	 * disables anyway.
	 */
	private View.OnClickListener controlClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_stream_control) {
				switch (stream.getState()) {
					case STREAMING:
						stream.stop(streamCallback);
						break;
					case COMPLETED:
						// setSetting runs on a worker thread, and the repository and preference
						// changes are posted back to the UI thread, so they happen only after
						// setSetting has returned.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The setting is switched off only when it exists and reads "on";
								// with a null camera the thread goes straight to the UI cleanup.
								if (camera != null && camera.info.settings.get("rtmp_enable") != null && camera.info.settings.get("rtmp_enable").value.equals("on")) {
									camera.setSetting(camera.info.settings.get("rtmp_enable"), "off", false, true);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clearBroadcastPrefs();

										streamManager.remove(stream);
										liveStreamChanged = true;
										finish();
									}
								});
							}
						}).start();
						break;
					case DELETED:
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (camera != null && camera.info.settings.get("rtmp_enable") != null && camera.info.settings.get("rtmp_enable").value.equals("on")) {
									camera.setSetting(camera.info.settings.get("rtmp_enable"), "off", false, true);
								}

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										clearBroadcastPrefs();

										streamManager.remove(stream);
										liveStreamChanged = true;
										finish();
									}
								});
							}
						}).start();
						break;
				}
			} else if (id == R.id.txt_help) {
				HelpDialog.show(stream.getType(), false);
			} else if (id == R.id.txt_facebook_link && stream.getBroadcast().getLink() != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stream.getBroadcast().getLink()));
				startActivity(intent);
			}
		}
	};

	/**
	 * Registered in onCreate, so the refresh that checkStreamState starts reports back here.
	 * onStarted and onError close the processing dialog, and onStarted and onStopped redraw the
	 * controls.
	 */
	private LiveStream.LiveStreamStateListener streamStateListener = new LiveStream.LiveStreamStateListener() {
		@Override
		public void onStarted(final LiveStream stream) {
			updateControls();

			hideProgressDialog();
		}

		@Override
		public void onError(final LiveStream stream, final String message) {
			hideProgressDialog();
		}

		@Override
		public void onStopped(final LiveStream stream) {
			updateControls();
		}
	};

	/**
	 * Passed to stream.stop. onStart shows the processing dialog, each outcome closes it, and
	 * errors and a successful stop are shown in a dialog with a single OK button.
	 */
	private LiveStream.LiveStreamCallback streamCallback = new LiveStream.LiveStreamCallback() {
		@Override
		public void onStart(LiveStream stream) {
			showProcessingDialog();
		}

		@Override
		public void onCreated(LiveStream stream) {
		}

		@Override
		public void onWarning(final LiveStream stream, final String message) {
		}

		@Override
		public void onError(LiveStream stream, final String message) {
			hideProgressDialog();
			showDialog(getString(R.string.fn_live_stream_dialog_title), message, null, null,
					getString(R.string.fn_live_stream_dialog_ok), null, null, null);
		}

		@Override
		public void onStopped(LiveStream stream) {
			updateControls();

			hideProgressDialog();
			showDialog(getString(R.string.fn_live_stream_dialog_title),
					getString(R.string.fn_live_stream_dialog_message_stop_broadcast_success), null, null,
					getString(R.string.fn_live_stream_dialog_ok), null, null, null);
		}

		@Override
		public void onDeleted(final LiveStream stream, String message) {
			// Runs the same teardown as checkStreamState's DELETED case, but finishes only when
			// the user presses OK in the confirmation dialog.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (camera != null && camera.info.settings.get("rtmp_enable") != null && camera.info.settings.get("rtmp_enable").value.equals("on")) {
						camera.setSetting(camera.info.settings.get("rtmp_enable"), "off", false, true);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							clearBroadcastPrefs();

							streamManager.remove(stream);
							hideProgressDialog();
							showDialog(getString(R.string.fn_live_stream_dialog_title),
									getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast), null, null,
									getString(R.string.fn_live_stream_dialog_ok), null, null, new DialogBuilder.ButtonClickListener() {
										@Override
										public void onClick(DialogBuilder dialog, int which) {
											liveStreamChanged = true;
											finish();
										}
									});
						}
					});
				}
			}).start();
		}
	};

	/**
	 * Builds a dialog that cannot be dismissed, adding each button only when its label is
	 * non-null. Every caller here passes only the third label, so each dialog shows one neutral OK
	 * button, whose listener may be null.
	 */
	private void showDialog(String title,
						   String message,
						   String first,
						   String second,
						   String third,
						   DialogBuilder.ButtonClickListener firstListener,
						   DialogBuilder.ButtonClickListener secondListener,
						   DialogBuilder.ButtonClickListener thirdListener)
	{
		DialogBuilder dialogBuilder = new DialogBuilder(getActivity());
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(message);
		dialogBuilder.setDismissible(false);
		if (first != null)
			dialogBuilder.setPositiveButton(first, firstListener, true);
		if (second != null)
			dialogBuilder.setNegativeButton(second, secondListener, true);
		if (third != null)
			dialogBuilder.setNeutralButton(third, thirdListener, true);
		dialogBuilder.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built once here and applied to the inflated layout in onCreateView.
		scaler = new ScreenScaler(getActivity(), 1080, 1920, 0);

		streamManager = LiveStreamRepository.getInstance(getContext());
		stream = streamManager.get("liveStreamTag");
		// The listener is set before checkStreamState so that the results of the refresh it
		// triggers reach this fragment.
		stream.setStateListener(streamStateListener);

		// This runs before any view exists; updateControls returns early while the fragment is not
		// visible, and onResume calls it again once the views are ready.
		checkStreamState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_live_stream_preview, null);
		scaler.scale(view);

		// The shared action bar is reset before being configured, so no buttons or listeners from
		// the previous screen remain.
		getActionBar().reset();
		getActionBar().setTitle(getString(R.string.fn_live_stream_preview_action_bar_title), null);
		getActionBar().setMsg(null);
		getActionBar().setPopupListener(null, false);
		getActionBar().setLeftButton(R.drawable.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getActionBar().setRightButton(0, getString(R.string.fn_live_stream_preview_action_bar_setting), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the settings screen with the same camera, which may be null on a recreated
				// instance.
				LiveStreamNavigator.navigate(LiveStreamNavigator.LiveStreamScreen.SETTING_LIVE, camera, false);
			}
		});
		getActionBar().show();

		logoView = (ImageView) view.findViewById(R.id.img_logo);
		statusIcon = (ImageView) view.findViewById(R.id.img_status);
		statusText = (TextView) view.findViewById(R.id.txt_status);
		controlButton = (Button) view.findViewById(R.id.btn_stream_control);
		helpText = (TextView) view.findViewById(R.id.txt_help);
		facebookLinkText = (TextView) view.findViewById(R.id.txt_facebook_link);

		// YouTube streams get the logo and the embedded player with the link text hidden, Facebook
		// streams show the link text, and any other type keeps the layout defaults.
		if (stream.getType() == LiveStream.LiveStreamType.YOUTUBE_LIVE) {
			logoView.setImageResource(R.drawable.live_stream_youtube_logo);

			initYouTubePlayer();

			facebookLinkText.setVisibility(View.GONE);
		} else if (stream.getType() == LiveStream.LiveStreamType.FACEBOOK_LIVE) {
			logoView.setImageResource(R.drawable.live_stream_facebook_logo);
			facebookLinkText.setVisibility(View.VISIBLE);
		}

		// The screen starts off air; onResume then calls updateControls, which replaces this with
		// the stream's real state.
		statusIcon.setImageResource(R.drawable.live_stream_off_air);
		statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
		statusText.setTextColor(getResources().getColor(R.color.live_stream_preview_off_air));

		if (stream.getType() == LiveStream.LiveStreamType.YOUTUBE_LIVE) {
			controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast)); //YouTube Live.
		} else if (stream.getType() == LiveStream.LiveStreamType.FACEBOOK_LIVE) {
			controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast)); //FaceBook Live
		}
		controlButton.setTextColor(getResources().getColor(R.color.live_stream_preview_control_text));
		controlButton.setOnClickListener(controlClickListener);

		helpText.setText(getString(R.string.fn_live_stream_preview_help));
		helpText.setTextColor(getResources().getColor(R.color.live_stream_preview_help_text));
		helpText.setOnClickListener(controlClickListener);

		// The label comes from an HTML string resource; the autolink mask and LinkMovementMethod
		// make links inside it tappable, and the click listener also opens the broadcast link.
		facebookLinkText.setText(Html.fromHtml(getString(R.string.fn_live_stream_preview_watch_on_facebook)));
		facebookLinkText.setTextColor(getResources().getColor(R.color.live_stream_preview_watch_on_facebook_text));
		facebookLinkText.setAutoLinkMask(Linkify.ALL);
		facebookLinkText.setMovementMethod(LinkMovementMethod.getInstance());
		facebookLinkText.setOnClickListener(controlClickListener);

		// When the navigator has already been opened, this screen marks the list as changed and
		// finishes at once, yet still returns the inflated view.
		if (LiveStreamNavigator.opened) {
			liveStreamChanged = true;
			finish();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateControls();
	}

	@Override
	public void onPause() {
		// The blink thread ends; onResume starts it again while the stream is live.
		blinking = false;
		super.onPause();
	}

	/**
	 * Reads the key from the application's manifest meta-data. Any exception, including one from a
	 * missing meta-data bundle, is printed and the method returns null.
	 */
	private String getApiKey() {
		String apiKey = null;

		try {
			ApplicationInfo ai;
			ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			apiKey = bundle.getString("com.youtube.data.API_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return apiKey;
	}

	/**
	 * Puts a new player fragment into the youtube_player container of this fragment's child
	 * manager, then initializes it.
	 */
	private void initYouTubePlayer() {
		youtubePlayerFragment = YouTubePlayerSupportFragment.newInstance();

		getChildFragmentManager().beginTransaction().replace(R.id.youtube_player, youtubePlayerFragment).commit();

		initializeYouTube();
	}

	/**
	 * Called from onCreateView and again on each STREAMING update, so the player may be
	 * initialized and the video loaded more than once.
	 */
	private void initializeYouTube() {
		youtubePlayerFragment.initialize(getApiKey(), new YouTubePlayer.OnInitializedListener() {

			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
				youtubePlayer = player;

				// The broadcast's video id is loaded as soon as the player is ready.
				youtubePlayer.loadVideo(stream.getBroadcast().getVideoId());
				youtubePlayer.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {
					@Override
					public void onLoading() {

					}

					@Override
					public void onLoaded(String videoId) {

					}

					@Override
					public void onAdStarted() {

					}

					@Override
					public void onVideoStarted() {

					}

					@Override
					public void onVideoEnded() {

					}

					@Override
					public void onError(YouTubePlayer.ErrorReason errorReason) {
						// Only an unauthorized overlay gets a toast, shown with a value of 2000;
						// every other error reason is ignored.
						switch (errorReason) {
							case UNAUTHORIZED_OVERLAY:
								MyApplication.showToast(getString(R.string.fn_live_stream_toast_message_unauthorized_overlay), 2000);
								break;
						}
					}
				});
			}

			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
			}
		});
	}

	/**
	 * CREATED, WAIT_START and STREAMING show the processing dialog and ask the stream to refresh,
	 * and the answer arrives through streamStateListener. COMPLETED and DELETED tear the stream
	 * down and explain why in a dialog whose OK button finishes the screen. Other states do
	 * nothing.
	 */
	private void checkStreamState() {
		switch (stream.getState()) {
			case CREATED:
				showProcessingDialog();
				stream.refreshStatus();
				break;
			case WAIT_START:
				showProcessingDialog();
				stream.refreshStatus();
				break;
			case STREAMING:
				showProcessingDialog();
				stream.refreshStatus();
				break;
			case COMPLETED:
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (camera != null && camera.info.settings.get("rtmp_enable") != null && camera.info.settings.get("rtmp_enable").value.equals("on")) {
							camera.setSetting(camera.info.settings.get("rtmp_enable"), "off", false, true);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clearBroadcastPrefs();

								streamManager.remove(stream);
								showDialog(getString(R.string.fn_live_stream_dialog_title),
										getString(R.string.fn_live_stream_dialog_message_live_broadcast_is_complete), null, null,
										getString(R.string.fn_live_stream_dialog_ok), null, null, new DialogBuilder.ButtonClickListener() {
											@Override
											public void onClick(DialogBuilder dialog, int which) {
												liveStreamChanged = true;
												finish();
											}
										});
							}
						});
					}
				}).start();
				break;
			case DELETED:
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (camera != null && camera.info.settings.get("rtmp_enable") != null && camera.info.settings.get("rtmp_enable").value.equals("on")) {
							camera.setSetting(camera.info.settings.get("rtmp_enable"), "off", false, true);
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clearBroadcastPrefs();

								streamManager.remove(stream);
								showDialog(getString(R.string.fn_live_stream_dialog_title),
										getString(R.string.fn_live_stream_dialog_message_deleted_live_broadcast), null, null,
										getString(R.string.fn_live_stream_dialog_ok), null, null, new DialogBuilder.ButtonClickListener() {
											@Override
											public void onClick(DialogBuilder dialog, int which) {
												liveStreamChanged = true;
												finish();
											}
										});
							}
						});
					}
				}).start();
				break;
		}
	}

	/**
	 * Returns without changes while the fragment is not visible, which protects the views before
	 * onCreateView has assigned them.
	 */
	private void updateControls() {
		if (!isVisible()) {
			return;
		}

		switch (stream.getState()) {
			// Before the stream goes live, the stop button stays disabled, the indicator shows off
			// air and any blink loop is told to end.
			case CREATED:
				blinking = false;
				controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
				controlButton.setEnabled(false);
				statusIcon.setImageResource(R.drawable.live_stream_off_air);
				statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				break;
			case WAIT_START:
				blinking = false;
				controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
				controlButton.setEnabled(false);
				statusIcon.setImageResource(R.drawable.live_stream_off_air);
				statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				break;
			case STREAMING:
				controlButton.setText(getString(R.string.fn_live_stream_preview_stop_broadcast));
				controlButton.setEnabled(true);
				statusIcon.setImageResource(R.drawable.live_stream_on_air);
				statusText.setText(getString(R.string.fn_live_stream_preview_on_air));
				// The flag check allows only one blink thread; a second STREAMING update, or
				// onResume during a broadcast, finds it already true and starts none.
				if (!blinking) {
					blinking = true;
					// Toggle the on-air indicator once a second while streaming
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// Each pass posts a toggle and sleeps 1000 ms. Because
								// blinkVisible starts false, the first toggle shows the indicator
								// and the next one hides it.
								while (blinking) {
									MyApplication.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (blinkVisible) {
												blinkVisible = false;
												statusIcon.setVisibility(View.INVISIBLE);
												statusText.setVisibility(View.INVISIBLE);
											} else {
												blinkVisible = true;
												statusIcon.setVisibility(View.VISIBLE);
												statusText.setVisibility(View.VISIBLE);
											}
										}
									});
									Thread.sleep(1000);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}).start();
				}

				// A YouTube player is initialized again on every STREAMING update, reloading the
				// broadcast video.
				if (stream.getType() == LiveStream.LiveStreamType.YOUTUBE_LIVE) {
					initializeYouTube();
				}
				break;
			// Once the broadcast has ended or been removed, the button is re-enabled with the
			// create label, and pressing it runs the teardown in controlClickListener.
			case COMPLETED:
				blinking = false;
				controlButton.setText(getString(R.string.fn_live_stream_preview_create_broadcast));
				controlButton.setEnabled(true);
				statusIcon.setImageResource(R.drawable.live_stream_off_air);
				statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				break;
			case DELETED:
				blinking = false;
				controlButton.setText(getString(R.string.fn_live_stream_preview_create_broadcast));
				controlButton.setEnabled(true);
				statusIcon.setImageResource(R.drawable.live_stream_off_air);
				statusText.setText(getString(R.string.fn_live_stream_preview_off_air));
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Shows a progress dialog that stays open until hideProgressDialog is called from a listener
	 * or callback.
	 */
	private void showProcessingDialog() {
		ProgressDialogs.show(getActivity(), getString(R.string.fn_live_stream_dialog_title), getString(R.string.fn_live_stream_dialog_message_process));
	}

	private void hideProgressDialog() {
		ProgressDialogs.dismiss();
	}

	/**
	 * Clears all five broadcast keys in ExtraConfig; every teardown path calls this before
	 * removing the stream from the repository.
	 */
	private void clearBroadcastPrefs() {
		ExtraConfig.putString("broadcast_id", null);
		ExtraConfig.putString("rtmp_link", null);
		ExtraConfig.putBoolean("live_stream_type_youtube", false);
		ExtraConfig.putBoolean("live_stream_type_facebook", false);
		ExtraConfig.putBoolean("live_stream_degrees", false);
	}

	/**
	 * The flag is set before the base class closes the fragment, so it is already true when the
	 * close happens.
	 */
	@Override
	public void finish() {
		finished = true;
		super.finish();
	}
}
