package me.welretor.model;

import java.util.Date;
import java.util.List;

/**
 * A user's free meeting slots, by start time.
 */
public class MeetingRequestResponse {
    private List<Date> value;

    public List<Date> getValue() {
        return value;
    }
}
