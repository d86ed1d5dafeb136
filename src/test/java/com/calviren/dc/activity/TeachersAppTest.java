package com.calviren.dc.activity;

import android.widget.LinearLayout;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.utils.SharedPreferencesUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Steps the teachers' tests share: the app started with an account signed in, reading rows. */
public abstract class TeachersAppTest extends AppTest {

	/** Signs in as AppTest does and, as a log-in does, also keeps the uid (it names the app's database). */
	@Override
	protected void signIn(String uid) throws Exception {
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setUID(uid);
		super.signIn(uid);
	}

	/** Waits until the list holds count rows and returns the text of each row's tvName. */
	protected static List<String> names(LinearLayout list, int count) {
		waitFor(count + " rows", () -> list.getChildCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.tvName));
		}
		return names;
	}
}
