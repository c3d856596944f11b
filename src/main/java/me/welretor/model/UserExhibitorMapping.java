/*
 * Represents a link between a user and an item as a content-provider row, and turns itself into
 * either a delete or an insert depending on its disabled flag. The id, updated value and disabled
 * flag come from BaseModel, and this class adds the item and user ids. getContentProviderOperation
 * builds its insert from getContentValuesForUserExhibitorMapping, and equals and hashCode both use
 * the same five fields.
 */
package me.welretor.model;

import android.content.ContentProviderOperation;
import android.content.ContentValues;

import java.util.ArrayList;

import me.welretor.db.tables.UserExhibitorMappingTable;

public class UserExhibitorMapping extends BaseModel
{
	private static final long serialVersionUID = 1L;
	private String itemId;
	private String userId;

	/**
	 * Maps the inherited id to the mapping_id column and the two ids to their own columns; a null
	 * field is stored as a null value, not skipped.
	 */
	public ContentValues getContentValuesForUserExhibitorMapping() {
		final ContentValues cv = new ContentValues();
		cv.put("mapping_id", id);
		cv.put("item_id", itemId);
		cv.put("user_id", userId);
		return cv;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "UserExhibitorMappingTable{" +
				"itemId='" + itemId + '\'' +
				", userId='" + userId + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof UserExhibitorMapping)) return false;

		UserExhibitorMapping that = (UserExhibitorMapping) o;

		if (isDisabled() != that.isDisabled()) return false;
		if (id != null ? !id.equals(that.id) : that.id != null) return false;
		if (updated != null ? !updated.equals(that.updated) : that.updated != null) return false;
		if (itemId != null ? !itemId.equals(that.itemId) : that.itemId != null) return false;
		return !(userId != null ? !userId.equals(that.userId) : that.userId != null);
	}

	@Override
	public int hashCode() {
		// Starts from BaseModel's hash, then folds in id, updated, itemId, userId and the disabled
		// flag with the usual multiply-by-31 step.
		int result = super.hashCode();
		result = 31 * result + (id != null ? id.hashCode() : 0);
		result = 31 * result + (updated != null ? updated.hashCode() : 0);
		result = 31 * result + (itemId != null ? itemId.hashCode() : 0);
		result = 31 * result + (userId != null ? userId.hashCode() : 0);
		result = 31 * result + (isDisabled() ? 1 : 0);
		return result;
	}

	@Override
	public ArrayList<ContentProviderOperation> getContentProviderOperation(Object... params) {
		final ArrayList<ContentProviderOperation> list = new ArrayList<>();
		if(isDisabled()) {
			final ContentProviderOperation del = ContentProviderOperation.newDelete(UserExhibitorMappingTable.buildMappingIdUri(id)).build();
			list.add(del);
		} else {
			final ContentProviderOperation cpo = ContentProviderOperation.newInsert(UserExhibitorMappingTable.CONTENT_URI).withValues(getContentValuesForUserExhibitorMapping()).build();
			list.add(cpo);
		}
		return list;
	}
}
