/*
 * Runs one HTTP request per incoming intent on the IntentService worker thread. The request,
 * response handler, response interceptor, client factory and reply Messenger all come from the
 * intent extras. A separate thread reports progress about once a second. A broadcast receiver,
 * registered only while the request runs, can abort it from yet another thread. The response
 * handler delivers results, and it also reports failure or cancellation as SERVICE_FAILURE or
 * SERVICE_CANCELLED messages. The fields hold the current request's objects so that the receiver
 * and the progress thread can reach them.
 */
package com.bririlin.appstudio.activities;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.download.AbstractResponseHandler;
import com.bririlin.appstudio.util.download.DefaultClientFactory;
import com.bririlin.appstudio.util.download.HttpClientFactory;

import java.io.IOException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;

/**
 * <p> Executes the HttpUriRequest passed in the intent extras on a background thread and
 * returns progress, results and failures as Messages over a Messenger.
 * Broadcasting {@link #CANCEL_ACTION} aborts the running request.
 * </p>
 */
public class HttpClientService extends IntentService {

    // Progress, info on the current state of everything
    public static final int SERVICE_PROGRESS = -2000;
    
    // Error, unhandled exception ... some thing is broken when this is returned
    public static final int SERVICE_FAILURE = -1000;

    /**
     * Sent with -1 as its value after a cancel broadcast aborts the request.
     */
    public static final int SERVICE_CANCELLED = -3000;
    
    public static final String MESSENGER_EXTRA = "messenger";
    public static final String REQUEST_EXTRA = "request";
    public static final String INTERCEPTOR_EXTRA = "interceptor";
    public static final String HANDLER_EXTRA = "handler";
    public static final String CLIENT_FACTORY_EXTRA = "client_factory";
    
    private static final String TAG = HttpClientService.class.getSimpleName();

    public static final String CANCEL_ACTION = AppStudioCore.getIntentNamespace("CANCEL_ACTION"); 

    protected HttpUriRequest mRequest;    
    protected AbstractResponseHandler mResponseHandler;
    protected HttpClient mClient;
    protected Messenger mMessenger;
    
    protected ProgressMessage mProgress; 
    /**
     * Shared stop flag. It is set false when progress reporting starts and true on stop, on
     * cancel, and when onHandleIntent ends; the progress thread polls it.
     */
    protected boolean mProgressEnded;
    
    protected static final IntentFilter sIntentFilter = new IntentFilter(CANCEL_ACTION);

