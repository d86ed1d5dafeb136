/*
 * Holds process-wide state in the single enum instance. Screens register through setCurrActivity
 * and leave through doOnActivityDestroy. The latest registered screen is the Context for launches,
 * and its application context serves toasts, asset reads and the version name. showActivity and
 * its result variants turn an integer code into a screen class through activityOf. Chat sends are
 * handed to the shared task thread, uploads stream a file over HTTP and build a public URL from
 * the host settings, and logout clears the statics here.
 */
package com.calviren.dc.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.calviren.dc.R;
import com.calviren.dc.activity.CategoryTeacherActivity;
import com.calviren.dc.activity.ChatActivity;
import com.calviren.dc.activity.FavActivity;
import com.calviren.dc.activity.GuideActivity;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.Image2Activity;
import com.calviren.dc.activity.ImageActivity;
import com.calviren.dc.activity.ImageBrowserActivity;
import com.calviren.dc.activity.Init2Activity;
import com.calviren.dc.activity.MyReplyActivity;
import com.calviren.dc.activity.MyThemeActivity;
import com.calviren.dc.activity.ReleaseAndEditTopicActivity;
import com.calviren.dc.activity.SelectNationalityActivity;
import com.calviren.dc.activity.TeacherDetailActivity;
import com.calviren.dc.activity.TeacherYYandPICActivity;
import com.calviren.dc.activity.TextActivity;
import com.calviren.dc.activity.TopicDetailActivity;
import com.calviren.dc.activity.TopicListActivity;
import com.calviren.dc.activity.TouristHomeActivity;
import com.calviren.dc.activity.UmengRegistActivity;
import com.calviren.dc.activity.account.AboutActivity;
import com.calviren.dc.activity.account.CompleteActivity;
import com.calviren.dc.activity.account.FeedbackActivity;
import com.calviren.dc.activity.account.LoginActivity;
import com.calviren.dc.activity.account.MineActivity;
import com.calviren.dc.activity.account.MineinfoActivity;
import com.calviren.dc.activity.account.RegistActivity;
import com.calviren.dc.activity.account.SettingActivity;
import com.calviren.dc.api.GenApiHashUrl;
import com.calviren.dc.beans.ChatMsg;
import com.calviren.dc.beans.ContactItem;
import com.calviren.dc.beans.MineInfo;
import com.calviren.dc.beans.Natiionality;
import com.calviren.dc.beans.Technology;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.listener.DialogListener;
import com.calviren.dc.runnable.DownloadTask;
import com.calviren.dc.runnable.DownloadTaskManagerThread;
import com.calviren.dc.runnable.ImageRunnable;
import com.calviren.dc.runnable.PlainTextRunnable;
import com.calviren.dc.runnable.SpeechSoundRunnable;
import com.calviren.dc.upyun.CompleteListener;
import com.calviren.dc.upyun.ProgressListener;
import com.calviren.dc.utils.xmpp.XmppConnectionUtil;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared state and screen helpers: the logged-in user, the screen map of showActivity,
 * dialogs, tips, file paths, uploads and the chat send queue.
 */
public enum UiCommon {
	INSTANCE;

	public static String DUID = "";
	public static int widthPixels = 320;
	public static User user;
	public static MineInfo mineInfo;
	public static String currentChatid = "";

	/**
	 * Built once when INSTANCE is created, from the external storage root at that moment.
	 */
	public final String DEFAULT_DATA_FILE = Environment.getExternalStorageDirectory() + "/calviren/file";
	public final String DEFAULT_DATA_IMAGEPATH = Environment.getExternalStorageDirectory() + "/calviren/image";
	public final String DEFAULT_DATA_TEMP = Environment.getExternalStorageDirectory() + "/calviren/temp";

	/**
	 * Upload answers carry a path; the public URL is the pictures' or the files' host plus the path.
	 * The hosts are settings (system properties calviren.imageHost, calviren.fileHost).
	 */
	public static final String IMAGE_HOST = System.getProperty("calviren.imageHost", "http://images.cdn.example/");
	public static final String FILE_HOST = System.getProperty("calviren.fileHost", "http://files.cdn.example/");

	/**
	 * Screens registered and not yet destroyed, in registration order and without duplicates;
	 * processBackKey and finishALL work from this list.
	 */
	private final List<Activity> activities = new ArrayList<Activity>();
	/**
	 * doOnActivityDestroy does not clear this, so it keeps the last registered screen until
	 * another registers.
	 */
	private Activity currActivity;
	/**
	 * Null until the first setCurrActivity; showTip, readPairs and getCurrVersionName need it.
	 */
	private Context appContext;
	/**
	 * Starts at 0, so the first back press on a root screen always shows the exit tip.
	 */
	private long lastBackTime;
	/**
	 * Loaded on the first getlistofNat call and reused afterwards.
	 */
	private ArrayList<Natiionality> nationalities;

