package com.bririlin.appstudio.billing;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbColumn;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.DbHelper;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the data for a product available on the market.
 */
public class ProductDetail extends ActiveRecord {

    /**
     * The debug tag for this class.
     */
    private static final String TAG = ProductDetail.class.getSimpleName();

    /**
     * These two values are compared with the "type" field read from the market JSON. Only they
     * cause the price to be copied onto an issue or a subscription.
     */
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBSCRIPTION = "subs";

    /**
     * The SQL insert statement to create new ProductDetail rows. We keep a static copy of this around so that the prepared statement
     * does not need to be recompiled each time. Note that we do not clean this value up anywhere.
     * If the statement is no longer needed, it can be set back to null.
     */
    public static SQLiteStatement insertStatement;

    /**
     * The SQL update statement for updating pre-existing product details. We keep a static copy of this around so that the prepared statement
     * does not need to be recompiled each time. Note that we do not clean this value up anywhere.
     * If the statement is no longer needed, it can be set back to null.
     */
    public static SQLiteStatement updateStatement;

    /**
     * The product identifier. For in-app purchase items this will match the ID used by the market.
     */
    @DbColumn
    public String identifier;

    /**
     * A title/name for the product.
     */
    @DbColumn
    public String title;

    /**
     * The description for the product.
     */
    @DbColumn
    public String description;

    /**
     * The price of the item, in the currency in which it is sold, as supplied by the market.
     * The price is stored as text instead of a number.
     */
    @DbColumn
    public String price;

    /**
     * The item type. This is either "inapp" for in-app purchase items or "subs" for subscriptions.
     */
    @DbColumn
    public String type;


    /**
     * {@inheritDoc}
     */
    @Override
    public void populateFromCursor(SQLiteDatabase db, Cursor c) throws DatabaseException {
        // Columns are read by name, so any query that returns these columns works, including the
        // "SELECT *" queries below.
        _id = DbHelper.longFromCursor(c, "_id");

        identifier = DbHelper.stringFromCursor(c, "identifier");
        title = DbHelper.stringFromCursor(c, "title");
        description = DbHelper.stringFromCursor(c, "description");
        price = DbHelper.stringFromCursor(c, "price");
        type = DbHelper.stringFromCursor(c, "type");
    }

