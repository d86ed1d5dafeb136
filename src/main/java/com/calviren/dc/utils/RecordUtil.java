/*
 * Records microphone audio as AMR narrowband into a file the caller names, and reports elapsed
 * seconds to the caller's handler. onRecord starts the recorder and schedules the once-a-second
 * tick. With showDialog it also shows a dialog whose volume picture is refreshed every 200 ms.
 * Both runnables run on the main looper through timerHandler. changeUi switches the cancel state,
 * which is kept in keep and shown in the dialog. stopRecording cancels both runnables, stops and
 * releases the recorder, and decides whether the file survives. A non-null recorder marks a
 * recording in progress, so onRecord and stopRecording must alternate.
 */
package com.calviren.dc.utils;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;

import java.io.File;

/**
 * 录音。每秒向handler发what=2(arg1=已录秒数)，到最长时间发what=1，由调用方stopRecording
 */
public class RecordUtil {

	private Context context;
	private Handler handler;// 调用方的handler
	private int maxTime;// 最长秒数
	private int minTime;// 最短秒数，短于此录音无效
	private boolean showDialog;// 是否显示录音音量框

	private MediaRecorder recorder;
	private String filePath;
	private long startTime;
	private int time;// 录音秒数
	private boolean keep = true;// false: 松开手指取消发送

	/**
	 * Bound to the main looper, so the volume runnable may touch the dialog's views whichever
	 * thread called onRecord.
	 */
	private Handler timerHandler = new Handler(Looper.getMainLooper());

	private Dialog dialog;
	private View llVolume;
	private ImageView ivVolume;
	private ImageView ivWarn;
	private TextView tvTip;

	/**
	 * Eight volume levels; volumeRunnable picks one by scaling the recorder's amplitude into this
	 * array's index range.
	 */
	private int[] volumes = { R.drawable.recordingsignal001, R.drawable.recordingsignal002,
			R.drawable.recordingsignal003, R.drawable.recordingsignal004, R.drawable.recordingsignal005,
			R.drawable.recordingsignal006, R.drawable.recordingsignal007, R.drawable.recordingsignal008 };

	public RecordUtil(Context context, Handler handler, int maxTime, int minTime) {
		this.context = context;
		this.handler = handler;
		this.maxTime = maxTime;
		this.minTime = minTime;
	}

	/**
	 * Only the value 1 turns the dialog on; any other value leaves it off.
	 */
	public RecordUtil(Context context, Handler handler, int maxTime, int minTime, int showDialog) {
		this(context, handler, maxTime, minTime);
		this.showDialog = showDialog == 1;
	}

	// 每秒计时
	private Runnable timeRunnable = new Runnable() {
		@Override
		public void run() {
			// Elapsed time comes from the wall clock rather than from counting ticks, so late
			// posts do not add up; 3.9 s since start gives 3.
			time = (int) ((System.currentTimeMillis() - startTime) / 1000);
			// Once the limit is reached the runnable stops rescheduling itself, and the caller is
			// expected to call stopRecording.
			if (time >= maxTime) {
				handler.sendEmptyMessage(1);
			} else {
				Message msg = handler.obtainMessage(2);
				msg.arg1 = time;
				handler.sendMessage(msg);
				timerHandler.postDelayed(this, 1000);
			}
		}
	};

	// 刷新音量
	private Runnable volumeRunnable = new Runnable() {
		@Override
		public void run() {
			if (recorder != null) {
				// Amplitude runs 0 to 32767, so 16384 * 8 / 32768 = 4 selects the fifth picture;
				// the min below keeps the top of the range on the last picture.
				int index = recorder.getMaxAmplitude() * volumes.length / 32768;
				ivVolume.setImageResource(volumes[Math.min(index, volumes.length - 1)]);
				// Stops by itself once stopRecording has cleared recorder.
				timerHandler.postDelayed(this, 200);
			}
		}
	};

	public void onRecord(String filePath) {
		// A second call while recording is ignored and keeps the first file path.
		if (recorder != null) {
			return;
		}
		this.filePath = filePath;
		time = 0;
		keep = true;
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(filePath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			return;
		}
		// Taken after start succeeds, so the setup time is not counted as recording.
		startTime = System.currentTimeMillis();
		timerHandler.postDelayed(timeRunnable, 1000);
		if (showDialog) {
			showRecordDialog();
			timerHandler.post(volumeRunnable);
		}
	}

	/**
	 * 停止录音；录音有效(未取消且不短于最短时间)返回true，否则删除文件返回false
	 */
	public boolean stopRecording() {
		if (recorder == null) {
			return false;
		}
		timerHandler.removeCallbacks(timeRunnable);
		timerHandler.removeCallbacks(volumeRunnable);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		// Capped at maxTime; stopping 61 s in with a maximum of 60 gives 60.
		time = Math.min((int) ((System.currentTimeMillis() - startTime) / 1000), maxTime);
		// With minTime 1, stopping after 0.8 s gives time 0 and a false result.
		boolean result = keep && time >= minTime;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 录音太短时stop会失败
			result = false;
		}
		recorder.release();
		recorder = null;
		// Every rejected recording, whether cancelled, too short or failed to stop, has its file
		// removed.
		if (!result) {
			new File(filePath).delete();
		}
		return result;
	}

	/**
	 * While recording this is the last tick's value; after stopRecording it is the final, capped
	 * length.
	 */
	public int getTime() {
		return time;
	}

	/**
	 * keep为false时松开手指将取消发送
	 */
	public void changeUi(boolean keep) {
		// keep is stored even without a dialog, so cancelling works when showDialog is off.
		this.keep = keep;
		if (dialog != null) {
			llVolume.setVisibility(keep ? View.VISIBLE : View.GONE);
			ivWarn.setVisibility(keep ? View.GONE : View.VISIBLE);
			tvTip.setText(keep ? "手指上滑，取消发送" : "松开手指，取消发送");
		}
	}

	private void showRecordDialog() {
		dialog = new Dialog(context, R.style.myDialogTheme);
		dialog.setContentView(R.layout.dialog_record);
		llVolume = dialog.findViewById(R.id.llVolume);
		ivVolume = (ImageView) dialog.findViewById(R.id.ivVolume);
		ivWarn = (ImageView) dialog.findViewById(R.id.ivWarn);
		tvTip = (TextView) dialog.findViewById(R.id.tvTip);
		// Called before show so the dialog opens in the sending state with the volume view
		// visible.
		changeUi(true);
		dialog.show();
	}

}
