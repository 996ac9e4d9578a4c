/*
 * Keeps one process-wide client that talks to a remote Highway server over HTTP POST. initialize
 * builds the configuration from the game and environment keys, registers network and screen
 * receivers and queues an initialization event; start then notifies the configured components,
 * subscribes to the event bus and connects. A successful connect stores the server-issued uid and
 * lets components answer which meta data the server asks for. It then drains events cached in
 * KeyValueStorage while offline, one at a time. Events go straight to the fastlane URL only when
 * nothing is cached, the client is connected and every component approves; otherwise they are
 * cached first. Boolean flags guard connecting and cache draining, a timer retries failed
 * connects, and a scheduled pool posts touch requests every five seconds once the initialization
 * event has been delivered.
 */
package com.dralatec.highway;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.highway.net.ScreenReceiver;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DralatecHighway
 *
 * The DralatecHighway is a singleton whose job is to manage the communication between the DRALATEC
 * Highway server and a client (user).
 * To get the instance of this class use getInstance() method.
 */
public class DralatecHighway {

	private static final String TAG = "DRALATEC DralatecHighway";
	/** The Highway service version */
	public static final int ServiceVersion = 2;
    /**
     * Name of the event queued by initialize; when the server accepts an event with this name,
     * AsyncEventSender starts the duration nagger.
     */
    private static final String EVENT_HIGHWAY_INITIALIZED = "hw_init";
    /**
     * Delay before a retry queued by scheduleReconnect, multiplied by 1000 for Timer, so 2 gives
     * 2000 ms.
     */
    private static final int RECONNECT_TIME_SECS = 2;

	/**
	 * Null until initialize runs; start and generateDefaultHighwayJSON refuse to proceed while it
	 * is null.
	 */
	private HighwayConfig mConfig;
    /**
     * Pending one-shot retry of connect; replaced by scheduleReconnect and cancelled after a
     * successful connect.
     */
    private Timer mReconnectTimer = null;
	private String mPlatform = null;
    private String mDeviceId = null;
    /**
     * Handle of the periodic touch task, kept so stopDurationNagger can cancel it.
     */
    private ScheduledFuture<?> durationNaggerTimer;
    private ScheduledExecutorService mNaggerExecutor;

    /**
     * Static, so the locale or geocoded country is resolved once per process and shared;
     * getCountry leaves it null when lookup fails so the next call tries again.
     */
    private static String sCountryCode = null;

    /**
     * Latches true the first time componentsApproveEvents finds no component preventing events.
     */
    private boolean mAllComponentsApproveEvents = false;

    /**
     * Set true only by a 2xx connect reply and false by a failed connect; sendEvent, sendMetaData
     * and processCache all check it before sending.
     */
    private boolean mHwServerConnected = false;

    /**
     * Server-issued identifier from the connect reply; generateDefaultHighwayJSON sends an empty
     * string until it is set.
     */
    private String mDralatecUID = null;

    /**
     * Tested and set under mNaggerLock so concurrent starts create only one pool.
     */
    private boolean mHasNaggerStarted = false;
    /**
     * Set on a 401 reply and cleared by the next successful connect; while set, putToCache drops
     * events.
     */
    private boolean mIsCacheDisabled = false;

    /**
     * Stays true for the whole time a cached event is in flight, not only inside the synchronized
     * processCache, so cached events are sent one after another; AsyncEventSender clears it when
     * that send ends.
     */
    private boolean mSomeoneIsProcessingCache = false;
    /**
     * Set by connect and cleared by its background task when the attempt ends, so a second connect
     * call meanwhile is ignored rather than queued.
     */
    private boolean mSomeoneIsTryingToConnect = false;
    /**
     * Defaults to true; the touch task skips its post while it is false.
     */
    private boolean mScreenOn = true;

    private ReentrantLock mNaggerLock = new ReentrantLock();


    /** Singleton access. Static initialization of this instance is done only upon
     * the first request to access the instance. */
	public static DralatecHighway getInstance() {
        // Double-checked: the unlocked test skips locking once the instance exists, and the second
        // test inside the lock stops two first callers from both constructing it.
        if (sInstance == null){
            synchronized (DralatecHighway.class){
                if (sInstance == null){
                    sInstance = new DralatecHighway();
                }
            }
        }
		return sInstance;
	}

	private static DralatecHighway sInstance = null;

	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private DralatecHighway() { }

    /**
     * @return config - the configuration of this DralatecHighway.
     */
    public HighwayConfig getConfig(){
        return mConfig;
    }

