/*
 * Persists the app's settings and per-user data: small scalar values go to a private
 * SharedPreferences store, and model collections go to Java-serialized object files in a private
 * data directory. Every accessor is static and reaches the single instance made by initInstance,
 * so that call must come first. Collection methods read, modify and write: they load the whole
 * list or map through getObjectFile, change it in memory and hand it back to saveObjectFile. The
 * file names carry the current client id as a prefix, so what these methods return depends on the
 * id stored by setClientId.
 */
package com.evnodex.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.evnodex.monitor.api.covia.jni.CameraConnect;
import com.evnodex.monitor.iab_utils.Inventory;
import com.evnodex.monitor.iab_utils.SkuDetails;
import com.evnodex.monitor.model.ACNotification;
import com.evnodex.monitor.model.Camera;
import com.evnodex.monitor.model.CamerasGroup;
import com.evnodex.monitor.model.ConnectedUser;
import com.evnodex.monitor.model.Guest;
import com.evnodex.monitor.model.Lullaby;
import com.evnodex.monitor.model.RecordedMedia;
import com.evnodex.monitor.model.Resolution;
import com.evnodex.monitor.model.UserNetworkConfiguration;
import com.evnodex.monitor.util.AppUtils;
import com.evnodex.monitor.util.LoggingAndAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.acra.util.ReportUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SharedPreferences handle and one shared editor. Each setter puts a value and calls
 * commit right away, so the change is written synchronously before the setter returns.
 */
public class AppPreferences
{
    /**
     * Names of string resources read through getConfig; they are not keys in the preferences
     * store.
     */
    public static final String CONFIG_API_TOKEN = "api_access_token";
    public static final String CONFIG_APP_PUB_KEY = "app_public_key";
    public static final String CONFIG_API_ENV = "api_environment";
    public static final String CONFIG_SENDER_ID = "gcm_sender_id";

    /**
     * Stored values for the OpenGL texture check. GL_TEST_RESULT_UNKNOWN is what canUseOpenGL
     * returns until setCanUseOpenGL has stored a result.
     */
    public static final int GL_TEST_RESULT_UNKNOWN = -1;
    public static final int GL_TEST_RESULT_NOT_WORKING = 0;
    public static final int GL_TEST_RESULT_WORKING = 1;

    private static final String TAG = "AppPreferences";
    private static final String DATA_DIR = "data";
    /**
     * Compared against the available internal memory that ReportUtils reports, both when choosing
     * the default resolution and when lowering it.
     */
    private static final long freeMemoryOldDeviceThreshold = 8000000000L;
    private static AppPreferences instance;
    /**
     * Set by the private constructor and used by getDataFileWithName to find the data directory,
     * so file persistence also depends on initInstance having run.
     */
    private static Context context;
    // Files
    private static final String FILE_API_SERVERS = "api-servers";
    /**
     * Base names of the serialized object files. getDataFileWithName puts the client id in front
     * of each name, and saveObjectFile appends .tmp while writing.
     */
    private static final String FILE_PUSH_SERVERS = "push-servers";
    private static final String FILE_ALL_LULLABIES = "lullabies";
    private static final String FILE_NETWORK_CONFIG = "network-config";
    private static final String FILE_CAMERAS_GROUP = "cameras_groups";
    private static final String FILE_CAMERAS = "cameras";
    private static final String FILE_NOTIFICATIONS = "notifications";
    private static final String FILE_RECORDED_MEDIAS = "own_medias";
    // Prefs
    private static final String PREF_EMAIL_ADDRESS = "email_address";
    private static final String PREF_CLIENT_ID = "client_id";
    private static final String PREF_GCM_REGID = "gcm_registration_id";
    private static final String PREF_GCM_APP_VERSION = "gcm_application_version";
    private static final String PREF_OPEN_GL_NPOT_OK = "opengl_texture_npot_ok";
    private static final String PREF_INITIAL_RESOLUTION = "initial_resolution";
    private static final String PREF_MEDIA_GRID_CELL_HEIGHT = "media_grid_cell_height";
    private static final String PREF_LATEST_CAMERA = "latest_camera";
    private static final String PREF_FIRST_SNAPSHOT = "first_snapshot";

    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Creates the singleton only on the first call. Later calls are ignored, and the first context
     * stays in use, including in the static context field.
     */
    public static void initInstance(Context ctx)
    {
        if (instance == null)
        {
            // Create the instance
            instance = new AppPreferences(ctx);

        }
    }