    /**
     * Sets the stop flag first so progress messages cease. A new thread then cancels the handler,
     * aborts the request and reports SERVICE_CANCELLED. The aborted execute throws IOException,
     * and onHandleIntent stays silent about it because isAborted is true.
     */
    protected final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ( intent.getAction().equals(CANCEL_ACTION) ) {
                mProgressEnded = true;
                
                Thread closeThread = new Thread() {
                    public void run() {
                        mResponseHandler.cancel();
                        mRequest.abort();
                        mResponseHandler.sendMessage(SERVICE_CANCELLED, -1, mMessenger);                        
                    }
                };
                
                closeThread.start();
            }
        }
    };
    
    public HttpClientService() {
        super("HttpClientService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Registered per request and unregistered in finally, so a cancel broadcast reaches only a
        // request that is running.
        registerReceiver(mBroadcastReceiver, sIntentFilter);
        
        final Messenger messenger = (Messenger)intent.getExtras().get(MESSENGER_EXTRA);
        mMessenger = messenger;
        
        final HttpUriRequest request = (HttpUriRequest)intent.getExtras().get(REQUEST_EXTRA);
        mRequest = request;
        
        final HttpResponseInterceptor interceptor = (HttpResponseInterceptor)intent.getExtras().get(INTERCEPTOR_EXTRA);
        mResponseHandler = (AbstractResponseHandler)intent.getExtras().get(HANDLER_EXTRA);
        
        HttpClientFactory clientFactory = (HttpClientFactory) intent.getExtras().get(CLIENT_FACTORY_EXTRA);
        // Missing factory or handler extras fall back to defaults. The request extra must be
        // present, since its params are read right away.
        if (clientFactory == null) { 
            clientFactory = new DefaultClientFactory();
        }
        
        /*
         * If no response handler was provided, use a default one.
         */
        if (mResponseHandler == null) {
            mResponseHandler = new AbstractResponseHandler(){};
        }
        
        final HttpParams params = request.getParams();
               
        String extraErrorMessage = "";
        try {
            mClient = clientFactory.createInstance(params, interceptor);
            
            // The progress thread starts before mProgress exists, and its null check keeps it
            // silent until the next line assigns it. After that, the handler's callback updates
            // the same object in place.
            startProgressMessages(messenger);
            mProgress = new ProgressMessage();
            mResponseHandler.setProgressHandler(new AbstractResponseHandler.Progress() {
                @Override
                public void handleProgress(long current, long total, int percent) {
                    mProgress.current = current; 
                    mProgress.total = total; 
                    mProgress.percent = percent;
                }
            });
                
            /*
             * Here is where the request is actually made. All preceeding lines
             * are merely setup.
             */
            final HttpResponse response = mClient.execute(request);
    
            /*
             * Once we have a response, allow the handler to take it.
             */
            mResponseHandler.handleResponse(response, messenger);
            
            // Ends the progress loop only after the handler has consumed the response. The finally
            // block sets the same flag on every failure path.
            stopProgressMessages();
            
        } catch (IOException e) {
            // An abort from the cancel receiver surfaces here. The check prevents a failure
            // message after SERVICE_CANCELLED has already been sent.
            if (!mRequest.isAborted()) {
                extraErrorMessage += getString(R.string.httpclientservice_error_no_route_to_host);
                
                mResponseHandler.sendMessage(SERVICE_FAILURE, extraErrorMessage, messenger);
            } 
        } catch (CertificateException e) {
            extraErrorMessage += getString(R.string.httpclientservice_error_certificate_error);
            
            mResponseHandler.sendMessage(SERVICE_FAILURE, extraErrorMessage, messenger);
        } catch (Throwable t) {
            extraErrorMessage += getString(R.string.httpclientservice_error_default);
            
            mResponseHandler.sendMessage(SERVICE_FAILURE, extraErrorMessage, messenger);
        } finally {
            mProgressEnded = true;
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Each pass sends the current ProgressMessage, then waits up to 1000 ms on the Runnable's own
     * monitor. Nothing notifies that monitor, so each pass is a one-second pause, and the thread
     * exits about a second after the flag is set.
     */
    protected void startProgressMessages(final Messenger messenger) {
        mProgressEnded = false;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while ( !mProgressEnded ) {
                    if ( mProgress != null ) {
                        mResponseHandler.sendMessage(SERVICE_PROGRESS, mProgress, messenger);
                    }
                    
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (InterruptedException e) { }
                    }
                }
            }});
        
        t.start();
    }
    
    protected void stopProgressMessages() {
        mProgressEnded = true;
    }
    
    /**
     * Progress snapshot sent with SERVICE_PROGRESS. writeToParcel and the Parcel constructor must
     * keep the same order (current, total, percent), or the values arrive in the wrong fields.
     */
    public static class ProgressMessage implements Parcelable {
        public long current;
        public long total;
        public int percent;
        
        public int describeContents() {
          return 0;
        }

        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeLong(current);
            parcel.writeLong(total);
            parcel.writeInt(percent);
        }

        public static final Parcelable.Creator<ProgressMessage> CREATOR = new Parcelable.Creator<ProgressMessage>() {

            public ProgressMessage createFromParcel(Parcel in) {
                 return new ProgressMessage(in);
            }

            public ProgressMessage[] newArray(int size) {
                return new ProgressMessage[size];
            }
         };

         /**
          * Used by onHandleIntent; the fields stay zero until the first progress callback.
          */
         public ProgressMessage() {
         };

         private ProgressMessage(Parcel source) {
             current = source.readLong();
             total = source.readLong();
             percent = source.readInt();
         }
    }

}
