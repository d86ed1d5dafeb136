/*
 * Binds a list of chat messages to ListView rows, drawing each as an incoming or outgoing bubble
 * holding text, an expression image, a voice clip or a picture, with a date/time header and, for
 * outgoing rows, an upload status. getView reuses inflated rows through ViewHolder and picks the
 * side by comparing the sender id with UiCommon.user's uid. It also wires click handlers that
 * queue voice playback on a MediaplayerManager, open a picture viewer, or resend a failed message.
 * The manager gets iHandler, which swaps wave frame drawables on a given ImageView. The message
 * list is the caller's own: addChat appends to it, addDataList prepends to it, and both refresh
 * the rows.
 */
package com.calviren.dc.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviren.dc.R;
import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.db.Database;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.emus.ChatMsgState;
import com.calviren.dc.utils.UiCommon;
import com.calviren.dc.utils.demo.MediaplayerManager;
import com.calviren.dc.utils.yuyin.MediaplayerTask;
import com.calviren.dc.widget.GifView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message.Type;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts both as the list adapter and as the player listener it registers with the manager in init.
 */
public class ChatAdapter extends BaseAdapter implements MediaplayerManager.PlayerListener {
	private int index = 0;
	/**
	 * Each side has four wave frames; iHandler picks one by msg.arg1, so an index outside 0..3
	 * would throw ArrayIndexOutOfBoundsException.
	 */
	private int[] receiver_playings = { R.drawable.receivervoice001, R.drawable.receivervoice002, R.drawable.receivervoice003, R.drawable.receivervoice004 };
	private int[] sender_playings = { R.drawable.sendervoice001, R.drawable.sendervoice002, R.drawable.sendervoice003, R.drawable.sendervoice004 };
	private List<GifView> gifList = new ArrayList<GifView>();
	
