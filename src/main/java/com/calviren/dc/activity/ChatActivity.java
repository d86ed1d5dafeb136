/*
 * Runs one conversation screen. It loads stored messages for the contact passed in the launching
 * intent and shows them in a pull-to-refresh list. The user can send text, an expression picked
 * from a six-page grid, a press-to-talk voice recording, or a photo from the camera or gallery.
 * Every send path builds an XMPP Message to take its packet id, stores a ChatMsg row and a
 * ChatCatalog entry through Database, broadcasts the catalog entry, appends the row to
 * ChatAdapter, and then hands the packet to UiCommon.sendOpenFire. The fields type, content and
 * filename are shared state: type switches the input bar between text and voice mode, content
 * mirrors the edit box, and filename names the file that the next voice or picture send points to.
 * Three broadcast receivers are registered in onResume and unregistered in onDestroy, while
 * updateUi, updateReceipt and refreshProgress let outside code change the list.
 */
package com.calviren.dc.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.adapter.ChatAdapter;
import com.calviren.dc.beans.ChatCatalog;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.receiver.ChatReceiptReceiver;
import com.calviren.dc.receiver.ChatReceiver;
import com.calviren.dc.receiver.HeadsetPlugReceiver;
import com.calviren.dc.receiver.ImageReceiver;
import com.calviren.dc.runnable.DownloadTaskManagerThread;
import com.calviren.dc.utils.Constants;
import com.calviren.dc.utils.MD5Util;
import com.calviren.dc.utils.RecordUtil;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;
import com.calviren.dc.widget.FlowLayout;
import com.calviren.dc.widget.KeyboardLayout;
import com.calviren.dc.widget.LoadingDialog;
import com.calviren.dc.widget.UiHelper;
import com.calviren.dc.widget.pullrefresh.PullToRefreshBase;
import com.calviren.dc.widget.pullrefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Implementing View.OnClickListener lets one onClick method dispatch the voice, more, send,
 * picture, camera and expression buttons by view id.
 */
public class ChatActivity extends ExActivity implements View.OnClickListener {

	/**
	 * This is the message code that the recording handler built in addMessageHandler acts on: it
	 * stops the recorder and sends the result, as the finger-up path does.
	 */
	public static final int PROGRESS_UPDATE = 1;
	private ContactItem contactItem;
	private PullToRefreshListView chatmsg_list;
	private ListView myList;
	/**
	 * Only the ivYuyin click sets this to 1. closeInput, the ivAdd click and the second ivYuyin
	 * click set it back to 0.
	 */
	private int type = 0; // 0,text; 1,yuyin
	private EditText edtChat;
	private LinearLayout llSend, relExpression, llLayout;
	private ImageView ivYuyin, ivAdd;
	private InputMethodManager imm;
	private TextView tvSay, tvTitle;

	private RecordUtil recordUtil;
	/**
	 * accountid is the contact uid. It keys every database call, each stored message's toid and
	 * the receipt match in updateReceipt. It stays empty when the intent carries no extras.
	 */
	private String content = "", accountid = "", name = "";
	/**
	 * This is set when a recording starts, when a camera shot is prepared or when a gallery
	 * picture is picked. sendYuyin and sendPic read it afterwards to build the local path, so it
	 * must not change between the file being written and the send.
	 */
	private String filename = "";

	private ChatAdapter adapter;

	private Database db;
	private SimpleDateFormat format;
	/**
	 * This is the same list object handed to ChatAdapter. Its size is used as the database offset
	 * when the next page of older messages is loaded.
	 */
	private List<ChatMsg> chatMsgs;
	/**
	 * This is the number of stored messages fetched per GetMsgList run, both on first open and on
	 * each pull to refresh.
	 */
	private static final int PAGE_SIZE = 20;

	private XMPPConnection connection;
	private Chat chat;
	private XmppConnectionUtil connectionUtil;

	private ChatReceiptReceiver receiver; // 回执接收
	private ChatReceiver receiver2; // 聊天接收
	private ImageReceiver receiver3; // 图片或音频刷新
	private HeadsetPlugReceiver receiver4;
	private DownloadTaskManagerThread downloadTaskManagerThread;

	private ViewPager viewPager;
	private LinearLayout llCircleList;
	private int currentX = 0;
	private List<View> pageview = new ArrayList<View>();
	/**
	 * This is the selected expression page, kept in the range 0 to page-1 by onPageSelected. Every
	 * path that hides the panels resets it to 0 along with the pager.
	 */
	private int index = 0;
	/**
	 * This is the pixel size of one expression cell, computed in calculateExpression. It must be
	 * set before initImageList inflates the cells.
	 */
	private int height, width;
	/**
	 * This is the number of expression pages. It also sets how many indicator dots exist and the
	 * modulus used in onPageSelected.
	 */
	private int page;

