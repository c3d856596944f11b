package me.welretor.events;

/**
 * An EventBus event of the meeting request screens; eventType says what was chosen or tapped.
 */
public class RequestMeetingEvent<T> {
    private final T data;
    private final int eventType;

    public RequestMeetingEvent(T data, int eventType) {
        this.data = data;
        this.eventType = eventType;
    }

    public T getData() {
        return data;
    }

    public int getEventType() {
        return eventType;
    }
}
