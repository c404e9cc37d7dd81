/*
 * onCreate shows a loading dialog and starts GroupLoadTask on a background thread, passing it the
 * new-message count from the intent. handleMessage turns the result into adapter rows and
 * dismisses the dialog for every message code.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.DirectMessageAdapter;
import com.obdavio.android.model.DirectMessageList;
import com.obdavio.android.model.ConversationList;
import com.obdavio.android.statistic.logger.StatisticsReporter;
import com.obdavio.android.task.GroupLoadTask;

import java.util.ArrayList;

/**
 * Lists direct-message conversations loaded by GroupLoadTask and keeps the full result in
 * app.account.conversations.
 */
public class ListDirectMessageActivity extends AbstractActivity implements
		View.OnClickListener {
	private ListView listView;
	private ImageView backButton;
	private DirectMessageAdapter adapter;
	private Thread thread;
	/**
	 * Taken from the intent (default 0) and passed only to GroupLoadTask.
	 */
	private int newCount;
	private ObdavioApplication app;

	@Override
	@SuppressWarnings("unchecked")
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// The load failed; only a toast is shown, and the list stays as it was.
		case 65: {
			Toast.makeText(this, "获取私信失败", Toast.LENGTH_SHORT).show();
			break;
		}
		case 66: {
			// Worked example: two conversations with 3 and 1 messages produce two rows holding
			// each conversation's first message, and the sizes list [3, 1]. Each conversation must
			// hold at least one message, because get(0) throws on an empty one.
			ConversationList groups = (ConversationList) msg.obj;
			// first message of each conversation plus the conversation sizes
			DirectMessageList firstMessages = new DirectMessageList();
			ArrayList sizes = new ArrayList();
			for (int i = 0; i < groups.items.size(); i++) {
				firstMessages.messages
						.add(((DirectMessageList) groups.items.get(i)).messages
								.get(0));
				sizes.add(Integer
						.valueOf(((DirectMessageList) groups.items.get(i)).messages
								.size()));
			}
			this.adapter.setMessages(firstMessages, sizes);
			app.account.conversations=groups;
			break;
		}
		default: {
			break;
		}
		}
		this.dismissLoading();
	}

	@Override
	public void finish() {
		StatisticsReporter.logRequestBack("direct_message");

		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageview_list_directmessages_back:
			finish();
			break;
		}

	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list_directmessages);
		this.app = (ObdavioApplication) this.getApplication();
		this.backButton = (ImageView) this
				.findViewById(R.id.imageview_list_directmessages_back);
		this.listView = (ListView) this
				.findViewById(R.id.listview_list_directmessages);
		this.newCount = getIntent().getIntExtra(
				"intent_direct_messages_new_count", 0);
		// The adapter starts empty, so the list stays blank until code 66 arrives.
		this.adapter = new DirectMessageAdapter(this, new DirectMessageList(), this.handler);
		this.listView.setAdapter(this.adapter);
		this.backButton.setOnClickListener(this);
		this.listView.setOnItemClickListener(this.adapter);
		this.showLoading(this.getString(R.string.private_msg),
				this.getString(R.string.wait));
		if (this.thread == null || !this.thread.isAlive()) {
			this.thread = new Thread(new GroupLoadTask(this, this.handler,
					newCount));
			this.thread.start();
		}
		StatisticsReporter.logRequest("direct_message");
	}

}