	private ChatActivity activity;
	private List<ChatMsg> chatMsgs;
	private ContactItem contactItem;
	private Database db;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private DisplayImageOptions options2;
	private DisplayImageOptions options3;
	private SimpleDateFormat format;
	private SimpleDateFormat format2;
	private String naturalname;
	private MediaplayerManager manager;
	/**
	 * Built with no Looper argument, so it handles messages on the thread that constructed the
	 * adapter; init hands it to MediaplayerManager.getInstance.
	 */
	Handler iHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Voice wave animation frames: arg1 is the frame index, arg2 the side (1 receiver, 2 sender)
			switch (msg.what) {
			// Both codes take the same path: the ImageView in obj gets frame arg1 from the array
			// chosen by arg2, an arg2 other than 1 or 2 leaves the image unchanged, and an obj
			// that is not an ImageView is ignored.
			case 1365:
				if (msg.obj instanceof ImageView) {
					ImageView imageView = (ImageView) msg.obj;
					int index = msg.arg1;
					int type = msg.arg2;
					if (type == 1) {
						imageView.setImageResource(receiver_playings[index]);
					} else if (type == 2) {
						imageView.setImageResource(sender_playings[index]);
					}
				}
				break;
			case 1638:
				if (msg.obj instanceof ImageView) {
					ImageView imageView = (ImageView) msg.obj;
					int index = msg.arg1;
					int type = msg.arg2;
					if (type == 1) {
						imageView.setImageResource(receiver_playings[index]);
					} else if (type == 2) {
						imageView.setImageResource(sender_playings[index]);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	private View currentView;
	/**
	 * Caches a row's child views so a recycled row skips findViewById; views suffixed 2, plus the
	 * progress and error views, belong to the outgoing bubble, while unsuffixed or 1-suffixed ones
	 * belong to the incoming bubble.
	 */
	class ViewHolder {
		LinearLayout llDate;
		TextView tvDate, tvTime;
		TextView tvTip1;
		ImageView ivHead1;
		
		TextView tvTip2;
		ImageView ivHead2;
		TextView tvContent1, tvContent2;
		
		RelativeLayout relPic;
		ImageView ivPic;

		RelativeLayout relSound;
		ImageView ivSound, ivYuyinUnRead;
		ImageView ivSoundWave;
		TextView tvSoundLength;
		
		RelativeLayout relPic2;
		ImageView ivPic2;

		RelativeLayout relSound2;
		ImageView ivSound2;
		ImageView ivSoundWave2;
		TextView tvSoundLength2;
		
		LinearLayout llProgres;
		ProgressBar progressBar1, progressBar2;
		TextView tvProgress;
		ImageView ivError;
		
		LinearLayout llChatMsg1, llChatMsg2;
		
		ImageView ivExpression1, ivExpression2;
		GifImageView gif1,gif2;

	}

	/**
	 * Stores the given list itself rather than a copy, so getCount and getItem read whatever the
	 * caller's list holds; the list must be non-null.
	 */
	public ChatAdapter(ChatActivity activity, List<ChatMsg> chatMsgs, ContactItem contactItem) {
		this.activity = activity;
		this.chatMsgs = chatMsgs;
		this.contactItem = contactItem;
		init();
	}

	/**
	 * Builds formatters, the image loader options and the player manager, registering this adapter
	 * as its play listener so later voice clicks can queue tasks.
	 */
	private void init() {
		inflater = LayoutInflater.from(activity);
		format = new SimpleDateFormat("yyyy-MM-dd");
		format2 = new SimpleDateFormat("HH:mm");
		
		imageLoader = ImageLoader.getInstance();
		manager = MediaplayerManager.getInstance(activity, iHandler);
		manager.setPlayListener(this);
		
		db = new DatabaseImpl(activity);
		// options serves avatars and falls back to the default head for empty URIs or failures;
		// options3 serves chat pictures with a wide placeholder. RGB_565 stores two bytes per
		// pixel instead of four.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon_head_default)
		.showImageForEmptyUri(R.drawable.icon_head_default)
		.showImageOnFail(R.drawable.icon_head_default)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		options3 = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default500_200)
		.showImageForEmptyUri(R.drawable.default500_200)
		.showImageOnFail(R.drawable.default500_200)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}


	/**
	 * Inserts each item at index 0 in turn, so the batch ends up reversed ahead of the existing
	 * rows: existing [x] with batch [a, b] becomes [a, x], then [b, a, x]. The list's lock is held
	 * while inserting and notifying.
	 */
	public void addDataList(List<ChatMsg> tempChatMsgs) {
		synchronized (this.chatMsgs) {
			for (int i=0; i<tempChatMsgs.size();i++){
				this.chatMsgs.add(0, tempChatMsgs.get(i));
			}
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return this.chatMsgs.size();
	}

	@Override
	public Object getItem(int position) {
		return this.chatMsgs.get(position);
	}

	/**
	 * Ids are positions, so every row's id shifts when addDataList prepends.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends one message after the last row and redraws the list.
	 */
	public void addChat(ChatMsg chatMsg) {
		this.chatMsgs.add(chatMsg);
		this.notifyDataSetChanged();
	}

	
	/**
	 * Rebuilds the whole row for each position: first the date header, then the bubble for the
	 * sender's side. Because rows are recycled, each part is explicitly shown or hidden for every
	 * message type, which keeps a reused row from showing the previous message's content.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated with a null parent and given a ViewHolder as its tag; later calls
		// with a recycled view just read the tag back.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.chat_item, null);
			holder.llDate = (LinearLayout) convertView.findViewById(R.id.llDate);
			holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			
			//接收者
			holder.tvTip1 = (TextView) convertView.findViewById(R.id.tvTip1);
			holder.ivHead1 = (ImageView) convertView.findViewById(R.id.ivHead1);
			
			holder.tvTip2 = (TextView) convertView.findViewById(R.id.tvTip2);
			
			holder.tvContent1 = (TextView) convertView.findViewById(R.id.tvContent1);
			holder.relPic = (RelativeLayout) convertView.findViewById(R.id.relPic);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.relSound = (RelativeLayout) convertView.findViewById(R.id.relSound);
			holder.ivSound = (ImageView) convertView.findViewById(R.id.ivSound);
			holder.ivSoundWave = (ImageView) convertView.findViewById(R.id.ivSoundWave);
			holder.tvSoundLength = (TextView) convertView.findViewById(R.id.tvSoundLength);
			holder.ivYuyinUnRead = (ImageView) convertView.findViewById(R.id.ivYuyinUnRead);
			
			//发送者
			holder.llChatMsg1 = (LinearLayout) convertView.findViewById(R.id.llChatMsg1);
			holder.llChatMsg2 = (LinearLayout) convertView.findViewById(R.id.llChatMsg2);
			holder.ivHead2 = (ImageView) convertView.findViewById(R.id.ivHead2);
			holder.tvContent2 = (TextView) convertView.findViewById(R.id.tvContent2);
			holder.relPic2 = (RelativeLayout) convertView.findViewById(R.id.relPic2);
			holder.ivPic2 = (ImageView) convertView.findViewById(R.id.ivPic2);
			holder.relSound2 = (RelativeLayout) convertView.findViewById(R.id.relSound2);
			holder.ivSound2 = (ImageView) convertView.findViewById(R.id.ivSound2);
			holder.ivSoundWave2 = (ImageView) convertView.findViewById(R.id.ivSoundWave2);
			holder.tvSoundLength2 = (TextView) convertView.findViewById(R.id.tvSoundLength2);

			holder.llProgres = (LinearLayout) convertView.findViewById(R.id.llProgres);
			holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			holder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);
			holder.tvProgress = (TextView) convertView.findViewById(R.id.tvProgress);
			holder.ivError = (ImageView) convertView.findViewById(R.id.ivError);
			
			holder.ivExpression1 = (ImageView) convertView.findViewById(R.id.ivExpression1);
			holder.ivExpression2 = (ImageView) convertView.findViewById(R.id.ivExpression2);
			holder.gif1 = (GifImageView) convertView.findViewById(R.id.gif1);
			holder.gif2 = (GifImageView) convertView.findViewById(R.id.gif2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ChatMsg chatMsg = this.chatMsgs.get(position);
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(chatMsg.getTime());
		// The first row always shows the date and the time; every later row compares itself with
		// the row just above it.
		if (position == 0) {
			holder.llDate.setVisibility(View.VISIBLE);
			holder.tvDate.setVisibility(View.VISIBLE);
			holder.tvDate.setText(format.format(calendar.getTime()));
			holder.tvTime.setText(format2.format(calendar.getTime()));
		}else{
			ChatMsg lastChatMsg =  this.chatMsgs.get(position-1);
			Calendar lastCalendar = Calendar.getInstance();
			lastCalendar.setTimeInMillis(lastChatMsg.getTime());
			// The same year and day of year means the same calendar day in the device's time zone.
			// Within that day, a gap over 60000 ms shows only the time (previous 10:00:00, this
			// one 10:01:30, gap 90000 ms, header "10:01"); a gap of a minute or less hides the
			// header.
			if (calendar.get(Calendar.YEAR)==lastCalendar.get(Calendar.YEAR)
					&& calendar.get(Calendar.DAY_OF_YEAR)==lastCalendar.get(Calendar.DAY_OF_YEAR)) {
				if (chatMsg.getTime()-lastChatMsg.getTime()>60000L) {
					holder.tvTime.setText(format2.format(calendar.getTime()));
					holder.llDate.setVisibility(View.VISIBLE);
					holder.tvDate.setVisibility(View.GONE);
				}else{
					holder.llDate.setVisibility(View.GONE);
				}
			}else{
				// A change of calendar day shows both the yyyy-MM-dd date and the HH:mm time.
				holder.llDate.setVisibility(View.VISIBLE);
				holder.tvDate.setVisibility(View.VISIBLE);
				holder.tvDate.setText(format.format(calendar.getTime()));
				holder.tvTime.setText(format2.format(calendar.getTime()));
			}
		}
		
		// A null sender or one equal to the signed-in user's uid (ignoring case) goes to the
		// outgoing side. Only rows with a non-null sender are drawn on either side; a row with a
		// null sender hides both bubbles.
		if (chatMsg.getFromid() == null || chatMsg.getFromid().equalsIgnoreCase(UiCommon.user.getUid())) {
			if (chatMsg.getFromid() != null) {
				//发送者
				holder.tvTip1.setVisibility(View.GONE);
				holder.llChatMsg1.setVisibility(View.GONE);
				holder.llChatMsg2.setVisibility(View.VISIBLE);
				// The user's own avatar comes from mineInfo's path if set, then from the signed-in
				// user's non-empty path, and otherwise from the default drawable.
				if (UiCommon.mineInfo!=null && UiCommon.mineInfo.getHeadpicpath()!=null) {
					imageLoader.displayImage(UiCommon.mineInfo.getHeadpicpath(), holder.ivHead2, options);
				}else if (UiCommon.user!=null && !TextUtils.isEmpty(UiCommon.user.getHeadpicpath())) {
					imageLoader.displayImage(UiCommon.user.getHeadpicpath(), holder.ivHead2, options);
				}else{
					holder.ivHead2.setImageResource(R.drawable.icon_head_default);
				}
				
				//内容
				if ("0".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.tvContent2.setVisibility(View.VISIBLE);
					holder.tvContent2.setText(StringEscapeUtils.unescapeJava(chatMsg.getContent()));
				}else{
					holder.tvContent2.setVisibility(View.GONE);
				}
				
				//表情
				if ("6".equalsIgnoreCase(chatMsg.getMessageType())) {
					String name = chatMsg.getContent().replace(".png", "").replace(".gif", "");
					if (UiCommon.INSTANCE.isGifExpression(name)) {
						holder.gif2.setVisibility(View.VISIBLE);
						holder.ivExpression2.setVisibility(View.GONE);
						holder.gif2.setImageResource(UiCommon.INSTANCE.getResourceByReflect2(name));
					}else{
						holder.gif2.setVisibility(View.GONE);
						holder.ivExpression2.setVisibility(View.VISIBLE);
						holder.ivExpression2.setImageResource(UiCommon.INSTANCE.getResourceByReflect(name));
					}
				}else{
					holder.gif2.setVisibility(View.GONE);
					holder.ivExpression2.setVisibility(View.GONE);
				}
				
				//语音
				if ("2".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.relSound2.setVisibility(View.VISIBLE);
					holder.relSound2.setTag(holder.ivSoundWave2);
					double widthF = Integer.parseInt(chatMsg.getDuration())*3.6+45.0;
					int width = (int)(widthF+0.5);
					width = UiCommon.INSTANCE.convertDip2Pixel(width);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
					params.addRule(RelativeLayout.RIGHT_OF, R.id.tvSoundLength2);
					holder.ivSound2.setLayoutParams(params);
					
					holder.tvSoundLength2.setText(chatMsg.getDuration() + "\"");
					holder.tvSoundLength2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
					holder.ivSoundWave2.setImageResource(R.drawable.sendervoice001);
					final ImageView ivWave = holder.ivSoundWave2;
					holder.relSound2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// type 0 plays the local file, type 1 the remote content
							String path = "";
							int type = 0;
							
							// A non-empty local file is preferred over the remote content; if both
							// are empty, the task gets an empty path with type 0. The last task
							// argument is 2 here and 1 for incoming voice.
							if (!TextUtils.isEmpty(chatMsg.getLocalUrl())) {
								 path = chatMsg.getLocalUrl();
								 type = 0;
							}else if(!TextUtils.isEmpty(chatMsg.getContent())){
								path = chatMsg.getContent();
								type = 1;
							}
							
							MediaplayerTask task = new MediaplayerTask(ivWave, path, type, 2);
							manager.addPlayTask(task);
						}
					});
				}else{
					holder.relSound2.setVisibility(View.GONE);
				}
				
				//图片
				if ("1".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.relPic2.setVisibility(View.VISIBLE);
					final RelativeLayout relPic = holder.relPic2;
					if(chatMsg.getLocalUrl()!=null && new File(chatMsg.getLocalUrl()).exists()){
						// The first decode reads only the bounds, which calculateSize turns into
						// the bubble size. The full decode then uses the sample size from
						// computeSampleSize, capped at the box's width × height (for example 150 ×
						// 75 = 11250).
						BitmapFactory.Options bitOptions = new BitmapFactory.Options();
						bitOptions.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(chatMsg.getLocalUrl(), bitOptions);
						String size = calculateSize(bitOptions.outWidth, bitOptions.outHeight);
						int width = Integer.parseInt(size.substring(0, size.indexOf(",")));
						int height = Integer.parseInt(size.substring(size.indexOf(",") + 1));
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiCommon.INSTANCE.convertDip2Pixel(width), UiCommon.INSTANCE.convertDip2Pixel(height));
						layoutParams.setMargins(0, 0, UiCommon.INSTANCE.convertDip2Pixel(9), 0);
						relPic.setLayoutParams(layoutParams);
						int scale = UiCommon.INSTANCE.computeSampleSize(bitOptions, -1, width * height);
						bitOptions.inSampleSize = scale;
						bitOptions.inJustDecodeBounds = false;
						Bitmap bitmap1 = BitmapFactory.decodeFile(chatMsg.getLocalUrl(), bitOptions);
						// Cancels any loader request still pending on this recycled view, which
						// would otherwise finish later and replace the local bitmap.
						imageLoader.cancelDisplayTask(holder.ivPic2);
						holder.ivPic2.setImageBitmap(bitmap1);
						holder.ivPic2.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								// Opens the viewer with a one-element list holding the local path.
								bundle.putStringArray("imagelist", new String[] { chatMsg.getLocalUrl() });
								UiCommon.INSTANCE.showActivity(5, bundle);
							}
						});
					}else if (chatMsg.getContent() != null && chatMsg.getContent().length() > 0) {
						// The view shows options3's stub until loading finishes. Only then is the
						// bubble resized to the picture's fitted box with a 9 dip right margin; a
						// failed load leaves the bubble size unchanged.
						imageLoader.displayImage(chatMsg.getContent(), holder.ivPic2, options3, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								String size = calculateSize(loadedImage.getWidth(), loadedImage.getHeight());
								int width = Integer.parseInt(size.substring(0, size.indexOf(",")));
								int height = Integer.parseInt(size.substring(size.indexOf(",") + 1));
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiCommon.INSTANCE.convertDip2Pixel(width), UiCommon.INSTANCE.convertDip2Pixel(height));
								layoutParams.setMargins(0, 0, UiCommon.INSTANCE.convertDip2Pixel(9), 0);
								relPic.setLayoutParams(layoutParams);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});
						holder.ivPic2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putStringArray("imagelist", new String[] { chatMsg.getContent() });
								UiCommon.INSTANCE.showActivity(5, bundle);
							}
						});

					} else {
						imageLoader.cancelDisplayTask(holder.ivPic2);
						holder.ivPic2.setImageResource(R.drawable.default500_200);
					}
				}else{
					holder.relPic2.setVisibility(View.GONE);
				}
				
				//状态判断
				if(chatMsg.getState()==ChatMsgState.UPLOADING && !"1".equalsIgnoreCase(chatMsg.getMessageType())){
					holder.progressBar1.setVisibility(View.VISIBLE);
					holder.llProgres.setVisibility(View.GONE);
					holder.ivError.setVisibility(View.GONE);
				}else if(chatMsg.getState()==ChatMsgState.UPLOADING && "1".equalsIgnoreCase(chatMsg.getMessageType())){
					holder.llProgres.setVisibility(View.VISIBLE);
					holder.progressBar1.setVisibility(View.GONE);
					holder.tvProgress.setText(chatMsg.getProgress() + "%");
					holder.ivError.setVisibility(View.GONE);
				}else if(chatMsg.getState()==ChatMsgState.UPLOAD_FAIL){
					holder.ivError.setVisibility(View.VISIBLE);
					holder.ivError.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Resend the failed message
							org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
							Type type;
							// A type of 0 resends as a one-to-one chat and marks the row
							// uploading. Any other type resends as a group chat carrying the
							// user's nickname in the naturalname property; pictures restart at 0%
							// uploading and other kinds are marked successful at once.
							if (chatMsg.getType()==0) {
								type = Type.chat;
								message.setType(Type.chat);
								chatMsg.setState(ChatMsgState.UPLOADING);
							}else{
								type = Type.groupchat;
								message.setType(Type.groupchat);
								naturalname = UiCommon.user.getNickname();
								message.setProperty("naturalname", naturalname);
								if ("1".equalsIgnoreCase(chatMsg.getMessageType())) {
									chatMsg.setState(ChatMsgState.UPLOADING);
									chatMsg.setProgress(0);
								}else{
									chatMsg.setState(ChatMsgState.UPLOAD_SUCCESS);
								}
							}
							// Reuses the stored packet id, so the resent stanza carries the same
							// id as the failed one; the redraw that follows shows the new state.
							message.setPacketID(chatMsg.getPacketid());
							UiCommon.INSTANCE.sendOpenFire(activity,chatMsg, contactItem, message, type);
							notifyDataSetChanged();
						}
					});
					holder.llProgres.setVisibility(View.GONE);
					holder.progressBar1.setVisibility(View.GONE);
				}else{
					holder.llProgres.setVisibility(View.GONE);
					holder.progressBar1.setVisibility(View.GONE);
					holder.ivError.setVisibility(View.GONE);
				}
			}else{
				holder.llChatMsg1.setVisibility(View.GONE);
				holder.llChatMsg2.setVisibility(View.GONE);
			}
		}else{
			if (chatMsg.getFromid()!=null) {
				//接收者
				holder.tvTip1.setVisibility(View.GONE);
				holder.llChatMsg1.setVisibility(View.VISIBLE);
				holder.llChatMsg2.setVisibility(View.GONE);
				// The incoming avatar always comes from contactItem, whichever sender a row has;
				// without a non-empty path the default drawable is used.
				if (contactItem!=null && !TextUtils.isEmpty(contactItem.getHeadpicpath())) {
					imageLoader.displayImage(contactItem.getHeadpicpath(), holder.ivHead1, options);
				}else{
					holder.ivHead1.setImageResource(R.drawable.icon_head_default);
				}
				
				//内容
				if ("0".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.tvContent1.setVisibility(View.VISIBLE);
					holder.tvContent1.setText(StringEscapeUtils.unescapeJava(chatMsg.getContent()));
				}else{
					holder.tvContent1.setVisibility(View.GONE);
				}
				
				//表情
				if ("6".equalsIgnoreCase(chatMsg.getMessageType())) {
					String name = chatMsg.getContent().replace(".png", "").replace(".gif", "");
					if (UiCommon.INSTANCE.isGifExpression(name)) {
						holder.gif1.setVisibility(View.VISIBLE);
						holder.ivExpression1.setVisibility(View.GONE);
						holder.gif1.setImageResource(UiCommon.INSTANCE.getResourceByReflect2(name));
					}else{
						holder.gif1.setVisibility(View.GONE);
						holder.ivExpression1.setVisibility(View.VISIBLE);
						holder.ivExpression1.setImageResource(UiCommon.INSTANCE.getResourceByReflect(name));
					}
				}else{
					holder.gif1.setVisibility(View.GONE);
					holder.ivExpression1.setVisibility(View.GONE);
				}
				
				//语音
				if ("2".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.relSound.setVisibility(View.VISIBLE);
					holder.relSound.setTag(holder.ivSoundWave);
					// Same width rule as outgoing voice, but the wave image gets no RIGHT_OF rule.
					double widthF = Integer.parseInt(chatMsg.getDuration())*3.6+45.0;
					int width = (int)(widthF+0.5);
					width = UiCommon.INSTANCE.convertDip2Pixel(width);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
					holder.ivSound.setLayoutParams(params);
					
					holder.tvSoundLength.setText(chatMsg.getDuration() + "\"");
					holder.tvSoundLength.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
						}
					});
					// An isRead of 1 hides the unread dot; any other value shows it.
					if(chatMsg.getIsRead()==1){
						holder.ivYuyinUnRead.setVisibility(View.GONE);
					}else{
						holder.ivYuyinUnRead.setVisibility(View.VISIBLE);
					}
					holder.ivSoundWave.setImageResource(R.drawable.receivervoice001);
					final ImageView ivWave = holder.ivSoundWave;
					holder.relSound.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Marks the clip read, saves it under the contact's uid and redraws
							// before queuing playback, so the unread dot disappears as soon as the
							// clip is tapped.
							chatMsg.setIsRead(1);
							db.updateChat(contactItem.getUid(), chatMsg);
							notifyDataSetChanged();
							// type 0 plays the local file, type 1 the remote content
							String path = "";
							int type = 0;
							if (!TextUtils.isEmpty(chatMsg.getLocalUrl())) {
								 path = chatMsg.getLocalUrl();
								 type = 0;
							}else if(!TextUtils.isEmpty(chatMsg.getContent())){
								path = chatMsg.getContent();
								type = 1;
							}
							MediaplayerTask task = new MediaplayerTask(ivWave, path, type, 1);
							manager.addPlayTask(task);
						}
					});
				}else{
					holder.relSound.setVisibility(View.GONE);
				}
				
				//图片
				if ("1".equalsIgnoreCase(chatMsg.getMessageType())) {
					holder.relPic.setVisibility(View.VISIBLE);
					final RelativeLayout relPic = holder.relPic;
					// Incoming pictures load only from content; unlike outgoing ones, no local
					// file is checked.
					if (chatMsg.getContent() != null && chatMsg.getContent().length() > 0) {
						imageLoader.displayImage(chatMsg.getContent(), holder.ivPic, options3, new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								
							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								String size = calculateSize(loadedImage.getWidth(), loadedImage.getHeight());
								int width = Integer.parseInt(size.substring(0, size.indexOf(",")));
								int height = Integer.parseInt(size.substring(size.indexOf(",") + 1));
								
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(UiCommon.INSTANCE.convertDip2Pixel(width), UiCommon.INSTANCE.convertDip2Pixel(height));
								// Incoming margins are 9 dip on the left and 45 dip on the right,
								// while outgoing pictures get only a 9 dip right margin.
								layoutParams.setMargins(UiCommon.INSTANCE.convertDip2Pixel(9), 0, UiCommon.INSTANCE.convertDip2Pixel(45), 0);
								relPic.setLayoutParams(layoutParams);
							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								
							}
						});
						holder.ivPic.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Bundle bundle = new Bundle();
								bundle.putStringArray("imagelist", new String[] { chatMsg.getContent() });
								UiCommon.INSTANCE.showActivity(5, bundle);
							}
						});

					} else {
						imageLoader.cancelDisplayTask(holder.ivPic);
						holder.ivPic.setImageResource(R.drawable.default500_200);
					}
				}else{
					holder.relPic.setVisibility(View.GONE);
				}
			}
		}
		return convertView;

	}


	/**
	 * Fits a picture into a 150 × 150 box keeping its aspect ratio, enlarging small pictures too,
	 * and returns "width,height" for callers to split at the comma. The scale first matches the
	 * width; if the height then overflows, it matches the height instead. 300 × 600: width scale 2
	 * gives height 300 > 150, so scale 4 yields "75,150". 600 × 300: scale 4 gives height 75, so
	 * the result is "150,75".
	 */
	public String calculateSize(int bitmapWidth, int bitmapHeight) {
		int displayWidth = 150;
		int displayHeight = 150;
		double oriwidth = bitmapWidth / 1.0;// 图片实际长宽
		double oriheight = bitmapHeight / 1.0;
		int width = 0;
		int height = 0;
		double scale = oriwidth / displayWidth;
		if (oriheight / scale > displayHeight) {
			scale = oriheight / displayHeight;
			height = displayHeight;
			width = (int) ((oriwidth / scale) + 0.5);

		} else {
			height = (int) ((oriheight / scale) + 0.5);
			width = displayWidth;
		}
		return String.valueOf(width) + "," + String.valueOf(height);
	}

	/**
	 * Hands teardown to the player manager obtained in init.
	 */
	public void closeTimer() {
		manager.destory();
	}

	/**
	 * The play, stop and completion callbacks leave rows unchanged.
	 */
	@Override
	public void play(MediaplayerTask mediaplayerTask) {
	
	}

	@Override
	public void stop(MediaplayerTask mediaplayerTask) {
	
	}

	@Override
	public void completion(MediaplayerTask mediaplayerTask) {
		
	}
}
