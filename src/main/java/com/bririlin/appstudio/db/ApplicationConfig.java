/*
 * Stores the app's configuration record: the config URL plus publication fields, each mapped to a
 * column by @DbColumn. getRecord returns the first stored row, or seeds one on an empty table
 * using a URL string resource that depends on whether the app runs as a smartphone build.
 * ensureAppConfigRecordIsUpToDate compares the stored URL with that same resource, and if they
 * differ it repoints the record and clears its cached config data. setUrl also derives
 * baseResourcePath, so setting the URL through it keeps both in step. The static lookups log query
 * failures and return null or an empty list instead of throwing.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The ApplicationConfig database table stores the config URL for this app
 * along with the publication details.
 */
public class ApplicationConfig extends ConfigJsonResourceRecord
{

    @DbColumn
    public String baseResourcePath;
    @DbColumn
    public String lastViewedIssueIdentifier;
    @DbColumn
    public String identifier;
    @DbColumn
    public String organization;
    @DbColumn
    public String organizationName;
    @DbColumn
    public String name;
    @DbColumn
    public String displayName;
    @DbColumn
    public String publicationCode;
    
    
    private final static String TAG = "ApplicationConfig";

    /**
     * Joins the two fields with a slash, e.g. organization "north" and name "daily" give
     * "north/daily"; a null field is concatenated as the text "null".
     */
    public void setIdentifier(){
    	this.identifier = organization +"/"+name;
    }
    
    /**
     * Synchronized on the class, so concurrent callers of this method cannot both find the table
     * empty and each seed a row.
     */
    public static synchronized ApplicationConfig getRecord(Context context, SQLiteDatabase db)
            throws DatabaseException
    {
        // This instance only serves to run selectAll and is replaced by the stored or seeded
        // record.
        ApplicationConfig config = new ApplicationConfig();

        List<ApplicationConfig> configs = config.selectAll(db);
        // Only the first row is used; any further rows are ignored here.
        if ((configs.size() > 0))
        {
            config = configs.get(0);
            Log.setString(TAG, config.getUrl());
        }
        else
        {
            config = seedInitialRecord(context, db);
        }

        return config;
    }
    
    /**
     * Returns null when multi-pub is enabled, when the table is empty, or when the query fails, so
     * callers cannot tell those cases apart.
     */
    public static Long getDefaultRecordIdIfNotMultiPub(SQLiteDatabase db)
    {
    	Long result = null;

    	if (!AppStudioCore.getInstance().enabledMultiPub())
        {
    		Cursor cursor = null;
            try
            {
                // get the first application config record.
                String sql = "SELECT _id FROM ApplicationConfig LIMIT 1";
                cursor = db.rawQuery(sql, null);

                // if the record exists in the database
                if (cursor.moveToFirst())
                {
                   	result = cursor.getLong(0);
                }
            }
            catch (Throwable t)
            {
                Log.e(TAG, "Failed to find the default record id.");
            }
            finally
            {
                // Runs on success and failure alike, so the cursor is closed even after a logged
                // exception.
                if (cursor != null && !cursor.isClosed())
                {
                	cursor.close();
                }
            }
        }

    	return result;
    }

