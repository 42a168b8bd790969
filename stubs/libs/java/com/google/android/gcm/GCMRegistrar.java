// Stand-in for the GCM client library: plays the push service's part of (un)registration by handing the app's GCMIntentService the registration intent the service would send; nothing goes over the network.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Passes: this stand-in needs nothing from the device. */
    public static void checkDevice(Context context) {
    }

    /**
     * Hands the app's GCMIntentService a registration id, as the push service would: the id kept
     * from an earlier registration, or a new one.
     */
    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            regId = "stand-in-" + UUID.randomUUID();
            setRegistrationId(context, regId);
        }
        context.startService(registrationIntent(context).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** Tells the app's GCMIntentService it is unregistered, as the push service would. */
    public static void unregister(Context context) {
        context.startService(registrationIntent(context).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /** Forgets the kept id and returns it ("" when there was none). */
    static String clearRegistrationId(Context context) {
        String old = getRegistrationId(context);
        setRegistrationId(context, "");
        return old;
    }

    private static Intent registrationIntent(Context context) {
        return new Intent(INTENT_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
