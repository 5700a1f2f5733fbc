/*
 * Sends the pending events to the tracking URL as one JSON POST and reports the outcome to the
 * shared Controller. startSending creates a background task that stores a new Submission on the
 * controller, posts its string with a 10 second connection timeout and parses the reply as a JSON
 * map. Only a reply whose "success" value is true counts as success; the submitted events are then
 * deleted from the EventCache and its counts reloaded. The volatile submitting flag blocks a
 * second upload until the task clears it, and onPostExecute calls uploadSucceeded or uploadFailed
 * on the main thread.
 */
package com.briratra.tracker.internal;

import android.os.AsyncTask;
import android.util.Log;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONValue;

//keep track of our server state
public class Server {

    public static final String SERVER_RESPONSE_SUCCESS = "success";
    public static final String SERVER_RESPONSE_PAUSE = "pause";
    /**
     * Raw body of the last reply, or an error text when the request threw; printed in the debug
     * log when the upload fails.
     */
    String lastResponseString;
    /**
     * The last reply parsed into a map; null when the body is not JSON.
     */
    Map lastResponse;
    //Track we are in the process of uploading
    private volatile boolean submitting;

    public Map getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns true when an upload task was started and false when one is already running. The
     * submitting flag is set before the background task is started.
     */
    public boolean startSending() {
        boolean dataAvailableToSubmit = false;

        // If we are already submitting we should not submit!
        if (!submitting) {
            // Set up our Client to post
            Controller controller = Controller.getSharedInstance();
            Settings settings = controller.getSettings();

            Controller.getSharedInstance().debugLog("uploading to: " + settings.trackURL);

            AsyncTask t = new AsyncTask() {
                @Override
                protected void onPostExecute(Object result) {
                    Controller controller = Controller.getSharedInstance();

                    super.onPostExecute(result);

                    Boolean res = (Boolean) result;
                    if (res) {
                        controller.uploadSucceeded();
                    } else {
                        Controller.getSharedInstance().debugLog("Invalid server response:%s", lastResponseString);
                        controller.uploadFailed();
                    }


                }

                @Override
                protected Object doInBackground(Object... args) {
                    Controller controller = Controller.getSharedInstance();
                    Settings settings = controller.getSettings();

                    submitting = true;
                    // Kept on the controller so the events that went into this request can be
                    // deleted after a successful reply.
                    controller.lastSubmission = new Submission();

                    String submissionString = controller.lastSubmission.getSubmissionString();

                    // With no submission string nothing is posted and the task reports failure.
                    if (submissionString != null) {
                        HttpClient client = new DefaultHttpClient();
                        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

                        try {
                            HttpPost post = new HttpPost(settings.trackURL);

                            StringEntity se = new StringEntity(submissionString, "UTF-8");

                            se.setContentType(new BasicHeader("Content-Type",
                                    "application/json"));

                            post.setEntity(se);

                            HttpResponse response = client.execute(post);

                            if (response != null) {
                                lastResponseString = EntityUtils.toString(response.getEntity());
                                // A reply that parses to something other than a JSON object throws
                                // ClassCastException, which the catch below turns into a failure.
                                lastResponse = (Map) JSONValue.parse(lastResponseString);

                                if (lastResponse != null && lastResponse.containsKey("success")) {
                                    // A non-Boolean success value likewise throws and ends as a
                                    // failure.
                                    boolean success = (Boolean) lastResponse.get("success");

                                    if (success) {
                                        // Only the events in this submission are removed, so items
                                        // logged during the upload stay cached; the counts are
                                        // then rebuilt from the table and memory.
                                        ArrayList<CachedEvent> succesfullySubmittedEvents = controller.lastSubmission.getAllCachedEventsCombined();
                                        //delete all events that uploaded okay
                                        controller.getEventCache().deleteCachedEvents(succesfullySubmittedEvents);
                                        //update our cached event count
                                        controller.getEventCache().loadEventCountsFromDB();
                                        // Cleared before returning so the next startSending call
                                        // can begin an upload.
                                        submitting = false;
                                        return new Boolean(true);
                                    }
                                }
                            }
                        } catch (UnknownHostException e) {
                            lastResponseString = "Unknown host: " + e.getLocalizedMessage() + "\nPlease check internet connection";
                            Log.e("BriraTra", lastResponseString);
                        } catch (Exception e) {
                            // Any other error, including a timeout or a bad reply, leaves its
                            // message for the failure log line in onPostExecute.
                            lastResponseString = e.getLocalizedMessage();
                            Log.e("BriraTra", e.toString());
                        }
                    }
                    submitting = false;
                    return new Boolean(false);
                }
            };

            dataAvailableToSubmit = true;
            // Set on the calling thread before execute, so a second call made before the task runs
            // already sees an upload in progress.
            submitting = true;
            t.execute();

        } else {
            Controller controller = Controller.getSharedInstance();
            controller.debugLog("Cant submit already submitting!");
        }

        return dataAvailableToSubmit;
    }
}
