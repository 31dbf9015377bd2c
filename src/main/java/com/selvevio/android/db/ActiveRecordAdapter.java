package com.selvevio.android.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

/**
 * An abstract CursorAdapter implementation
 * <p>Extend {@link ActiveRecordAdapter} in place of {@link CursorAdapter}
 * 
 */
public abstract class ActiveRecordAdapter<T extends ActiveRecord> extends CursorAdapter {
	private static final String TAG = "ActiveRecordAdapter";

	private final Class type;
	private final SQLiteDatabase db;

	/**
	 * Constructor for the adapter
	 * 
	 * @param type
	 *            The class type that this adapter works with, e.g.
	 *            Person.class
	 * @param db
	 *            The database to load class instances with
	 * @param context
	 * @param cursor
	 * @param autoRequery
	 */
	public ActiveRecordAdapter(Class<T> type, SQLiteDatabase db, Context context,
			Cursor cursor, boolean autoRequery) {
		super(context, cursor, autoRequery);
		this.type = type;
		this.db = db;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parentView) {
		// The record is built before the view, so a subclass can use both in bindView.
		T activeRecord = activeRecordFromCursor(cursor);
		View viewToBind = createViewToBind(context, cursor, parentView);
		// A view from the cursor-aware overload takes precedence. If both overloads return null,
		// bindView receives a null view.
		if (viewToBind == null) {
			viewToBind = createViewToBind(context, parentView);
		}
		bindView(viewToBind, context, activeRecord, db);
		return viewToBind;
	}
	
	@Override
	public final void bindView(View recycledView, Context context, Cursor cursor) {
		// A new record is read for every bind, including recycled views; instances are never
		// reused.
		T activeRecord = activeRecordFromCursor(cursor);
		bindView(recycledView, context, activeRecord, db);
	}

	/**
	 * May be overridden by a child class to create the view for a new row.
	 * If this returns null, createViewToBind(Context, ViewGroup) is used
	 * instead.
	 * 
	 * @param context
	 *            The context
	 * @param cursor
	 *            The cursor to create the view from, with its position
	 *            already set.
	 * @param parentView
	 *            The parent view
	 * @return The view that will be bound to the record, or null
	 */
	protected View createViewToBind(Context context, Cursor cursor,
			ViewGroup parentView) {
		return null;
	}
	
	protected View createViewToBind(Context context, ViewGroup parentView){
		return null;
	}

	/**
	 * Binds the record's values to the given view.
	 * 
	 * @param target
	 *            The view to bind, either a new one from createViewToBind or
	 *            a recycled one
	 * @param context
	 *            The context
	 * @param activeRecord
	 *            The record read from the cursor's current position
	 * @param db
	 *            The database the record was loaded from
	 */
	protected abstract void bindView(View target, Context context,
			T activeRecord, SQLiteDatabase db);

	/**
	 * Creates an ActiveRecord from the supplied cursor
	 * 
	 * @param cursor
	 *            The cursor to createfrom
	 * @return T implementation of ActiveRecord
	 */
	@SuppressWarnings("unchecked")
	public T activeRecordFromCursor(Cursor cursor) {
		T result = null;
		try {
			// intentionally unchecked here, the instance is created as type
			// <T>
			result = (T) type.newInstance();
			result.populateFromCursor(this.db, cursor);
		} catch (Exception e) {
			Log.e(TAG, "Failed to create a new instance of an active record of type "
					+ type.getName());
		}

		return result;
	}

	/**
	 * A helper method to get the active record from a position in this
	 * adapter
	 * 
	 * @param position
	 *            The position of the item in the adapter
	 * @return A new active record instance
	 */
	public T getActiveRecord(int position) {
		// CursorAdapter.getItem moves the shared cursor to position and returns it, so the record
		// is read from that row.
		Cursor cursor = (Cursor) super.getItem(position);
		return activeRecordFromCursor(cursor);
	}

}
