package com.google.firebase.database;

/**
 * Stand-in for the Firebase Realtime Database's DatabaseError; the in-memory tree has no access
 * rules, so it never cancels a listener.
 */
public class DatabaseError {
}