	private int scrolledX, scrolledY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// The handler must exist before initData, because RecordUtil is constructed there with
		// iHandler; reversing the order would hand the recorder a handler that has not been built
		// yet.
		addMessageHandler();
		initData();
		setupView();
		// calculateExpression fills width and height, and setupView finds viewPager and
		// llCircleList. Both must run before initImageList, which uses all four.
		calculateExpression();
		initImageList();
		MobclickAgent.onEvent(this, "Chat");
		// The first page load runs after setupView so that chatMsgs and the adapter already exist.
		// chatMsgs is empty at this point, so the offset is 0 and the newest PAGE_SIZE rows are
		// read.
		new GetMsgList(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, contactItem stays null and accountid and name stay empty strings.
		if (bundle != null) {
			contactItem = (ContactItem) bundle.getSerializable("contact");
			accountid = contactItem.getUid();
			// This global is cleared back to an empty string in onDestroy.
			UiCommon.currentChatid = accountid;
			name = contactItem.getNickname();
		}
		db = new DatabaseImpl(this);
		connectionUtil = XmppConnectionUtil.getInstance();
		recordUtil = new RecordUtil(this, iHandler, 180, 1, 1);
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Opening the chat resets this contact's unread counter in the database to zero.
		db.updateUnReadNum(accountid, 0);
	}