	/**
	 * Configures the Highway Service by feeding it the gameKey and envKey.
     * This action is needed before starting the communication with the server.
	 *
	 * @param gameKey
	 *				is the game's key. 
	 *				Each game will have different key.
	 * @param envKey
	 *				is a key stating the current environment that the application is running 
	 *				as for example if this is the production or staging environment.
	 */
	public void initialize(String gameKey, String envKey) {
		DralatecUtils.LogDebug(TAG, "DralatecHighway initializing...");
		// Must run before start; calling it again replaces the configuration and registers another
		// pair of receivers.
		mConfig = HighwayConfigFactory.create(gameKey, envKey);

        setUpBroadcastReceiver();

        // Fire event of Highway initialized. While Highway is not connected this event is saved
        // in the cache and sent to the server once Highway connects
        sendEvent(EVENT_HIGHWAY_INITIALIZED, new JSONObject());
	}

	/**
	 * Starts communicating with the Highway server. After successful start the client will
     * be connected to a Highway through the appropriate configuration
	 */
	public void start() {
        // Without initialize there are no URLs or keys, so nothing is started or registered.
        if (mConfig == null) {
            DralatecUtils.LogError(TAG, "The service has not been configured. Did you call initialize... ?");
            return;
        }

        DralatecUtils.LogDebug(TAG, "DralatecHighway starting for url: " + mConfig.getUrl());

        // Components are notified before the bus registration and the first connect attempt.
        for (HighwayComponent highwayComponent : mConfig.getHighwayComponents()) {
            highwayComponent.onStart();
        }

        // Registration lets onHighwayStatusNetworkConnectedEvent receive network-connected events
        // posted on the bus.
        BusProvider.getInstance().register(this);
		connect();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private synchronized void connect() {
        // Only the check-and-set of the flag is synchronized; the attempt itself runs on a
        // background thread and clears the flag there, so calls arriving meanwhile are dropped.
        if (mSomeoneIsTryingToConnect) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to connect (Someone else is doing it already)");
        }
        else {
            mSomeoneIsTryingToConnect = true;

            AsyncTask<Object, Object, Object> connectAsyncTask = new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {
                    connectToServer();
                    return null;
                }

                private void connectToServer() {

                    DralatecUtils.LogDebug(TAG, "Trying to connect");

                    JSONObject postData;
                    try {
                        // true nests device info, the advertising id and component extras under
                        // deviceInfo; only connect requests use this form.
                        postData = generateDefaultHighwayJSON(true);

                        // Each early return must clear the flag, or every later connect call would
                        // be ignored.
                        if (postData == null) {
                            DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData.");
                            mSomeoneIsTryingToConnect = false;
                            return;
                        }
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData. " +
                                "error: " + e.getLocalizedMessage());
                        mSomeoneIsTryingToConnect = false;
                        return;
                    }

                    HttpResponse resp = null;

                    DralatecUtils.LogDebug(TAG, "Connecting to: " + mConfig.getFullUrlConnect());

                    try {
                        resp = NetUtils.post(postData, mConfig.getFullUrlConnect());
                        if (resp != null) {
                            // Any status from 200 to 299 counts as success.
                            if (resp.getStatusLine().getStatusCode() >= 200 &&
                                    resp.getStatusLine().getStatusCode() <= 299) {

                                DralatecUtils.LogDebug(TAG, "Got a success response to connect");

                                String responseString = EntityUtils.toString(resp.getEntity());
                                JSONObject responseJson = new JSONObject(responseString);
                                // getString and getJSONArray throw if the reply lacks uid or
                                // needed, which ends in the catch below with the client still
                                // marked disconnected.
                                mDralatecUID = responseJson.getString("uid");
                                DralatecUtils.LogDebug(TAG, "uid is now: " + mDralatecUID);
                                // Components learn what the server still needs before the
                                // connected flag is set.
                                processServerNeededData(responseJson.getJSONArray("needed"));
                                mHwServerConnected = true;
                                // A successful connect re-enables caching that a 401 had turned
                                // off.
                                mIsCacheDisabled = false;

                                // When some component starts sending meta data, draining the cache
                                // is left to sendMetaData's success path; otherwise draining
                                // starts here.
                                if (!trySendServerNeededMetaData()) {
                                    processCache();
                                }
                                // Stops any retry queued by an earlier failure.
                                tryClearReconnectTimer();
                            } else {
                                DralatecUtils.LogDebug(TAG, "Something went wrong with connection got response: "
                                        + resp.getStatusLine().getStatusCode() + " "
                                        + resp.getStatusLine().getReasonPhrase());
                                mHwServerConnected = false;
                                // Queues a retry and, for a 401 reply, turns off caching.
                                handleServerError(resp);
                            }
                        }

                    } catch (Exception ex) {
                        // Network or parse failures mark the client disconnected but queue no
                        // retry; a later network-connected event or start call makes the next
                        // attempt.
                        mHwServerConnected = false;
                        DralatecUtils.LogError(TAG, ex.toString());
                    } finally {
                        // Runs on every exit from this try, including a null response, so the next
                        // connect call can proceed.
                        mSomeoneIsTryingToConnect = false;
                    }
                }
            };

