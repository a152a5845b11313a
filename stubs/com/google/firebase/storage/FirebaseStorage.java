package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage (not served by the registry): the objects of a bucket are files on
 * this machine, under the directory named by the system property "storage.dir" (by default
 * "storage" in the temporary directory), one folder per bucket.
 */
public class FirebaseStorage {
    final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    /** the bucket of a "gs://name" address */
    public static FirebaseStorage getInstance(String url) {
        String base = System.getProperty("storage.dir", new File(System.getProperty("java.io.tmpdir"), "storage").getPath());
        return new FirebaseStorage(new File(base, url.replaceFirst("^gs://", "")));
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