	private void setupView() {
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(name);
		ImageView btnLeft = (ImageView) findViewById(R.id.btnLeft);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ChatActivity.this.finish();
			}
		});
		KeyboardLayout keyboardLayout1 = (KeyboardLayout) findViewById(R.id.keyboardLayout1);
		keyboardLayout1
				.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
					public void onKeyBoardStateChange(int state) {
						switch (state) {
						// Only state -3 is handled. It turns always-scroll back on, so the newest
						// row stays in view after the list height changes.
						case -3:
							myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
							break;
						}
					}
				});

		chatmsg_list = (PullToRefreshListView) findViewById(R.id.chatmsg_list);
		edtChat = (EditText) findViewById(R.id.edtComment);
		llSend = (LinearLayout) findViewById(R.id.llSend);
		ivYuyin = (ImageView) findViewById(R.id.ivYuyin);
		ivAdd = (ImageView) findViewById(R.id.ivAdd);
		llLayout = (LinearLayout) findViewById(R.id.llLayout);
		tvSay = (TextView) findViewById(R.id.tvSay);
		relExpression = (LinearLayout) findViewById(R.id.relExpression);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		llCircleList = (LinearLayout) findViewById(R.id.llCircleList);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The modulo keeps index inside the page range. With page = 6, position 7 would
				// map to 1.
				index = position % page;
				if (page > 1) {
					for (int j = 0; j < page; j++) {
						// These dots are found by the "key"+j tags set in initImageList. With a
						// single page, no dot is updated.
						ImageView ivCircle = (ImageView) llCircleList
								.findViewWithTag("key" + j);
						if (index == j) {
							ivCircle.setImageResource(R.drawable.dot_cur);
						} else {
							ivCircle.setImageResource(R.drawable.dot);
						}
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		chatmsg_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// Each pull starts a new load. It reads chatMsgs.size() as its offset, so
						// rows already shown are skipped and the next older page is fetched.
						new GetMsgList(ChatActivity.this).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					}
				});
		myList = chatmsg_list.getRefreshableView();
		myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		myList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The scroll offsets are recorded only once the list comes to rest, not on every
				// scroll frame.
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = view.getScrollX();
					scrolledY = view.getScrollY();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		myList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					closeInput();
				}
				// Returning false lets the list still scroll and handle clicks after the input is
				// closed on finger-up.
				return false;
			}
		});
		
		chatMsgs = new ArrayList<ChatMsg>();
		// The adapter keeps a reference to chatMsgs, so adding to that list and calling
		// notifyDataSetChanged, as updateUi does, changes what is shown.
		adapter = new ChatAdapter(this, chatMsgs, contactItem);
		myList.setAdapter(adapter);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		edtChat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button and the more button are swapped on every edit. An empty box
				// shows ivAdd, and any text shows llSend instead.
				content = s.toString();
				if (content == null || "".equals(content)) {
					ivAdd.setVisibility(View.VISIBLE);
					llSend.setVisibility(View.GONE);
				} else {
					ivAdd.setVisibility(View.GONE);
					llSend.setVisibility(View.VISIBLE);
				}
			}
		});
		edtChat.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					llLayout.setVisibility(View.GONE);
					relExpression.setVisibility(View.GONE);
					viewPager.setCurrentItem(0);
					index = 0;
					edtChat.requestFocus();
					// The handler returns false so the EditText still receives the touch and
					// places the cursor after the panels are hidden.
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					break;
				}
				return false;
			}
		});
		tvSay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.e("chatdebug", "say----------actiondown");
					// Disabling the voice/text toggle while recording stops the user from
					// switching modes mid-recording; ACTION_UP or ACTION_CANCEL enables it again.
					ivYuyin.setEnabled(false);
					// The file name is the MD5 of a timestamp with one-second resolution, so each
					// press produces a fresh name unless two presses fall in the same second.
					filename = MD5Util.MD5(format.format(new Date()));
					if (Environment.getExternalStorageState().equalsIgnoreCase(
							Environment.MEDIA_MOUNTED)) {
						if (!new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE)
								.exists()) {
							new File(UiCommon.INSTANCE.DEFAULT_DATA_FILE)
									.mkdirs();
						}
						// Recording starts only when external storage is mounted, and the
						// directory is created first if it is absent.
						recordUtil.onRecord(UiCommon.INSTANCE.DEFAULT_DATA_FILE
								+ "/" + filename);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// The recording UI shows the cancel state when the finger leaves the button.
					// For example, on a 100 px tall button, y = -25 counts as cancel, while y =
					// 110 does not.
					recordUtil.changeUi(!wantCancel((int) event.getX(),
							(int) event.getY(), v.getWidth(), v.getHeight()));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					Log.e("chatdebug", "say----------actionup");
					ivYuyin.setEnabled(true);
					// A message is sent only when stopRecording reports true. The ACTION_CANCEL
					// case is treated the same as a normal release.
					boolean result = recordUtil.stopRecording();
					if (result) {
						sendYuyin();
					}
					break;
				}
				// Consuming every event is required here; returning false after ACTION_DOWN would
				// stop the view from receiving the later MOVE and UP events.
				return true;
			}
		});
		ivYuyin.setOnClickListener(this);
		ivAdd.setOnClickListener(this);
		llSend.setOnClickListener(this);
		findViewById(R.id.llSelectPic).setOnClickListener(this);
		findViewById(R.id.llTakePhoto).setOnClickListener(this);
		findViewById(R.id.llDaoju).setOnClickListener(this);
	}

	private void calculateExpression() {
		// One row height is taken from 195 dp split into three rows and rounded. If 195 dp came to
		// 390 px, each cell would be 130 px tall.
		height = (int) ((UiCommon.INSTANCE.convertDip2Pixel(65 * 3) / 3.0) + 0.5);
		// Each cell is a quarter of the screen width less 2 px. A 1080 px screen gives 268 px.
		width = (int) ((UiCommon.widthPixels / 4.0) - 2);
	}

	private void initImageList() {
		// Six pages of 12 cells each would allow 72 slots, but the j < 69 bound caps the
		// expressions. Pages 0 to 4 hold 12 each (0 to 59), and page 5 holds the 9 expressions
		// numbered 60 to 68.
		page = 6;
		for (int i = 0; i < page; i++) {
			FlowLayout flGridView = (FlowLayout) LayoutInflater.from(this)
					.inflate(R.layout.expression_gridview, null);
			flGridView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			flGridView.setSpec(0, 0);
			for (int j = i * 12; j < (i * 12) + 12 && j < 69; j++) {
				View convertView = LayoutInflater.from(ChatActivity.this)
						.inflate(R.layout.expression_item, null);
				convertView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				ImageView ivExpression = (ImageView) convertView
						.findViewById(R.id.ivExpression);
				ivExpression.setImageResource(Constants.expressionId[j]);
				// The loop variable is copied into a final local so each click listener sends its
				// own expression number.
				final int index = j;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendExpression(index);
					}
				});
				flGridView.addView(convertView);
			}
			pageview.add(flGridView);
		}
		for (int j = 0; j < page; j++) {
			ImageView ivCircle = new ImageView(this);
			ivCircle.setTag("key" + j);
			int length = UiCommon.INSTANCE.convertDip2Pixel(8);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(length, length);
			param.setMargins(0, 0, length, 0);
			ivCircle.setLayoutParams(param);
			// index is 0 when this runs from onCreate, so the first dot starts highlighted.
			if (index == j) {
				ivCircle.setImageResource(R.drawable.dot_cur);
			} else {
				ivCircle.setImageResource(R.drawable.dot);
			}
			llCircleList.addView(ivCircle);
		}
		viewPager.setAdapter(mPagerAdapter);
	}

	/**
	 * All pages are built up front in pageview. This adapter only attaches and detaches them by
	 * position.
	 */
	PagerAdapter mPagerAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pageview.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageview.get(arg1));
		}

		// The attached view itself is returned as the page key, which is why isViewFromObject
		// compares by identity.
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageview.get(arg1));
			return pageview.get(arg1);
		}
	};

	/**
	 * This returns the input bar to text mode, the same state the second branch of the ivYuyin
	 * click produces, but it hides the keyboard instead of showing it. It also hides both bottom
	 * panels.
	 */
	public void closeInput() {
		imm.hideSoftInputFromWindow(edtChat.getWindowToken(), 0);
		ivYuyin.setImageResource(R.drawable.icon_sound2);
		tvSay.setVisibility(View.GONE);
		edtChat.setVisibility(View.VISIBLE);
		if (content.length() == 0) {
			llSend.setVisibility(View.GONE);
			ivAdd.setVisibility(View.VISIBLE);
		} else {
			llSend.setVisibility(View.VISIBLE);
			ivAdd.setVisibility(View.GONE);
			edtChat.setSelection(content.length());
		}
		type = 0;
		llLayout.setVisibility(View.GONE);
		relExpression.setVisibility(View.GONE);
		myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	private boolean wantCancel(int x, int y, int width, int height) {
		// This returns true when the point leaves the view's width, or goes more than 20 px above
		// or below its height.
		if (x < 0 || x > width || y < -20 || y > height + 20) {
			return true;
		}
		return false;
	}

	/**
	 * The message is appended to the shared list and the view scrolls toward the end. No database
	 * write happens here.
	 */
	public void updateUi(ChatMsg chatmsg) {
		chatMsgs.add(chatmsg);
		adapter.notifyDataSetChanged();
		myList.setSelection(myList.getBottom());
		
	}

	public void updateReceipt(String packetid, String chatid) {
		// Receipts for any other conversation are ignored.
		if (accountid.equalsIgnoreCase(chatid)) {
			for (ChatMsg item : chatMsgs) {
				// The packet id is compared case-insensitively. Only the first matching row is
				// marked as delivered, and the loop stops there.
				if (packetid.equalsIgnoreCase(item.getPacketid())) {
					item.setState(ChatMsgState.UPLOAD_SUCCESS);
					adapter.notifyDataSetChanged();
					myList.setSelection(myList.getBottom());
					break;
				}
			}
		}
	}

	public void refreshProgress() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing when no user is logged in. The steps run in this order: build the packet to get
	 * its id, store the row, store the catalog entry and broadcast it, show the row, then send.
	 * Storing the packet id with the row lets updateReceipt match the receipt later.
	 */
	public void sendText() {
		if (UiCommon.user != null) {
			Message message = new Message();
			message.setType(Message.Type.chat);
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.setFromid(UiCommon.user.getUid());
			chatMsg.setToid(accountid);
			chatMsg.setTime(System.currentTimeMillis());
			// The id is taken from the Message built above, and that same Message object is passed
			// to sendOpenFire, so the stored row and the sent packet share one id.
			chatMsg.setPacketid(message.getPacketID());
			chatMsg.setIsRead(1);
			// The message type codes in this file are "0" text, "6" expression, "2" voice and "1"
			// picture.
			chatMsg.setMessageType("0");
			chatMsg.setType(0);
			chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
			chatMsg.setUserType(contactItem.getType());
			chatMsg.setToType(UiCommon.user.getType());
			chatMsg.setContent(content);
			chatMsg.setDuration("");
			// The row id returned by the database is stored in the catalog entry as its message
			// id.
			int id = db.addChat(accountid, chatMsg);

			ChatCatalog chatCatalog = new ChatCatalog();
			chatCatalog.setChatid(accountid);
			chatCatalog.setMessageid(id);
			chatCatalog.setUnreadnum(0);
			chatCatalog.setChatMsg(chatMsg);
			chatCatalog.setType(0);
			chatCatalog.setContactItem(contactItem);
			chatCatalog.setTime(chatMsg.getTime());
			db.addChatCatalog(chatCatalog);

			Intent intent = new Intent();
			intent.setAction("com.calviren.dc.action.chatcatalog");
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatCatalog", chatCatalog);
			intent.putExtras(bundle);
			// The catalog entry goes out under the chatcatalog action with the key "chatCatalog",
			// the same way in every send method.
			sendBroadcast(intent);

			adapter.addChat(chatMsg);
			myList.setSelection(myList.getBottom());
			UiCommon.INSTANCE.sendOpenFire(ChatActivity.this, chatMsg,
					contactItem, message, Message.Type.chat);
			// Clearing the box fires the TextWatcher, which hides llSend and shows ivAdd. content
			// is also reset directly here.
			edtChat.setText("");
			content = "";
		}
	}

	/**
	 * index is a cell number from 0 to 68 taken from the expression grid. Apart from the content,
	 * the flow is the same as sendText.
	 */
	public void sendExpression(int index) {
		if (UiCommon.user != null) {
			Message message = new Message();
			message.setType(Message.Type.chat);
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.setFromid(UiCommon.user.getUid());
			chatMsg.setToid(accountid);
			chatMsg.setTime(System.currentTimeMillis());
			chatMsg.setPacketid(message.getPacketID());
			chatMsg.setIsRead(1);
			chatMsg.setMessageType("6");
			chatMsg.setType(0);
			chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
			chatMsg.setUserType(contactItem.getType());
			chatMsg.setToType(UiCommon.user.getType());
			// The stored and sent content is the code string returned by getExpression, not an
			// image.
			chatMsg.setContent(UiCommon.INSTANCE.getExpression(index));// 表情代码
			chatMsg.setDuration("");
			int id = db.addChat(accountid, chatMsg);

			ChatCatalog chatCatalog = new ChatCatalog();
			chatCatalog.setChatid(accountid);
			chatCatalog.setMessageid(id);
			chatCatalog.setUnreadnum(0);
			chatCatalog.setChatMsg(chatMsg);
			chatCatalog.setType(0);
			chatCatalog.setContactItem(contactItem);
			chatCatalog.setTime(chatMsg.getTime());
			db.addChatCatalog(chatCatalog);

			Intent intent = new Intent();
			intent.setAction("com.calviren.dc.action.chatcatalog");
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatCatalog", chatCatalog);
			intent.putExtras(bundle);
			sendBroadcast(intent);

			adapter.addChat(chatMsg);
			myList.setSelection(myList.getBottom());
			UiCommon.INSTANCE.sendOpenFire(ChatActivity.this, chatMsg,
					contactItem, message, Message.Type.chat);
			// The edit box is cleared here as it is in sendText, so any typed draft is dropped
			// when an expression is sent.
			edtChat.setText("");
			content = "";
		}
	}

	public void sendYuyin() {
		if (UiCommon.user != null) {
			Message message = new Message();
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.setFromid(UiCommon.user.getUid());
			chatMsg.setToid(accountid);
			chatMsg.setTime(System.currentTimeMillis());
			// As in the other send methods, the packet id links this row to later receipts.
			chatMsg.setPacketid(message.getPacketID());
			chatMsg.setIsRead(1);
			chatMsg.setMessageType("2");
			chatMsg.setType(0);
			chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
			chatMsg.setUserType(contactItem.getType());
			chatMsg.setToType(UiCommon.user.getType());
			chatMsg.setContent("");
			// The path reuses the filename chosen on ACTION_DOWN, so this must run after
			// stopRecording and before the next recording starts.
			chatMsg.setLocalUrl(UiCommon.INSTANCE.DEFAULT_DATA_FILE + "/"
					+ filename);
			// The duration is read from the recorder as a string at send time.
			chatMsg.setDuration(String.valueOf(recordUtil.getTime()));

			int id = db.addChat(accountid, chatMsg);
			ChatCatalog chatCatalog = new ChatCatalog();
			chatCatalog.setChatid(accountid);
			chatCatalog.setMessageid(id);
			chatCatalog.setUnreadnum(0);
			chatCatalog.setChatMsg(chatMsg);
			chatCatalog.setType(0);
			chatCatalog.setTime(chatMsg.getTime());
			db.addChatCatalog(chatCatalog);

			Intent intent = new Intent();
			intent.setAction("com.calviren.dc.action.chatcatalog");
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatCatalog", chatCatalog);
			intent.putExtras(bundle);
			sendBroadcast(intent);

			adapter.addChat(chatMsg);
			myList.setSelection(myList.getBottom());
			UiCommon.INSTANCE.sendOpenFire(ChatActivity.this, chatMsg,
					contactItem, message, Message.Type.chat);
		}
	}

	public void sendPic() {
		if (UiCommon.user != null) {
			Message message = new Message();
			ChatMsg chatMsg = new ChatMsg();
			chatMsg.setFromid(UiCommon.user.getUid());
			chatMsg.setToid(accountid);
			chatMsg.setTime(System.currentTimeMillis());
			chatMsg.setPacketid(message.getPacketID());
			chatMsg.setIsRead(1);
			chatMsg.setMessageType("1");
			chatMsg.setType(0);
			// Picture rows start in the UPLOADING state with progress 0, unlike the other kinds,
			// which are stored as UPLOAD_SUCCESS at once.
			chatMsg.setState(ChatMsgState.UPLOADING);
			chatMsg.setUserType(contactItem.getType());
			chatMsg.setToType(UiCommon.user.getType());
			chatMsg.setContent("");
			chatMsg.setDuration("");
			// This points at the JPEG that onActivityResult has just written into the image
			// directory under the current filename.
			chatMsg.setLocalUrl(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH
					+ "/" + filename);
			chatMsg.setProgress(0);

			int id = db.addChat(accountid, chatMsg);
			ChatCatalog chatCatalog = new ChatCatalog();
			chatCatalog.setChatid(accountid);
			chatCatalog.setMessageid(id);
			chatCatalog.setUnreadnum(0);
			chatCatalog.setChatMsg(chatMsg);
			chatCatalog.setType(0);
			chatCatalog.setTime(chatMsg.getTime());
			db.addChatCatalog(chatCatalog);

			Intent intent = new Intent();
			intent.setAction("com.calviren.dc.action.chatcatalog");
			Bundle bundle = new Bundle();
			bundle.putSerializable("chatCatalog", chatCatalog);
			intent.putExtras(bundle);
			sendBroadcast(intent);

			adapter.addChat(chatMsg);
			myList.setSelection(myList.getBottom());
			UiCommon.INSTANCE.sendOpenFire(ChatActivity.this, chatMsg,
					contactItem, message, Message.Type.chat);
		}
	}

	/**
	 * Only the bounds are read, without decoding pixels. The result is scaled so the longer side
	 * becomes 150 and returned as "{width,height}".
	 */
	public String calculateSize(String localUrl) {
		int width = 0, height = 0;
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		bitOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localUrl, bitOptions);
		int currentWidth = bitOptions.outWidth;
		int currentHeight = bitOptions.outHeight;
		int max = 150;
		double temp = currentWidth / (double) max;
		// This chooses the limiting side. For 300x600, the first temp is 2, which gives a height
		// of 300, which is over 150. temp then becomes 4, and the result is {75,150}. For 600x300,
		// temp is 4, the height is 75, and the result is {150,75}.
		if ((currentHeight / temp) > max) {
			temp = currentHeight / (double) max;
			height = max;
			width = (int) ((currentWidth / temp) + 0.5);
		} else {
			width = max;
			height = (int) ((currentHeight / temp) + 0.5);
		}
		return "{" + String.valueOf(width) + "," + String.valueOf(height) + "}";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e("onCONFIGURATIONCHANGED", "onCONFIGURATIONCHANGED");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first closes an open more panel or expression panel and consumes the key. Only when
		// neither panel is open does back go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& (llLayout.getVisibility() == View.VISIBLE || relExpression
						.getVisibility() == View.VISIBLE)) {
			llLayout.setVisibility(View.GONE);
			relExpression.setVisibility(View.GONE);
			viewPager.setCurrentItem(0);
			index = 0;
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivYuyin:
			// In text mode, this switches to voice mode and hides the keyboard. In voice mode, it
			// restores the edit box and its send button state, then brings the keyboard back.
			if (type == 0) {
				imm.hideSoftInputFromWindow(edtChat.getWindowToken(), 0);
				ivYuyin.setImageResource(R.drawable.btn_bg9);
				tvSay.setVisibility(View.VISIBLE);
				edtChat.setVisibility(View.GONE);
				llSend.setVisibility(View.GONE);
				ivAdd.setVisibility(View.VISIBLE);
				type = 1;
			} else {
				ivYuyin.setImageResource(R.drawable.icon_sound2);
				tvSay.setVisibility(View.GONE);
				edtChat.setVisibility(View.VISIBLE);
				if (content.length() == 0) {
					llSend.setVisibility(View.GONE);
					ivAdd.setVisibility(View.VISIBLE);
				} else {
					llSend.setVisibility(View.VISIBLE);
					ivAdd.setVisibility(View.GONE);
					edtChat.setSelection(content.length());
				}
				edtChat.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				type = 0;
			}
			llLayout.setVisibility(View.GONE);
			relExpression.setVisibility(View.GONE);
			viewPager.setCurrentItem(0);
			index = 0;
			myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			break;
		case R.id.ivAdd:
			ivYuyin.setImageResource(R.drawable.icon_sound2);
			tvSay.setVisibility(View.GONE);
			edtChat.setVisibility(View.VISIBLE);
			if (content.length() == 0) {
				llSend.setVisibility(View.GONE);
				ivAdd.setVisibility(View.VISIBLE);
			} else {
				llSend.setVisibility(View.VISIBLE);
				ivAdd.setVisibility(View.GONE);
				edtChat.setSelection(content.length());
			}
			type = 0;
			// This is a three-way toggle. An open more panel closes and shows the keyboard, an
			// open expression panel closes and shows the keyboard, and otherwise the keyboard is
			// hidden and the more panel opens.
			if (llLayout.getVisibility() == View.VISIBLE) {
				llLayout.setVisibility(View.GONE);
				edtChat.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else if (relExpression.getVisibility() == View.VISIBLE) {
				relExpression.setVisibility(View.GONE);
				viewPager.setCurrentItem(0);
				index = 0;
				edtChat.requestFocus();
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				imm.hideSoftInputFromWindow(edtChat.getWindowToken(), 0);
				llLayout.setVisibility(View.VISIBLE);
			}
			myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			break;
		case R.id.llSend:
			sendText();
			break;
		case R.id.llSelectPic:
			selectPhoto();
			break;
		case R.id.llTakePhoto:
			takePhoto();
			break;
		case R.id.llDaoju:
			// The expression panel replaces the more panel rather than opening on top of it.
			llLayout.setVisibility(View.GONE);
			relExpression.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void addMessageHandler() {
		// This handler is the one passed to RecordUtil in initData. On PROGRESS_UPDATE it finishes
		// the recording through the same stop-and-send steps as the finger-up path.
		iHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case PROGRESS_UPDATE:
					boolean result = recordUtil.stopRecording();
					if (result) {
						sendYuyin();
					}
					break;
				}
			}
		};
	}

	private void selectPhoto() {
		Intent intent = new Intent(
				Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// Request code 3 is matched in onActivityResult as the gallery result.
		startActivityForResult(intent, 3);
	}

	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File dir = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// The camera file gets a ".jpg" suffix, and the name is kept in filename so the result
			// handler can find the same file.
			filename = MD5Util.MD5(format.format(new Date())) + ".jpg";
			File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP, filename);
			try {
				// An empty file is created before launching the camera. Its Uri is passed as
				// EXTRA_OUTPUT, so the camera writes the full image there.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			// Request code 1 is matched in onActivityResult as the camera result.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every return to the screen. The null checks register each receiver only
		// once per activity instance, and onDestroy unregisters them.
		if (receiver == null) {
			receiver = new ChatReceiptReceiver();
			UiHelper.RegistBroadCast(this, receiver,
					"com.calviren.dc.action.chatreceipt");
		}
		if (receiver2 == null) {
			receiver2 = new ChatReceiver();
			UiHelper.RegistBroadCast(this, receiver2,
					"com.calviren.dc.action.chat");
		}
		if (receiver3 == null) {
			receiver3 = new ImageReceiver();
			UiHelper.RegistBroadCast(this, receiver3,
					"com.calviren.dc.action.refreshprogress");
		}
		// Each resume starts with the more panel closed.
		llLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks do nothing. For both request codes, any exception while
		// reading or writing shows a tip and skips sendPic.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				try {
					File file = new File(UiCommon.INSTANCE.DEFAULT_DATA_TEMP,
							filename);
					if (file != null && file.exists()) {
						// The rotation angle is read from the original file before it is decoded,
						// so the image can be turned upright after decoding.
						int degree = UiCommon.INSTANCE
								.readPictureDegree(file.getAbsolutePath());

						BitmapFactory.Options options = new BitmapFactory.Options();
						// This first pass reads only the dimensions to choose a sample size,
						// without allocating pixels.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(
								UiCommon.INSTANCE.DEFAULT_DATA_TEMP + "/"
										+ filename, options);
						// Widths over 800 are sampled down toward 640. A width of 1920 divides
						// evenly and gives 3, a width of 1000 gives 1000/640 + 1 = 2, and a width
						// of 800 or less keeps 1.
						int sampleSize = 1;
						if (options.outWidth > 800
								&& options.outWidth % 640 != 0) {
							sampleSize = options.outWidth / 640 + 1;
						} else if (options.outWidth > 800
								&& options.outWidth % 640 == 0) {
							sampleSize = options.outWidth / 640;
						}
						options.inJustDecodeBounds = false;
						options.inSampleSize = sampleSize;
						Bitmap bitmap = BitmapFactory.decodeFile(
								UiCommon.INSTANCE.DEFAULT_DATA_TEMP + "/"
										+ filename, options);

						// The rotated copy is the bitmap that gets saved. Both it and the sampled
						// bitmap are recycled after the write.
						Bitmap newBitmap = UiCommon.INSTANCE.rotaingImageView(
								degree, bitmap);

						File dir = new File(
								UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						file = new File(UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH,
								filename);
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The JPEG is written at quality 90 into the image directory under the
						// same name as the temp file. This is the path that sendPic builds.
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(file));
						try {
							newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
							bos.flush();
						} finally {
							bos.close();
						}

						bitmap.recycle();
						newBitmap.recycle();
						sendPic();
					}
				} catch (Exception e) {
					e.printStackTrace();
					UiCommon.INSTANCE.showTip("图片地址不存在请更换图片");
				}
			} else if (requestCode == 3) {
				try {
					// data is read without a null check. A missing intent would throw and reach
					// the catch below, which shows the tip.
					Uri uri = data.getData();
					if (uri != null) {
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						// Gallery picks get a fresh timestamp MD5 name with no extension, and this
						// becomes the name that sendPic uses.
						filename = MD5Util.MD5(format.format(new Date()));
						int sampleSize = 1;
						InputStream input = getContentResolver()
								.openInputStream(uri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						options.inDither = true;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// The first stream is used up by the bounds-only decode, which is why it
						// is closed and the Uri is opened again for the real decode.
						BitmapFactory.decodeStream(input, null, options);
						input.close();
						if (options.outWidth > 800
								&& options.outWidth % 640 != 0) {
							sampleSize = options.outWidth / 640 + 1;
						} else if (options.outWidth > 800
								&& options.outWidth % 640 == 0) {
							sampleSize = options.outWidth / 640;
						}
						options.inJustDecodeBounds = false;
						options.inSampleSize = sampleSize;
						// No rotation is applied on this path. The sampled bitmap is saved as it
						// is.
						input = getContentResolver().openInputStream(uri);
						Bitmap newBitmap = BitmapFactory.decodeStream(input, null,
								options);
						input.close();

						File dir = new File(
								UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						File file = new File(
								UiCommon.INSTANCE.DEFAULT_DATA_IMAGEPATH,
								filename);
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(file));
						try {
							newBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
							bos.flush();
						} finally {
							bos.close();
						}

						newBitmap.recycle();
						sendPic();
					}
				} catch (Exception e) {
					e.printStackTrace();
					UiCommon.INSTANCE.showTip("图片地址不存在请更换图片");
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The receivers registered in onResume are released here. The media player and the
		// adapter's timer are stopped, and the current chat id is cleared.
		super.onDestroy();
		UiHelper.UnRegistBroadCast(this, receiver);
		UiHelper.UnRegistBroadCast(this, receiver2);
		UiHelper.UnRegistBroadCast(this, receiver3);
		MediaplayerManager.getInstance(this).destory();
		adapter.closeTimer();
		UiCommon.currentChatid = "";
	}

	/**
	 * This loads one page of stored messages through LoadingDialog, both on create and on each
	 * pull to refresh.
	 */
	class GetMsgList extends LoadingDialog<Void, List<ChatMsg>> {

		private int index;

		public GetMsgList(Activity activity) {
			super(activity, false, true);
		}

		@Override
		public List<ChatMsg> doInBackground(Void... params) {
			// index is the number of rows already in the list. It serves as the database offset,
			// so 0 means the first load and anything larger means an older page.
			index = chatMsgs.size();
			return db.getChat(accountid, index, PAGE_SIZE);
		}

		@Override
		public void onPostExecute(List<ChatMsg> result) {
			super.onPostExecute(result);
			chatmsg_list.onRefreshComplete();
		}

		@Override
		public void doStuffWithResult(List<ChatMsg> result) {
			if (result != null) {
				// For an older page, always-scroll is turned off first, so adding the rows does
				// not jump the list to the bottom.
				if (index != 0) {
					myList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				} 
				final int pos = result.size();
				adapter.addDataList(result);
				if (index != 0) {
					// After the rows are added, the selection is set one position past the number
					// of loaded rows. The 1 ms delay lets the list update before that position is
					// applied.
					iHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							myList.setSelectionFromTop((pos + 1), 0);
						}
					}, 1);
				} 
			}
		}
	}
	
	/**
	 * This adapter fills a grid of expression cells from a list of indexes into
	 * Constants.expressionId. It uses the same cell layout and width/height size as initImageList.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private List<Integer> imageNameList;

		public ImageAdapter(Context c, List<Integer> imageNameList) {
			mContext = c;
			this.imageNameList = imageNameList;
		}

		@Override
		public int getCount() {
			return imageNameList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageNameList.get(position);
		}

		@Override
		public long getItemId(int arg0) {
			// Every item reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						R.layout.expression_item, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(width,
						height));
				holder = new ViewHolder();
				holder.ivExpression = (ImageView) convertView
						.findViewById(R.id.ivExpression);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each list entry is used as an index into Constants.expressionId, so entries must
			// stay within that array's bounds.
			holder.ivExpression.setImageResource(Constants.expressionId[imageNameList
					.get(position)]);
			return convertView;
		}

		class ViewHolder {
			ImageView ivExpression;
		}
	}
}
