package com.pelrelio.sync;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * the database nodes of one child device; each path is full from the root and ends with "/", and
 * each reference ends with the child id, because the syncers take the id from the snapshot key.
 */
public class DatabasePaths {

    /** nt/{child}/{pushId}: {ti, ac, pu, ms}, the activity feed */
    public static String notificationPath(String childId) {
        return "nt/" + childId + "/";
    }

    public static DatabaseReference notificationRef(String childId) {
        return ref("nt", childId);
    }

    /** pl/{child}: {ap_d_hh, li_d_hh, mu_d_hh}, the weekly schedule */
    public static String schedulePath(String childId) {
        return "pl/" + childId + "/";
    }

    public static DatabaseReference scheduleRef(String childId) {
        return ref("pl", childId);
    }

    /** so/{child}: {e1, e2, e3, ph, pe, pp}, the emergency contacts */
    public static String sosPath(String childId) {
        return "so/" + childId + "/";
    }

    public static DatabaseReference sosRef(String childId) {
        return ref("so", childId);
    }

    /** cf/{child}: the child's settings, its state as its device reports it, and its parents */
    public static String settingsPath(String childId) {
        return "cf/" + childId + "/";
    }

    public static DatabaseReference settingsRef(String childId) {
        return ref("cf", childId);
    }

    /** ap/{child}/{package with "_" for "."}: {na, rs, md}, the installed apps */
    public static String appsPath(String childId) {
        return "ap/" + childId + "/";
    }

    public static DatabaseReference appsRef(String childId) {
        return ref("ap", childId);
    }

    /** ci/{child}/{sh|lo}/{number}: true, the allowed (sh) and blocked (lo) incoming numbers */
    public static String incomingCallsPath(String childId) {
        return "ci/" + childId + "/";
    }

    public static DatabaseReference incomingCallsRef(String childId) {
        return ref("ci", childId);
    }

    /** co/{child}/{sh|lo}/{number}: true, the allowed (sh) and blocked (lo) outgoing numbers */
    public static String outgoingCallsPath(String childId) {
        return "co/" + childId + "/";
    }

    public static DatabaseReference outgoingCallsRef(String childId) {
        return ref("co", childId);
    }

    /** ch/{child}/{pushId}: one call of the child's call log */
    public static String callHistoryPath(String childId) {
        return "ch/" + childId + "/";
    }

    public static DatabaseReference callHistoryRef(String childId) {
        return ref("ch", childId);
    }

    /** bh/{child}/{pushId}: one visited page of the child's browsing history */
    public static String browsingPath(String childId) {
        return "bh/" + childId + "/";
    }

    public static DatabaseReference browsingRef(String childId) {
        return ref("bh", childId);
    }

    /** lo/{child}/{pushId}: one position of the child's device */
    public static String locationPath(String childId) {
        return "lo/" + childId + "/";
    }

    public static DatabaseReference locationRef(String childId) {
        return ref("lo", childId);
    }

    private static DatabaseReference ref(String node, String childId) {
        return FirebaseDatabase.getInstance().getReference().child(node).child(childId);
    }
}
