/*
 * Screen for writing a new topic or editing an existing one, with a title, body text, an optional
 * recorded voice clip and an optional single picture. Intent extras supply the Topic and choose
 * add or edit mode, and text watchers enable the submit button only while both text fields are
 * non-empty. Pressing and releasing the recording view drives RecordUtil, whose messages arrive on
 * iHandler; a successful recording is uploaded and its URL and duration are written into topic. A
 * picture picked through the bottom dialog comes back via onActivityResult and Success, is
 * uploaded, and its URL fills the first image slot. Submitting runs TopicInfoTask, which publishes
 * or edits according to goState and returns the updated topic as the activity result.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.Image;
import com.calviren.dc.beans.Topic;
import com.calviren.dc.listener.PhotoCallBack;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.utils.CameraUtil;
import com.calviren.dc.utils.GetPhotoFromAlbum;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.RecordUtil;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.yuyin.MediaplayerManager;
import com.calviren.dc.utils.yuyin.MediaplayerTask;
import com.calviren.dc.widget.Keyboard_Lin_Layout;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.MyTextWatcher;
import com.calviren.dc.widget.RoundProgressBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the player, click and photo-pick callbacks itself, so MediaplayerManager, every view
 * and GetPhotoFromAlbum all report back into this one instance.
 */
