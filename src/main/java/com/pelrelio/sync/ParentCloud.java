/*
 * Wraps Firebase callable Cloud Functions that register devices and users, change the PIN or
 * admin, unlink devices, recover a PIN, and list the parents of an account. Each public method
 * builds a map of short argument keys and calls the named function on a shared, lazily created
 * FirebaseFunctions client. It then maps the integer "code" field of the response onto a callback.
 * Each call chains continueWith, which reads the response and reports, and then an
 * OnCompleteListener on the resulting task, so results arrive asynchronously and on the main
 * thread. Only listParents uses the static in-flight flag, and on success it rewrites the locally
 * stored ParentList for the account.
 */
package com.pelrelio.sync;

import android.content.Context;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ParentCloud {

    /**
     * Shared by all calls; created on first use by ensureFunctions and reused afterwards.
     */
    private static FirebaseFunctions functions;
    // Set while a list_parents call is in flight
    private static boolean listingParents;
    /**
     * Result of listParents: the parsed and saved list, or a failure. listParents accepts a null
     * instance of this and then reports nothing.
     */
    public interface ParentListCallback {
        void onParentsLoaded(ArrayList<ParentData> list);
        void onFailure();
    }

    /**
     * Two-way result used by changePin, changeAdmin, unlinkDevice and recoverPin: success only for
     * response code 0, failure for any other code or an unreadable response.
     */
    public interface SimpleCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * Outcome of registerDevice and registerUser, one method per server code: 0 registered, 1
     * taken, 2 invalid input, 3 quota, 4 expired, and anything else or an unreadable response
     * gives an unknown error.
     */
    public interface RegisterCallback {
        void onRegistered();
        void onCodeTaken();
        void onInvalidInput();
        void onQuotaReached();
        void onCodeExpired();
        void onUnknownError();
    }

    /**
     * Creates the client for the "us-central1" region on the first call; later calls reuse the
     * same object.
     */
    private static void ensureFunctions() {
        if (functions == null) {
            functions = FirebaseFunctions.getInstance("us-central1");
        }
    }

    // Registers a device (reg_device Cloud Function)
    public static void registerDevice(
            Context context,
            String serial,
            final RegisterCallback callback) {
        ensureFunctions();
        // A fresh argument map is built per call; "_s_" carries the serial.
        Map<String, Object> args = new HashMap<>();
        args.put("_s_", serial);
        args.put("_k_", "YOUR_REG_DEVICE_KEY");
        // The call is asynchronous: this method returns at once and the callback fires later from
        // then().
        functions.getHttpsCallable("reg_device")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            // getResult throws if the callable failed, so network or server errors
                            // land in the catch below as onUnknownError. The response data is
                            // expected to be a map holding a "code" entry.
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            // toString accepts either a numeric or a string code; a missing "code"
                            // gives a NullPointerException and a non-numeric one a
                            // NumberFormatException, and the catch handles both.
                            String code = result.get("code").toString();
                            // Example: a response {code: 3} parses to 3 and calls onQuotaReached;
                            // {code: 7} falls to default and calls onUnknownError.
                            switch (Integer.parseInt(code)) {
                                case 0:
                                    callback.onRegistered();
                                    break;
                                case 1:
                                    callback.onCodeTaken();
                                    break;
                                case 2:
                                    callback.onInvalidInput();
                                    break;
                                case 3:
                                    callback.onQuotaReached();
                                    break;
                                case 4:
                                    callback.onCodeExpired();
                                    break;
                                default:
                                    callback.onUnknownError();
                                    break;
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onUnknownError();
                            // "5" becomes the continuation task's result when the response could
                            // not be read; it is outside the 0 to 4 codes handled above.
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // Runs after then(). A false task.isSuccessful() also calls onUnknownError, in
                        // addition to whatever then() already called.
                        try {
                            if (!task.isSuccessful()) {
                                callback.onUnknownError();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    // Changes the PIN (change_pin_par Cloud Function)
    public static void changePin(
            Context context,
            String newPin,
            final SimpleCallback callback) {
        ensureFunctions();
        Map<String, Object> args = new HashMap<>();
        // The new PIN travels under "_p_"; no local check is made on its format.
        args.put("_p_", newPin);
        args.put("_k_", "YOUR_CHANGE_PIN_KEY");
        functions.getHttpsCallable("change_pin_par")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            String code = result.get("code").toString();
                            // Only code 0 counts as success; every other parsed code, for example
                            // 1 or 4, becomes onFailure with no further detail.
                            if (Integer.parseInt(code) == 0) {
                                // Runs on the main thread inside then(), before the completion
                                // listener below checks isSuccessful.
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            // A false task.isSuccessful() calls onFailure after then() has already reported.
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    // Lists the parents (list_parents Cloud Function)
    public static void listParents(
            final Context context,
            final String accountId,
            final ParentListCallback callback) {
        // A second call while one is in flight returns here without invoking its callback, so that
        // caller gets no reply at all.
        if (listingParents) {
            return;
        }
        // Set before ensureFunctions and the call, so any exception while starting the request is
        // caught below and clears the flag again.
        listingParents = true;
        try {
            ensureFunctions();
            Map<String, Object> args = new HashMap<>();
            args.put("_s_", accountId);
            args.put("_k_", "YOUR_LIST_PARENTS_KEY");
            functions.getHttpsCallable("list_parents")
                    .call(args)
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(Task<HttpsCallableResult> task) throws Exception {
                            try {
                                // Cleared first thing in then(), before parsing, so a callback
                                // that calls listParents again is not blocked by this request.
                                listingParents = false;
                                HashMap<String, Object> result = (HashMap<String, Object>)
                                        task.getResult().getData();
                                String code = result.get("code").toString();
                                switch (Integer.parseInt(code)) {
                                    case 0:
                                        // The ParentList constructor loads the saved list, and
                                        // setListFromHashMap replaces it and saves it.
                                        ArrayList<HashMap<String, Object>> parentList =
                                                (ArrayList<HashMap<String, Object>>) result.get("list");
                                        ParentList parents = new ParentList(context, accountId);
                                        // If "list" is missing, or an "admin" value is not an
                                        // Integer, this throws after clearing the in-memory list
                                        // but before saving; the catch then reports onFailure and
                                        // the stored list stays as it was.
                                        parents.setListFromHashMap(parentList);
                                        // callback is null when ParentList triggers a background
                                        // refresh; the cache is still rewritten in that case.
                                        if (callback != null) {
                                            // Reports the entries that passed the uid and email
                                            // filter in setListFromHashMap, the same list that was
                                            // just saved.
                                            callback.onParentsLoaded(parents.getList());
                                        }
                                        break;
                                    // Code 4 is treated as an account with no parents: the stored
                                    // list is overwritten with an empty one and an empty list is
                                    // reported, not a failure.
                                    case 4:
                                        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                                        ParentList emptyParents = new ParentList(context, accountId);
                                        emptyParents.setListFromHashMap(list);
                                        if (callback != null) {
                                            callback.onParentsLoaded(emptyParents.getList());
                                        }
                                        break;
                                    // Any other code reports failure and leaves the saved list
                                    // untouched.
                                    default:
                                        if (callback != null) {
                                            callback.onFailure();
                                        }
                                        break;
                                }
                                return code;
                            } catch (Exception e) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return "5";
                            }
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            try {
                                listingParents = false;
                                if (!task.isSuccessful()) {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
        } catch (Exception e) {
            // Reached only if building or sending the request throws synchronously; no callback is
            // invoked then, but the flag is released so later calls can proceed.
            listingParents = false;
        }
    }

    // Changes the admin (change_admin Cloud Function)
    public static void changeAdmin(
            Context context,
            String childId,
            String parentUid,
            final SimpleCallback callback) {
        ensureFunctions();
        Map<String, Object> args = new HashMap<>();
        // childId goes under "_s_", the same key registerDevice uses for the serial and
        // listParents uses for the account id.
        args.put("_s_", childId);
        args.put("_k_", "YOUR_CHANGE_ADMIN_KEY");
        // Sent alongside the child id, under "_u_".
        args.put("_u_", parentUid);
        functions.getHttpsCallable("change_admin")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            String code = result.get("code").toString();
                            // Success needs code 0 exactly; the parsed integer is compared, so a
                            // string "0" and a number 0 both qualify.
                            if (Integer.parseInt(code) == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    // Registers a user (reg_user Cloud Function)
    public static void registerUser(
            Context context,
            String email,
            String password,
            String serial,
            final RegisterCallback callback) {
        ensureFunctions();
        Map<String, Object> args = new HashMap<>();
        // No local checks are made on email, password or serial; a response code 2 is reported as
        // onInvalidInput.
        args.put("_e_", email);
        args.put("_p_", password);
        args.put("_s_", serial);
        args.put("_k_", "YOUR_REG_USER_KEY");
        functions.getHttpsCallable("reg_user")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            String code = result.get("code").toString();
                            // Uses the same code mapping as registerDevice; for example, code 1
                            // calls onCodeTaken.
                            switch (Integer.parseInt(code)) {
                                case 0:
                                    callback.onRegistered();
                                    break;
                                case 1:
                                    callback.onCodeTaken();
                                    break;
                                case 2:
                                    callback.onInvalidInput();
                                    break;
                                case 3:
                                    callback.onQuotaReached();
                                    break;
                                case 4:
                                    callback.onCodeExpired();
                                    break;
                                default:
                                    callback.onUnknownError();
                                    break;
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onUnknownError();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onUnknownError();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    // Unlinks a device (unlink_device Cloud Function)
    public static void unlinkDevice(
            Context context,
            String childId,
            boolean removeAll,
            String parentUid,
            boolean forceClean,
            boolean cleanDb,
            final SimpleCallback callback) {
        ensureFunctions();
        Map<String, Object> args = new HashMap<>();
        args.put("_s_", childId);
        // Example: removeAll true sends "_r_" = "dr" and false sends "0"; this key is always
        // present, unlike "_u_", "_f_" and "_v_".
        args.put("_r_", removeAll ? "dr" : "0");
        // parentUid must not be null. An empty string omits "_u_" entirely.
        if (!parentUid.equals("")) {
            args.put("_u_", parentUid);
        }
        // "_f_" and "_v_" are added only when their flag is true, so a false flag sends no entry
        // rather than a false value.
        if (forceClean) {
            args.put("_f_", "force");
        }
        if (cleanDb) {
            args.put("_v_", "dp");
        }
        args.put("_k_", "YOUR_UNLINK_DEVICE_KEY");
        functions.getHttpsCallable("unlink_device")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            // A response without "code" throws a NullPointerException here and
                            // reports onFailure through the catch.
                            String code = result.get("code").toString();
                            if (Integer.parseInt(code) == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }

    // Recover forgotten PIN
    public static void recoverPin(
            Context context,
            String email,
            final SimpleCallback callback) {
        ensureFunctions();
        Map<String, Object> args = new HashMap<>();
        // The email is sent under "_p_", the same key changePin uses for the new PIN.
        args.put("_p_", email);
        // The ISO 639-2 three-letter code of the device's default language, for example "eng" for
        // English.
        args.put("_l_", Locale.getDefault().getISO3Language());
        args.put("_k_", "YOUR_RECOVER_PIN_KEY");
        functions.getHttpsCallable("recover_pin")
                .call(args)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(Task<HttpsCallableResult> task) throws Exception {
                        try {
                            HashMap<String, Object> result = (HashMap<String, Object>)
                                    task.getResult().getData();
                            String code = result.get("code").toString();
                            // Code 0 means the request was accepted; any other code or an
                            // unreadable response calls onFailure.
                            if (Integer.parseInt(code) == 0) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure();
                            }
                            return code;
                        } catch (Exception e) {
                            callback.onFailure();
                            return "5";
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                callback.onFailure();
                            }
                        } catch (Exception e) {
                        }
                    }
                });
    }
}
