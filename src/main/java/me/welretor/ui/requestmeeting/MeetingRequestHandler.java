/*
 * Holds the Meeting being drafted between a requestor and a requestee, with a starting length of
 * fifteen minutes. Its day, time, length and users are read and set through pass-through getters
 * and setters. getMeetingAvailability fetches availability asynchronously, caches the response,
 * and passes it to the callback if one is set. clearCallback stops that delivery, but the cached
 * response stays readable.
 */
package me.welretor.ui.requestmeeting;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.User;

public class MeetingRequestHandler {

	/**
	 * Meeting lengths in minutes; the MeetingTime annotation limits setMinutes to these three
	 * values.
	 */
	public static final int FIFTEEN_MINUTES = 15;
	public static final int THIRTY_MINUTES = 30;
	public static final int SIXTY_MINUTES = 60;

	private MeetingAvailabilityCallback callback;
	/**
	 * Null until the first availability response arrives, and replaced by each later response.
	 */
	private MeetingRequestResponse meetingRequestResponse;
	private Meeting meetingRequest = new Meeting();


	public interface MeetingAvailabilityCallback {

		void onResult(MeetingRequestResponse response);
	}

	/**
	 * With source retention the check is done only by lint at compile time, so nothing at runtime
	 * stops another int from reaching setMinutes.
	 */
	@Retention(RetentionPolicy.SOURCE)
	@IntDef({FIFTEEN_MINUTES, THIRTY_MINUTES, SIXTY_MINUTES})
	public @interface MeetingTime {
	}

	public MeetingRequestHandler(User requestor, User requestee) {
		meetingRequest.setMeetingRequestor(requestor);
		meetingRequest.setMeetingRequestee(requestee);
		meetingRequest.setMinutes(FIFTEEN_MINUTES);
	}


	public void setCallback(MeetingAvailabilityCallback callback){
		this.callback = callback;
	}

	public void clearCallback(){
		callback = null;
	}

	public void setMinutes(@MeetingTime int time){
		meetingRequest.setMinutes(time);
	}

	public Meeting getMeetingRequest(){
		return meetingRequest;
	}

	/**
	 * Uses the id of the user passed in, not the requestee stored in the meeting. The response is
	 * kept even when no callback is registered, so it can be read later through
	 * getMeetingRequestResponse.
	 */
	public void getMeetingAvailability(User meetingRequestee){
		ServerApi.getMeetingAvailability(meetingRequestee.getUserId(), new NetworkRequestCallBack<MeetingRequestResponse>() {
			@Override
			protected void handleResponse(ApiResponse<MeetingRequestResponse> response) {
				meetingRequestResponse = response.getValue();
				if(callback != null){
					callback.onResult(meetingRequestResponse);
				}
			}
		});
	}

	public MeetingRequestResponse getMeetingRequestResponse(){
		return meetingRequestResponse;
	}

	public Date getDay()
	{
		return meetingRequest.getDay();
	}

	public void setDay(Date day)
	{
		meetingRequest.setDay(day);
	}

	public Date getTime()
	{
		return meetingRequest.getTime();
	}

	public void setTime(Date time)
	{
		meetingRequest.setTime(time);
	}

	public User getMeetingRequestee()
	{
		return meetingRequest.getMeetingRequestee();
	}

	public User getMeetingRequestor() {
		return meetingRequest.getMeetingRequestor();
	}

	public void setMeetingRequestee(User meetingRequestee) {
		meetingRequest.setMeetingRequestee(meetingRequestee);
	}

	public void setMeetingRequestor(User meetingRequestor) {
		meetingRequest.setMeetingRequestor(meetingRequestor);
	}


}