	/**
	 * Codes 4, 7 and 9, and anything below 1 or above 31, have no screen and throw.
	 */
	private Class<?> activityOf(int code) {
		switch (code) {
		case 1: return HomeActivity.class;
		case 2: return LoginActivity.class;
		case 3: return RegistActivity.class;
		case 5: return ImageActivity.class;
		case 6: return GuideActivity.class;
		case 8: return TextActivity.class;
		case 10: return MineActivity.class;
		case 11: return SettingActivity.class;
		case 12: return MineinfoActivity.class;
		case 13: return CompleteActivity.class;
		case 14: return TopicListActivity.class;
		case 15: return SelectNationalityActivity.class;
		case 16: return AboutActivity.class;
		case 17: return ReleaseAndEditTopicActivity.class;
		case 18: return TopicDetailActivity.class;
		case 19: return ImageBrowserActivity.class;
		case 20: return FavActivity.class;
		case 21: return FeedbackActivity.class;
		case 22: return CategoryTeacherActivity.class;
		case 23: return MyThemeActivity.class;
		case 24: return MyReplyActivity.class;
		case 25: return Image2Activity.class;
		case 26: return TeacherYYandPICActivity.class;
		case 27: return ChatActivity.class;
		case 28: return TeacherDetailActivity.class;
		case 29: return Init2Activity.class;
		case 30: return TouristHomeActivity.class;
		case 31: return UmengRegistActivity.class;
		default: throw new IllegalArgumentException("no screen " + code);
		}
	}

