package com.google.firebase.functions;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.pelrelio.sync.DatabasePaths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the project's callable Cloud Functions (their server code is not available): each
 * function computes its code from its arguments, the account signed in to FirebaseAuth and the
 * data of FirebaseDatabase, and writes the nodes that the app reads. Codes: 0 done, 1 taken or not
 * allowed, 2 malformed, 3 already there, 4 retired or none; a call without a signed-in account
 * (except reg_user and recover_pin) fails.
 */
class CloudBackend {

    static HashMap<String, Object> call(String name, Map<String, Object> args) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        String uid = FirebaseAuth.getInstance().getUid();
        if (uid == null && !name.equals("reg_user") && !name.equals("recover_pin"))
            throw new Exception("UNAUTHENTICATED");
        int code;
        switch (name) {
            case "reg_user":
                code = registerUser(arg(args, "_e_"), arg(args, "_p_"), arg(args, "_s_"));
                break;
            case "reg_device":
                code = registerDevice(uid, arg(args, "_s_"));
                break;
            case "change_pin_par":
                code = changePin(uid, arg(args, "_p_"));
                break;
            case "list_parents":
                code = listParents(uid, arg(args, "_s_"), result);
                break;
            case "change_admin":
                code = changeAdmin(uid, arg(args, "_s_"), arg(args, "_u_"));
                break;
            case "unlink_device":
                code = unlink(uid, arg(args, "_s_"), "dr".equals(args.get("_r_")), arg(args, "_u_"),
                        args.containsKey("_f_"), args.containsKey("_v_"));
                break;
            case "recover_pin":
                // the mail would go out here; only an unknown account fails
                code = FirebaseAuth.getInstance().findAccount(arg(args, "_p_")) != null ? 0 : 1;
                break;
            default:
                throw new Exception("NOT_FOUND " + name);
        }
        result.put("code", code);
        return result;
    }

    private static String arg(Map<String, Object> args, String key) {
        Object v = args.get(key);
        return v == null ? "" : v.toString();
    }

    /** the code a child's device shows, as the app reads it: "t" and 31 or 32 letters or digits */
    private static boolean isSerial(String s) {
        return s.matches("t[0-9A-Za-z]{31,32}");
    }

    /** the password the app derives from mail and PIN (DurationOptions.build) */
    private static String password(String mail, String pin) {
        return FirebaseAuth.md5(pin + mail.toLowerCase());
    }

    private static Object read(String path) {
        return FirebaseDatabase.getInstance().read(path);
    }

    private static void write(Map<String, Object> updates) {
        FirebaseDatabase.getInstance().getReference().updateChildren(updates);
    }

    /** parent uid to admin flag (1 or 0) of this child */
    private static Map<String, Object> parents(String serial) {
        Object p = read(DatabasePaths.settingsPath(serial) + "pa");
        return p instanceof Map ? (Map<String, Object>) p : new HashMap<String, Object>();
    }

    /** the state of a code that another account wants: 4 retired, 1 linked and closed, else 0 */
    private static int linkState(String serial) {
        if (Boolean.TRUE.equals(read(DatabasePaths.settingsPath(serial) + "ex")))
            return 4;
        if (!parents(serial).isEmpty() && Boolean.FALSE.equals(read(DatabasePaths.settingsPath(serial) + "le")))
            return 1;
        return 0;
    }

    private static int registerUser(String mail, String pin, String serial) {
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || !pin.matches("[0-9]{4}") || !isSerial(serial))
            return 2;
        if (FirebaseAuth.getInstance().findAccount(mail) != null)
            return 3;
        int state = linkState(serial);
        if (state != 0)
            return state;
        FirebaseAuth.getInstance().setAccount(mail, password(mail, pin));
        return 0;
    }

    /**
     * links the child to the parent, as admin when it is the first; the child's device is not
     * here, so its report that it is registered and online is written too
     */
    private static int registerDevice(String uid, String serial) {
        if (!isSerial(serial))
            return 2;
        if (parents(serial).containsKey(uid))
            return 3;
        int state = linkState(serial);
        if (state != 0)
            return state;
        String child = DatabasePaths.settingsPath(serial);
        Map<String, Object> updates = new HashMap<>();
        updates.put("dp/" + uid + "/de/" + serial, true);
        updates.put(child + "pa/" + uid, parents(serial).isEmpty() ? 1 : 0);
        updates.put(child + "rd", true);
        updates.put(child + "on", true);
        write(updates);
        return 0;
    }

    private static int changePin(String uid, String pin) {
        if (!pin.matches("[0-9]{4}"))
            return 2;
        String mail = FirebaseAuth.getInstance().getAccountMail(uid);
        FirebaseAuth.getInstance().setAccount(mail, password(mail, pin));
        return 0;
    }

    private static int listParents(String uid, String serial, HashMap<String, Object> result) {
        Map<String, Object> parents = parents(serial);
        if (parents.isEmpty())
            return 4;
        if (!parents.containsKey(uid))
            return 1;
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> p : parents.entrySet()) {
            HashMap<String, Object> parent = new HashMap<>();
            parent.put("uid", p.getKey());
            Object name = read("dp/" + p.getKey() + "/na");
            parent.put("name", name == null ? "" : name);
            parent.put("email", FirebaseAuth.getInstance().getAccountMail(p.getKey()));
            parent.put("admin", ((Number) p.getValue()).intValue());
            list.add(parent);
        }
        result.put("list", list);
        return 0;
    }

    /** the admin, or anyone while the child has none, hands the role to one of its parents */
    private static int changeAdmin(String uid, String serial, String target) {
        Map<String, Object> parents = parents(serial);
        if (!parents.containsKey(target) || !parents.containsKey(uid))
            return 1;
        if (!Long.valueOf(1).equals(parents.get(uid)) && parents.containsValue(1L))
            return 1;
        Map<String, Object> updates = new HashMap<>();
        for (String p : parents.keySet())
            updates.put(DatabasePaths.settingsPath(serial) + "pa/" + p, p.equals(target) ? 1 : 0);
        write(updates);
        return 0;
    }

    /**
     * takes one parent (the caller, or another one if the caller is admin or forces it) off the
     * child, or every parent with removeAll, which also retires the code; deleteUser drops the
     * caller's own data
     */
    private static int unlink(String uid, String serial, boolean removeAll, String other, boolean force, boolean deleteUser) {
        Map<String, Object> parents = parents(serial);
        if (!parents.containsKey(uid))
            return 1;
        String child = DatabasePaths.settingsPath(serial);
        ArrayList<String> leaving = new ArrayList<>();
        if (removeAll)
            leaving.addAll(parents.keySet());
        else if (!other.equals("") && !other.equals(uid)) {
            if (!parents.containsKey(other) || (!Long.valueOf(1).equals(parents.get(uid)) && !force))
                return 1;
            leaving.add(other);
        } else
            leaving.add(uid);
        Map<String, Object> updates = new HashMap<>();
        boolean adminLeft = false;
        for (String p : leaving) {
            adminLeft |= Long.valueOf(1).equals(parents.remove(p));
            updates.put(child + "pa/" + p, null);
            updates.put("dp/" + p + "/de/" + serial, null);
        }
        // the child keeps an admin while it has parents
        if (adminLeft && !parents.isEmpty())
            updates.put(child + "pa/" + parents.keySet().iterator().next(), 1);
        if (removeAll)
            updates.put(child + "ex", true);
        if (deleteUser) {
            updates.put("dp/" + uid, null);
            updates.put("my/" + uid, null);
        }
        write(updates);
        return 0;
    }
}