    /**
     * Get the prepared statement to be used to add new ProductDetail.
     *
     * @return a prepared statement for inserts
     */
    public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
        // The statement is compiled once and then cached for the whole process. Later calls get
        // the cached statement whatever db they pass.
        if (insertStatement == null) {
            insertStatement = db.compileStatement("INSERT INTO ProductDetail" +
                    " (identifier, title, description, price, type)" +
                    " VALUES (?,?,?,?,?)");
        }
        return insertStatement;
    }

    /**
     * Get the prepared statement to be used to update ProductDetail.
     *
     * @return a prepared statement for updates
     */
    public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
        if (updateStatement == null) {
            // Rows are keyed by the identifier and type pair, not by _id. Parameters 1 to 5 take
            // the new values and 6 to 7 take the key, which is the order save() binds them in.
            updateStatement = db.compileStatement("UPDATE ProductDetail SET" +
                    " identifier=?, title=?, description=?, price=?, type=?" +
                    " WHERE identifier=? AND type=?");
        }
        return updateStatement;
    }

    /**
     * Get a List of all the ProductDetail in the database.
     *
     * @param db An active SQLiteDatabase instance
     * @return A list of all of the ProductDetail, in no specific order.
     */
    public static List<ProductDetail> getAllProductDetails(SQLiteDatabase db) {
        List<ProductDetail> list = new ArrayList<ProductDetail>();
        // With in-app purchase disabled, an empty list comes back and the database is never
        // queried.
        if (!Constants.ENABLE_IN_APP_PURCHASE) {
            return list;
        }
        final String statementString = "SELECT * FROM ProductDetail";
        list = buildList(db, statementString);
        return list;
    }

    public static List<ProductDetail> getProductDetailsByType(SQLiteDatabase db, String type) {
        List<ProductDetail> list = new ArrayList<ProductDetail>();
        if (!Constants.ENABLE_IN_APP_PURCHASE) {
            return list;
        }
        final String statementString = "SELECT * FROM ProductDetail WHERE type=?";
        list = buildList(db, statementString, type);
        return list;
    }

    /**
     * Execute a SQL statement to expand it into a list of ProductDetail.
     *
     * @param db               A database where the specified statement can be executed.
     * @param statementString  A SQL SELECT statement against ProductDetail
     * @param bindingArguments Values to add to the statement to act in places of the ?'s in the statement.
     * @return A list of all ProductDetail whose rows match the specified statement, or an empty list if none matched.
     */
    private static List<ProductDetail> buildList(SQLiteDatabase db, String statementString, String... bindingArguments) {
        List<ProductDetail> list = new ArrayList<ProductDetail>();
        Cursor c = null;
        try {
            // Any exception, including one thrown part way through, is logged rather than
            // rethrown. The caller then gets whatever rows were read before it, so a failure looks
            // the same as a short or empty result.
            c = db.rawQuery(statementString, bindingArguments);
            while (c.moveToNext()) {
                ProductDetail pd = new ProductDetail();
                pd.populateFromCursor(db, c);
                list.add(pd);
            }
        } catch (Exception e) {
            Log.w(TAG, "An error occurred finding product details", e); //$NON-NLS-1$
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return list;
    }

    @Override
    public Long save(SQLiteDatabase db) throws DatabaseException {
        final SQLiteStatement statement;
        // An update happens only when this object has an _id and exactly one row matches
        // identifier and type. Otherwise a new row is inserted and _id is replaced with the new
        // row id.
        if (_id != null && isIdentifierKnown(identifier, type, db)) { // UPDATE
            statement = getUpdateStatement(db);
        } else { // INSERT
            statement = getInsertStatement(db);
        }
        // Both statements are shared statics, so values bound by an earlier save must be cleared
        // first.
        statement.clearBindings();
        DbHelper.bindString(statement, 1, identifier);
        DbHelper.bindString(statement, 2, title);
        DbHelper.bindString(statement, 3, description);
        DbHelper.bindString(statement, 4, price);
        DbHelper.bindString(statement, 5, type);

        // This repeats the test above so that the two key parameters are bound only on the update
        // statement.
        if (_id != null && isIdentifierKnown(identifier, type, db)) { // UPDATE
            DbHelper.bindString(statement, 6, identifier);
            DbHelper.bindString(statement, 7, type);
            statement.execute();
        } else { // INSERT
            // Android returns -1 here if the insert fails, and that value is then stored in _id.
            _id = statement.executeInsert();
        }
        return _id;
    }

    /**
     * Determine if the identifier exists in the DB for this type
     *
     * @param identifier The string identifier to search for
     * @param type       The item type to search for
     * @param db         A database where the specified statement can be executed.
     * @return True if the identifier is currently in the database with this type; false otherwise
     */
    protected boolean isIdentifierKnown(String identifier, String type, SQLiteDatabase db) {
        // Check to see if exactly one row exists with this identifier and type.
        Cursor cursor = db.rawQuery("SELECT type, identifier FROM ProductDetail WHERE identifier=? AND type=?", new String[]{ //$NON-NLS-1$
                identifier, type});
        boolean isKnown;
        // Only a count of exactly one counts as known. Zero rows or duplicate rows both make
        // save() insert another row.
        isKnown = cursor.getCount() == 1;
        cursor.close();
        return isKnown;
    }

    /**
     * Given the supplied JSON String, parse it and populate the fields of this ProductDetail.
     *
     * @param detailsJson the product details as a JSON string
     */
    public void populateFromJson(String detailsJson) throws JSONException {
        // getString throws JSONException on a missing key. Fields assigned before that key keep
        // their new values, and no price is copied.
        JSONObject details = new JSONObject(detailsJson);

        identifier = details.getString("productId"); //$NON-NLS-1$
        description = details.getString("description"); //$NON-NLS-1$
        price = details.getString("price"); //$NON-NLS-1$
        type = details.getString("type"); //$NON-NLS-1$
        title = details.getString("title"); //$NON-NLS-1$

        // This runs while parsing, before this ProductDetail is saved. Any other type value leaves
        // issues and subscriptions untouched.
        if (TYPE_INAPP.equals(type)) {
            saveIssuePrice(identifier, price);
        } else if (TYPE_SUBSCRIPTION.equals(type)) {
            saveSubscriptionPrice(identifier, price);
        }
    }

    /**
     * Helper method to retrieve the given issue and save its new price
     *
     * @param identifier Issue identifier
     * @param price      issue display price
     */
    public void saveIssuePrice(String identifier, String price) {
        // Retrieve the corresponding issue
        final Issue selectedIssue = Issue.issueForPurchaseId(identifier);
        // If no issue matches this purchase id, the price is dropped without any log.
        if (selectedIssue == null) {
            return;
        }
        // Set the price
        selectedIssue.setDisplayPrice(price);
        // Save the issue
        try {
            final AppStudioCore core = AppStudioCore.getInstance();
            // A failed save is logged and not rethrown, so parsing still succeeds.
            selectedIssue.save(core.getWritableDatabase(), true);
        } catch (DatabaseException ex) {
            Log.w(TAG, "fail to save issue " + ex); //$NON-NLS-1$
        }
    }


    /**
     * Helper method to retrieve the given subscription and save its new price
     *
     * @param identifier subscription identifier
     * @param price      subscription display price
     */
    public void saveSubscriptionPrice(String identifier, String price) {
        // Retrieve the corresponding subscription
        final Subscription subscription = Subscription.subscriptionForIdentifier(identifier, false);
        // Set the price
        subscription.price = price;
        // Save the subscription
        try {
            // The update notification is sent only after the save succeeds. A DatabaseException
            // skips it.
            subscription.save(AppStudioCore.getInstance().getWritableDatabase());
            subscription.notifyUpdated(AppStudioCore.getAppContext());

        } catch (DatabaseException ex) {
            Log.w(TAG, "fail to save subscription " + ex); //$NON-NLS-1$
        }
    }
}