    /**
     * Returns a list of all the configs in the database
     * 
     * @param db
     * @return A list of all the configs in the database
     */
    public static List<ApplicationConfig> allConfigs(SQLiteDatabase db)
    {
        // Never returns null; rows read before a failure stay in the list and the rest are
        // dropped.
        List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();

        Cursor cursor = null;
        try
        {
            String sql = "SELECT * FROM " + "ApplicationConfig";
            cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext())
            {
                ApplicationConfig config = new ApplicationConfig();
                config.populateFromCursor(db, cursor);
                configs.add(config);
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Failed to query configs", t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return configs;
    }

    /**
     * Returns the config for the given id
     * 
     * @param id The id of the config to return
     * @return The config for the given id
     */
    public static ApplicationConfig configForId(SQLiteDatabase db, long id)
    {
        // Stays null when no row has this id or the query throws.
        ApplicationConfig config = null;

        Cursor cursor = null;
        try
        {
            String sql = "SELECT * FROM " + "ApplicationConfig" + " WHERE _id=?";
            cursor = db.rawQuery(sql, new String[] { "" + id });
            if (cursor.moveToFirst())
            {
                config = new ApplicationConfig();
                config.populateFromCursor(db, cursor);
            }
        }
        catch (Throwable t)
        {
            Log.w(TAG, "Failed to query issues", t);
        }
        finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return config;
    }

    /**
     * Checks to make sure that the data is up-to-date for the correct config URL.
     * 
     * @param context
     * @param db
     * @throws DatabaseException
     */
    public void ensureAppConfigRecordIsUpToDate(Context context, SQLiteDatabase db)
            throws DatabaseException
    {
        String defaultConfigUrl = getDefaultConfigUrl(context);

        // equals is called on the resource string, so a null stored url simply counts as
        // different.
        if (!defaultConfigUrl.equals(url))
        {
            setUrl(defaultConfigUrl);
            // Cached JSON, modification time, poll time and etag all belong to the old URL, so
            // they are cleared together before the record is saved.
            setConfigJson(null);
            setLastModified(null);
            setLastPolled(null);
            setEtag(null);
            save(db);
        }
    }

    
    private static ApplicationConfig seedInitialRecord(Context context, SQLiteDatabase db)
            throws DatabaseException
    {
        String url = getDefaultConfigUrl(context);

        return seedInitialRecord(db, url);
    }

    public static String getDefaultConfigUrl(Context context)
    {
    	// in smartphone apps, the smartphone config url overrides the application config url
    	int resId = R.string.application_config_url;
    	if (AppStudioCore.getInstance().isSmartPhone())
    	{
            resId = R.string.smartphone_config_url;
    	}
        
    	Resources r = context.getResources();
        String url = r.getString(resId);

        return url;
    }
    
    /**
     * Inserts a new row whether or not one already exists; getRecord calls it only after finding
     * the table empty.
     */
    public static ApplicationConfig seedInitialRecord(SQLiteDatabase db, String url)
			    throws DatabaseException
	{
    	ApplicationConfig config = new ApplicationConfig();
    	config.setUrl(url);
    	config.save(db);
    	Log.setString(TAG, config.getUrl());
		return config;
	}

    public String getBaseResourcePath()
    {
        return baseResourcePath;
    }
    
	public String getLastViewedIssueIdentifier() 
	{
		return lastViewedIssueIdentifier;
	}


	public void setLastViewedIssueIdentifier(String lastViewedIssueIdentifier) 
	{
		this.lastViewedIssueIdentifier = lastViewedIssueIdentifier;
	}

	@Override
	public void setUrl(String url)
    {
        // The parent stores the URL first; the rest of the method only derives baseResourcePath
        // from it.
        super.setUrl(url);
        // cache a base resource path for quick availability
        Uri uri = Uri.parse(url);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(uri.getScheme());
        builder.authority(uri.getAuthority());
        List<String> pathSegments = uri.getPathSegments();
        for(int item = 0; item < pathSegments.size() - 1; item++)
        {
            String segment = pathSegments.get(item);
            builder.appendEncodedPath(segment);
        }

        baseResourcePath = builder.build().toString();
    }
    
    
    /**
     * The version checks are independent, so an upgrade from an early version runs every later
     * block in order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion == 1)
        {
            String sql = "DROP TABLE IF EXISTS " + getTableName();
            db.execSQL(sql);
            onCreate(db);
        }
        
    	if (oldVersion < 22)
    	{
            String sql = "ALTER TABLE ApplicationConfig ADD identifier String";
            db.execSQL(sql);
            sql = "ALTER TABLE ApplicationConfig ADD organization String";
            db.execSQL(sql);
            sql = "ALTER TABLE ApplicationConfig ADD organizationName String";
            db.execSQL(sql);
            sql = "ALTER TABLE ApplicationConfig ADD name String";
            db.execSQL(sql);
            sql = "ALTER TABLE ApplicationConfig ADD displayName String";
            db.execSQL(sql);
        }
    	
    	if (oldVersion < 23)
    	{
            String sql = "ALTER TABLE ApplicationConfig ADD publicationCode String";
            db.execSQL(sql);
    	}
    }

}
