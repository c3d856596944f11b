/*
 * Mutable, serializable value object for a meeting request: who asks, who is asked, the length in
 * minutes, and the day and time, each set on its own.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A meeting being requested; a null requestee means anyone available.
 */
public class Meeting implements Serializable {
    private static final long serialVersionUID = 1L;

    private User meetingRequestor;
    private User meetingRequestee;
    /**
     * Length in minutes; as a primitive it reads 0 until it is set.
     */
    private int minutes;
    /**
     * Day and time are kept as two separate Date fields; nothing in this class combines them.
     */
    private Date day;
    private Date time;

    public User getMeetingRequestor() {
        return meetingRequestor;
    }

    public void setMeetingRequestor(User meetingRequestor) {
        this.meetingRequestor = meetingRequestor;
    }

    public User getMeetingRequestee() {
        return meetingRequestee;
    }

    public void setMeetingRequestee(User meetingRequestee) {
        this.meetingRequestee = meetingRequestee;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
