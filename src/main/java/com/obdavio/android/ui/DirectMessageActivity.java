/*
 * Shows one conversation of direct messages, passed in the intent under "intent_direct_messages",
 * through MessageListAdapter with the shared handler. The first message decides who the other
 * party is, and that person's screen name becomes the title.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.ObdavioApplication;
import com.obdavio.android.adapter.MessageListAdapter;
import com.obdavio.android.model.DirectMessage;
import com.obdavio.android.model.DirectMessageList;

public class DirectMessageActivity extends AbstractActivity implements View.OnClickListener {

	private ImageView backButton;
	
	private TextView  titleView;
	
	private ListView  messageList;
	
	private DirectMessageList messages;
	
	private MessageListAdapter adapter;
	
	private ObdavioApplication app;
	
	private long peerId;
	
	private String peerName;
	
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.imageview_list_directmessage_back:
				finish();
			break;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_directmessage);
		
		messageList = (ListView)  findViewById(R.id.listview_list_directmessage);
		titleView   = (TextView)  findViewById(R.id.textview_list_directmessage_title);
		backButton  = (ImageView) findViewById(R.id.imageview_list_directmessage_back);
		backButton.setOnClickListener(this);
		
		messages = (DirectMessageList)getIntent().getSerializableExtra("intent_direct_messages");
		app = (ObdavioApplication)getApplication();
		adapter = new MessageListAdapter(messages,this,handler);
		messageList.setAdapter(adapter);
		
		// If the logged-in user sent the first message, the peer is its recipient; otherwise the
		// peer is its sender. app.account.userId is parsed as a long to compare with senderId. The
		// list must hold at least one message.
		DirectMessage dm = (DirectMessage)messages.messages.get(0);
		if(dm.senderId == Long.parseLong(app.account.userId)) {
			titleView.setText(dm.recipientScreenName);
			peerId   = dm.recipientId;
			peerName = dm.recipientScreenName;
		}else {
			titleView.setText(dm.senderScreenName);
			peerId = dm.senderId;
			peerName = dm.senderScreenName;
		}
	}
}
