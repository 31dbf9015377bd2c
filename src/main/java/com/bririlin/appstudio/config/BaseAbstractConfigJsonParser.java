/*
 * Shared subscription handling for both parsers. It decides whether a JSON subscription is free,
 * and for paid ones upserts a Subscription row keyed by its "appleId".
 */
package com.bririlin.appstudio.config;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Subscription;

import org.json.JSONObject;

/**
 * The methods in this class assume that it would normally be done on a background thread by class
 * such as {@link ConfigParserTask}.
 */
public abstract class BaseAbstractConfigJsonParser {
    
    /**
     * A subscription is free when "isFree" is true, or, when there is no "isFree" key, when
     * "length" is missing or below 1. For example, length 0 is free and length 12 is paid. Free
     * subscriptions are not stored and return null, and a missing "appleId" throws JSONException
     * even for free ones.
     */
    protected Subscription processSubscription(SQLiteDatabase db, JSONObject subscriptionObject,ApplicationConfig config) throws Exception {
        
        String identifier  = subscriptionObject.getString("appleId");
        boolean free = false;
        
        if (subscriptionObject.has("isFree")) {
            free = subscriptionObject.getBoolean("isFree");
        } else {
            int length = -1;
            if ( subscriptionObject.has("length")) {
                length = subscriptionObject.getInt("length");
            }
            
            if ( length < 1 ) {
                free = true;
            }
        }
        
        Subscription subscription = null;
        if (!free) {

            String query = "SELECT * FROM Subscription WHERE identifier=?";

            Cursor cursor = db.rawQuery(query, new String[]{identifier});
            subscription = new Subscription();

            // Loading an existing row makes save update it. Optional fields absent from the JSON
            // keep their stored values, but config is always overwritten, including with null.
            if (cursor.moveToNext()) {
                subscription.populateFromCursor(db, cursor);
            } 

            cursor.close();

            subscription.config = config;
            subscription.identifier = identifier;
            
            if (subscriptionObject.has("parentId")) {
                subscription.parentIdentifier = subscriptionObject.getString("parentId");
            }
            if ( subscriptionObject.has("description")) {
                subscription.description = subscriptionObject.getString("description");
            }
            if ( subscriptionObject.has("title")) {
                subscription.title = subscriptionObject.getString("title");
            }
            if ( subscriptionObject.has("length")) {
                subscription.length = subscriptionObject.getInt("length");
            }

            subscription.save(db);
        }
        
        return subscription;

    }
}
