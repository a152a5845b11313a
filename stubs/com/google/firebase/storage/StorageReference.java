package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for Firebase Storage's StorageReference: the path of one object of the bucket. Each
 * operation is done at once; its listeners run on the main looper, also when added afterwards.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        StringBuilder sb = new StringBuilder(path);
        for (String s : child.split("/")) {
            if (s.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(s);
        }
        return new StorageReference(storage, sb.toString());
    }

    public StorageReference getRoot() {
        return new StorageReference(storage, "");
    }

    private File file() {
        return new File(storage.root, path);
    }

    private FileNotFoundException missing() {
        return new FileNotFoundException("Object does not exist at location: " + path);
    }

    /** fails when there is no such object */
    public Task<StorageMetadata> getMetadata() {
        File f = file();
        if (!f.isFile()) return Tasks.forException(missing());
        return Tasks.forResult(new StorageMetadata(f.lastModified()));
    }

    /** stores the bytes as this object; its update time becomes now */
    public UploadTask putBytes(byte[] bytes) {
        File f = file();
        try {
            f.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(f);
            out.write(bytes);
            out.close();
            f.setLastModified(System.currentTimeMillis());
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.<UploadTask.TaskSnapshot>forException(e));
        }
    }

    /** copies the object into the local file */
    public FileDownloadTask getFile(File destination) {
        File f = file();
        try {
            if (!f.isFile()) throw missing();
            InputStream in = new FileInputStream(f);
            OutputStream out = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            out.close();
            return new FileDownloadTask(Tasks.forResult(new FileDownloadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new FileDownloadTask(Tasks.<FileDownloadTask.TaskSnapshot>forException(e));
        }
    }

    /** fails when there is no such object */
    public Task<Void> delete() {
        File f = file();
        if (!f.isFile() || !f.delete()) return Tasks.forException(missing());
        return Tasks.forResult(null);
    }
}