    /**
     * Returns null until initInstance has run, so every accessor that dereferences it throws
     * NullPointerException before then.
     */
    private static AppPreferences getInstance()
    {
        return instance;
    }

    private AppPreferences(Context _context)
    {
        context = _context;
        // The editor is created once here and reused by every setter; MODE_PRIVATE keeps the store
        // to this app.
        sharedPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
    }

    /**
     * Resolves a string resource by name at runtime; for example, getConfig(CONFIG_API_ENV) looks
     * up the string resource named api_environment in the app's package. When no such resource
     * exists, getIdentifier returns 0 and getString then throws Resources.NotFoundException.
     */
    public static String getConfig(String name)
    {
        String pkgName = ACApplication.self.getPackageName();
        int identifier = ACApplication.self.getResources().getIdentifier(name, "string", pkgName);
        return ACApplication.self.getString(identifier);
    }

    public static String getGCMRegistrationID()
    {
        // An empty string means no registration id has been stored yet.
        return getInstance().sharedPrefs.getString(PREF_GCM_REGID, "");
    }

    public static void setGCMRegistrationID(String registrationId)
    {
        getInstance().prefsEditor.putString(PREF_GCM_REGID, registrationId);
        getInstance().prefsEditor.commit();
    }

    public static String getGCMApplicationVersion()
    {
        return getInstance().sharedPrefs.getString(PREF_GCM_APP_VERSION, "");
    }

    public static void setGCMApplicationVersion(String applicationVersion)
    {
        getInstance().prefsEditor.putString(PREF_GCM_APP_VERSION, applicationVersion);
        getInstance().prefsEditor.commit();
    }

    /**
     * Client id 0 means logged out: it is both the default from getClientId and the value
     * setClientId(0) stores.
     */
    public static boolean isLoggedIn()
    {
        return getClientId() != 0;
    }

    public static String getLoggedEmail()
    {
        return getInstance().sharedPrefs.getString(PREF_EMAIL_ADDRESS, "");
    }

    public static void setLoggedEmail(String emailAddress)
    {
        getInstance().prefsEditor.putString(PREF_EMAIL_ADDRESS, emailAddress);
        getInstance().prefsEditor.commit();
    }

    public static int getClientId()
    {
        // Defaults to 0 when the key is absent. isLoggedIn treats 0 as logged out, and 0 also
        // becomes the prefix of data file names.
        return getInstance().sharedPrefs.getInt(PREF_CLIENT_ID, 0);
    }

