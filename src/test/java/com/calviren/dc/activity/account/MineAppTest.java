package com.calviren.dc.activity.account;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.activity.RootActivity;
import com.calviren.dc.api.GenApiHashUrl;
import com.calviren.dc.beans.User;
import com.calviren.dc.db.DatabaseImpl;
import com.calviren.dc.fragment.MineFragment;
import com.calviren.dc.utils.SharedPreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Steps the "me" tests share: the app started with an account signed in, on its "me" tab. */
public abstract class MineAppTest extends AppTest {

	/** The stored account with this uid. */
	protected JSONObject user(String uid) throws Exception {
		JSONArray users = backend.data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString("uid").equals(uid)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	/** Starts the app as the account uid, signed in before, opens its "me" tab and returns the tab's view. */
	protected View me(String uid) throws Exception {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setIS_Guide(true);
		JSONObject account = user(uid);
		User user = new User();
		user.setUid(uid);
		user.setToken(account.getString("token"));
		user.setType(account.getString("type"));
		new DatabaseImpl(RuntimeEnvironment.getApplication()).addUser(user);
		Robolectric.buildActivity(RootActivity.class).setup();
		HomeActivity home = open(nextScreen());
		home.findViewById(R.id.tab5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View me = home.getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName()).getView();
		waitFor("my profile", () -> account.optString("nickname").equals(text(me, R.id.tv_name)));
		return me;
	}

	protected static String text(View screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected static String screen(Intent intent) {
		return intent.getComponent().getShortClassName();
	}

	/** Puts bytes on the backend, as an upload does, and returns the address it serves them at. */
	protected static String served(byte[] bytes) throws Exception {
		String api = GenApiHashUrl.apiUrl;
		HttpURLConnection upload = (HttpURLConnection) new URL(api + "/upload?type=1").openConnection();
		upload.setDoOutput(true);
		upload.getOutputStream().write(bytes);
		InputStream in = upload.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;) {
			answer.write(b);
		}
		return api + "/files/" + new JSONObject(answer.toString("UTF-8")).getString("path");
	}
}
