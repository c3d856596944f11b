/*
 * Turns a MeetingRequestResponse's list of available times into a grid where each calendar day is
 * a full-width header followed by one button per time on that day. Times are grouped by their
 * yyyy-MM-dd text and the groups sorted by year, month and day; the result is kept as the flat
 * list dayList, whose index is the adapter position. getItemViewType, getSpanSize and the
 * NegativeSpacing decoration all read that list, so they agree on which positions are headers.
 * Tapping a time button posts a RequestMeetingEvent of type 2 with a Meeting carrying the chosen
 * day and time.
 */
package me.welretor.ui.requestmeeting;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.DDLog;
import me.welretor.util.DateUtils;
import me.welretor.views.VerticalLine;

import org.apache.commons.lang3.repacked.time.FastDateFormat;

public class RequestMeetingTimeAdapter extends RecyclerView.Adapter<RequestMeetingTimeAdapter.MeetingHolder> {
    public static final int HEADER = 0;
    public static final int BUTTON = 1;
    public static final int VERTICAL_LINE = 2;
    /**
     * Column count for the grid; a header spans all three, so time buttons fill the rows three at
     * a time.
     */
    public static final int NUM_COLUMNS = 3;

    /**
     * Locale.US keeps the digits ASCII so DateComparator's pattern matches the keys produced here.
     */
    private static final FastDateFormat YEAR_MONTH_DAY_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", Locale.US);

    /**
     * Pulls each time button 20 pixels outward on every side and leaves headers without offsets;
     * entry types other than DAY and HOUR keep the rect as passed in.
     */
    public static class NegativeSpacing extends RecyclerView.ItemDecoration {

        private RequestMeetingTimeAdapter adapter;
        public static final int OFFSET = -20;

        public NegativeSpacing(RequestMeetingTimeAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            DAY_TYPE type = adapter.getDayType(position);
            switch (type) {
                case DAY:
                    outRect.setEmpty();
                    break;
                case HOUR:
                    outRect.top = OFFSET;
                    outRect.bottom = OFFSET;
                    outRect.right = OFFSET;
                    outRect.left = OFFSET;
                    break;
            }
        }
    }

    /**
     * Always equal to dayList.size() after a response is set, since each day adds one header plus
     * one entry per time.
     */
    private int totalRowCount;
    private List<MeetingType> dayList = new ArrayList<>();
    private LayoutInflater layoutInflater;

