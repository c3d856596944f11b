package me.welretor.ui.channels.topicchannel;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.ui.channels.MessagingActivity;
import me.welretor.ui.util.UIUtils;
import me.welretor.views.DDCPVMultiImage;

import org.apache.commons.lang3.repacked.StringUtils;

public class TopicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TopicChannelViewModel> mTopicChannelViewModels;
    private Context mContext;

    public TopicListAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<TopicChannelViewModel> topicChannelViewModels) {
        this.mTopicChannelViewModels = topicChannelViewModels;
        this.notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public ViewHolder(View v) {
            super(v);
            mView = v;

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row tapped while the list is being updated has no position yet.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    trackTopicChannelTap(mTopicChannelViewModels.get(getAdapterPosition()).roomId);
                    startMessagingActivity(false, getAdapterPosition());
                }
            });

            Button joinButton = (Button) mView.findViewById(R.id.topic_join_button);
            joinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMessagingActivity(true, getAdapterPosition());
                }
            });

            Button unreadMessagePill = (Button) mView.findViewById(R.id.unread_message_pill);
            unreadMessagePill.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMessagingActivity(false, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mTopicChannelViewModels == null ? 0 : mTopicChannelViewModels.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_card_layout, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        TopicChannelViewModel topicChannelViewModel = mTopicChannelViewModels.get(position);

        ImageView imageView = (ImageView) ((ViewHolder) holder).mView.findViewById(R.id.topic_card_image);
        TextView nameText = (TextView) ((ViewHolder) holder).mView.findViewById(R.id.topic_name_text);
        TextView descText = (TextView) ((ViewHolder) holder).mView.findViewById(R.id.topic_description_text);
        Button joinButton = (Button) ((ViewHolder) holder).mView.findViewById(R.id.topic_join_button);
        Button unreadMessagePill = (Button) ((ViewHolder) holder).mView.findViewById(R.id.unread_message_pill);
        DDCPVMultiImage ddcpvMultiImageView = (DDCPVMultiImage) ((ViewHolder) holder).mView.findViewById(R.id.dd_cpv_multiimage);

        ColorDrawable colorDrawable = new ColorDrawable(UIUtils.getPrimaryColor(mContext));

        Picasso
                .with(mContext)
                .load(topicChannelViewModel.imageUrl)
                .placeholder(colorDrawable)
                .error(colorDrawable)
                .fit()
                .into(imageView);

        nameText.setText(topicChannelViewModel.name);

        if (StringUtils.isEmpty(topicChannelViewModel.description)) {
            descText.setVisibility(View.GONE);
        } else {
            descText.setText(topicChannelViewModel.description);
            descText.setVisibility(View.VISIBLE);
        }

        int viewToShow = topicChannelViewModel.getViewToShow();
        joinButton.setVisibility(View.GONE);
        unreadMessagePill.setVisibility(View.GONE);
        ddcpvMultiImageView.setVisibility(View.GONE);

        switch (viewToShow) {
            case 3:
                // unread messages
                unreadMessagePill.setVisibility(View.VISIBLE);
                if (topicChannelViewModel.unReadMessageCount > 1) {
                    unreadMessagePill.setText(topicChannelViewModel.unReadMessageCount + " " + mContext.getString(R.string.unread_messages));
                } else if(topicChannelViewModel.unReadMessageCount == 1){
                    unreadMessagePill.setText(topicChannelViewModel.unReadMessageCount + " " + mContext.getString(R.string.unread_message));
                }
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.topic_channel_join);
                drawable.setColorFilter(UIUtils.getPrimaryColor(mContext), PorterDuff.Mode.MULTIPLY);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    unreadMessagePill.setBackgroundDrawable(drawable);
                } else {
                    unreadMessagePill.setBackground(drawable);
                }
                break;
            case 1:
                // first join button
                joinButton.setVisibility(View.VISIBLE);
                joinButton.setTextColor(UIUtils.getPrimaryColor(mContext));
                break;
            case 2:
                // sample member profile pictures
                ddcpvMultiImageView.initViews(mContext, topicChannelViewModel.memberCount, topicChannelViewModel.sampleMembers);
                ddcpvMultiImageView.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    private void trackJoinButton(String roomId) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", Integer.parseInt(roomId))
                .addMetadata("Type", "firstjoin")
                .track();
    }

    private void trackTopicChannelTap(String roomId) {
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("chatButton")
                .addMetadata("ChannelId", Integer.parseInt(roomId))
                .addMetadata("Type", "channel")
                .track();
    }

    private Intent getMessagingIntent(TopicChannelViewModel topicChannelViewModel, boolean shouldJoin) {
        return MessagingActivity.createIntentChannel(mContext,
                topicChannelViewModel.roomId,
                topicChannelViewModel.name,
                0,
                topicChannelViewModel.isMember,
                topicChannelViewModel.memberCount,
                shouldJoin);
    }

    private void startMessagingActivity(boolean joining, int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        TopicChannelViewModel topicChannelViewModel = mTopicChannelViewModels.get(position);
        Intent intent = getMessagingIntent(topicChannelViewModel, joining);
        if (joining) {
            trackJoinButton(topicChannelViewModel.roomId);
        }
        mContext.startActivity(intent);
    }
}
