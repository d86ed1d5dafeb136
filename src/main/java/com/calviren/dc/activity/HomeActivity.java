/*
 * Hosts the main screen: four tab views switch between lazily created fragments that are shown or
 * hidden inside one container, with a slide direction chosen from the old and new tab index.
 * onCreate reads the launch extras, sets up the views, starts push, opens tab 0, fills the unread
 * badge from the database and binds the offline-message service. It loads the user's profile in
 * the background unless UiCommon already caches one, and then writes the result back to that
 * cache. onResume registers four broadcast receivers once, and onDestroy unregisters them. A timer
 * retries device registration every 15 seconds, for at most three attempts, until a task reports
 * success.
 */
package com.calviren.dc.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.api.GetApi;
import com.calviren.dc.beans.AllResponse;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.MedalInfo;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.beans.Technology;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.fragment.MessageFragment;
import com.calviren.dc.fragment.MineFragment;
import com.calviren.dc.fragment.SquareFragment;
import com.calviren.dc.fragment.TeacherFragment;
import com.calviren.dc.listener.DialogListener;
import com.calviren.dc.receiver.ChatCatalogReceiver;
import com.calviren.dc.receiver.ConnectionReceiver;
import com.calviren.dc.receiver.DeviceRegistReceiver;
import com.calviren.dc.receiver.UnReadNumReceiver;
import com.calviren.dc.service.OfflineMessageService;
import com.calviren.dc.utils.SharedPreferencesUtils;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.UiHelper;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主页
 * 
 */
public class HomeActivity extends FragmentActivity implements View.OnClickListener {
	private LayoutInflater layoutInflater;
	private LinearLayout tab2, tab4, tab5;
	private RelativeLayout tab3;
	private SquareFragment squareFragment;
	private MessageFragment messageFragment;
	private MineFragment mineFragment;
	private TextView tvMsgNum3;
	private RelativeLayout relNum3;
	private Database db;
	private DeviceRegistReceiver receiver;
	private ChatCatalogReceiver receiver2;
	private UnReadNumReceiver receiver3;
	private ConnectionReceiver receiver4;
	/**
	 * Set by DeviceRegistTask on success and read by the timer task to stop retrying.
	 */
	private boolean isSuccess = false;
	private Timer timer;
	private SharedPreferencesUtils utils;
	/**
	 * Starts at -1, so the first changeTab(0) is not skipped and its transition slides as forward.
	 */
	private int currentTab = -1;
	private static final int MessagePageIndex = 1; // 消息主页
	private int totalcount = 0;
	/**
	 * Comes from the launch extra "isShow" and decides whether the registration-complete dialog
	 * appears in onCreate.
	 */
	private boolean isShow = false;
	private TeacherFragment teacherFragment;
	private OfflineMessageService offlineMessageService;
	private MineInfo mineInfo;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Must come first: it creates db, which updateUnRead uses a few lines below.
		initData();
		initView();
		PushManager.getInstance().initialize(this.getApplicationContext());
		// Runs after initView because it recolours the tab views.
		changeTab(0);
		updateUnRead();
		initService();
		// A profile cached by an earlier load is reused, and only a missing one triggers
		// GetMineInfoTask.
		if(UiCommon.mineInfo==null){
			new GetMineInfoTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			mineInfo = UiCommon.mineInfo;
		}
		
