package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Plain stand-in for the sign-in service (Firebase Authentication is not served): accounts of mail
 * and password kept in memory, and the one signed-in account of this process. The cloud-function
 * stand-in creates the accounts and changes their passwords.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    /** lower-case mail to {uid, password} */
    private final HashMap<String, String[]> accounts = new HashMap<>();
    private String uid;
    private String email;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public synchronized Task<Void> signIn(String mail, String password) {
        String[] account = accounts.get(mail.toLowerCase());
        if (account == null || !account[1].equals(password))
            return Tasks.forException(new Exception("wrong mail or password"));
        uid = account[0];
        email = mail.toLowerCase();
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        uid = null;
        email = null;
    }

    /** null while nobody is signed in */
    public synchronized String getUid() {
        return uid;
    }

    public synchronized String getEmail() {
        return email;
    }

    /** the uid of the account of this mail, null if there is none */
    public synchronized String findAccount(String mail) {
        String[] account = accounts.get(mail.toLowerCase());
        return account == null ? null : account[0];
    }

    public synchronized String getAccountMail(String accountUid) {
        for (String mail : accounts.keySet())
            if (accounts.get(mail)[0].equals(accountUid)) return mail;
        return null;
    }

    /** creates the account or sets its password; returns its uid */
    public synchronized String setAccount(String mail, String password) {
        String id = findAccount(mail);
        if (id == null) id = "u" + md5(mail.toLowerCase()).substring(0, 27);
        accounts.put(mail.toLowerCase(), new String[]{id, password});
        return id;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