            // From HONEYCOMB on, plain execute runs tasks one after another on a single serial
            // executor, so the thread pool is named to let this attempt run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                connectAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
            else {
                connectAsyncTask.execute("");
            }
        }
	}

    private void handleServerError(HttpResponse response) {
        // Only a disconnected client gets a retry; failed event or meta sends while connected do
        // not reconnect.
        if (!mHwServerConnected) {
            scheduleReconnect();
        }

        // An unauthorized reply stops events from being stored until a successful connect clears
        // the flag.
        if (response != null && response.getStatusLine().getStatusCode() == 401) {
            mIsCacheDisabled = true;
            DralatecUtils.LogDebug(TAG, "Caching on Highway client was disabled, since unauthorized");
        }
    }

    /**
     * Set and run the reconnect timer. Reconnect is attempted if Network available only
     */
    private void scheduleReconnect() {
        // Without network no timer is set; reconnecting then waits for a later network-connected
        // event.
        if (NetworkStateReceiver.isNetworkAvailable()) {
            // Cancelling first keeps at most one pending retry.
            tryClearReconnectTimer();
            mReconnectTimer = new Timer();
            mReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread; connect's own flag still drops this call if
                    // another attempt is in progress.
                    connect();
                }
            }, RECONNECT_TIME_SECS * 1000);
        }
    }

    private void tryClearReconnectTimer() {
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer = null;
        }
    }

    /**
     * Iterates over neededData array given and hands the needed collection to
     * the components so they can check whether their meta data is needed.
     *
     * @param neededData from initial connect response
     */
    private void processServerNeededData(JSONArray neededData) {
        // A null array leaves components unasked.
        if (neededData != null) {
            List<String> needed = new ArrayList<String>();
            for (int i = 0; i < neededData.length(); i++) {
                try {
                    String neededItem = neededData.getString(i);
                    needed.add(neededItem);
                } catch (JSONException e) {
                    // An entry that cannot be read is logged and skipped, and the rest are still
                    // collected.
                    DralatecUtils.LogError(TAG, "Couldn't get needed element from neededData. index: " + i);
                }
            }

            for (HighwayComponent component : mConfig.getHighwayComponents()) {
                // Each component gets the same full list and decides for itself which entries
                // apply to it.
                component.checkNeeded(needed);
            }
        }
    }

    /**
     * Loop over all components and let them send groups of their needed meta data
     *
     * @return True if any meta data item has been requested by this loop
     */
    private boolean trySendServerNeededMetaData() {
        boolean metaDataSent = false;
        // Every component is asked even after one returns true, so all needed meta data is
        // requested in the same pass.
        for (HighwayComponent highwayComponent : mConfig.getHighwayComponents()) {
            if (highwayComponent.trySendNeededMeta()) {
                metaDataSent = true;
            }
        }
        return metaDataSent;
    }

	/**
	 * Sends the given event to the server or to the cache.
	 * <p>
	 * If there are request in the cache, the new event won't be sent until the cache will be sent.
	 * <p>
	 * @param eventName is the name of the event
	 * @param eventExtra the event-specific extra data
	 */
	public void sendEvent(final String eventName, final JSONObject eventExtra) {

        DralatecUtils.LogDebug(TAG, "Trying to send event: " + eventName + " with extra info: " + eventExtra);

        // Building the event and querying storage happen on a new thread, so the caller is not
        // blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject eventJSON = buildEventJSON(eventName, eventExtra);

                if (eventJSON == null) {
                    DralatecUtils.LogError(TAG, "(sendEvent) Couldn't build event dictionary. Stopping send!");
                } else if (KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")) == 0 &&
                        mHwServerConnected &&
                        componentsApproveEvents()) {

                    // A direct send happens only when the cache holds no events, so a new event
                    // does not overtake older cached ones; fromCache false means a failure stores
                    // it in the cache.
                    asyncTaskExecute(new AsyncEventSender(), eventJSON, false);
                } else {
                    // true also starts draining the cache, which sends this event when
                    // processCache reaches it.
                    putToCache(eventJSON, true);
                }
            }
        }).start();
	}

    private void setUpBroadcastReceiver() {
        DralatecUtils.LogDebug(TAG, "Setting up broadcast receiver.");

        IntentFilter filterConnectivity = new IntentFilter();
        filterConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so the receivers are not tied to any activity's
        // lifetime.
        DralatecApp.getAppContext().registerReceiver(new NetworkStateReceiver(), filterConnectivity);

        // Screen on and off broadcasts go to a second receiver through their own filter.
        IntentFilter filterState = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filterState.addAction(Intent.ACTION_SCREEN_OFF);
        DralatecApp.getAppContext().registerReceiver(new ScreenReceiver(), filterState);
    }

    /**
     * Handles the result that comes back from the server after posting additional meta data.
     */
    public interface ISendMetaResponseHandler {
        public void success();
        public void error();
    }

    /**
     * Sends meta data to server, only while Highway is connected.
     *
     * @param metaDataJSON Meta data added to the default Highway JSON before sending
     * @param sendMetaResponseHandler Handles the response after network request
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void sendMetaData(JSONObject metaDataJSON, final ISendMetaResponseHandler sendMetaResponseHandler) {
        // While disconnected the handler gets neither callback.
        if (!mHwServerConnected) {
            DralatecUtils.LogDebug(TAG, "Not sending metadata b/c HW is not connected!");
        } else {
            AsyncTask<Object, Object, Object> metaDataAsyncTask = new AsyncTask<Object, Object, Object>() {

                @Override
                protected Object doInBackground(Object... params) {
                    sendMetaDataToServer((JSONObject)params[0], (ISendMetaResponseHandler)params[1]);
                    return null;
                }

                private void sendMetaDataToServer(JSONObject metaDataJSON, ISendMetaResponseHandler sendMetaResponseHandler) {

                    DralatecUtils.LogDebug(TAG, "Trying to send meta-data");

                    JSONObject postData;
                    try {
                        // false puts the device fields at the top level instead of under
                        // deviceInfo.
                        postData = generateDefaultHighwayJSON(false);

                        if (postData == null) {
                            DralatecUtils.LogError(TAG, "Couldn't send meta data because couldn't generate postData.");
                            // The handler is not called on this path or on the JSON error below.
                            return;
                        }
                        // Meta keys are copied over the default fields, so a meta key with the
                        // same name as a default field replaces it.
                        Iterator<String> jsonIter = metaDataJSON.keys();
                        while (jsonIter.hasNext()) {
                            String key = jsonIter.next();
                            postData.put(key, metaDataJSON.get(key));
                        }
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't generate HW JSON for sending meta-data. " +
                                "error: " + e.getLocalizedMessage());
                        return;
                    }

                    HttpResponse resp;

                    try {
                        resp = NetUtils.post(postData, mConfig.getFullUrlMeta());

                        if (resp != null) {
                            if (resp.getStatusLine().getStatusCode() >= 200 &&
                                    resp.getStatusLine().getStatusCode() <= 299) {

                                DralatecUtils.LogDebug(TAG, "Got a success response to sending meta data");
                                // Handler success runs before the cache drain, which connect put
                                // off while meta data was pending.
                                sendMetaResponseHandler.success();
                                processCache();
                            } else {
                                DralatecUtils.LogDebug(TAG, "Something went wrong with sending meta data got response: "
                                        + resp.getStatusLine().getStatusCode() + " "
                                        + resp.getStatusLine().getReasonPhrase());
                                // handleServerError only retries when disconnected, so a failed
                                // meta post while connected does not reconnect; a 401 still turns
                                // off caching.
                                handleServerError(resp);
                                sendMetaResponseHandler.error();
                            }
                        }
                    } catch (Exception ex) {
                        DralatecUtils.LogError(TAG, ex.toString());
                        sendMetaResponseHandler.error();
                    }
                }
            };

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The JSON and handler travel as task params and are read back by index in
                // doInBackground.
                metaDataAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metaDataJSON, sendMetaResponseHandler);
            }
            else {
                metaDataAsyncTask.execute(metaDataJSON, sendMetaResponseHandler);
            }
        }
    }

    /**
     * If event of "network connected" raised, try connect to highway if not, or send metadata otherwise
     *
     * @param highwayNetworkConnectedEvent Boxed call of the event
     */
    @Subscribe
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public void onHighwayStatusNetworkConnectedEvent(HighwayNetworkConnectedEvent highwayNetworkConnectedEvent) {
        // The check runs off the posting thread; when already connected, pending meta data takes
        // priority and the cache is drained only if none was sent.
        AsyncTask<Object, Object, Object> sendCacheAsyncTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                if (!mHwServerConnected) {
                    connect();
                } else if (!trySendServerNeededMetaData()) {
                    processCache();
                }
                return null;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sendCacheAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        }
        else {
            sendCacheAsyncTask.execute("");
        }
    }

    /**
     * Creates the event JSON object that will be sent to the server.
     *
     * @param eventName The name of the event
     * @param eventExtra The extra info for the event. Can be null.
     *
     * @return A full event JSON object or null if failed
     */
    private JSONObject buildEventJSON(String eventName, JSONObject eventExtra) {
        JSONObject eventObject = null;

        // A null extra becomes an empty object, so the server always receives an extra field.
        if (eventExtra == null) {
            eventExtra = new JSONObject();
            DralatecUtils.LogDebug(TAG, "No extra info for event: " + eventName);
        }

        try {
            // Device fields sit at the top level of postData next to name and extra.
            JSONObject eventPostData = generateDefaultHighwayJSON(false);

            if (eventPostData == null) {
                DralatecUtils.LogError(TAG, "Couldn't build event postData.");
                return eventObject;
            }

            eventPostData.put("name", eventName);
            eventPostData.put("extra", eventExtra);

            // Result shape is {uuid, postData}; only postData is posted, while uuid names the
            // cache key.
            eventObject = new JSONObject();

            // A fresh random UUID per event keeps cache keys unique even for identical events.
            String uuid = UUID.randomUUID().toString();
            eventObject.put("uuid", uuid);
            eventObject.put("postData", eventPostData);

        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't build event postData. error: " + e.getLocalizedMessage());
            eventObject = null;
        }

        return eventObject;
    }

    /**
     * While caching is disabled the event is dropped and the cache is not drained either.
     */
    private void putToCache(JSONObject eventJSON, boolean sendCache) {
        if (!mIsCacheDisabled) { // only due to unauthorized (401)

            // events beyond 10K in cache are not saved
            if (KeyValueStorage.getCountForNonEncryptedQuery(HighwayConfig.keyEvent("*")) <= 10000) {
                // The count is taken before this insert, so with exactly 10000 stored one more is
                // still saved and the store can reach 10001 events.
                String  eventJsonStr = eventJSON.toString();
                DralatecUtils.LogDebug(TAG, "Caching event: " + eventJsonStr);
                String storageKey = getStorageKeyForEvent(eventJSON);
                if (TextUtils.isEmpty(storageKey)) {
                    DralatecUtils.LogError(TAG, "This is bad! Can't get storage key for event");
                    return;
                }
                // Stored as a JSON string under the uuid-based key that removeFromCache later
                // deletes.
                KeyValueStorage.setNonEncryptedKeyValue(storageKey, eventJsonStr);
            }

            // Runs even when the limit blocked the insert, so a full cache still gets drained.
            if (sendCache) {
                processCache();
            }
        }
    }

    /**
     * Creates and returns a key for the given event. The key holds the event UUID.
     *
     * @param eventData The whole event that will be put into cache
     * @return key for cache
     */
    private String getStorageKeyForEvent(JSONObject eventData) {
        String storageKey = null;
        try {
            // A missing uuid yields null, which putToCache treats as an error.
            String uuid = eventData.getString("uuid");
            storageKey = HighwayConfig.keyEvent(uuid);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't get storage key for event!");
        }
        return storageKey;
    }

    /**
     * Base body for every request: returns null when the configuration is missing or either key is
     * empty, and lets JSONException propagate to the caller.
     */
    public JSONObject generateDefaultHighwayJSON(boolean addExtraInfo) throws JSONException {
        JSONObject obj = null;

        if (mConfig == null) {
            DralatecUtils.LogError(TAG, "The service has not been configured");
        }
        else {
            obj = new JSONObject();

            //adding the gameKey and envKey
            String gameKey = mConfig.getGameKey();
            String envKey = mConfig.getEnvKey();
            // Callers check for null and abandon the request.
            if (TextUtils.isEmpty(gameKey) || TextUtils.isEmpty(envKey)) {
                Log.e(TAG, "Can't generate highway JSON without game and env keys provided.");
                return null;
            }

            obj.put("gameKey", gameKey);
            obj.put("envKey", envKey);

            //adding time information
            TimeZone timeZone = Calendar.getInstance().getTimeZone();
            // Raw offset in hours, ignoring daylight saving: 19800000 ms / 3600000 = 5.5 for a
            // UTC+5:30 zone, and -18000000 ms gives -5.0.
            obj.put("clientTimeZone", (double) timeZone.getRawOffset() / (60 * 60 * 1000));
            // Epoch milliseconds at build time; cached events keep this original value, since
            // changeOldDataOnEvent does not update it.
            obj.put("clientTime", Calendar.getInstance().getTimeInMillis());

            //adding version information
            obj.put("hwVersion", ServiceVersion);

            // Empty until the first successful connect sets mDralatecUID.
            obj.put("uid", (mDralatecUID == null) ? "" : mDralatecUID);

            if (addExtraInfo) {
                JSONObject deviceInfoJson = new JSONObject();
                addDeviceInfoToObject(deviceInfoJson);

                // Fetched again on each connect, apart from the stored deviceId that may hold the
                // same value.
                String idfa = getIdfa();
                if (idfa != null) {
                    deviceInfoJson.put("idfa", idfa);
                }

                for (HighwayComponent component : mConfig.getHighwayComponents()) {
                    // Components add their own fields into deviceInfo and may overwrite those set
                    // above.
                    component.addExtraInfoToHWJSON(deviceInfoJson);
                }

                obj.put("deviceInfo", deviceInfoJson);

            } else {
                // Flat form used by events, meta data and touch posts.
                addDeviceInfoToObject(obj);
            }
        }
        return obj;
    }

    /* Gets the approval (or not) of components to send events. */
    private boolean componentsApproveEvents() {
        // The stored result starts false, so components are polled until they all approve once.
        // After that a true result is returned as is, without asking components again.
        if (!mAllComponentsApproveEvents) {
            mAllComponentsApproveEvents = true;
            for (HighwayComponent component : mConfig.getHighwayComponents()) {
                if (component.shouldPreventEvents()) {
                    mAllComponentsApproveEvents = false;
                    break;
                }
            }
        }

        return mAllComponentsApproveEvents;
    }

    private void removeFromCache(JSONObject eventData) {
        // Deletes by the same uuid-based key that putToCache wrote, so the event must still carry
        // its uuid.
        String storageKey = getStorageKeyForEvent(eventData);
        KeyValueStorage.deleteNonEncryptedKeyValue(storageKey);
    }

    private JSONObject getNextFromCache() {
        JSONObject eventObjFromStorage = null;
        // A wildcard query returns a single stored event string, or an empty result when none is
        // left.
        String oneEventStringFromStorage = KeyValueStorage.getOneForNonEncryptedQuery(HighwayConfig.keyEvent("*"));

        if (!TextUtils.isEmpty(oneEventStringFromStorage)) {
            try {
                eventObjFromStorage = new JSONObject(oneEventStringFromStorage);
            } catch (JSONException e) {
                // An unparsable entry yields null, which processCache treats the same as an empty
                // cache.
                DralatecUtils.LogError(TAG, "Couldn't create cached event. string value: " + oneEventStringFromStorage);
                return eventObjFromStorage;
            }
        }
        return eventObjFromStorage;
    }

    private void addDeviceInfoToObject(JSONObject obj) throws JSONException {
        // deviceFamily is fixed; getCountry may return an empty string when no country is found.
        obj.put("deviceId", getDeviceId());
        obj.put("platform", getPlatform());
        obj.put("deviceFamily", "android");
        obj.put("countryCode", getCountry());
    }

    private String getIdfa() {
        // Error subclasses are caught as well as exceptions, so a missing or failing
        // advertising-id library gives null instead of crashing.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DralatecApp.getAppContext());
            return adInfo.getId();
        } catch (Error e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        } catch (Exception e) {
            DralatecUtils.LogWarning(TAG, "Couldn't fetch Advertising Id. Falling back to ANDROID_ID.");
            Log.w(TAG, e);
        }
        return null;
    }

    private String getDeviceId() {
        if (mDeviceId == null){
            // Resolved once and kept. The advertising ID is preferred, with DralatecUtils.deviceId()
            // as the fallback.
            mDeviceId = getIdfa();

            if (mDeviceId == null) {
                mDeviceId = DralatecUtils.deviceId();
            }
        }
        return mDeviceId;
    }

	/**
	 * One step of a chain: it sends a single cached event and keeps the busy flag set;
	 * AsyncEventSender clears the flag after that send and, on success, calls processCache again
	 * for the next event.
	 */
	private synchronized void processCache() {
        if (mSomeoneIsProcessingCache) {
            DralatecUtils.LogDebug(TAG, "Couldn't get lock to process cache. Someone else is doing it already.");
        }
        else {
            mSomeoneIsProcessingCache = true;
            // Disconnected or not yet approved means events stay cached and the flag is released
            // for a later try.
            if ( !mHwServerConnected || !componentsApproveEvents() ) {
                mSomeoneIsProcessingCache = false;
                return;
            }
            else {
                JSONObject eventObj = getNextFromCache();
                if (eventObj != null) {
                    DralatecUtils.LogDebug(TAG, "Processing cached event: " + eventObj);

                    // Cached events carry the uid and keys from when they were built, so current
                    // values are written in first.
                    changeOldDataOnEvent(eventObj);
                    asyncTaskExecute(new AsyncEventSender(), eventObj, true);
                }
                else {
                    // Nothing left to send, so the chain ends here.
                    mSomeoneIsProcessingCache = false;
                }
            }
        }
    }

    /**
     * An event cached before connect has an empty uid; the current uid and keys are written into
     * its postData before it is resent.
     */
    private void changeOldDataOnEvent(JSONObject eventObj) {
        if (eventObj != null) {
            try {
                JSONObject eventPostData = eventObj.getJSONObject("postData");
                if (eventPostData != null) {
                    eventPostData.put("uid", mDralatecUID);
                    eventPostData.put("gameKey", mConfig.getGameKey());
                    eventPostData.put("envKey", mConfig.getEnvKey());
                }
            } catch (JSONException ex) {
                DralatecUtils.LogError(TAG, "Can't change values on given event. error: " +
                        ex.getLocalizedMessage());
            }
        }
    }
	
	/**
	 * Order: a country set in the configuration, then the process-wide stored value, then the
	 * device locale, then reverse geocoding of the newest known location. Failure returns an empty
	 * string without storing it, so each later call tries again. mConfig is read without a null
	 * test, so initialize must have run.
	 */
	public String getCountry() {
        if (mConfig.getCountryCode() != null) {
            return mConfig.getCountryCode();
        }
		if (sCountryCode == null) {
            sCountryCode = DralatecApp.getAppContext().getResources().getConfiguration().locale.getCountry();
            if (TextUtils.isEmpty(sCountryCode)) {
                // Only used when the locale has no country part.
                sCountryCode = getCountryFromLocation(getLastKnownLocation());
            }
            if (TextUtils.isEmpty(sCountryCode)) {
                // Failed to get country code from geo-location.
                sCountryCode = null;
                DralatecUtils.LogWarning(TAG, "Cannot get country code.");
                return "";
            }
        }

        return sCountryCode;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public String getPlatform() {
        // Computed once: with manufacturer Maker and model X1.2 the model gets the prefix, giving
        // Maker X1.2, then maker x1.2, then maker_x1_2. A model that already starts with the
        // manufacturer, compared case-sensitively, is not prefixed.
        if (mPlatform == null) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (!model.startsWith(manufacturer)) {
                model = manufacturer + " " + model;
            }
            model = model.toLowerCase();

            // replace separator characters so the platform is a single token
            String[] replacements = {" ", ";", ".", "/", "$"};
            for (String replacement : replacements) {
                model = model.replace(replacement, "_");
            }
            mPlatform = model;
        }
        return mPlatform;
    }

    protected static String getCountryFromLocation(Location location) {
        if (location == null) {
            return null;
        }

        // Asks for at most one address and takes its country code; an IOException from the lookup
        // gives null.
        Geocoder geo = new Geocoder(DralatecApp.getAppContext());

        List<Address> addresses = null;
        String countryCode = null;
        try {
            addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                countryCode = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
            DralatecUtils.LogError(TAG, "Exception occurs when getting country from location: " + e.getMessage());
        }

        return countryCode;
    }

    /**
     * Scans every provider, enabled or not, and keeps the fix with the latest timestamp; any
     * exception, such as a SecurityException without location permission, yields null.
     */
    private static Location getLastKnownLocation() {
        try {
            Location location = null;

            LocationManager locationManager = (LocationManager) DralatecApp.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                Location l = locationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }

                if (location == null || location.getTime() < l.getTime()) {
                    // found the most recent location so far
                    location = l;
                }
            }
            return location;
        }
        catch (Exception e) {
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void asyncTaskExecute(AsyncTask<Object, Object, Object> asyncTask, JSONObject eventObj, boolean fromCache) {
        // fromCache is boxed into the params array and unboxed by AsyncEventSender; the thread
        // pool is named for the same reason as in connect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventObj, fromCache);
        }
        else {
            asyncTask.execute(eventObj, fromCache);
        }
    }

	/**
	 * Posts one event's postData to the fastlane URL, then either removes it from the cache and
	 * continues draining, or keeps it stored for later.
	 */
	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	private class AsyncEventSender extends AsyncTask<Object, Object, Object> {

		@Override
		protected String doInBackground(Object... params) {
            try {
                // Parses a fresh object from the string form, so later changes do not touch the
                // caller's instance.
                sendEvent(new JSONObject(params[0].toString()), (Boolean)params[1]);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, e.toString());
                e.printStackTrace();
            }
			return "";
		}

		private void sendEvent(JSONObject eventJSON, boolean fromCache) {
			HttpResponse resp = null;
			try {
				resp = NetUtils.post(eventJSON.getJSONObject("postData"), mConfig.getFullUrlFastlane());
				if (resp != null) {
					if (resp.getStatusLine().getStatusCode() >= 200 &&
                            resp.getStatusLine().getStatusCode() <= 299) {

                        DralatecUtils.LogDebug(TAG, "Got a success response for sendEvent!");

                        boolean stopProcessCache = false;
                        if (eventJSON.getJSONObject("postData").getString("name").equals(EVENT_HIGHWAY_INITIALIZED)) {
                            // startDurationNagger's own flag makes a repeated delivery of this
                            // event start nothing new.
                            startDurationNagger();
                        } else if (eventJSON.getJSONObject("postData").getString("name").equals("pr_login_finished") ||
                                eventJSON.getJSONObject("postData").getString("name").equals("pr_logout_finished")) {

                            // These names trigger a fresh connect whose reply replaces the uid;
                            // draining stops here and resumes from connect's success path.
                            connect();
                            stopProcessCache = true;
                        }
                        if (fromCache) {
                            // Removal happens only after a 2xx reply, so a failed cached event
                            // stays stored for the next drain.
                            removeFromCache(eventJSON);
                            // Cleared before the recursive call, or processCache would find itself
                            // busy and stop.
                            mSomeoneIsProcessingCache = false;

                            if (!stopProcessCache) {
                                processCache();
                            }
                        }
                    }
					else {
                        DralatecUtils.LogDebug(TAG, "Something went wrong with sendEvent. Got response: " +
                                resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase());
                        handleServerError(resp);
                        if (fromCache) {
                            // The cached event stays stored; releasing the flag lets a later
                            // trigger retry it.
                            mSomeoneIsProcessingCache = false;
                        } else {
                            // false stores the event without starting a drain right away.
                            putToCache(eventJSON, false);
                        }
					}
				}
			} catch (Exception ex) {
                if (fromCache) {
                    mSomeoneIsProcessingCache = false;
                } else {
                    putToCache(eventJSON, false);
                }
                DralatecUtils.LogError(TAG, ex.toString());
                ex.printStackTrace();
            }
		}
	}

    /**
     * Schedule (every 5 seconds) the highway touch API
     */
    public void startDurationNagger() {
        // Only the first caller after a stop gets past this test; later callers unlock and return.
        mNaggerLock.lock();
        if (!mHasNaggerStarted) {
            mHasNaggerStarted = true;
            mNaggerLock.unlock();
            // A new pool per start, since stopDurationNagger shuts the previous one down.
            mNaggerExecutor = Executors.newScheduledThreadPool(5);

            // Posts to the touch URL right away and then every 5 seconds, while the screen is on
            durationNaggerTimer = mNaggerExecutor.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    // Exceptions are caught inside run because an exception escaping a
                    // scheduleAtFixedRate task cancels all its later runs.
                    try {
                        // Screen off skips the post but keeps the schedule, so posts resume on the
                        // next tick after the screen turns on.
                        if (mScreenOn) {
                            JSONObject postData = generateDefaultHighwayJSON(false);
                            // The response is ignored; touch posts are neither retried nor cached.
                            NetUtils.post(postData, mConfig.getFullUrlTouch());
                        }
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't connect because couldn't generate postData.");
                    } catch (Exception ex) {
                        DralatecUtils.LogError(TAG, ex.toString());
                    }
                }
            }, 0, 5, TimeUnit.SECONDS);
        } else {
            mNaggerLock.unlock();
        }
    }
	
	public void stopDurationNagger() {
        mNaggerLock.lock();
        // Clearing the flag under the lock lets the next startDurationNagger build a new pool.
        mHasNaggerStarted = false;
        if (durationNaggerTimer != null) {
            // false lets a touch post already running finish instead of interrupting it.
            durationNaggerTimer.cancel(false);
        }
        if (mNaggerExecutor != null) {
            // Its threads end once a running touch post finishes; a new start builds a new pool.
            mNaggerExecutor.shutdown();
        }
        mNaggerLock.unlock();
	}

    /**
     * Only the touch task reads this value; event and meta data sends ignore it.
     */
    public void setScreenOn(boolean screenOn) {
        mScreenOn = screenOn;
    }
}