		if (isShow) {
			// Both buttons of this dialog only dismiss it.
			UiCommon.INSTANCE.showCompleteRegist(this, R.string.calviren59,
					R.string.compelete, 0, new DialogListener() {

						@Override
						public void onConfirm(Dialog dialog) {
							dialog.cancel();
						}

						@Override
						public void onCancl(Dialog dialog) {
							dialog.cancel();
						}
					});
		}

	}

	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			isShow = bundle.getBoolean("isShow");
		}
		utils = new SharedPreferencesUtils(this);
		db = new DatabaseImpl(this);
	}

	private void initView() {
		tab2 = (LinearLayout) findViewById(R.id.tab2);
		tab3 = (RelativeLayout) findViewById(R.id.tab3);
		tab4 = (LinearLayout) findViewById(R.id.tab4);
		tab5 = (LinearLayout) findViewById(R.id.tab5);
		tvMsgNum3 = (TextView) findViewById(R.id.tvMsgNum3);
		relNum3 = (RelativeLayout) findViewById(R.id.relNum3);
		tab2.setOnClickListener(this);
		tab3.setOnClickListener(this);
		tab4.setOnClickListener(this);
		tab5.setOnClickListener(this);
	}
	private void initService(){
		Intent intent2=new Intent(HomeActivity.this, OfflineMessageService.class);
		bindService(intent2, conn2, Context.BIND_AUTO_CREATE);
	}
	/**
	 * offlineMessageService stays null until the bind completes; onDestroy unbinds only once it is
	 * set.
	 */
	ServiceConnection conn2 = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			OfflineMessageService.MyBinder binder=(OfflineMessageService.MyBinder) service;
			offlineMessageService=binder.getService();
		}
	};
	/**
	 * Delegates to the bound service, whose reference is assigned only in onServiceConnected.
	 */
	public void getOfflineMessage(){
		offlineMessageService.getOfflineMessages();
	}
	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// 设置切换动画
		if (index > currentTab) {
			ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out2);
		} else {
			ft.setCustomAnimations(R.anim.slide_right_in2, R.anim.slide_right_out);
		}
		return ft;
	}

	/**
	 * 描述：改变tab
	 * 
	 * @param tab
	 */
	private void changeTab(int tab) {
		// Re-selecting the current tab does nothing, so no empty transaction or animation runs.
		if (currentTab == tab) {
			return;
		}

		// All four tabs get the default colour, and the switch then highlights only the chosen
		// one.
		tab2.setBackgroundColor(getResources().getColor(R.color.y4));
		tab3.setBackgroundColor(getResources().getColor(R.color.y4));
		tab4.setBackgroundColor(getResources().getColor(R.color.y4));
		tab5.setBackgroundColor(getResources().getColor(R.color.y4));
		switch (tab) {
		case 0:
			tab2.setBackgroundColor(getResources().getColor(R.color.v));
			break;
		case 1:
			tab3.setBackgroundColor(getResources().getColor(R.color.v));
			break;
		case 2:
			tab4.setBackgroundColor(getResources().getColor(R.color.v));
			break;
		case 3:
			tab5.setBackgroundColor(getResources().getColor(R.color.v));
			break;

		default:
			break;
		}
		// Runs before currentTab is updated, since obtainFragmentTransaction needs the previous
		// tab to pick the animation.
		setTabSelection(tab);
		currentTab = tab;
	}

	/**
	 * 描述：设置选中 index fragment.
	 * 
	 * @param index
	 *            the index
	 */
	@SuppressLint("NewApi")
	private void setTabSelection(int index) {
		// 开启一个Fragment事务
		FragmentTransaction transaction = obtainFragmentTransaction(index);
		// 隐藏所有的Fragment
		hideFragments(transaction);
		// Each fragment is added once, tagged with its class name, and is only shown again on
		// later visits; the others were hidden just above.
		switch (index) {
		case 0: // 第一个tab被选中
			if (teacherFragment == null) {
				teacherFragment = new TeacherFragment();
				transaction.add(R.id.tab_content, teacherFragment, TeacherFragment.class.getName());
			} else {
				transaction.show(teacherFragment);
			}
			break;
		case 1: // 消息
			if (messageFragment == null) {
				messageFragment = new MessageFragment();
				transaction.add(R.id.tab_content, messageFragment, MessageFragment.class.getName());
			} else {
				transaction.show(messageFragment);
			}
			break;
		case 2: // 广场界面
			if (squareFragment == null) {
				squareFragment = new SquareFragment();
				transaction.add(R.id.tab_content, squareFragment, SquareFragment.class.getName());
			} else {
				transaction.show(squareFragment);
			}
			break;
		case 3: // 我的
			if (mineFragment == null) {
				mineFragment = new MineFragment();
				transaction.add(R.id.tab_content, mineFragment, MineFragment.class.getName());
			} else {
				transaction.show(mineFragment);
			}
			break;
		}
		transaction.commit();
	}

	/**
	 * 描述：隐藏所有fragment.
	 * 
	 * @param transaction
	 *            the transaction
	 */
	@SuppressLint("NewApi")
	private void hideFragments(FragmentTransaction transaction) {
		if (teacherFragment != null) {
			transaction.hide(teacherFragment);
		}
		if (messageFragment != null) {
			transaction.hide(messageFragment);
		}
		if (squareFragment != null) {
			transaction.hide(squareFragment);
		}
		if (mineFragment != null) {
			transaction.hide(mineFragment);
		}
	}

	/**
	 * Chat updates are dropped while the message tab has never been opened.
	 */
	public void updataUi(ChatCatalog chatCatalog) {
		if (messageFragment != null) {
			messageFragment.updataUi(chatCatalog);
		}
	}

	/**
	 * The badge count comes from the database total, e.g. 0 hides the badge and 5 shows "5".
	 */
	public void updateUnRead() {
		totalcount = db.getTotalUnRead();
		if (totalcount == 0) {
			relNum3.setVisibility(View.GONE);
		} else {
			relNum3.setVisibility(View.VISIBLE);
			tvMsgNum3.setText("" + totalcount);
		}
	}

	/**
	 * Counts the registration tasks launched. Ticks run at 0s, 15s and 30s, and the tick at 45s
	 * sees 3 and cancels, so at most three attempts are made.
	 */
	int failTimer = 0;

	public void initDeviceRegistTask() {
		// The task cancels its own timer through registTimer, which the main thread cannot null.
		final Timer registTimer = timer = new Timer();
		registTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isSuccess) {
					registTimer.cancel();
					timer = null;
				} else {
					if (failTimer == 3) {
						registTimer.cancel();
						timer = null;
					} else {
						new DeviceRegistTask(HomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						failTimer++;
					}
				}

			}
		}, 0, 1000 * 15);// 15S
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each null check makes a receiver register only once across repeated resumes; all four
		// are released together in onDestroy.
		if (receiver == null) {
			receiver = new DeviceRegistReceiver();
			UiHelper.RegistBroadCast(this, receiver, "com.calviren.dc.action.deviceregist");
		}
		if (receiver2 == null) {
			receiver2 = new ChatCatalogReceiver();
			UiHelper.RegistBroadCast(this, receiver2, "com.calviren.dc.action.chatcatalog");
		}
		if (receiver3 == null) {
			receiver3 = new UnReadNumReceiver();
			UiHelper.RegistBroadCast(this, receiver3, "com.calviren.dc.action.unreadnum");
		}
		if (receiver4 == null) {
			receiver4 = new ConnectionReceiver();
			UiHelper.RegistBroadCast(this, receiver4, "com.calviren.dc.action.connection");
		}
		UiCommon.INSTANCE.setCurrActivity(this);
		// The square tab's data is refreshed on every return while that tab is showing.
		if (currentTab == 2 && squareFragment != null) {
			squareFragment.getData();
		}
		// The badge is recomputed because messages may have been read while this screen was in the
		// background.
		updateUnRead();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UiHelper.UnRegistBroadCast(this, receiver);
		UiHelper.UnRegistBroadCast(this, receiver2);
		UiHelper.UnRegistBroadCast(this, receiver3);
		UiHelper.UnRegistBroadCast(this, receiver4);
		if(offlineMessageService!=null){
			unbindService(conn2);
		}
		UiCommon.INSTANCE.doOnActivityDestroy(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handle = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On the first tab Back goes to UiCommon.processBackKey; on any other tab it switches
			// to tab 0 and returns false.
			if (currentTab == 0) {
				UiCommon.INSTANCE.processBackKey();
				handle = true;
			} else {
				changeTab(0);
			}
		} else {
			handle = super.onKeyDown(keyCode, event);
		}
		return handle;
	}

	@Override
	public void onClick(View v) {
		// Maps the four tab views to indices 0 through 3 in layout order.
		switch (v.getId()) {
		case R.id.tab2:
			changeTab(0);
			break;
		case R.id.tab3:
			changeTab(1);
			break;
		case R.id.tab4:
			changeTab(2);
			break;
		case R.id.tab5:
			changeTab(3);
			break;

		}
	}

	class DeviceRegistTask extends LoadingDialog<Void, AllResponse> {

		public DeviceRegistTask(Context context) {
			super(context, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			// Runs off the main thread; the result is handled in doStuffWithResult.
			return GetApi.deviceRegist();
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			// Code 1 marks success. It is stored in preferences and stops the retry timer,
			// unless the timer task has already stopped it after the last attempt.
			if (result.getCode() == 1) {
				Log.e("appdev", "设备注册成功");
				isSuccess = true;
				utils.setIS_REGIST(true);
				Timer registTimer = timer;
				if (registTimer != null) {
					registTimer.cancel();
				}
				timer = null;
			}
		}
	}
	/**
	 * Loads the profile of the user in UiCommon.user, using that user's uid and type.
	 */
	class GetMineInfoTask extends LoadingDialog<Void, AllResponse>{

		public GetMineInfoTask(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public AllResponse doInBackground(Void... params) {
			return GetApi.getMineInfo(UiCommon.user.getUid(), UiCommon.user.getType());
		}

		@Override
		public void doStuffWithResult(AllResponse result) {
			if (result.getCode() == 1) {
				// The basic data becomes mineInfo with the teacher data attached to it. Each
				// teacher list is then parsed into typed items and stored only when it is
				// non-empty, so an empty list keeps its previous value.
				MineInfo mindate = result.getEData(MineInfo.class);
				mineInfo = mindate.getBasicdata();
				mineInfo.setTeacherdata(mindate.getTeacherdata());
				if (mindate.getTeacherdata() != null) {
					List<MedalInfo> phtlist= mindate.getTeacherdata().getEPhtlist(MedalInfo.class);
					if(phtlist!=null && phtlist.size()>0){
						mineInfo.getTeacherdata().setPhtlist(phtlist);
					}
					List<MedalInfo> catelist= mindate.getTeacherdata().getECatelist(MedalInfo.class);
					if(catelist!=null && catelist.size()>0){
						mineInfo.getTeacherdata().setCatelist(catelist);
					}
					List<Technology> cslist= mindate.getTeacherdata().getECslist(Technology.class);
					if(cslist!=null && cslist.size()>0){
						mineInfo.getTeacherdata().setCslist(cslist);
					}
					List<MedalInfo> idlist= mindate.getTeacherdata().getEIdlist(MedalInfo.class);
					if(idlist!=null && idlist.size()>0){
						mineInfo.getTeacherdata().setIdlist(idlist);
					}
					List<MedalInfo> medallist= mindate.getTeacherdata().getEMedallist(MedalInfo.class);
					if(medallist!=null && medallist.size()>0){
						mineInfo.getTeacherdata().setMedallist(medallist);
					}
				}
				// Caches the profile globally, so later instances of this screen skip the request.
				UiCommon.mineInfo = mineInfo;
			} else {
				// A failure shows the server message as a tip only when it is non-empty.
				if (result.getMsg() != null && result.getMsg().length() > 0) {
					UiCommon.INSTANCE.showTip(result.getMsg());
				}
			}

		}
		
	}
}
