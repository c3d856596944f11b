/*
 * Drives the row under a chat: either a text field with a send button, or a join button. setInfo
 * picks which is shown and stores the room id and online flag. Every text change, and every
 * setInfo call, re-evaluates whether sending is allowed. Sending queues a background job, records
 * an "action" metric and empties the field. Joining shows progress and asks the messaging manager
 * to join the room.
 */
package me.welretor.ui.channels;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.analytics.MetricBuilder;
import me.welretor.cache.channels.MessagingManager;
import me.welretor.job.ApiJobManager;
import me.welretor.job.channels.ChannelSendMessageJob;

import org.apache.commons.lang3.repacked.StringUtils;

/**
 * The compose row under a chat: a text field with a send button, or the join button for a topic
 * channel the user has not joined.
 */
public class MessageComposeLayout extends LinearLayout {
    @Inject
    ApiJobManager mJobManager;
    @Inject
    MessagingManager mMessagingManager;

    /**
     * Shown instead of the text field and send button for a topic channel the user has not joined.
     */
    ChannelJoinButton mChannelJoinButton;
    private final EditText mComposeText;
    private final Button mSendButton;
    private String mRoomId;
    private String mItemId;
    /**
     * Sending is only enabled while this is true, and it stays false until setInfo is called.
     */
    private boolean mOnline;

    public MessageComposeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.chat_compose_layout, this);
        // Injection runs before any listener is attached, because the click handlers use
        // mJobManager and mMessagingManager.
        WelreTorApplication.getInstance().inject(this);
        mComposeText = (EditText) findViewById(R.id.chat_compose_text);
        mSendButton = (Button) findViewById(R.id.chat_send_button);
        mChannelJoinButton = (ChannelJoinButton) findViewById(R.id.chat_join_button);
        mComposeText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-checks the send button, so emptying the field disables it again.
                setSendButtonState();
            }
        });
        mSendButton.setOnClickListener(v -> sendMessage());
        mChannelJoinButton.setOnClickListener(v -> {
            mChannelJoinButton.showProgress();
            // The room id must be a decimal integer here; "12" joins room 12, and a non-numeric id
            // throws NumberFormatException.
            mMessagingManager.joinTopicChannel(Integer.parseInt(mRoomId));
        });
        // Starts disabled: mOnline is false and mRoomId is null until setInfo runs.
        setSendButtonState();
    }

    /**
     * Shows the join button for a topic channel the user is not a member of, else the compose row.
     */
    public void setInfo(String roomId, String roomType, boolean online, String title, boolean isRoomOpen, boolean isMember) {
        mRoomId = roomId;
        mOnline = online;
        // Example: roomType "TOPIC" with isMember false shows only the join button; a member, or
        // any other room type such as "GROUP", gets the compose row.
        boolean join = !isMember && StringUtils.equals(roomType, "TOPIC");
        mChannelJoinButton.setVisibility(join ? View.VISIBLE : View.GONE);
        mComposeText.setVisibility(join ? View.GONE : View.VISIBLE);
        mSendButton.setVisibility(join ? View.GONE : View.VISIBLE);
        setSendButtonState();
    }

    public void setSendButtonState() {
        // All three must hold: online, a room id set, and text with at least one non-whitespace
        // character. With room "12" and text "  ", the button stays disabled.
        mSendButton.setEnabled(mOnline && StringUtils.isNotEmpty(mRoomId) && StringUtils.isNotBlank(mComposeText.getText()));
    }

    public void setItemId(String itemId) {
        mItemId = itemId;
    }

    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mComposeText.getWindowToken(), 0);
    }

    private void sendMessage() {
        // The raw text is sent, surrounding whitespace included; the button state has already
        // ruled out blank text.
        mJobManager.addJobInBackground(new ChannelSendMessageJob(mRoomId, mComposeText.getText().toString()));
        // Recorded after the job is queued; the room id again goes through Integer.parseInt, and
        // mItemId is null unless setItemId was called.
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", Integer.parseInt(mRoomId))
                .addMetadata("ItemId", mItemId)
                .addMetadata("Type", "send")
                .track();
        // Clearing the field fires afterTextChanged, which disables the send button.
        mComposeText.setText(null);
    }
}
