/*
 * Base behaviour shared by highway components. onStart registers the component on the shared bus
 * so that subclass @Subscribe handlers receive events. mIHaveNeeds records that the server asked
 * for this component's metadata; that metadata is sent through DralatecHighway, and the flag is
 * cleared when the send succeeds. Subclasses override checkNeeded, retrieveComponentMeta and
 * getCurrentComponentState; the base versions do nothing, return true or return null. The class
 * also provides the classpath checks used by the factory and merges every configured component's
 * state into conversion stats.
 */
package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayComponent;
import com.dralatec.highway.DralatecHighway;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractHighwayComponent implements HighwayComponent {
    private static final String TAG = "DRALATEC AbstractHighwayComponent";

    /**
     * Set by a subclass's checkNeeded and cleared only by a successful metadata send. While it is
     * true, shouldPreventEvents returns true.
     */
    protected boolean mIHaveNeeds = false;

    @Override
    public boolean shouldPreventEvents() {
        return mIHaveNeeds;
    }

    @Override
    public void checkNeeded(List<String> needs) {

    }

    protected boolean checkComponentMetaProvided() {
        return true;
    }

    protected JSONObject retrieveComponentMeta() {
        return null;
    }

    @Override
    public void addExtraInfoToHWJSON(JSONObject metaData) {

    }

    /**
     * Must run before bus events are posted, or the subclass handlers will not receive them.
     */
    @Override
    public void onStart() {
        BusProvider.getInstance().register(this);
    }

    /**
     * Returns true when a send was started, not when it succeeded. It returns false when nothing
     * is needed or when retrieveComponentMeta returns null.
     */
    @Override
    public boolean trySendNeededMeta() {
        boolean cont = false;

        if (mIHaveNeeds) {
            final JSONObject componentMeta = retrieveComponentMeta();
            if (componentMeta != null) {
                DralatecHighway.getInstance().sendMetaData(componentMeta, new DralatecHighway.ISendMetaResponseHandler() {
                    @Override
                    public void success() {
                        mIHaveNeeds = false;
                    }

                    @Override
                    public void error() {
                        // A failed send retries by calling this method again, which fetches the
                        // metadata afresh. If that now returns null, no further send is made and
                        // mIHaveNeeds stays true.
                        trySendNeededMeta();
                    }
                });
                cont = true;
            }
        }

        return cont;
    }

    public static boolean isStoreComponentAvailable() {
        return isComponentAvailable("com.dralatec.store.DralatecStore");
    }

    public static boolean isProfileComponentAvailable() {
        return isComponentAvailable("com.dralatec.profile.DralatecProfile");
    }

    public static boolean isLevelUpComponentAvailable() {
        return isComponentAvailable("com.dralatec.levelup.LevelUp");
    }

    /**
     * Returns false only when the class cannot be found; both outcomes are logged at debug level.
     */
    private static boolean isComponentAvailable(String className) {
        boolean isAvailable = true;

        try {
            Class.forName(className);
            DralatecUtils.LogDebug(TAG, "Valid component for relevant class name: " + className);
        } catch (ClassNotFoundException e) {
            DralatecUtils.LogDebug(TAG, "Will skip this component. Can't find: " + className);
            isAvailable = false;
        }

        return isAvailable;
    }

    /**
     * When metadata is still needed, a metadata send is started first. The event itself is sent
     * either way.
     */
    protected void sendEvent(String eventName, JSONObject extraObj) {
        if (mIHaveNeeds) {
            trySendNeededMeta();
        }

        DralatecHighway.getInstance().sendEvent(eventName, extraObj);
    }

    protected JSONObject getCurrentComponentState() {
        return null;
    }

    /**
     * Merges the state of every configured component into one object. The cast requires every
     * configured component to extend this class. When two components report the same key, the
     * component later in the list wins. For example, {"a":1} and then {"a":2,"b":3} merge to
     * {"a":2,"b":3}. Components that return null add nothing.
     */
    protected JSONObject generateConversionStats() {
        JSONObject conStats = new JSONObject();

        for (HighwayComponent component : DralatecHighway.getInstance().getConfig().getHighwayComponents()) {
            AbstractHighwayComponent hwComponent = (AbstractHighwayComponent) component;

            JSONObject hwComponentState = hwComponent.getCurrentComponentState();

            if (hwComponentState != null) {
                Iterator<String> keys = hwComponentState.keys();
                while (keys.hasNext()) {
                    String key = keys.next();

                    try {
                        conStats.put(key, hwComponentState.get(key));
                    } catch (JSONException e) {
                        DralatecUtils.LogError(TAG, "Couldn't get or set state value for key: " + key);
                    }
                }
            }

        }
        try {
            // convertedAt is set last, so it replaces any component key with the same name. Its
            // value is the current time in milliseconds.
            conStats.put("convertedAt", Calendar.getInstance().getTimeInMillis());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't set convertedAt value.");
        }

        return conStats;
    }
}