public class ReleaseAndEditTopicActivity extends ExActivity implements MediaplayerManager.PlayerListener,
		View.OnClickListener, PhotoCallBack {
	private ImageView btnLeft;
	private TextView tvTitle;
	private TextView btnRight;

	private Dialog dialog;
	/**
	 * goState is left at 0, the add state, when the intent carries no "topic_type" extra.
	 */
	public static final int ADD_STATE = 0;// 添加状态
	public static final int EDIT_STATE = 1;// 编辑状态
	private int goState;// 状态

	private EditText tv_topictitle, tv_topiccontent;

	private ImageView iv_voice, iv_pic, img_add_pic, img_pic, img_delete_pic,
			img_voice_delete;
	private LinearLayout lin_add_pic, lin_record, lin_recording,
			lin_play, lin_playing;

	private DisplayImageOptions options;

	private TextView tv_recordtime, tv_playtime;
	private ImageView img_voice_state;

	private Topic topic;

	private Keyboard_Lin_Layout lin_keyboard;
	private LinearLayout lin_addother;

	private RecordUtil recordUtil;// 录音类
	private SimpleDateFormat format;

	private RoundProgressBar roundProgressBar;
	/**
	 * Length of the clip being played, in whole seconds; the progress thread sets it and iHandler
	 * uses it to show the remaining time.
	 */
	private int playTime;
	private MediaplayerManager mediaplayerManager;

	TypeMode typeMode;

	private ImageView iv_voice_count, iv_pic_count;
	/**
	 * Name of the local recording inside DEFAULT_DATA_FILE; while it is empty, playback falls back
	 * to the topic's voice URL.
	 */
	private String voice_fileName = "";
	/**
	 * Local path of the picture picked in this session; while it is empty, the large-image viewer
	 * is given the remote URL instead.
	 */
	private String pic_fileName = "";
	/**
	 * Shared by the UI thread and the progress thread: once it turns false, the thread posts
	 * PLAY_END and exits.
	 */
	private boolean isplaying = false;
	/**
	 * Read from the "type" intent extra.
	 */
	private int isVoice = 0;
	private View in_voice, in_pic;

	/**
	 * The handler must exist before initdate, because initdate hands iHandler to RecordUtil;
	 * setupView must run before initdate, because initdate writes into the views it finds.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.releaseandedittop);
		addMessageHandler();
		setupView();
		initdate();
	}

	/**
	 * Touching either text field hides the attachment panel; it returns false so the EditText
	 * still receives the touch for focus and the cursor.
	 */
	View.OnTouchListener goneOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View arg0, MotionEvent arg1) {
			lin_addother.setVisibility(View.GONE);
			return false;
		}
	};

	private void setupView() {
		btnLeft = (ImageView) findViewById(R.id.btnLeft);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		btnRight = (TextView) findViewById(R.id.btnRight);
		btnLeft.setVisibility(View.VISIBLE);
		btnRight.setVisibility(View.VISIBLE);
		btnLeft.setImageResource(R.drawable.btn_back);
		tv_topictitle = (EditText) findViewById(R.id.tv_topictitle);
		tv_topiccontent = (EditText) findViewById(R.id.tv_topiccontent);
		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		iv_pic = (ImageView) findViewById(R.id.iv_pic);
		lin_add_pic = (LinearLayout) findViewById(R.id.lin_add_pic);
		img_add_pic = (ImageView) findViewById(R.id.img_add_pic);
		img_pic = (ImageView) findViewById(R.id.img_pic);
		img_delete_pic = (ImageView) findViewById(R.id.img_delete_pic);

		lin_record = (LinearLayout) findViewById(R.id.lin_record);
		tv_recordtime = (TextView) findViewById(R.id.tv_recordtime);
		lin_recording = (LinearLayout) findViewById(R.id.lin_recording);
		lin_play = (LinearLayout) findViewById(R.id.lin_play);
		tv_playtime = (TextView) findViewById(R.id.tv_playtime);
		roundProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		lin_playing = (LinearLayout) findViewById(R.id.lin_playing);
		img_voice_state = (ImageView) findViewById(R.id.img_voice_state);
		img_voice_delete = (ImageView) findViewById(R.id.img_voice_delete);

		lin_keyboard = (Keyboard_Lin_Layout) findViewById(R.id.lin_keyboard);
		lin_addother = (LinearLayout) findViewById(R.id.lin_addother);
		iv_voice_count = (ImageView) findViewById(R.id.iv_voice_count);
		iv_pic_count = (ImageView) findViewById(R.id.iv_pic_count);

		in_voice = (View) findViewById(R.id.in_voice);
		in_pic = (View) findViewById(R.id.in_pic);

		iv_voice.setOnClickListener(this);
		iv_pic.setOnClickListener(this);
		img_pic.setOnClickListener(this);
		img_add_pic.setOnClickListener(this);
		img_delete_pic.setOnClickListener(this);
		img_voice_delete.setOnClickListener(this);
		lin_playing.setOnClickListener(this);
		btnLeft.setOnClickListener(this);
		btnRight.setOnClickListener(this);
		// The recording area gets a touch listener rather than a click listener, because recording
		// needs both the press and the release.
		lin_recording.setOnTouchListener(OnrecordingtouchListener);

		tv_topictitle.setOnTouchListener(goneOnTouchListener);
		tv_topiccontent.setOnTouchListener(goneOnTouchListener);

		// Both watchers share one listener, so editing either field re-checks both fields.
		MyTextWatcher myTextWatcher = new MyTextWatcher(tv_topictitle,
				Integer.MAX_VALUE);
		myTextWatcher.setListener(listener);
		MyTextWatcher myTextWatcher2 = new MyTextWatcher(tv_topiccontent,
				Integer.MAX_VALUE);
		myTextWatcher2.setListener(listener);
		tv_topictitle.addTextChangedListener(myTextWatcher);
		tv_topiccontent.addTextChangedListener(myTextWatcher2);

		// Sizes the picture view to the pixel dimensions of the icon_xu_fabu drawable, so picked
		// or loaded images fill a box of that size.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_xu_fabu);
		LinearLayout.LayoutParams iv_showlLayoutParams = (LinearLayout.LayoutParams) img_pic
				.getLayoutParams();
		iv_showlLayoutParams.width = bmp.getWidth();
		iv_showlLayoutParams.height = bmp.getHeight();
		img_pic.setLayoutParams(iv_showlLayoutParams);

	}

	MyTextWatcher.WatchListener listener = new MyTextWatcher.WatchListener() {

		@Override
		public void onChanged() {
		}

		@Override
		public void afterChanged(Editable editable) {
			String title = tv_topictitle.getText().toString();
			String content = tv_topiccontent.getText().toString();
			if (title.length() > 0 && content.length() > 0) {
				btnRight.setTextAppearance(ReleaseAndEditTopicActivity.this,
						R.style.TextAppear_Theme_S_Size14);
				btnRight.setClickable(true);
			} else {
				btnRight.setTextAppearance(ReleaseAndEditTopicActivity.this,
						R.style.TextAppear_Theme_D_Size14);
				btnRight.setClickable(false);
			}
		}
	};

	private void initdate() {
		// Each new recording is named from the MD5 of this timestamp format, so two recordings
		// started within the same second get the same file name.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// RecordUtil reports through iHandler with what 1 (stop) and what 2 (elapsed seconds),
		// both handled in addMessageHandler.
		recordUtil = new RecordUtil(this, iHandler, 180, 3);
		// The same add-picture drawable stands in while loading, for an empty URI and on failure;
		// images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.icon_add_fabu)
				.showImageForEmptyUri(R.drawable.icon_add_fabu)
				.showImageOnFail(R.drawable.icon_add_fabu).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, topic stays null and goState stays in add mode.
		if (bundle != null) {
			if (bundle.containsKey("topic")) {
				topic = (Topic) bundle.getSerializable("topic");
			}
			if (bundle.containsKey("topic_type")) {
				goState = bundle.getInt("topic_type");
			}
			if (bundle.containsKey("type")) {
				isVoice = bundle.getInt("type");
			}
		}

		// In edit mode the fields are filled in advance, so the confirm button is enabled straight
		// away and not left for the text watcher.
		if (goState == EDIT_STATE) {
			tvTitle.setText(getResources().getString(R.string.topic_p5));
			btnRight.setTextAppearance(ReleaseAndEditTopicActivity.this,
					R.style.TextAppear_Theme_S_Size14);
			btnRight.setText(getResources().getString(R.string.confirm));
			btnRight.setClickable(true);
			// Stored text is passed through unescapeJava before display; for example, the two
			// characters backslash and n become a real line break.
			tv_topictitle
					.setText((topic == null || topic.getTitle().length() <= 0) ? ""
							: StringEscapeUtils.unescapeJava(topic.getTitle()));
			tv_topiccontent
					.setText((topic == null || topic.getContent().length() <= 0) ? ""
							: StringEscapeUtils.unescapeJava(topic.getContent()));
			if (topic != null) {
				if (topic.getVoiceurl() != null
						&& topic.getVoiceurl().length() > 0) {
					iv_voice_count.setVisibility(View.VISIBLE);
					// The stored duration is in seconds and is shown as mm:ss; for example, "75"
					// becomes 75/60=1 and 75%60=15, so "01:15".
					tv_playtime.setText(String.format("%1$02d:%2$02d",
							Integer.parseInt(topic.getDuration()) / 60,
							Integer.parseInt(topic.getDuration()) % 60));
				}
				if (topic.getVoiceurl() != null
						&& topic.getVoiceurl().length() > 0) {
					iv_voice_count.setVisibility(View.VISIBLE);
				}
			}
			// Only the first image of the list is shown, since the screen manages a single
			// picture.
			if (topic.getImagelist() != null && topic.getImagelist().size() > 0) {
				iv_pic_count.setVisibility(View.VISIBLE);
				imageLoader.displayImage(topic.getImagelist().get(0)
						.getImageurl(), img_pic, options);
			}
		} else {
			// In add mode the button starts dimmed and stays so until afterChanged sees text in
			// both fields.
			btnRight.setText(getResources().getString(R.string.topic_p7));
			tvTitle.setText(getResources().getString(R.string.topic_p6));
			btnRight.setTextAppearance(ReleaseAndEditTopicActivity.this,
					R.style.TextAppear_Theme_D_Size14);
			btnRight.setClickable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvCancl:
			dialog.dismiss();
			break;

		case R.id.tvPhotograph:// 拍照
			dialog.dismiss();
			// The request codes passed here are the ones onActivityResult checks when the picker
			// returns.
			GetPhotoFromAlbum.ChooseWay(this, 12323);
			break;

		case R.id.tvAlbum:// 相册
			dialog.dismiss();
			GetPhotoFromAlbum.ChooseWay(this, 12321);
			break;

		case R.id.btnLeft:
			finish();
			break;

		// The checks repeat afterChanged's rule, because in edit mode the button is clickable from
		// the start.
		case R.id.btnRight:
			if (tv_topictitle.getText().toString().length() <= 0) {
				UiCommon.INSTANCE.showTip("请输入标题");
				return;
			}
			if (tv_topiccontent.getText().toString().length() <= 0) {
				UiCommon.INSTANCE.showTip("请输入内容");
				return;
			}
			// The raw text is stored without re-escaping; the list is made non-null so the request
			// always carries an image list, even an empty one.
			topic.setTitle(tv_topictitle.getText().toString());
			topic.setContent(tv_topiccontent.getText().toString());
			if (topic.getImagelist() == null) {
				topic.setImagelist(new ArrayList<Image>());
			}
			// THREAD_POOL_EXECUTOR runs the task in parallel, not queued behind other AsyncTasks
			// on the default serial executor.
			new TopicInfoTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			break;

		// Opens the panel in view mode when the first image already has a URL, and in upload mode
		// otherwise.
		case R.id.iv_pic:
			if (topic != null && topic.getImagelist() != null
					&& topic.getImagelist().size() > 0
					&& topic.getImagelist().get(0).getImageurl().length() > 0) {
				setVoiceLayout(TypeMode.lookpic);
			} else {
				setVoiceLayout(TypeMode.uppic);
			}
			break;
		case R.id.img_pic://查看大图
			if (topic.getImagelist() != null && topic.getImagelist().size() > 0
					&& topic.getImagelist().get(0).getImageurl().length() > 0) {
				// A picture picked in this session is shown from its local path with type 0;
				// otherwise the remote URL is sent with type 1.
				if("".equals(pic_fileName)){
					Bundle aBundle = new Bundle();
					aBundle.putString("img_url", topic.getImagelist().get(0).getImageurl());
					aBundle.putInt("type", 1);
					UiCommon.INSTANCE.showActivity(19,aBundle);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}else{
					Bundle aBundle = new Bundle();
					aBundle.putString("img_url", pic_fileName);
					aBundle.putInt("type", 0);
					UiCommon.INSTANCE.showActivity(19,aBundle);
					overridePendingTransition(R.anim.zoom_enter, 0);
				}
			}
			break;
		case R.id.iv_voice:
			// A stored voice URL opens the player panel; without one, the recorder panel opens.
			if (topic.getVoiceurl() != null && topic.getVoiceurl().length() > 0) {
				setVoiceLayout(TypeMode.play);
			} else {
				setVoiceLayout(TypeMode.record);
			}
			break;
		case R.id.lin_playing:
			mediaplayerManager = MediaplayerManager
					.getInstance(ReleaseAndEditTopicActivity.this);
			mediaplayerManager
					.setListener(ReleaseAndEditTopicActivity.this);
			// The first tap starts playback and the next tap stops it; the manager later calls
			// play, stop or completion on this activity.
			if (!isplaying) {
				playTime = 0;
				isplaying = true;
				img_voice_state.setImageResource(R.drawable.icon_luyin_stop_fabu);
				if (!"".equals(voice_fileName)) {
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE
							+ "/" + voice_fileName);
					if (!file.exists()) {
						UiCommon.INSTANCE.showTip("文件路径不存在");
						return;
					}
					// The second argument is 0 for a local file path here and 1 for the remote URL
					// below.
					task = new MediaplayerTask(file.getAbsolutePath(), 0);
					mediaplayerManager.addPlayTask(task);
				} else {
					if (topic != null && topic.getVoiceurl() != null
							&& topic.getVoiceurl().length() > 0) {
						task = new MediaplayerTask(topic.getVoiceurl(), 1);
						mediaplayerManager.addPlayTask(task);
					}
				}
			} else {
				// Stopping resets the panel to play mode and clears the progress ring and the stop
				// icon at once, without waiting for a callback.
				isplaying = false;
				mediaplayerManager.destory();
				setVoiceLayout(TypeMode.play);
				voicecompletion();
			}

			break;

		case R.id.img_add_pic:
			showPhotoDialog();
			break;

		case R.id.img_delete_pic:
			// Clearing both the local path and the first list entry makes the next submit go out
			// without a picture.
			pic_fileName = "";
			if (topic.getImagelist() != null && topic.getImagelist().size() > 0) {
				topic.getImagelist().remove(0);
			}
			setVoiceLayout(TypeMode.uppic);
			img_pic.setImageBitmap(null);
			break;

		case R.id.img_voice_delete:
			// Emptying the URL and duration makes the next voice-button tap open the recorder
			// rather than the player.
			topic.setVoiceurl("");
			topic.setDuration("");
			voice_fileName = "";
			tv_recordtime.setText(getResources().getString(R.string.topic_p2));
			setVoiceLayout(TypeMode.record);
			break;

		default:
			break;
		}

	}

	/**
	 * Switches the attachment panel between the voice and picture sections; each mode except
	 * texting hides the keyboard first so the panel is not covered. The count icons mark whether
	 * an attachment exists.
	 */
	private void setVoiceLayout(TypeMode mode) {
		if (mode == TypeMode.texting) {
			lin_addother.setVisibility(View.GONE);
		} else if (mode == TypeMode.record) {
			hideSoft();
			lin_addother.setVisibility(View.VISIBLE);
			in_voice.setVisibility(View.VISIBLE);
			in_pic.setVisibility(View.GONE);
			lin_record.setVisibility(View.VISIBLE);
			lin_play.setVisibility(View.GONE);
			iv_voice_count.setVisibility(View.GONE);
		} else if (mode == TypeMode.play) {
			hideSoft();
			lin_addother.setVisibility(View.VISIBLE);
			in_pic.setVisibility(View.GONE);
			in_voice.setVisibility(View.VISIBLE);
			lin_record.setVisibility(View.GONE);
			lin_play.setVisibility(View.VISIBLE);
			iv_voice_count.setVisibility(View.VISIBLE);
		} else if (mode == TypeMode.uppic) {
			hideSoft();
			lin_addother.setVisibility(View.VISIBLE);
			in_voice.setVisibility(View.GONE);
			in_pic.setVisibility(View.VISIBLE);
			iv_pic_count.setVisibility(View.GONE);
			img_add_pic.setVisibility(View.VISIBLE);
			img_delete_pic.setVisibility(View.GONE);
			img_pic.setVisibility(View.GONE);
		} else if (mode == TypeMode.lookpic) {
			hideSoft();
			lin_addother.setVisibility(View.VISIBLE);
			in_voice.setVisibility(View.GONE);
			in_pic.setVisibility(View.VISIBLE);
			img_add_pic.setVisibility(View.GONE);
			img_pic.setVisibility(View.VISIBLE);
			iv_pic_count.setVisibility(View.VISIBLE);
			img_delete_pic.setVisibility(View.VISIBLE);
		}

	}

	private void hideSoft() {
		// peekDecorView returns null before the window decor exists, and in that case the keyboard
		// is left as it is.
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 录音按钮触摸事件
	 * */
	View.OnTouchListener OnrecordingtouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press records into DEFAULT_DATA_FILE, creating the folder if needed, and release
			// stops the recorder. Returning true keeps the ACTION_UP event coming to this
			// listener.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				voice_fileName = MD5Util.MD5(format.format(new Date()));
				// Without external storage nothing is recorded, but the file name is still set;
				// the release then relies on stopRecording's result.
				if (UiCommon.INSTANCE.isExternalStorageExist()) {
					if (!new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE).exists()) {
						new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE).mkdirs();
					}
					tv_recordtime.setText(String.format("%1$02d:%2$02d",
							0, 0));
					recordUtil.onRecord(UiCommon.INSTANCE.DEFAULT_DATA_FILE
							+ "/" + voice_fileName);
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.e("info", "MotionEvent.ACTION_UP");
				boolean isSuccess = recordUtil.stopRecording();
				end_voide(isSuccess);
				break;
			default:
				break;
			}
			return true;
		}
	};

	private void end_voide(boolean isSuccess) {
		// On failure the time label and file name are reset; on success the recorded length is
		// shown in the player label and the file is uploaded.
		if (!isSuccess) {
			tv_recordtime.setText(getString(R.string.topic_p2));
			voice_fileName = "";
		} else {
			tv_playtime.setText(String.format("%1$02d:%2$02d",
					recordUtil.getTime() / 60, recordUtil.getTime() % 60));
			new UpdateTopic_VoiceTask(this).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 添加录音消息监听
	 * */
	private void addMessageHandler() {
		// 添加消息处理器
		iHandler = new Handler() {
			// The handler is created on the UI thread in onCreate, so these cases can touch views;
			// the recorder and the progress thread send messages here.
			@Override
			public void handleMessage(Message msg) {
				int time;
				switch (msg.what) {
				case 1:// 结束录音
					boolean isSuccess = recordUtil.stopRecording();
					end_voide(isSuccess);
					break;
				case 2:// 录音时间
					// arg1 carries the seconds recorded so far.
					time = msg.arg1;
					int minute = time / 60;
					int sec = time % 60;
					tv_recordtime.setText(String.format("%1$02d:%2$02d",
							minute, sec));
					break;
				case PLAY_TIME: // 刷新播放时间
					// Shows the time left; for example, playTime 30 with arg1 12 gives 18, so
					// "00:18".
					int time_ = playTime - msg.arg1;
					int minute_ = time_ / 60;
					int sec_ = time_ % 60;
					tv_playtime.setText(String.format("%1$02d:%2$02d", minute_,
							sec_));
					break;
				case PLAY_END: // 结束播放
					// On the end of playback, the label goes back to the full clip length.
					time_ = playTime;
					minute_ = time_ / 60;
					sec_ = time_ % 60;
					tv_playtime.setText(String.format("%1$02d:%2$02d", minute_,
							sec_));
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Sends the topic to the server on a background thread and handles the reply afterwards.
	 */
	private class TopicInfoTask extends LoadingDialog<Void, AllResponse> {
		public TopicInfoTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			AllResponse result = null;
			switch (goState) {
			case ADD_STATE:// 添加状态
				result = GetApi.publishTopic(topic);
				// The analytics event is sent only for new topics, not for edits.
				MobclickAgent.onEvent(ReleaseAndEditTopicActivity.this, "PublishTopic");
				break;
			case EDIT_STATE:// 编辑状态
				result = GetApi.editTopic(topic);
				break;

			default:
				break;
			}
			return result;
		}

		@Override
		public void doStuffWithResult(AllResponse result) {

			// Code 1 means success: the updated topic is returned to the caller as the RESULT_OK
			// extra "topic" and the screen closes. Any other code shows the server message, if
			// there is one.
			if (result.getCode() == 1) {
				UiCommon.INSTANCE
						.showTip((goState == EDIT_STATE) ? getResources()
								.getString(R.string.topic_p8) : getResources()
								.getString(R.string.topic_p9));

				Intent intent = new Intent();
				intent.putExtra("topic", topic);
				setResult(RESULT_OK, intent);
				finish();
			} else if (result.getMsg() != null && result.getMsg().length() > 0) {
				UiCommon.INSTANCE.showTip(result.getMsg());
			}
		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Cancelled picks are ignored; the camera case has no break and falls into the album case,
		// so both are handed to GetPhoto, which then calls Success or Failed on this activity.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 12323: { // 拍照

			}

			case 12321: {// 相册

				GetPhotoFromAlbum.GetPhoto(this, requestCode, intent, false,
						this);

				break;
			}
			}
		}
	}

	private void Set_the_height_standard_pic(Uri uri) {
	}

	private void showPhotoDialog() {
		// The dialog opens at the bottom at full width and cannot be cancelled, so only its three
		// buttons close it; they go through onClick, which dismisses through the dialog field.
		dialog = new Dialog(this, R.style.myDialogTheme);
		View layout = getLayoutInflater().inflate(R.layout.dialog_changehead,
				null);
		TextView tvCancl = (TextView) layout.findViewById(R.id.tvCancl);
		tvCancl.getPaint().setFakeBoldText(true);
		tvCancl.setOnClickListener(this);
		layout.findViewById(R.id.tvAlbum).setOnClickListener(this);
		layout.findViewById(R.id.tvPhotograph).setOnClickListener(this);

		dialog.setContentView(layout);
		Window win = dialog.getWindow();
		win.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(lp);
		win.setWindowAnimations(R.style.dialoganimstyle);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	public void Success(final String path) {

		// fitSizeImg returns null when the path gives no image; otherwise the scaled bitmap is
		// kept for display after the upload, and the path is passed as the task parameter.
		Bitmap nowBitmap = CameraUtil.fitSizeImg(path);
		if (nowBitmap == null) {
			UiCommon.INSTANCE.showTip("图片地址不存在请更换图片");
		} else {
			new UpdateTopic_IMGTask(this, nowBitmap)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
		}
	}

	@Override
	public void Failed(final String errormsg) {

	}

	/**
	 * The panel states that setVoiceLayout switches between.
	 */
	public enum TypeMode {
		texting, record, play, uppic, lookpic
	}

	/**
	 * Uploads a picked picture and, once it is stored, shows the bitmap it was given.
	 */
	class UpdateTopic_IMGTask extends LoadingDialog<String, String> {
		private Bitmap photo;

		public UpdateTopic_IMGTask(Activity activity, Bitmap nowBitmap) {
			super(activity, false, true);
			photo = nowBitmap;
		}

		@Override
		public String doInBackground(String... params) {
			// The path is recorded before the upload, so pic_fileName is set even if the upload
			// returns an empty result.
			pic_fileName = params[0];
			return UiCommon.INSTANCE.uploadFile(
					ReleaseAndEditTopicActivity.this, params[0], 0, null, completeListener);
		}

		@Override
		public void doStuffWithResult(String result) {
			// An empty result means the upload failed; on success the list and its first slot are
			// created if missing, and only that first slot's URL is overwritten.
			if (result.length() > 0) {
				if (topic.getImagelist() == null) {
					List<Image> images = new ArrayList<Image>();
					topic.setImagelist(images);
				}
				if (topic.getImagelist().size() == 0) {
					topic.getImagelist().add(new Image());
				}
				topic.getImagelist().get(0).setImageurl(result);
				img_pic.setImageBitmap(photo);
				setVoiceLayout(TypeMode.lookpic);
			} else {
				UiCommon.INSTANCE.showTip("图片未上传成功");
			}

		}

	}

	// 开始播放执行方法
	@Override
	public void play() {
		// Called when playback begins; starts the thread that drives the progress ring and the
		// time label.
		isplaying = true;
		Log.e("fancl", "play");
		setProgress();

	}

	// 退出播放执行方法
	@Override
	public void stop() {
		// Called when playback is stopped; clearing isplaying also ends the progress thread.
		isplaying = false;
		Log.e("fancl", "stop");
		voicecompletion();
	}

	// 播放完毕执行方法
	@Override
	public void completion() {
		// Called when the clip plays to its end.
		isplaying = false;
		voicecompletion();
	}

	private void voicecompletion() {
		roundProgressBar.setProgress(0);
		img_voice_state.setImageResource(R.drawable.icon_luyin_fabu);
	}

	MediaplayerTask task = null;

	/**
	 * Message codes for the progress thread, distinct from RecorderUtil's 1 and 2 on the same
	 * handler.
	 */
	public static final int PLAY_TIME = 273;
	public static final int PLAY_END = 274;

	// 改变进度域上的进度
	private void setProgress() {
		// Ticks every 100 ms, ten ticks per second, up to playTime*10; for a 7800 ms clip,
		// playTime is 7 and max is 70. Every tenth tick posts PLAY_TIME with the whole seconds
		// played. It stops early once isplaying turns false, and PLAY_END is posted either way.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int count = 0;
				playTime = mediaplayerManager.getTotalLength() / 1000;
				int max = playTime * 10;
				Log.e("fancl", "max=" + max);
				roundProgressBar.setMax(max);
				while (count <= max) {
					if (isplaying) {
						count++;
						roundProgressBar.setProgress(count);
						if (count / 10 > 0 && count % 10 == 0) {
							Message msg = new Message();
							msg.what = PLAY_TIME;
							msg.arg1 = count / 10;
							iHandler.sendMessage(msg);
						}

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						iHandler.sendEmptyMessage(PLAY_END);
						return;
					}
				}
				iHandler.sendEmptyMessage(PLAY_END);
			}
		}).start();
	}

	/**
	 * Passed to both uploads; it ignores the result it is given, so the tasks rely only on
	 * uploadFile's return value.
	 */
	CompleteListener completeListener = new CompleteListener() {

		@Override
		public void result(boolean isComplete, String result, String error) {

		}
	};

	/**
	 * Uploads the local recording as type 1; on success it stores the returned URL and the
	 * recorder's length in seconds on topic, then opens the player panel.
	 */
	class UpdateTopic_VoiceTask extends LoadingDialog<Void, String> {
		public UpdateTopic_VoiceTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public String doInBackground(Void... params) {
			return UiCommon.INSTANCE.uploadFile(
					ReleaseAndEditTopicActivity.this,
					UiCommon.INSTANCE.DEFAULT_DATA_FILE + "/" + voice_fileName, 1,
					null,completeListener);
		}

		@Override
		public void doStuffWithResult(String result) {
			if (result.length() > 0) {
				topic.setVoiceurl(result);
				topic.setDuration(String.valueOf(recordUtil.getTime()));
				setVoiceLayout(TypeMode.play);
			} else {
				UiCommon.INSTANCE.showTip("语音文件未上传成功");
			}
		}

	}
}
