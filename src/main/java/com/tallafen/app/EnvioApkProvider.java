/*
 * Serves the app's own installed package file as a read-only stream, named from the app version
 * and sized from the file, and keeps static state so other code in the process can follow how far
 * a receiver has read. Each openFile hands out a new descriptor and keeps a duplicate of it.
 * Because both share one open file description, leidos reads the receiver's current offset through
 * the duplicate. reiniciar closes the duplicate and clears the counters, but total keeps the last
 * size.
 */
package com.tallafen.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;

public class EnvioApkProvider extends ContentProvider {

    /** Espía: duplicado del FD de la última apertura. lseek sobre el duplicado mide
     *  cuántos bytes leyó el receptor (mismo "open file description"). */
    static volatile ParcelFileDescriptor espia = null;
    /**
     * Byte size of the file at the last opening; reiniciar does not reset it.
     */
    static volatile long total = 0;
    /**
     * Wall-clock milliseconds of the last opening, or 0 after reiniciar.
     */
    static volatile long abierto = 0;
    /**
     * Openings since the last reiniciar, incremented under the class lock.
     */
    static volatile int aperturas = 0;

    private File apk() {
        // sourceDir is the path of the installed base package file, so every uri resolves to this
        // one file.
        return new File(getContext().getApplicationInfo().sourceDir);
    }

    private String nombre() {
        String vn = "";
        try {
            PackageInfo pi = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // If lookup fails vn stays "" and the name ends in "-v.apk"; a null versionName would
            // be concatenated as the text "null".
            vn = pi.versionName;
        } catch (Exception ignored) {}
        return "Zafiro-Wallet-v" + vn + ".apk";
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        File f = apk();
        // The requested mode is not used: every opening is read-only.
        android.os.ParcelFileDescriptor pfd = android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        // Espía
        synchronized (EnvioApkProvider.class) {
            // Only the newest opening is measured, so the previous duplicate is closed; the
            // earlier receiver's own descriptor is left open.
            try { if (espia != null) espia.close(); } catch (Exception ignored) {}
            try {
                // The duplicate shares the file offset with pfd, so reads done by the receiver
                // move the offset that leidos sees.
                espia = pfd.dup();
            } catch (Exception e) {
                espia = null;
            }
            total = f.length();
            abierto = System.currentTimeMillis();
            aperturas++;
        }
        return pfd;
    }

    /** ¿Cuántos bytes ha leído el receptor de la apertura en curso? -1 si no hay o si falla. */
    public static long leidos() {
        // Copied to a local so the null check and the use see the same object even if reiniciar
        // runs meanwhile; a close in between makes lseek fail and return -1.
        ParcelFileDescriptor s = espia;
        if (s == null) return -1;
        try {
            // Seeking by 0 from SEEK_CUR returns the position without moving it, e.g. 1048576
            // after the receiver has read the first 1 MiB.
            return Os.lseek(s.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void reiniciar() {
        synchronized (EnvioApkProvider.class) {
            try { if (espia != null) espia.close(); } catch (Exception ignored) {}
            espia = null;
            abierto = 0;
            aperturas = 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selArgs, String sortOrder) {
        // Without a projection it answers with the two OpenableColumns that receivers usually ask
        // for.
        if (projection == null) projection = new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor c = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Any other requested column stays null in the single row.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = nombre();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = apk().length();
            }
        }
        c.addRow(row);
        return c;
    }

    /**
     * Writes are not supported: insert returns null and delete and update report 0 rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selArgs) { return 0; }
}
