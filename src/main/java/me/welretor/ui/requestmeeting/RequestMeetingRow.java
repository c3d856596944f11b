package me.welretor.ui.requestmeeting;

/**
 * The payload of a RequestMeetingEvent: the chosen length, requestee or slot.
 */
public class RequestMeetingRow<T> {
    private final T data;

    public RequestMeetingRow(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
