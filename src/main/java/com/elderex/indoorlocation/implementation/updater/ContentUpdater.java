/*
 * Periodically checks a server for changes to the application's venue and map listing, then drives
 * the listener to download new or newer maps and to remove maps the server no longer lists.
 * startUpdates sets the current Application and posts updateTask on a background looper thread.
 * Each check compares the fetched listing with the current Application by venue id, map uuid and
 * updated_at timestamp, and then either requests downloads or adopts the listing at once. A
 * download round ends when the listener reports every requested map through onMapFetched, or stops
 * at onMapDownloadFailed. Each check posts the next one 24 hours later and records the time in
 * shared preferences, so the interval carries over restarts.
 */
package com.elderex.indoorlocation.implementation.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bluelinelabs.logansquare.LoganSquare;
import com.elderex.indoorlocation.implementation.content.resource.Application;
import com.elderex.indoorlocation.implementation.content.resource.Map;
import com.elderex.indoorlocation.implementation.content.resource.Venue;
import com.elderex.indoorlocation.implementation.fetch.ApplicationFetcher;
import com.elderex.indoorlocation.implementation.loader.MapLoader;
import com.elderex.indoorlocation.implementation.network.ApiClient;
import com.elderex.indoorlocation.implementation.network.LocationQuery;
import com.elderex.indoorlocation.implementation.network.ResponseCallback;
import com.elderex.indoorlocation.implementation.util.LooperThread;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class ContentUpdater {

    public static final String TAG = "ContentUpdater";
    private Context context;
    private LooperThread scheduler;
    private UpdateListener listener;
    /**
     * UUIDs of maps requested in the current round and not yet reported as fetched; a non-empty
     * list makes updateTask skip its check.
     */
    private List<String> pendingMapUuids = null;
    /**
     * UUIDs of maps that exist in the current application but not in the fetched listing; they are
     * removed only once the round's downloads are complete.
     */
    private List<String> outdatedMapUuids = null;
    /**
     * Server listing of the current round; it replaces application only after its maps are in
     * place.
     */
    private Application fetchedApplication;
    /**
     * Maps that arrived in the current round, handed to onUpdateFinished and then emptied.
     */
    private List<String> fetchedMapUuids;
    TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Timestamps are parsed with this fixed pattern in UTC, with a literal Z; a value in any other
     * form throws ParseException.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * The application the device currently holds, used as the baseline that each fetched listing
     * is compared against.
     */
    private Application application;

    public ContentUpdater(Context context, UpdateListener listener)
    {
        this.context = context;
        this.listener = listener;
        dateFormat.setTimeZone(utcTimeZone);
    }

    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            // A round still waiting for downloads, or a missing baseline, skips this check and
            // only schedules the next one; this also keeps application non-null for setNamespace
            // below.
            if ((pendingMapUuids != null && pendingMapUuids.size() != 0) || application == null) {
                scheduleUpdate();
                return;
            }
            Log.i(TAG, "Checking for map data updates...");

            LocationQuery initQuery = new LocationQuery(ApplicationFetcher.getBaseUrl() + ApplicationFetcher.buildInitPath(), new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject object) {

                    // Both lists are recreated for every successful check, so state left from an
                    // aborted round does not carry over.
                    pendingMapUuids = new ArrayList<String>();
                    outdatedMapUuids = new ArrayList<String>();

                    fetchedApplication = null;
                    boolean scheduled = false;

                    try {
                        fetchedApplication = LoganSquare.parse(object.toString(), Application.class);

                        if (fetchedApplication != null && fetchedApplication.u_venues != null) {
                            for (Venue venue : fetchedApplication.u_venues) {

                                isVenueUpdated(venue, application);

                                List<Map> maps = venue.u_maps;

                                if (maps != null) {
                                    for (Map map : maps) {
                                        if (isMapUpdateNeeded(map, venue.id, application)) {
                                            pendingMapUuids.add(map.uuid);
                                        }
                                    }
                                }
                            }

                            // FINDING OUTDATED MAPS!

                            if (application != null && application.u_venues != null) {
                                for (Venue venue : application.u_venues) {

                                    // A venue of the current application that is missing from the
                                    // fetched listing makes the listener drop all of that venue's
                                    // maps at once.
                                    Date venueUpdatedAt = getVenueUpdatedAt(venue.id, fetchedApplication);

                                    if (venueUpdatedAt == null) {
                                        // venue maps removed
                                        notifyVenueMapsRemoved(venue.id, venue.u_maps);
                                    } else {
                                        List<Map> maps = venue.u_maps;
                                        if (maps != null) {
                                            Iterator<Map> iterator = maps.iterator();
                                            while (iterator != null && iterator.hasNext()) {
                                                Map map = iterator.next();
                                                // A null result, either because the map is absent or
                                                // because its timestamp cannot be parsed, marks the
                                                // map as outdated.
                                                Date mapUpdatedAt = getMapUpdatedAt(venue.id, map.uuid, fetchedApplication);
                                                if (mapUpdatedAt == null) {
                                                    Log.i(TAG, "Map " + map.uuid + " does not exist on the server any more. It will be removed.");
                                                    outdatedMapUuids.add(map.uuid);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Scheduling happens before downloads are dispatched, and the flag stops
                        // the catch block from scheduling a second check if a later step throws.
                        scheduleUpdate();
                        scheduled = true;

                        // When downloads are pending, removals and adopting fetchedApplication
                        // wait for onMapFetched; otherwise they happen right away, and
                        // onApplicationUpdated is called without onUpdateFinished.
                        if (pendingMapUuids.size() > 0) {
                            for (String mapUuid : pendingMapUuids) {
                                downloadMap(mapUuid);
                            }
                        } else if (outdatedMapUuids.size() > 0) {
                            for (String mapUuid : outdatedMapUuids) {
                                removeMap(mapUuid);
                                Log.i(TAG, "Outdated map " + mapUuid + " has been removed.");
                            }
                            outdatedMapUuids.clear();

                            application = fetchedApplication;

                            if (listener != null) {
                                listener.onApplicationUpdated(fetchedApplication);
                            }
                        } else {
                            Log.i(TAG, "Maps data is up to date");
                            // Venue changes and removed venues still make the fetched application current.
                            application = fetchedApplication;
                            if (listener != null) {
                                listener.onApplicationUpdated(fetchedApplication);
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error while updating map data files: " + e.getMessage());
                        // A check that fails still schedules the next one and reports the failure.
                        if (!scheduled) {
                            scheduleUpdate();
                        }
                        if (listener != null) {
                            listener.onUpdateFinished(false, null, "Error while updating map data files: " + e.getMessage());
                        }
                    }
                }

                @Override
                public void onError(Exception e, String url) {
                    String errorMessage = "Application update check error. Cannot fetch url: " + url;
                    Log.e(TAG, errorMessage, e);
                    scheduleUpdate();
                    if (listener != null) {
                        listener.onUpdateFinished(false, null, errorMessage);
                    }
                }
            }).setNamespace(application.namespace_uid);
            ApiClient apiClient = new ApiClient(context);
            apiClient.sendRequest(initQuery);
        }
    };

    /**
     * Forwards to the listener, which owns the stored map data; without a listener nothing
     * happens.
     */
    private void notifyVenueMapsRemoved(int venueId, List<Map> maps) {
        if (listener != null) {
            listener.onVenueMapsRemoved(venueId, maps);
        }
    }

    private void removeMap(String mapUuid) {
        if (listener != null) {
            listener.onMapRemoved(mapUuid);
        }
    }

    private void downloadMap(String mapUuid) {
        if (listener != null) {
            listener.onMapDownloadRequested(mapUuid);
        }
    }

    /**
     * Called by the listener once a requested map has been stored. For a round with maps A and B,
     * fetching A leaves B pending, and fetching B then completes the round.
     */
    public void onMapFetched(String mapUuid) {

        Log.i(TAG, "New map " + mapUuid + " fetched successfully.");

        if (fetchedMapUuids == null) {
            fetchedMapUuids = new ArrayList<String>();
        }

        // When the last pending map arrives, outdated maps are removed, the fetched application
        // becomes current and fetchedMapUuids is emptied for the next round. A map that is no
        // longer pending, because a download of its round failed, changes nothing.
        if (!pendingMapUuids.remove(mapUuid)) {
            return;
        }
        fetchedMapUuids.add(mapUuid);

        if (pendingMapUuids.size() == 0) {

            for (String outdatedMapUuid : outdatedMapUuids) {
                removeMap(outdatedMapUuid);
            }
            outdatedMapUuids.clear();

            application = fetchedApplication;

            if (listener != null) {
                listener.onApplicationUpdated(application);
                // The listener receives the live fetchedMapUuids list, which is cleared right
                // after the call returns, so the listener must copy it to keep it.
                listener.onUpdateFinished(true, fetchedMapUuids, "Update successful");
            }

            fetchedMapUuids.clear();
        }
    }

    /**
     * Aborts the round: clearing pendingMapUuids makes any later onMapFetched of this round return
     * early, and application is not replaced, so the next check compares against the old baseline
     * and requests the maps again.
     */
    public void onMapDownloadFailed(String mapUuid, String message) {

        Log.e(TAG, "Failed to fetch an update for map " + mapUuid);

        pendingMapUuids.clear();

        if (fetchedMapUuids == null) {
            fetchedMapUuids = new ArrayList<String>();
        }

        if (listener != null) {
            // As in onMapFetched, the list passed here is cleared after the call, so the listener
            // must copy it to keep it.
            listener.onUpdateFinished(false, fetchedMapUuids, message);
        }

        fetchedMapUuids.clear();
    }

    /**
     * True when the venue is unknown to the given application or its updated_at is strictly later
     * than the known one; a ParseException from the fetched timestamp propagates to the caller.
     */
    private boolean isVenueUpdated(Venue venue, Application application) throws ParseException {

        boolean venueUpdated = false;

        Date applicationVenueUpdatedAt = getVenueUpdatedAt(venue.id, application);

        if (applicationVenueUpdatedAt != null) {
            Date contentVenueUpdatedAt = dateFormat.parse(venue.updated_at);
            venueUpdated = contentVenueUpdatedAt != null && contentVenueUpdatedAt.after(applicationVenueUpdatedAt);
        } else {
            venueUpdated = true;
        }

        return venueUpdated;
    }

    /**
     * Returns the parsed updated_at of the first venue with that id; an unparsable timestamp is
     * logged and the search goes on, and null means not found.
     */
    private Date getVenueUpdatedAt(int venueId, Application application) {

        if (application != null && application.u_venues != null) {
            for (Venue venue : application.u_venues) {
                if (venue.id == venueId) {
                    try {
                        return dateFormat.parse(venue.updated_at);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Decides a download in three steps: no local map file means download, a map unknown to the
     * baseline means download, and otherwise download only when the fetched updated_at is strictly
     * later, e.g. a map known at one time and listed later is fetched again, while equal times are
     * not.
     */
    private boolean isMapUpdateNeeded(Map map, int venueId, Application application) throws ParseException {

        if (!MapLoader.hasMapFile(context, map.uuid)) {
            Log.i(TAG, "New map " + map.uuid + " available.");
            return true;
        }

        Date applicationMapUpdatedAt = getMapUpdatedAt(venueId, map.uuid, application);

        if (applicationMapUpdatedAt != null) {
            Date contentMapUpdatedAt = dateFormat.parse(map.updated_at);
            if (contentMapUpdatedAt.after(applicationMapUpdatedAt)) {
                Log.i(TAG, "New version of the map " + map.uuid + " available.");
                return true;
            } else
                return false;
        } else {
            Log.i(TAG, "New map " + map.uuid + " available.");
            return true;
        }
    }

    /**
     * Matches on both the venue id and the map uuid, so a map that moved to another venue counts
     * as absent from its old venue.
     */
    private Date getMapUpdatedAt(int venueId, String mapUuid, Application application) {

        if (application != null && application.u_venues != null) {
            for (Venue venue : application.u_venues) {
                if (venue.id == venueId && venue.u_maps != null) {
                    for (Map map : venue.u_maps) {
                        if (map.uuid.equals(mapUuid)) {
                            try {
                                return dateFormat.parse(map.updated_at);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The scheduler is created only in startUpdates, so this method and updateTask rely on
     * startUpdates having run first.
     */
    private void scheduleUpdate() {
        SharedPreferences preferences = context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The stored time is when the next check was scheduled, which startUpdates uses to work
        // out the remaining wait.
        editor.putLong("last_content_update_time", System.currentTimeMillis());
        editor.apply();
        // next check in 24 hours
        scheduler.postDelayed(updateTask, 86400000L);
    }

    /**
     * Replaces the baseline application and creates the looper thread only on the first call;
     * cancel is called on the scheduler before each new post.
     */
    public void startUpdates(boolean forced, Application application)
    {
        this.application = application;
        if (scheduler == null) {
            scheduler = new LooperThread(TAG);
            scheduler.start();
            scheduler.createHandler();
        }
        scheduler.cancel();
        if (forced)
        {
            scheduler.post(updateTask);
        }
        else
        {
            SharedPreferences preferences = context.getSharedPreferences("com.elderex.indoorlocation.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
            long lastUpdateTime = preferences.getLong("last_content_update_time", 0);
            long updateTimeToWait = 86400000L;
            // With no stored time the full 24 hours are waited. If the last scheduling was 20
            // hours ago, the wait is 86400000 − 72000000 = 14400000 ms, i.e. 4 hours; if it was 30
            // hours ago, the result is negative and becomes 1000 ms.
            if (lastUpdateTime != 0)
            {
                updateTimeToWait = updateTimeToWait - (System.currentTimeMillis() - lastUpdateTime);

                if (updateTimeToWait < 0)
                    updateTimeToWait = 1000;

            }
            scheduler.postDelayed(updateTask, updateTimeToWait);

        }
    }

    /**
     * Callbacks through which the updater delegates storage work. Each onMapDownloadRequested must
     * be answered with onMapFetched or onMapDownloadFailed for the round to finish.
     */
    public interface UpdateListener {
        void onUpdateFinished(boolean updated, List<String> fetchedMapUuids, String message);
        void onMapDownloadRequested(String mapUuid);
        void onApplicationUpdated(Application application);
        void onMapRemoved(String mapUuid);
        void onVenueMapsRemoved(int venueId, List<Map> maps);
    }


}