    /**
     * A null response is ignored and the current rows are kept; otherwise the list is rebuilt from
     * scratch.
     */
    public void setMeetingRequestResponse(MeetingRequestResponse meetingRequestResponse) {
        if (meetingRequestResponse != null) {
            totalRowCount = 0;
            dayList.clear();
            // The TreeMap orders day keys through DateComparator, and times on the same day share
            // one list in response order.
            Map<String, List<Date>> allDates = new TreeMap<>(new DateComparator());
            for (Date day : meetingRequestResponse.getValue()) {
                String date = YEAR_MONTH_DAY_FORMAT.format(day);
                List<Date> dates = allDates.get(date);
                if (dates == null) {
                    dates = new ArrayList<>();
                    allDates.put(date, dates);
                }
                dates.add(day);
            }
            // Two times on one day and one on the next give header, button, button, header,
            // button: five rows, and totalRowCount ends at five.
            for (String day : allDates.keySet()) {
                totalRowCount++;
                List<Date> dateList = allDates.get(day);
                totalRowCount += dateList.size();
                // The header stores the day's first time, which onBindViewHolder formats as the
                // full date.
                dayList.add(new MeetingType(dateList.get(0), DAY_TYPE.DAY));
                for (Date date : dateList) {
                    dayList.add(new MeetingType(date, DAY_TYPE.HOUR));
                }

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Compares year, then month, then day; the fields are fixed-width digit strings, so string
     * order matches numeric order.
     */
    static class DateComparator implements Comparator<String> {

        Pattern datePattern = Pattern.compile("(\\d\\d\\d\\d)-(\\d\\d)-(\\d\\d)");

        @Override
        public int compare(String lhs, String rhs) {
            int retVal = 0;
            Matcher lhsMatcher = datePattern.matcher(lhs);
            if (lhsMatcher.matches()) {
                String lhsYear = lhsMatcher.group(1);
                String lhsMonth = lhsMatcher.group(2);
                String lhsDay = lhsMatcher.group(3);
                Matcher rhsMatcher = datePattern.matcher(rhs);
                rhsMatcher.matches();
                String rhsYear = rhsMatcher.group(1);
                String rhsMonth = rhsMatcher.group(2);
                String rhsDay = rhsMatcher.group(3);
                // Equal fields leave retVal at 0 so the next field decides.
                retVal = lhsYear.equalsIgnoreCase(rhsYear) ? retVal : lhsYear.compareTo(rhsYear);

                if (retVal == 0) {
                    retVal = lhsMonth.equalsIgnoreCase(rhsMonth) ? retVal : lhsMonth.compareTo(rhsMonth);
                    if (retVal == 0) {
                        retVal = lhsDay.equalsIgnoreCase(rhsDay) ? retVal : lhsDay.compareTo(rhsDay);
                    }
                }
            }
            return retVal;
        }
    }

    /**
     * For a header this is the first time of its day; for a button, the slot's own time.
     */
    private Date getDay(int position) {
        Date retVal = null;
        if (position > dayList.size()) {
            DDLog.e("Position " + position + " > " + dayList.size());
        } else {
            retVal = dayList.get(position).date;
        }
        return retVal;
    }

    protected MeetingType getItem(int position) {
        return dayList.get(position);
    }

    /**
     * Falls back to DAY after logging when the position is out of range.
     */
    private DAY_TYPE getDayType(int position) {
        DAY_TYPE dayType = DAY_TYPE.DAY;
        if (position > dayList.size()) {
            DDLog.e("Position " + position + " > " + dayList.size());
        } else {
            dayType = dayList.get(position).type;
        }
        return dayType;
    }

    /**
     * Read by the fragment's SpanSizeLookup: headers take all NUM_COLUMNS, buttons one.
     */
    public int getSpanSize(int position) {
        return getItemViewType(position) == HEADER ? NUM_COLUMNS : 1;
    }

    @Override
    public int getItemViewType(int position) {
        int retVal;
        switch (getDayType(position)) {
            case DAY:
                retVal = HEADER;
                break;
            case HOUR:
                retVal = BUTTON;
                break;
            default:
                retVal = VERTICAL_LINE;
        }
        return retVal;
    }

    /**
     * The inflater is created once from the first parent and reused for later holders.
     */
    @Override
    public MeetingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = null;
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }
        switch (viewType) {
            case HEADER:
                inflatedView = layoutInflater.inflate(R.layout.meeting_request_header, parent, false);
                break;
            case BUTTON:
                inflatedView = layoutInflater.inflate(R.layout.time_button, parent, false);
                break;
            case VERTICAL_LINE:
                VerticalLine verticalLine = new VerticalLine(parent.getContext());
                verticalLine.setColorRes(R.color.vertical_line_color);
                verticalLine.setXPos(18);
                inflatedView = verticalLine;
        }
        return new MeetingHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(MeetingHolder holder, int position) {
        // Each case logs instead of binding when the holder's layout lacks the view it needs.
        switch (getDayType(position)) {
            case DAY:
                if (holder.current_day == null) {
                    DDLog.e("Could not find current day for position " + position);
                } else {
                    holder.current_day.setText(DateUtils.getFullDateString(getDay(position)));
                }
                break;
            case HOUR:
                if (holder.time_slot == null) {
                    DDLog.e("Could not find time slot for position " + position);
                } else {
                    holder.time_slot.setText(DateUtils.getTimeString(getDay(position)));
                    // The Date is kept on the button so the click listener, set once per holder,
                    // reads the value from its latest bind.
                    holder.time_slot.setTag(getDay(position));
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return totalRowCount;
    }

    /**
     * Inner rather than static so the click listener can call the adapter's getItem.
     */
    class MeetingHolder extends RecyclerView.ViewHolder {

        private TextView current_day;
        private TextView time_slot;

        public MeetingHolder(View itemView) {
            super(itemView);
            current_day = (TextView) itemView.findViewById(R.id.current_day);
            time_slot = (TextView) itemView.findViewById(R.id.time_slot);
            // Only header layouts have current_day; their small_circle background is tinted with
            // the primary color when it is a GradientDrawable.
            if (current_day != null) {
                View smallCircle = itemView.findViewById(R.id.small_circle);
                Drawable background = smallCircle.getBackground();
                if (background != null && background instanceof GradientDrawable) {
                    GradientDrawable drawable = (GradientDrawable) background;
                    drawable.setColor(UIUtils.getPrimaryColor(current_day.getContext()));
                }
            }

            if (time_slot != null) {
                time_slot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is looked up at tap time, so it reflects moves since
                        // binding.
                        int adapterPosition = getAdapterPosition();
                        // A slot tapped while the list is being refreshed has no position yet.
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        Meeting request = new Meeting();
                        // For a time button the entry's date and the tag hold the same Date, so
                        // day and time are set to one value.
                        request.setDay(RequestMeetingTimeAdapter.this.getItem(adapterPosition).date);
                        Date time = (Date) time_slot.getTag();
                        request.setTime(time);
                        // Type 2 is handled by RequestMeetingMainFragment, which moves on to
                        // confirmation.
                        EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow<>(request), 2));
                    }
                });
            }

        }
    }
    public enum DAY_TYPE {
        DAY,
        HOUR,
        VERTICAL_LINE
    }

    /**
     * One entry per grid position, holding the Date shown and whether it is a header or a button.
     */
    static class MeetingType {
        Date date;
        DAY_TYPE type;

        public MeetingType(Date date, DAY_TYPE type) {
            this.date = date;
            this.type = type;
        }
    }
}