    public static void setClientId(int clientId)
    {
        // Storing 0 is treated as a logout, so analytics starts a new session before the user_id
        // dimension is set to 0.
        if (clientId == 0)
        {
            LoggingAndAnalytics.startNewSession();
        }
        LoggingAndAnalytics.setCustomDimension(LoggingAndAnalytics.ANALYTICS_DIMENSION.user_id, "" + clientId);
        // From this commit on, getDataFileWithName builds names with the new id, so every later
        // object-file read and write uses this client's files.
        getInstance().prefsEditor.putInt(PREF_CLIENT_ID, clientId);
        getInstance().prefsEditor.commit();

        // For logged-in clients, query the inventory of available SKUs
        if (clientId > 0 && ACApplication.mIABHelper != null)
        {
            // Runs only for positive ids and only when the billing helper exists. The result
            // arrives later, asynchronously, at the application's inventory listener.
            LoggingAndAnalytics.log(TAG, "Now querying inventory for newly logged used " + clientId);
            ACApplication.mIABHelper.queryInventoryAsync(ACApplication.self.mGotInventoryListener);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // General config settings
    ////////////////////////////////////////////////////////////////////////

    public static LinkedHashMap<String, String> getApiServers()
    {
        // Returns null when the file is missing or unreadable; unlike the list getters, there is
        // no empty default here. If the file holds an object of another class, this cast throws
        // ClassCastException, because getObjectFile's catch does not cover code outside it.
        return (LinkedHashMap<String, String>)getObjectFile(FILE_API_SERVERS);
    }

    public static void setApiServers(LinkedHashMap<String, String> serversMap)
    {
        // Saved under the current client's prefix. For example, servers saved while the id is 0
        // live in a different file from those read after a login.
        saveObjectFile(serversMap, FILE_API_SERVERS);
    }

    public static LinkedHashMap<String, String> getPushServers()
    {
        return (LinkedHashMap<String, String>)getObjectFile(FILE_PUSH_SERVERS);
    }

    public static void setPushServers(LinkedHashMap<String, String> serversMap)
    {
        saveObjectFile(serversMap, FILE_PUSH_SERVERS);
    }

    ///////////////////////////////////////////////////////////////////////
    // User-specific stuff
    ////////////////////////////////////////////////////////////////////////

    public static void setNotifications(JSONArray notificationsJSON) throws JSONException
    {
        // Every element is parsed before anything is saved, so a JSONException from any element
        // aborts the call and leaves the stored file unchanged.
        ArrayList<ACNotification> notifications = new ArrayList<ACNotification>();
        // Convert to models
        for (int i = 0; i < notificationsJSON.length(); i++)
        {
            JSONObject notificationJSON = notificationsJSON
                    .getJSONObject(i);
            notifications.add(new ACNotification(notificationJSON));
        }

        setNotifications(notifications);
    }

    public static void setNotifications(ArrayList<ACNotification> notifications)
    {
        // Replaces the whole stored list; nothing is merged with what was there before.
        saveObjectFile(notifications, FILE_NOTIFICATIONS);
    }

    public static ArrayList<ACNotification> getNotifications()
    {
        ArrayList<ACNotification> notifications =
                (ArrayList<ACNotification>) getObjectFile(FILE_NOTIFICATIONS);

        // A missing or unreadable file yields an empty list instead of null.
        if (notifications == null)
            notifications = new ArrayList<>(0);

        // Sort by their natural order

        Set<ACNotification> sortedNotifications = new TreeSet<ACNotification>();
        // The TreeSet orders by ACNotification's compareTo and keeps one element per group that
        // compares equal, so such duplicates are dropped. A null element would make addAll throw.
        sortedNotifications.addAll(notifications);

        ArrayList<ACNotification> sortedNotificationList = new ArrayList<>();
        sortedNotificationList.addAll(sortedNotifications);

        return sortedNotificationList;
    }

    public static void setCameras(JSONArray camerasJSON) throws JSONException
    {
        ArrayList<Camera> cameras = new ArrayList<Camera>();
        // Convert to models
        for (int i = 0; i < camerasJSON.length(); i++)
        {
            // Follows the same order as the notifications overload: all cameras are built before
            // the new list replaces the stored one.
            JSONObject cameraJSON = camerasJSON.getJSONObject(i);
            cameras.add(new Camera(cameraJSON));
        }

        setCameras(cameras);
    }

    public static void setCameras(ArrayList<Camera> cameras)
    {
        // Overwrites the whole cameras file. addCamera, updateCamera, removeCamera, renameCamera
        // and removeCamerasGuest all end here after editing a freshly loaded copy.
        saveObjectFile(cameras, FILE_CAMERAS);
    }

    public static void addCamera(Camera camera)
    {
        // getCameras returns a new list without null entries, so saving after the add also
        // rewrites the file without any nulls it held. There is no duplicate check, so adding a
        // camera that is already present stores it twice.
        ArrayList<Camera> existingCameras = getCameras();
        existingCameras.add(camera);

        setCameras(existingCameras);
    }

    public static ArrayList<Camera> getCameras()
    {
        ArrayList<Camera> cameras = (ArrayList<Camera>) getObjectFile(FILE_CAMERAS);
        if (cameras == null)
            cameras = new ArrayList<>(0);

        // Skip null entries
        ArrayList<Camera> camerasNoNulls = new ArrayList<>();
        // Null entries are dropped so callers can call methods on each camera without checking.
        for (Camera c :
            cameras)
        {
            if (c != null)
                camerasNoNulls.add(c);
        }

        return camerasNoNulls;
    }

    public static ArrayList<Camera> getOwnCameras()
    {
        ArrayList<Camera> ownCameras = new ArrayList<>(0);

        // Filter from all cameras
        for (Camera camera :
                getCameras())
        {
            // Keeps only cameras whose ownership is owner; cameras with any other ownership value
            // are left out.
            if (camera.getOwnership() == Camera.Ownership.owner)
                ownCameras.add(camera);
        }

        return ownCameras;
    }

    public static Camera getCameraById(String cameraId)
    {
        Camera result = null;

        for (Camera camera :
                getCameras())
        {
            // A linear search that returns the first camera whose id equals the argument, or null
            // when none matches.
            if (camera.getId().equals(cameraId))
            {
                result = camera;
                break;
            }
        }

        return result;
    }

    public static void updateCamera(Camera camera)
    {
        if (camera != null)
        {
            // Removing and then re-adding moves the camera to the end of the list. That can change
            // which camera getLatestCamera falls back to when no latest id is stored. Each step
            // loads and saves the file separately.
            removeCamera(camera);
            addCamera(camera);
        }
    }

    public static void removeCamera(Camera camera)
    {
        ArrayList<Camera> existingCameras = getCameras();

        Iterator<Camera> iterator = existingCameras.iterator();
        while (iterator.hasNext())
        {
            Camera c = iterator.next();

            // Matching uses Camera.equals, and only the first match is removed. The file is
            // rewritten even when nothing matched.
            if (c.equals(camera))
            {
                iterator.remove();
                break;
            }
        }

        setCameras(existingCameras);
    }

    public static void renameCamera(Camera camera)
    {
        ArrayList<Camera> allCameras = getCameras();
        // For each camera in the object that has the same id, update its name
        for (Camera c :
                allCameras)
        {
            // Saves as soon as the first match is renamed. When no stored camera equals the
            // argument, nothing is written.
            if (c.equals(camera))
            {
                // Update its name to be the same
                c.setName(camera.getName());

                // Save the camera change
                setCameras(allCameras);
                break;
            }
        }
    }

    public static void removeCamerasGuest(Guest guest)
    {
        // For all cameras
        ArrayList<Camera> allCameras = getCameras();
        // removeGuest runs on every camera, and the list is saved afterwards whether or not any
        // camera changed.
        for (Camera camera : allCameras)
        {
            // Remove the guest from it
            camera.removeGuest(guest);
        }

        // Force update of data
        setCameras(allCameras);
    }

    /**
     * Merges the guest lists of all cameras into one list ordered by Guest's natural ordering. A
     * guest present on two cameras appears once, because the TreeSet keeps one element per group
     * that compares equal.
     */
    public static List<Guest> getCamerasGuests()
    {
        // Return all the registered guests for this user
        // Use a set to have them unique
        Set<Guest> allUniqueGuests = new TreeSet<>();

        List<Camera> allCameras = getCameras();
        if (allCameras != null)
        {
            for (Camera camera :
                    allCameras)
            {
                List<Guest> guests = camera.getGuests();
                // Might not have any
                if (guests != null)
                    allUniqueGuests.addAll(guests);
            }
        }
        List<Guest> allGuests = new ArrayList<>();
        allGuests.addAll(allUniqueGuests);

        return allGuests;
    }

    /**
     * Works the same way as getCamerasGuests, but over each camera's connected users, using
     * ConnectedUser's natural ordering.
     */
    public static List<ConnectedUser> getCamerasConnectedUsers()
    {
        // Return all the connected users of this user's cameras
        // Use a set to have them unique
        Set<ConnectedUser> allUniqueUsers = new TreeSet<>();

        List<Camera> allCameras = getCameras();
        if (allCameras != null)
        {
            for (Camera camera :
                    allCameras)
            {
                List<ConnectedUser> users = camera.getConnectedUsers();
                // Might not have any
                if (users != null)
                    allUniqueUsers.addAll(users);
            }
        }
        List<ConnectedUser> allUsers = new ArrayList<>();
        allUsers.addAll(allUniqueUsers);

        return allUsers;
    }

    /**
     * Leaves groups with fewer than two cameras out of the result; a group whose camera list has
     * size 1 is not returned. Add, remove and update all start from this filtered list and save it
     * back, so any of these writes also drops such groups from the stored file.
     */
    public static ArrayList<CamerasGroup> getCamerasGroups()
    {
        ArrayList<CamerasGroup> groups = (ArrayList<CamerasGroup>) getObjectFile(FILE_CAMERAS_GROUP);
        if (groups == null)
            groups = new ArrayList<>(0);

        // Only return groups that comprise of 2 or more cameras
        ArrayList<CamerasGroup> filteredGroups = new ArrayList<>();
        for (CamerasGroup group : groups) {
            if (group.getCameras().size() >= 2) {
                filteredGroups.add(group);
            }
        }

        return filteredGroups;
    }

    private static void setCamerasGroups(ArrayList<CamerasGroup> groups)
    {
        saveObjectFile(groups, FILE_CAMERAS_GROUP);
    }

    public static void addCamerasGroup(CamerasGroup group)
    {
        ArrayList<CamerasGroup> existingGroups = getCamerasGroups();
        // There is no name check, so adding a group with an existing name stores two groups, and
        // removeCamerasGroup then removes only the first.
        existingGroups.add(group);

        setCamerasGroups(existingGroups);
    }

    public static void removeCamerasGroup(String name)
    {
        ArrayList<CamerasGroup> existingGroups = getCamerasGroups();

        Iterator<CamerasGroup> iterator = existingGroups.iterator();
        while (iterator.hasNext())
        {
            CamerasGroup group = iterator.next();
            // Names are compared exactly, and only the first match is removed.
            if (group.getName().equals(name))
            {
                iterator.remove();
                break;
            }
        }

        setCamerasGroups(existingGroups);
    }

    public static void updateCamerasGroup(String oldName, CamerasGroup group)
    {
        // Removing by the old name first lets a rename replace the entry, and the new group lands
        // at the end of the list. If oldName matches nothing, the group is still added.
        removeCamerasGroup(oldName);
        addCamerasGroup(group);
    }

    public static UserNetworkConfiguration getUserNetworkConfiguration()
    {
        // Returns null when no configuration has been saved under the current client's prefix.
        return (UserNetworkConfiguration) getObjectFile(FILE_NETWORK_CONFIG);
    }

    public static void setUserNetworkConfiguration(UserNetworkConfiguration config)
    {
        saveObjectFile(config, FILE_NETWORK_CONFIG);
    }

    /////////////////////
    // IAB
    /////////////////////
    public static List<Lullaby> getLullabiesOwned()
    {
        List<Lullaby> ownedLullabies = new ArrayList<>();

        // Splits the stored lullabies by their purchase flag; getLullabiesAvailableForPurchase
        // returns the other part. The order follows HashMap iteration, which is unspecified.
        for (Lullaby lullaby :
                getLullabies().values())
        {
            if (lullaby.isPurchased())
                ownedLullabies.add(lullaby);
        }

        return ownedLullabies;
    }

    public static List<Lullaby> getLullabiesAvailableForPurchase()
    {
        List<Lullaby> availableLullabies = new ArrayList<>();

        for (Lullaby lullaby :
                getLullabies().values())
        {
            if (!lullaby.isPurchased())
                availableLullabies.add(lullaby);
        }

        return availableLullabies;
    }

    public static HashMap<String, Lullaby> getLullabies()
    {
        HashMap<String, Lullaby> lullabies
                = (HashMap<String, Lullaby>) getObjectFile(FILE_ALL_LULLABIES);

        // A missing file yields an empty map, so both filters can iterate without a null check.
        if (lullabies == null)
            lullabies = new HashMap<>(0);

        return lullabies;
    }

    public static void setLullabies(Inventory inventory, Map<String, String> skuPreviewUrls)
    {
        // Builds a fresh map from the inventory, so stored entries are replaced rather than
        // merged. A flag set on the old objects through purchaseLullaby is not carried over.
        HashMap<String, Lullaby> allLullabies = new HashMap<>();

        for (String sku :
                inventory.getAllSkus())
        {
            SkuDetails details = inventory.getSkuDetails(sku);
            // A sku with no entry in skuPreviewUrls gets null as its preview url.
            allLullabies.put(sku, new Lullaby(details, skuPreviewUrls.get(sku)));
        }

        saveObjectFile(allLullabies, FILE_ALL_LULLABIES);
    }

    public static void purchaseLullaby(String sku)
    {
        HashMap<String, Lullaby> allLullabies = getLullabies();

        // The sku must already be in the stored map, because the result is used without a null
        // check.
        Lullaby lullaby = allLullabies.get(sku);
        lullaby.setPurchased();

        // Save back
        saveObjectFile(allLullabies, FILE_ALL_LULLABIES);
    }

    public static void updateLullaby(Lullaby lullaby)
    {
        HashMap<String, Lullaby> allLullabies = getLullabies();

        // Keyed by the lullaby's own sku, so this either inserts one entry or replaces one.
        allLullabies.put(lullaby.getSku(), lullaby);

        // Save back
        saveObjectFile(allLullabies, FILE_ALL_LULLABIES);
    }

    /////////////////////////
    // Media stuff
    /////////////////////////
    public static ArrayList<RecordedMedia> getUserRecordedMedias()
    {
        ArrayList<RecordedMedia> medias =
                (ArrayList<RecordedMedia>) getObjectFile(FILE_RECORDED_MEDIAS);
        if (medias == null)
            medias = new ArrayList<>(0);

        // Return only non-broken medias ones

        ArrayList<RecordedMedia> notBrokenMedias = new ArrayList<>(medias.size());
        for (RecordedMedia m :
                medias)
        {
            // A media counts as broken when it has no snapshot or its snapshot file no longer
            // exists; the video file is not checked.
            if (m.getSnapshot() != null && m.getSnapshot().exists())
                notBrokenMedias.add(m);
        }

        return notBrokenMedias;
    }

    public static void addSnapshot(File snapshot)
    {
        // A snapshot-only media. addVideo instead pairs the snapshot with a video file and its
        // recording length.
        RecordedMedia media = new RecordedMedia(snapshot);

        addUserRecordedMedias(media);
    }

    public static void addVideo(File snapshot, File video, long recordingLength)
    {
        RecordedMedia media = new RecordedMedia(snapshot, video, recordingLength);

        addUserRecordedMedias(media);
    }

    private static void addUserRecordedMedias(RecordedMedia media)
    {
        // Loads the filtered list, so saving after the add also drops every broken media from the
        // stored file.
        ArrayList<RecordedMedia> allMedias = getUserRecordedMedias();
        if (allMedias == null)
            allMedias = new ArrayList<>(1);

        allMedias.add(media);

        setUserRecordedMedias(allMedias);
    }

    private static void setUserRecordedMedias(ArrayList<RecordedMedia> allMedias)
    {
        saveObjectFile(allMedias, FILE_RECORDED_MEDIAS);
    }

    public static void deleteRecordedMedia(RecordedMedia media)
    {
        ArrayList<RecordedMedia> allMedias = getUserRecordedMedias();
        if (allMedias == null)
            allMedias = new ArrayList<>(1);

        // remove relies on RecordedMedia.equals to find the stored entry.
        allMedias.remove(media);
        // The list is saved before any file is deleted. The snapshot is used without a null check,
        // so the media passed here must have one; the video may be null.
        setUserRecordedMedias(allMedias);

        // Also delete the associated files
        if (media.getSnapshot().exists())
            media.getSnapshot().delete();

        if (media.getVideo() != null && media.getVideo().exists())
            media.getVideo().delete();
    }

    //////////////
    // First snapshot
    //////////////
    public static boolean isFirstSnapshot()
    {
        // Defaults to true, which holds until setFirstSnapshot(false) is stored.
        return getInstance().sharedPrefs.getBoolean(PREF_FIRST_SNAPSHOT, true);
    }

    public static void setFirstSnapshot(boolean firstSnapshot)
    {
        getInstance().prefsEditor.putBoolean(PREF_FIRST_SNAPSHOT, firstSnapshot);
        getInstance().prefsEditor.commit();
    }

    ///////////
    // OpenGL
    ///////////
    public static int canUseOpenGL()
    {
        // Returns one of the GL_TEST_RESULT values, and GL_TEST_RESULT_UNKNOWN until a result is
        // stored.
        return getInstance().sharedPrefs.getInt(PREF_OPEN_GL_NPOT_OK, GL_TEST_RESULT_UNKNOWN);
    }

    public static void setCanUseOpenGL(int value)
    {
        getInstance().prefsEditor.putInt(PREF_OPEN_GL_NPOT_OK, value);
        getInstance().prefsEditor.commit();
    }

    //////////////
    // Resolution
    //////////////
    public static Resolution getInitialResolution()
    {
        // Default differs for SDs
        CameraConnect.CVBM_RESOLUTION defaultResolution = CameraConnect.CVBM_RESOLUTION._1280x720;
        // The default is 1280x720 unless either screen dimension is at most 400 pixels. For
        // example, a 480x320 screen has a height of 320, so it gets 640x360.
        DisplayMetrics dm = ACApplication.self.getResources().getDisplayMetrics();
        if (dm.widthPixels <= 400 || dm.heightPixels <= 400)
        {
            LoggingAndAnalytics.log(TAG, "Device is SD; defaulting to 640x360 resolution.");
            defaultResolution = CameraConnect.CVBM_RESOLUTION._640x360;
        }
        else
        {
            // The default also drops to 640x360 on platforms older than Honeycomb with free
            // internal memory at or below the threshold. Both conditions must hold here.
            long freeMemory = ReportUtils.getAvailableInternalMemorySize();
            // For older devices use a lower resolution by default if they don't have a lot of
            // memory available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && freeMemory <= freeMemoryOldDeviceThreshold)
            {
                defaultResolution = CameraConnect.CVBM_RESOLUTION._640x360;
            }
        }

        // The stored value is the enum ordinal. The computed default applies only when nothing has
        // been stored, so a saved choice wins over the device checks.
        int res = getInstance().sharedPrefs.getInt(PREF_INITIAL_RESOLUTION,
                defaultResolution.ordinal());

        // Maps the ordinal back through values(). This depends on the order of the CVBM_RESOLUTION
        // constants: reordering them would change what already-stored numbers mean.
        return new Resolution(CameraConnect.CVBM_RESOLUTION.values()[res]);
    }

    public static void setInitialResolution(Resolution res)
    {
        // Stores the ordinal, matching how getInitialResolution decodes it.
        getInstance().prefsEditor.putInt(PREF_INITIAL_RESOLUTION, res.cvbm.ordinal());
        getInstance().prefsEditor.commit();
    }

    public static void lowerInitialResolution()
    {
        Resolution res = getInitialResolution();

        // Only 1280x720 is ever lowered, and only to 640x360. Unlike the default choice, either an
        // older platform or low free memory is enough on its own.
        if (res.cvbm == CameraConnect.CVBM_RESOLUTION._1280x720) {
            long freeMemory = ReportUtils.getAvailableInternalMemorySize();

            // Lower the resolution on older devices, or if there isn't a lot of
            // memory available
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || freeMemory <= freeMemoryOldDeviceThreshold) {
                setInitialResolution(new Resolution(CameraConnect.CVBM_RESOLUTION._640x360));
            }
        }
    }

    ////////////////////////
    // Grid cell size
    ////////////////////////

    public static int getMediaGridCellHeight()
    {
        // Returns 0 until a height has been stored.
        return getInstance().sharedPrefs.getInt(PREF_MEDIA_GRID_CELL_HEIGHT, 0);
    }

    public static void setMediaGridCellHeight(int value)
    {
        getInstance().prefsEditor.putInt(PREF_MEDIA_GRID_CELL_HEIGHT, value);
        getInstance().prefsEditor.commit();
    }

    ////////////////////////
    // Last connected camera
    ////////////////////////

    public static Camera getLatestCamera()
    {
        Camera camera = null;
        String cameraId = getInstance().sharedPrefs.getString(PREF_LATEST_CAMERA, null);
        // With no stored id, the first camera in the list is used, or null when there are none. A
        // stored id whose camera is no longer in the list also yields null from getCameraById.
        if(cameraId == null){
            // Grab the first if any exist
            ArrayList<Camera> cameras = getCameras();
            if (cameras.size() > 0)
                camera = cameras.get(0);
        }
        else
        {
            camera = getCameraById(cameraId);
        }

        return camera;
    }

    public static void setLatestCamera(Camera camera)
    {
        // Stores only the id, so getLatestCamera resolves it against the current camera list each
        // time. The camera passed in must not be null.
        getInstance().prefsEditor.putString(PREF_LATEST_CAMERA, camera.getId());
        getInstance().prefsEditor.commit();
    }

    ///////////////////////////////////////////////////////////////////////
    // File persistence
    ///////////////////////////////////////////////////////////////////////

    // Data files
    public static File getDataFileWithName(String filename)
    {
        // Per client
        return new File(context.getDir(DATA_DIR, Context.MODE_PRIVATE),
                getClientId() +  filename);
    }

    /**
     * Returns the deserialized object, or null when the file is missing, corrupt, unreadable or of
     * an unknown class. A missing file fails silently; the other failures print a stack trace.
     */
    private static Object getObjectFile(String filename)
    {
        Object loadedObject = null;
        // The path joins the private data directory with the client id and the name. For example,
        // client 42 reading cameras opens 42cameras, and a logged-out client uses the prefix 0.
        File dataFile = getDataFileWithName(filename);
        FileInputStream fis = null;

        // Load
        try
        {
            fis = new FileInputStream(dataFile);
            // Reads exactly one object, the single object that saveObjectFile writes.
            ObjectInputStream ois = new ObjectInputStream(fis);
            Object readObject = ois.readObject();
            ois.close();
            loadedObject = readObject;
        }
        catch (StreamCorruptedException scex)
        {
            scex.printStackTrace();
        }
        catch (FileNotFoundException fnfex)
        {
            // nothing
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException cnfex)
        {
            cnfex.printStackTrace();
        }
        catch (ClassCastException cceex)
        {
            cceex.printStackTrace();
        }
        finally
        {
            // The file is closed also when reading it failed.
            try { if (fis != null) fis.close(); } catch (IOException e) { }
        }

        return loadedObject;
    }

    /**
     * Writes the object to the name plus .tmp, then reads that file back through getObjectFile.
     * Only when the read-back gives a non-null object is the temp file renamed over the real one;
     * otherwise it is deleted.
     */
    private static void saveObjectFile(Serializable persistobject, String filename)
    {
        // Save to a temp file first
        File dataFile = getDataFileWithName(filename + ".tmp");
        FileOutputStream fos = null;

        try
        {
            // Note how much free space is left before we attempt to write anything
            StatFs stat = new StatFs(getDataFileWithName(filename).getParent());
            // Free bytes are available blocks times block size. Both are cast to long before
            // multiplying, so large volumes do not overflow int.
            long availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
            LoggingAndAnalytics.log(TAG, "Free space in " + getDataFileWithName(filename).getParent()
                    + ": " + availableSpace + " bytes");

            fos = new FileOutputStream(dataFile);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(persistobject);
            oos.flush();
            oos.close();

            // Read it before saving over file
            Object writeTest = getObjectFile(filename + ".tmp");
            // A null read-back means the temp file could not be deserialized, so the previous data
            // file is left as it was.
            if (writeTest != null)
                dataFile.renameTo(getDataFileWithName(filename));
            else
            {
                // Write wasn't successfull; delete temp file
                dataFile.delete();

                // Tell the user if there's not much space left
                if (availableSpace < 1048576)
                {
                    try
                    {
                        // Shown only when fewer than 1048576 bytes (1 MiB) were free before
                        // writing. Any exception from showing the toast, such as one caused by no
                        // current activity, is swallowed.
                        AppUtils.showToast(ACApplication.mLatestActivity, "Couldn't persist settings. Out of disk space on device.");
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (FileNotFoundException fnfex)
        {
            // Write failures are only printed. The caller gets no signal, and the previous data
            // file stays in place.
            fnfex.printStackTrace();
        }
        catch (IOException ioex)
        {
            ioex.printStackTrace();
        }
        finally
        {
            // The temp file is closed also when writing it failed.
            try { if (fos != null) fos.close(); } catch (IOException e) { }
        }
    }
}
