/*
 * Represents a channel room and converts it between content-provider rows and memory. The cursor
 * constructor reads fixed column positions, decoding the comma-separated sample member ids, and
 * getContentValues writes the fields back, adding topic-only and membership columns depending on
 * type. getContentProviderOperation either queues an insert of those values or, for a disabled
 * room, queues deletes of the room, its messages and its member rows and clears the room's saved
 * state.
 */
package me.welretor.api.model.v2.channels;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.ChannelStateManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.tables.channnel.MessageTable;
import me.welretor.db.tables.channnel.RoomTable;
import me.welretor.db.tables.channnel.RoomUserTable;
import me.welretor.model.BaseModel;

import org.apache.commons.lang3.repacked.StringUtils;

public class Room extends BaseModel {
    private String type;
    private String title;
    /**
     * The member list is kept only in memory; neither the cursor constructor nor getContentValues
     * touches it.
     */
    private List<Integer> members;
    private Date created;
    private int count;
    private String image;
    private String description;
    private int memberCount;
    private List<Integer> sampleMembers;
    private boolean isMember;
    private int sortOrder;

    public Room() {
    }

    public Room(String type, String title, List<Integer> members, Date created) {
        this.type = type;
        this.title = title;
        this.members = members;
        this.created = created;
    }

    public Room(Cursor cursor) {
        // id is the field inherited from BaseModel and is written back as room_id.
        this.id = cursor.getString(1);
        this.type = cursor.getString(2);
        this.title = cursor.getString(3);
        this.created = new Date(cursor.getLong(4));
        this.count = cursor.getInt(5);
        this.image = cursor.getString(6);
        this.description = cursor.getString(8);
        this.memberCount = cursor.getInt(7);
        String memberString = cursor.getString(9);
        // A blank or null CSV leaves sampleMembers null rather than empty. Each part goes through
        // Integer.parseInt, so "3, 8" with a space throws NumberFormatException, while "3,8" gives
        // [3, 8].
        if (StringUtils.isNotBlank(memberString)) {
            String[] sampleMemberIds = memberString.split(",");
            this.sampleMembers = new ArrayList<>();
            for (String memId: sampleMemberIds) {
                sampleMembers.add(Integer.parseInt(memId));
            }
        }
        // Any stored value other than 1 makes isMember false.
        this.isMember = cursor.getInt(10) == 1 ? true : false;
        this.sortOrder = cursor.getInt(11);
    }

    public int getSortOrder() { return sortOrder; }

    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }

    public boolean isMember() { return isMember; }

    public void setIsMember(boolean isMember) { this.isMember = isMember; }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMemberCount() { return memberCount; }

    public void setMemberCount(int memberCount) { this.memberCount = memberCount; }

    public List<Integer> getSampleMembers() { return sampleMembers; }

    public void setSampleMembers(List<Integer> sampleMembers) { this.sampleMembers = sampleMembers; }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Integer> getMembers() {
        return members;
    }

    public void setMembers(List<Integer> members) {
        this.members = members;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    /**
     * type must be non-null or equals throws. Every room writes id, type, title, created and
     * count; "TOPIC" also writes image, member count, description, sort order and, when present,
     * the sample CSV; "TOPIC" and "SESSION" also write is_member as 1 or 0. Other types leave
     * those columns out.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("room_id", id);
        cv.put("type", type);
        cv.put("title", title);
        cv.put("created", created.getTime());
        cv.put("count", count);
        if (type.equals("TOPIC")) {
            cv.put("image", image);
            cv.put("member_count", memberCount);
            cv.put("description", description);
            // A null or empty list writes no sample_members column, matching the constructor,
            // which treats a blank column as no samples.
            if (sampleMembers != null && !sampleMembers.isEmpty())
                cv.put("sample_members", buildSampleMemberCsv());
            cv.put("sort_order", sortOrder);
        }
        if (type.equals("TOPIC") || type.equals("SESSION")) {
            cv.put("is_member", isMember ? 1 : 0);
        }
        return cv;
    }

    @Override
    public String toString() {
        return "Room{" +
                "type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", members=" + members +
                ", created=" + created +
                ", count=" + count +
                ", image='" + image + '\'' +
                ", description='" + description + '\'' +
                ", memberCount=" + memberCount +
                ", sampleMembers=" + sampleMembers +
                ", isMember=" + isMember +
                ", sortOrder=" + sortOrder +
                '}';
    }

    @Override
    public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... args) {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
        if (isDisabled()) {
            // A disabled room removes its room row together with the message and room-user rows
            // keyed by the same id.
            batch.add(ContentProviderOperation.newDelete(RoomTable.buildRoomForIdUri(id)).build());
            batch.add(ContentProviderOperation
                    .newDelete(MessageTable.buildMessageForRoomIdUri(id))
                    .build());
            batch.add(ContentProviderOperation
                    .newDelete(RoomUserTable.buildRoomUserForRoomIdUri(id))
                    .build());
            // This clears state at once while the batch is being built, before the deletes are
            // applied, so it happens even if the batch is never applied.
            ChannelStateManager.clearRoomState(WelreTorApplication.getInstance(), id);
        } else {
            batch.add(ContentProviderOperation.newInsert(RoomTable.CONTENT_URI)
                    .withValues(getContentValues())
                    .build());
        }
        return batch;
    }

    /**
     * Joins sampleMembers into the CSV that the cursor constructor splits, for example [3, 8]
     * gives "3,8".
     */
    private String buildSampleMemberCsv() {
        String csvIds = "";

        // Inside the loop id is the list element and shadows the inherited room id.
        for (int id: sampleMembers) {
            csvIds = csvIds + id;
            if (sampleMembers.indexOf(id) < sampleMembers.size() - 1)
                csvIds = csvIds + ",";
        }

        return csvIds;
    }
}
