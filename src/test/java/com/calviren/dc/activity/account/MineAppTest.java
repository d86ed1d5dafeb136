package com.calviren.dc.activity.account;

import android.os.Looper;
import android.view.View;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.activity.HomeActivity;
import com.calviren.dc.api.GenApiHashUrl;
import com.calviren.dc.fragment.MineFragment;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/** Steps the "me" tests share: the app started with an account signed in, on its "me" tab. */
public abstract class MineAppTest extends AppTest {

	/** Starts the app as the account uid, signed in before, opens its "me" tab and returns the tab's view. */
	protected View me(String uid) throws Exception {
		JSONObject account = user(uid);
		HomeActivity home = home(uid);
		home.findViewById(R.id.tab5).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View me = home.getSupportFragmentManager().findFragmentByTag(MineFragment.class.getName()).getView();
		waitFor("my profile", () -> account.optString("nickname").equals(text(me, R.id.tv_name)));
		return me;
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
