package com.calviren.dc.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.calviren.dc.AppTest;
import com.calviren.dc.R;
import com.calviren.dc.utils.UiCommon;

/** Steps the square's tests share: the app started with Lin (t1) signed in, opening a topic. */
public abstract class SquareAppTest extends AppTest {

	/** The topic screen, opened as a topic row opens it. */
	protected TopicDetailActivity topic(String topicid) throws Exception {
		home("t1");
		Bundle bundle = new Bundle();
		bundle.putString("topicid", topicid);
		bundle.putString("userid", find("topics", "topicid", topicid).getString("userid"));
		UiCommon.INSTANCE.showActivity(18, bundle);
		TopicDetailActivity detail = open(nextScreen());
		waitFor("the topic", () -> ((TextView) detail.findViewById(R.id.tvTopicTitle)).length() > 0);
		return detail;
	}
}
