/*
 * Synchronizes the stored publications with a multi-publication JSON document in one SQLite
 * transaction. Every stored config is loaded into a map keyed by identifier. Each entry in
 * "publications" removes its match from that map, or creates a new config, so whatever remains
 * afterwards was not mentioned and gets deleted. Subscriptions in the document are then saved with
 * no config attached, and the subclass supplies the JSON text through
 * getApplicationConfigurationJsonTokener.
 */
package com.bririlin.appstudio.config;

import android.database.sqlite.SQLiteDatabase;

import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The methods in this class assume that it would normally be done on a background thread by class
 * such as {@link ConfigParserTask}.
 */
public abstract class AbstractMultiPubJsonParser extends BaseAbstractConfigJsonParser {
    
    private static final String TAG = "AbstractMultiPubJsonParser";
    
    /**
     * The parse commits only if it completes; otherwise it rolls back and any Throwable is
     * rethrown as a ConfigurationException.
     */
    public List<ApplicationConfig> parseApplicationConfigurationJson(SQLiteDatabase db) throws ConfigurationException {
        db.beginTransaction();
        List<ApplicationConfig> result;
        try {
            result = doParseApplicationConfigurationJson(db);
            db.setTransactionSuccessful();
        } catch (Throwable t) {
            throw new ConfigurationException(t);
        } finally {
           db.endTransaction();
        }
        return result;
    }
    
    private List<ApplicationConfig> doParseApplicationConfigurationJson(SQLiteDatabase db) throws Exception {
        ArrayList<ApplicationConfig> results = new ArrayList<ApplicationConfig>();
        
        ConfigTokener tokener = getApplicationConfigurationJsonTokener();
        
        // {"publications":[...],"subscriptions":[...]}
        JSONObject configRoot = (JSONObject)tokener.nextValue();
        
        // Get the list of publications and handle them.
        JSONArray publicationsArray = configRoot.getJSONArray("publications");
        HashMap<String, ApplicationConfig> existingPubs = new HashMap<String, ApplicationConfig>();
        List<ApplicationConfig> matching = ApplicationConfig.allConfigs(db);
        for (ApplicationConfig publication : matching) {
            publication.refreshIfLazy(db);
            existingPubs.put(publication.identifier, publication);
        }
        
        for (int i = 0; i < publicationsArray.length(); i++) {
            JSONObject publicationObject = publicationsArray.getJSONObject(i);
            ApplicationConfig publication = processApplicationConfig(db, publicationObject, existingPubs);
            results.add(publication);
        }
        
        // Remove any publications that were not mentioned in the configuration.
        Set<String> keys = existingPubs.keySet();
        for (String key : keys) {
            ApplicationConfig publication = existingPubs.get(key);
            publication.delete(db);
        }
        
        // Get the subscription mapping block and save it.
        if (configRoot.has("subscriptions")) {
            JSONArray subsArray = configRoot.getJSONArray("subscriptions");
            for (int i = 0; i < subsArray.length(); i++) {
                JSONObject subObject = subsArray.getJSONObject(i);
                // Passing null means subscriptions from this document are not tied to any
                // publication.
                processSubscription(db, subObject,null);
            }
        }
        
        return results;
    }
    
    /**
     * The identifier is computed by setIdentifier after "organization" and "name" are read, so
     * those are the only fields that decide a match. Because a match is removed from the map, a
     * second JSON entry with the same identifier gets a new config. Save failures are only logged,
     * so the publication is still returned and the transaction can still commit.
     */
    protected ApplicationConfig processApplicationConfig(SQLiteDatabase db, JSONObject publicationObject,
            HashMap<String,ApplicationConfig> existingPubs) throws JSONException {
        ApplicationConfig publication = new ApplicationConfig();
        
        // Read some values to construct the identifier.
        if (publicationObject.has("organization")) {
            publication.organization = publicationObject.getString("organization");
        }
        if (publicationObject.has("name")) {
            publication.name = publicationObject.getString("name");
        }
        publication.setIdentifier();
        
        // See if this is an existing publication.
        ApplicationConfig existing = existingPubs.remove(publication.identifier);
        if (existing != null) {
            publication = existing;
        }
        
        // Add the publication-specific details to the row.
        if (publicationObject.has("organizationName")) {
            publication.organizationName = publicationObject.getString("organizationName");
        }
        if (publicationObject.has("displayName")) {
            publication.displayName = publicationObject.getString("displayName");
        }
        if (publicationObject.has("production")) {
            // The "production" value becomes the publication's URL.
            String url = publicationObject.getString("production");
            publication.setUrl(url);
        }
        
        try {
            publication.save(db);
        } catch (Throwable t) {
            Log.w(TAG, "Failed to save publication " + publication.identifier, t);
        }
        
        return publication;
    }

    protected abstract ConfigTokener getApplicationConfigurationJsonTokener()
            throws ConfigurationException;
    
    /**
     * Keeps the full source string alongside the consuming JSONTokener.
     */
    public static class ConfigTokener extends JSONTokener {
        String jsonSource;
        
        public ConfigTokener(String json) {
            super(json);
            jsonSource = json;
        }
        
        public String getJsonSource() {
            return jsonSource;
        }
    }
    
}