	private Intent intentOf(int code, Bundle extras) {
		// Prefers the current screen as the launching context and falls back to the application
		// context.
		Intent intent = new Intent(currActivity != null ? currActivity : appContext, activityOf(code));
		if (extras != null) {
			intent.putExtras(extras);
		}
		// Starting an activity from a non-Activity context needs NEW_TASK, which Android requires.
		if (currActivity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * At least one setCurrActivity must have happened, otherwise both currActivity and appContext
	 * are null here.
	 */
	public void showActivity(int code, Bundle extras) {
		Intent intent = intentOf(code, extras);
		if (currActivity != null) {
			currActivity.startActivity(intent);
		} else {
			appContext.startActivity(intent);
		}
	}

	/**
	 * Needs a current screen; the result comes back to that screen's onActivityResult.
	 */
	public void showActivityForResult(int code, Bundle extras, int requestCode) {
		currActivity.startActivityForResult(intentOf(code, extras), requestCode);
	}

	/**
	 * The result goes to the fragment's onActivityResult instead of the screen's.
	 */
	public void showActivityForResult(int code, Bundle extras, int requestCode, Fragment fragment) {
		fragment.startActivityForResult(intentOf(code, extras), requestCode);
	}

	public void setCurrActivity(Activity activity) {
		currActivity = activity;
		appContext = activity.getApplicationContext();
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}

	public Activity getCurrActivity() {
		return currActivity;
	}

	/**
	 * Only the list changes; currActivity may still point to this screen.
	 */
	public void doOnActivityDestroy(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * Finishes every tracked screen. The current one stays usable as a Context for the
	 * showActivity that follows.
	 */
	public void finishALL() {
		// Iterates a copy so a screen that unregisters itself during finish does not disturb the
		// loop.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		// Cleared at once, because finish is asynchronous, so processBackKey counts no screen from
		// before.
		activities.clear();
	}

	/**
	 * Back on a root screen: false while other screens lie underneath; on the last one the first
	 * press asks for a second, and a second press within two seconds exits.
	 */
	public boolean processBackKey() {
		// Screens already finishing are not counted as open.
		int open = 0;
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				open++;
			}
		}
		// False lets the caller fall back to normal back handling.
		if (open > 1) {
			return false;
		}
		long now = System.currentTimeMillis();
		// A first press at time t shows the tip; a second press at t + 1500 ms exits, while one at
		// t + 2500 ms shows the tip again and restarts the two-second window.
		if (now - lastBackTime > 2000) {
			lastBackTime = now;
			showTip(appContext.getString(R.string.exit_prompt));
		} else {
			finishALL();
		}
		// True tells the caller the key was consumed here.
		return true;
	}

	public void showTip(String msg) {
		// Uses the application context, so the toast does not depend on the current screen staying
		// alive.
		Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
	}

	public void showDialog(Activity activity, String message, final DialogListener listener, int cancelText,
			int confirmText) {
		// The dialog cannot be cancelled, so the user must pick a button. Each button passes the
		// dialog to the listener, which must not be null.
		new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancl((Dialog) dialog);
					}
				}).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirm((Dialog) dialog);
					}
				}).show();
	}

	public void showCompleteRegist(Activity activity, int message, int button, int x, final DialogListener listener) {
		// Only one button; the builder's default leaves back-cancel on, and that path calls no
		// listener.
		new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirm((Dialog) dialog);
					}
				}).show();
	}

	public String getCurrVersionName() {
		try {
			// Gives "" when the package information cannot be read.
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public String getCurr_VersionName() {
		return getCurrVersionName();
	}

	public int convertDip2Pixel(int dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5 +
		// 0.5 = 5 px.
		return (int) (dip * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public Drawable createRoundCornerShapeDrawable(int radius, int stroke, int color) {
		// Only corner radius and stroke are set; both are in pixels.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(radius);
		drawable.setStroke(stroke, color);
		return drawable;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" shown as the time today, month-day and time this year, else the date.
	 */
	public String getDateString(String time) {
		try {
			// Locale.US keeps digit parsing independent of the device locale.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time);
			Calendar then = Calendar.getInstance();
			then.setTime(date);
			Calendar now = Calendar.getInstance();
			String pattern = "yyyy-MM-dd";
			// The day-of-year comparison happens only inside the same year, so the same day in
			// another year still shows the full date.
			if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
				pattern = then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm" : "MM-dd HH:mm";
			}
			return new SimpleDateFormat(pattern, Locale.US).format(date);
		} catch (Exception e) {
			// A string that does not parse is shown unchanged.
			return time;
		}
	}

	public String getNowTime() {
		// Same pattern that getDateString parses, so its output can be fed back there.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * The picture at url, kept in dir under the MD5 of the url, scaled to the given height.
	 */
	public Bitmap getPic(String url, String dir, int height) {
		// The cache file name is the MD5 of the URL, so each URL maps to one file in dir.
		File file = new File(dir, MD5Util.MD5(url));
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap == null) {
			// Cache miss: download, and give null when that also fails.
			bitmap = GenApiHashUrl.getInstance().downloadPic(url);
			if (bitmap == null) {
				return null;
			}
			// Saved as PNG at quality 100 whatever the source format; a failed save is only logged
			// and the downloaded picture is still returned.
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keeps the aspect ratio: 400x200 scaled to height 100 gives width 200. The max(1, …)
		// guards against a zero height or zero width.
		int width = bitmap.getWidth() * height / Math.max(1, bitmap.getHeight());
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), height, true);
	}

	/**
	 * Uploads a local file (type 0 image, 1 voice) to the server; returns its public URL, or ""
	 * on failure. The listeners hear the progress and the server's answer.
	 */
	public String uploadFile(Context context, String localPath, int type, ProgressListener progress,
			CompleteListener complete) {
		try {
			File file = new File(localPath);
			HttpURLConnection connection = (HttpURLConnection) new URL(GenApiHashUrl.apiUrl + "/upload?type=" + type)
					.openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout(30000);
			// Fixed-length streaming sends the body without buffering it in memory, so the bytes
			// written must equal file.length().
			connection.setFixedLengthStreamingMode(file.length());
			OutputStream out = connection.getOutputStream();
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			long sent = 0;
			for (int len; (len = in.read(buf)) != -1;) {
				out.write(buf, 0, len);
				sent += len;
				if (progress != null) {
					// Called after every chunk of up to 8192 bytes; a 20000-byte file reports
					// 8192, 16384 and 20000.
					progress.transferred(sent, file.length());
				}
			}
			in.close();
			out.close();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream answer = connection.getInputStream();
			for (int len; (len = answer.read(buf)) != -1;) {
				body.write(buf, 0, len);
			}
			answer.close();
			String result = body.toString("UTF-8");
			complete.result(true, result, null);
			// Type 0 takes IMAGE_HOST and every other type takes FILE_HOST; each backslash is
			// stripped from the returned path.
			return (type == 0 ? IMAGE_HOST : FILE_HOST) + new JSONObject(result).getString("path").replace("\\", "");
		} catch (Exception e) {
			// complete must not be null, unlike progress; any failure gives it false with the
			// exception text and returns "".
			complete.result(false, null, e.toString());
			return "";
		}
	}

	/**
	 * Queues the message on the send thread: text and expressions go as they are, pictures and
	 * voice are uploaded first.
	 */
	public void sendOpenFire(Context context, ChatMsg chatMsg, ContactItem contactItem, Message message,
			Message.Type type) {
		DownloadTask task;
		// Constant-first equals treats a null message type as plain text.
		if ("1".equals(chatMsg.getMessageType())) {
			task = new ImageRunnable(context, type, message, contactItem, chatMsg);
		} else if ("2".equals(chatMsg.getMessageType())) {
			task = new SpeechSoundRunnable(context, type, message, contactItem, chatMsg);
		} else {
			task = new PlainTextRunnable(context, type, message, contactItem, chatMsg);
		}
		// Sending happens later on the manager's thread, not in this call.
		DownloadTaskManagerThread.getInstance().addDownloadTask(task);
	}

	/**
	 * Addresses the message to the account and carries the chat's own fields as properties.
	 */
	public void doMessage2(Message msg, String accountid, String userType, String toType, String messageType,
			String duration, Message.Type type) {
		// The recipient is the account id at the XMPP domain.
		msg.setTo(accountid + "@" + XmppConnectionUtil.DOMAIN);
		msg.setType(type);
		msg.setProperty("userType", userType);
		msg.setProperty("toType", toType);
		msg.setProperty("messageType", messageType);
		msg.setProperty("duration", duration);
	}

	/**
	 * The content of an expression message for panel slot index.
	 */
	public String getExpression(int index) {
		// Slot index 0 gives "exp_1", with ".gif" when a raw resource named exp_1 exists and
		// ".png" otherwise.
		String name = "exp_" + (index + 1);
		return name + (isGifExpression(name) ? ".gif" : ".png");
	}

	/** An expression is animated when res/raw holds a GIF of that name. */
	public boolean isGifExpression(String name) {
		return getResourceByReflect2(name) != 0;
	}

	/**
	 * Reads the generated drawable field by name; 0 means no such resource.
	 */
	public int getResourceByReflect(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Same lookup among raw resources; 0 means absent.
	 */
	public int getResourceByReflect2(String name) {
		try {
			return R.raw.class.getField(name).getInt(null);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Either bound may be -1 to switch it off: maxNumOfPixels limits the total pixel count and
	 * minSideLength the shorter side.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// A 4000x3000 image with at most 1000000 pixels gives ceil(sqrt(12)) = 4.
		int lower = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upper = minSideLength == -1 ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		// When the side bound asks for less shrinking than the pixel bound, the pixel bound wins;
		// with only the pixel bound set, lower is used.
		int initial = upper < lower ? lower : (maxNumOfPixels == -1 && minSideLength == -1 ? 1 : (minSideLength == -1 ? lower : upper));
		// Small factors are rounded up to a power of two, so 3 becomes 4.
		if (initial <= 8) {
			int size = 1;
			while (size < initial) {
				size <<= 1;
			}
			return size;
		}
		// Larger factors are rounded up to a multiple of 8, so 10 becomes 16.
		return (initial + 7) / 8 * 8;
	}

	public int readPictureDegree(String path) {
		try {
			// A missing tag reads as normal, and a missing or unreadable file is caught; both give
			// 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			default: return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	public Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Returns a new bitmap; at 90 or 270 degrees width and height swap.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public boolean isExternalStorageExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Every nationality, from assets/nationality.txt ("CODE,Name" lines).
	 */
	public ArrayList<Natiionality> getlistofNat() {
		// A read failure still caches whatever was read, possibly an empty list, for the process's
		// life.
		if (nationalities == null) {
			ArrayList<Natiionality> list = new ArrayList<Natiionality>();
			for (String[] pair : readPairs("nationality.txt")) {
				Natiionality nat = new Natiionality();
				nat.setCode(pair[0]);
				nat.setName(pair[1]);
				list.add(nat);
			}
			nationalities = list;
		}
		return nationalities;
	}

	public Natiionality getNationality(String code) {
		for (Natiionality nat : getlistofNat()) {
			// Case-insensitive; a null code matches nothing and gives null.
			if (nat.getCode().equalsIgnoreCase(code)) {
				return nat;
			}
		}
		return null;
	}

	/**
	 * The subject that a teacher's major code names, from assets/subject.txt ("code,Name").
	 */
	public Technology getSubject(String major) {
		Technology subject = new Technology();
		// An unknown major keeps its code as the name.
		subject.setName(major);
		for (String[] pair : readPairs("subject.txt")) {
			// No break, so the last matching line wins; the file is read again on every call.
			if (pair[0].equals(major)) {
				subject.setName(pair[1]);
			}
		}
		return subject;
	}

	private List<String[]> readPairs(String asset) {
		List<String[]> pairs = new ArrayList<String[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(asset), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				// Limit 2 keeps any later commas in the name; lines without a comma are dropped.
				String[] pair = line.split(",", 2);
				if (pair.length == 2) {
					pairs.add(pair);
				}
			}
			reader.close();
		} catch (Exception e) {
			// Errors are only logged; pairs read before the failure are still returned.
			e.printStackTrace();
		}
		return pairs;
	}

	/**
	 * Forgets the account here and on this device, closes the chat connection and every screen,
	 * then shows the start screen.
	 */
	public void logout(Activity activity) {
		new DatabaseImpl(activity).deleteUser();
		new SharedPreferencesUtils(activity).setUID("");
		user = null;
		mineInfo = null;
		XmppConnectionUtil.getInstance().disconnect();
		// Screens are finished before the next launch, so the newly started screen is not among
		// them.
		finishALL();
		showActivity(29, null);
	}
}
