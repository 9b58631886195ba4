/*
 * Hands downloaded package files from the app's cache directory to other apps by content URI,
 * read-only. uriFor builds a URI from only the file's name, and openFile maps that name back to
 * the file of the same name in the cache directory. Query, insert, delete and update do nothing.
 */
package com.obnevio.supplier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** 把 cache 目录里下载好的安装包只读地交给系统安装器（manifest 里不导出，按 URI 授权）。 */
public class ApkProvider extends ContentProvider {
    private static final String AUTHORITY = "com.obnevio.supplier.apk";

    public static Uri uriFor(File f) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // 只认 cache 目录下的文件名，不跟随路径
        File f = new File(getContext().getCacheDir(), new File(uri.getLastPathSegment()).getName());
        // A missing file makes open throw FileNotFoundException back to the reader.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the package-archive type, whatever file it names.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
