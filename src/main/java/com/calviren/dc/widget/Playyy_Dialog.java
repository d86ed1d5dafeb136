/*
 * Shows a small modal dialog that plays one voice recording and counts down its remaining time.
 * The play button queues the file on the shared MediaplayerManager, which calls back play, stop
 * and completion on this dialog. The play callback starts a thread that polls the player every 100
 * ms, moves the round progress bar and posts the elapsed milliseconds to iHandler, which redraws
 * the mm:ss text. The isplaying flag is shared between the click handler, the callbacks and that
 * thread, and clearing it ends the polling loop. The close button destroys the player and
 * dismisses the dialog.
 */
package com.calviren.dc.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.utils.yuyin.MediaplayerManager;
import com.calviren.dc.utils.yuyin.MediaplayerTask;

public class Playyy_Dialog extends Dialog implements View.OnClickListener,MediaplayerManager.PlayerListener {

	private Context context;
	private boolean isplaying=false;
	private RoundProgressBar bar;
	private ImageView img_play;
	private TextView tvtime;
	private MediaplayerManager mediaplayerManager;
	private String yyfile;
	private int timelength;
	public Playyy_Dialog(Context context, int theme) {
		super(context, R.style.myDialogTheme);
		this.context=context;
		
	}

	/**
	 * filename is the recording to play and timelength is its length in seconds, used for the
	 * countdown text.
	 */
	public  Playyy_Dialog( Context context, String filename,int timelength ) {
		super(context, R.style.myDialogTheme);
		this.context=context;
		this.yyfile=filename;
		this.timelength=timelength;
		
	}
	public Playyy_Dialog( Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		
		super(context, cancelable, cancelListener);
		this.context=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must come first because initdate writes to tvtime, which init looks up.
		init();
		initdate();
	}
	private void initdate() {
		mediaplayerManager=MediaplayerManager.getInstance(context);
		mediaplayerManager.setListener(this);
		// Shows the full length as mm:ss before playback; for example, 125 seconds gives 125/60 =
		// 2 and 125%60 = 5, so "02:05".
		tvtime.setText(String.format("%1$02d:%2$02d", timelength/60,timelength%60));
	}
	public void init() {
		
		View view=LayoutInflater.from(context).inflate(R.layout.dialog_tip_yuyin, null);
		setContentView(view);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// Size is in pixels, and the window is 40% opaque.
		lp.width = 500; // 宽度
		lp.height = 500; // 高度
		lp.alpha = 0.4f; // 透明度
		dialogWindow.setAttributes(lp);
		// Not cancelable, so the back key and outside taps leave it open; only the tvdowmn view
		// closes it.
		setCancelable(false);
		
		
		findViewById(R.id.tvdowmn).setOnClickListener(this);
		bar=(RoundProgressBar)findViewById(R.id.roundProgressBar);
		img_play=(ImageView)findViewById(R.id.img_play);
		tvtime=(TextView)findViewById(R.id.tvtime);
		img_play.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvdowmn:
			if(null!=mediaplayerManager){
				
				mediaplayerManager.destory();
			}
			dismiss();
			break;
		case R.id.img_play:
			// Stopping resets the bar and sends 0x112 so the text returns to the full length.
			if(isplaying){
				img_play.setImageResource(R.drawable.detail_play);
				isplaying=false;
				mediaplayerManager.stop();
				bar.setProgress(0);
				Message msg=new Message();
				msg.what=0x112;
				msg.arg1=0;
				iHandler.sendMessage(msg);
			}else{
				img_play.setImageResource(R.drawable.detail_stop);
				
				// Without a file name the icon still changes, but no task is queued and isplaying
				// stays false.
				if(yyfile!=null&&yyfile.length()>0){
					
					MediaplayerTask task=new MediaplayerTask(yyfile,0x01);
					mediaplayerManager.addPlayTask(task);
					isplaying=true;
				}
			}
			
			break;
		default:
			break;
		}
	}
	 
	 /**
	  * Created on the thread that builds the dialog, so messages from the polling thread are
	  * handled there, where the TextView can be updated.
	  */
	 Handler iHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case 0x111:
					// arg1 is elapsed milliseconds; with timelength 90 and arg1 31500 this gives
					// 31 s elapsed and 59 s left, shown as "00:59".
					int currentprogress=msg.arg1/1000;
					int time=timelength-currentprogress;
	   				int minuter=time/60;
	   				int sec=time%60;
	   				tvtime.setText(String.format("%1$02d:%2$02d",minuter,sec));
					
					break;
				case 0x112:
					int alltime=timelength;
	   				minuter=alltime/60;
	   				sec=alltime%60;
	   				tvtime.setText(String.format("%1$02d:%2$02d",minuter,sec));
	   				break;
				}
			}
		};
	@Override
	public void play() {
		isplaying=true;
		setProgress();
	}

	@Override
	public void stop() {
		isplaying=false;
		voicecompletion();
	}

	@Override
	public void completion() {
		isplaying=false;
		voicecompletion();
	}
	
	private void setProgress(){
		
		new Thread(new Runnable() {

			public void run() {

				// Reads the player's total length once and uses it as both the bar's maximum and
				// the loop bound.
				final int max = mediaplayerManager.getTotalLength();// 最大值

				bar.setMax(max);
				while (mediaplayerManager.getProgress() <= max) {
					// Clearing isplaying from stop, completion or the button ends the loop at the
					// next check after the 100 ms sleep.
					if (isplaying) {
					   final int currentprogress=mediaplayerManager.getProgress() ;
						bar.setProgress(currentprogress);
						Message msg=new Message();
						msg.what=0x111;
						msg.arg1=currentprogress;
						iHandler.sendMessage(msg);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							
							e.printStackTrace();
						}
					} else {
						break;
					}
				}
					// Sent however the loop ends, so the text always falls back to the full
					// length.
					iHandler.sendEmptyMessage(0x112);
			}
		}).start();
	}

	/**
	 * Shared by stop and completion to reset the bar and restore the play icon.
	 */
	private void voicecompletion() {
		bar.setProgress(0);
		img_play.setImageResource(R.drawable.detail_play);
	}
}
