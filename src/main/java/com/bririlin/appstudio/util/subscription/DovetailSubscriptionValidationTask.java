/*
 * Checks subscriber credentials for one issue against a SOAP service and records the issue as
 * bought by a third-party method when the service answers 200. doInBackground passes params[0] as
 * the username and params[1] as the password to checkValidation. That call sends the magazine
 * code, the credentials, the device id and the issue's formatted publish date, then parses the
 * returned status text to an int, or returns 0 when the call fails. Subclasses that override
 * onPostExecute must call super to keep the purchase save.
 */
package com.bririlin.appstudio.util.subscription;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.AsyncTaskCompat;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Installation;
import com.bririlin.appstudio.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DovetailSubscriptionValidationTask extends AsyncTaskCompat<String,Void,Integer>{

    private static final String TAG = DovetailSubscriptionValidationTask.class.getSimpleName();

    private static final String URL = Constants.DOVETAIL_URL;
    private static final String NAME_SPACE = "http://publisher.webservices.example/";
    private static final String METHOD_NAME = "checkUserCredentials";
    private static final String SOAP_ACTION = NAME_SPACE + METHOD_NAME;

    private Context mContext;
    private Issue currentIssue;
    /**
     * Two-digit day, two-digit month and four-digit year with no separators, as sent in arg4.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
    /**
     * Opened in the constructor and used only for the save in onPostExecute.
     */
    private SQLiteDatabase db ;

    public DovetailSubscriptionValidationTask(Context context, Issue issue){
        this.mContext = context;
        this.currentIssue = issue;
        this.db = AppStudioCore.getInstance().getWritableDatabase();
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Expects at least two strings; fewer throw ArrayIndexOutOfBoundsException.
        return checkValidation(params[0], params[1]);
    }

    /**
     * On status 200, sets the purchase date to now and the purchase method to third party, then
     * saves the issue.
     */
    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);

        //a 200 status from the soap service marks the issue as purchased
        if (s == 200) {
            try {
                currentIssue.setPurchaseDate(new Date());
                currentIssue.setPurchaseMethod(PurchaseMethods.THIRD_PARTY);
                // A failed save is only logged; the caller still receives the status code.
                currentIssue.save(db, true);
            } catch (DatabaseException e) {
                Log.e(TAG, "save " + e);
            }
        }
    }

    public int checkValidation(String username, String password) {
        // Stays 0 if an IOException or XmlPullParserException is caught, and callers treat 0 as an
        // unknown error.
        int returnedCode = 0;
        String deviceId = Installation.id(mContext);
        SoapObject request = new SoapObject(NAME_SPACE, METHOD_NAME);

        //constants and arguments for soap service
        request.addProperty("arg0", Constants.MAGAZINE_CODE);
        request.addProperty("arg1", username); //email
        request.addProperty("arg2", password);
        request.addProperty("arg3", deviceId);
        // The issue must have a published date; formatting a null date throws
        // NullPointerException.
        request.addProperty("arg4", dateFormat.format(currentIssue.getPublishedDate()));

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
        try {
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SOAP_ACTION, envelope);//sending
            androidHttpTransport.setXmlVersionTag("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            // The status arrives as a primitive text value, for example "401", which is parsed to
            // the int 401.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();//getting
            Log.w(TAG, "status code = " + response.toString());
            returnedCode = Integer.parseInt(response.toString());
        } catch (IOException e) {
            Log.e(TAG, "checkValidation IOException " + e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "checkValidation XmlPullParserException " + e);
        }
        return returnedCode;
    }
}
