// The phone's contacts and call-log providers on the Robolectric host, fed from the run's own
// files. Contacts: one "name;number[;photo uri]" a line. Calls: "number;name;type;days ago" a
// line, the type incoming, outgoing or missed. Queries run on an SQLite table of each, so
// projections, selections and sort orders work as on a phone.
package com.syretro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class PhoneBook extends ContentProvider {
    private static SQLiteDatabase db;

    public static void install(String contactsFile, String callsFile) throws IOException {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT, photo_uri TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE calls (number TEXT, name TEXT, type INTEGER, date INTEGER)");
        int id = 1;
        for (String[] f : lines(contactsFile)) {
            ContentValues row = new ContentValues();
            row.put("contact_id", String.valueOf(id++));
            row.put("display_name", f[0]);
            row.put("data1", f[1]);
            row.put("photo_uri", f.length > 2 ? f[2] : null);
            row.put("has_phone_number", 1);
            db.insert("phones", null, row);
        }
        List<String> types = Arrays.asList("", "incoming", "outgoing", "missed");
        for (String[] f : lines(callsFile)) {
            ContentValues row = new ContentValues();
            row.put("number", f[0]);
            row.put("name", f[1].isEmpty() ? null : f[1]);
            row.put("type", types.indexOf(f[2]));
            row.put("date", System.currentTimeMillis() - (long) (Double.parseDouble(f[3]) * 24 * 60 * 60 * 1000));
            db.insert("calls", null, row);
        }
        for (String authority : new String[]{ContactsContract.AUTHORITY, CallLog.AUTHORITY}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            Robolectric.buildContentProvider(PhoneBook.class).create(info);
        }
    }

    private static List<String[]> lines(String file) throws IOException {
        if (file == null) {
            return Arrays.asList();
        }
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.trim().isEmpty() && !line.startsWith("#"))
                .map(line -> Arrays.stream(line.split(";", -1)).map(String::trim).toArray(String[]::new))
                .collect(java.util.stream.Collectors.toList());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any URI whose authority is not the call log's is answered from the phones table,
        // whatever its path. The phone's providers instead map each URI path to its own table or
        // view and reject unknown paths.
        String table = CallLog.AUTHORITY.equals(uri.getAuthority()) ? "calls" : "phones";
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the phone's providers, which return a MIME type for
        // each URI they serve.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw here, while the phone's providers accept inserts, deletes and updates from
        // callers with write permission.
        throw new UnsupportedOperationException("the phone book is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone book is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone book is read only");
    }
}
