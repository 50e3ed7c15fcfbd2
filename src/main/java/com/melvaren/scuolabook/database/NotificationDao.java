/*
 * Stores notification rows of type, ref and version and returns them as ProductInfo objects;
 * insertNotification reads back the row it wrote so the result carries the new id.
 */
package com.melvaren.scuolabook.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.melvaren.scuolabook.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class NotificationDao extends BaseDao {

	public static final String CREATE_TABLE_SQL = 
			String.format ("create table %s (%s integer primary key autoincrement, %s integer not null, %s string, %s string not null)",
			"notification",
			"_id",	
			"type",
			"ref",			
			"version");

	private String[] columns = { "_id", "type", "ref", "version" };

	public NotificationDao(DatabaseAccess access) {
		super(access);
	}

	/**
	 * Reads by position, so the order of the columns array must match these four indexes.
	 */
	private ProductInfo readNotification(Cursor cursor) {
		ProductInfo p = new ProductInfo();
		p.ignoreId(cursor.getLong(0));
		p.setType(cursor.getInt(1));
		p.setRef(cursor.getString(2));
		p.setVersion(cursor.getString(3));
		return p;
	}

	public ProductInfo insertNotification(int type, String ref, String version) {
		
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("ref", ref);
		values.put("version", version);

		// With no database open, nothing is written and null is returned.
		if(db == null)
			return null;
		
		long id = db.insert("notification", null, values);

		Cursor nc = db.query("notification", columns, "_id = " + id, null, null, null, null);
		nc.moveToFirst();

		ProductInfo info = readNotification(nc);

		nc.close();
	
		return info;
	}

	public List<ProductInfo> findAll() {
		List<ProductInfo> notifications = new ArrayList<ProductInfo>();
		Cursor cursor = db.query("notification", columns, null, null, null, null, "_id");
		// A new cursor starts before the first row, so moveToNext visits every row in _id order,
		// and an empty table gives an empty list.
		while (cursor.moveToNext()) {
			notifications.add(readNotification(cursor));
		}
		cursor.close();
		return notifications;
	}

	public void deleteAll() {
		// A null where clause deletes every row.
		db.delete("notification", null, null);
	}
}
