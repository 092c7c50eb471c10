package com.sylarix.cidertv.utils.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylarix.cidertv.models.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * The saved Apple TVs. A lookup that finds nothing returns null.
 */
public class SQLDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "devices.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_DEVICES = "devices";
    private static final String COLUMN_DEV_ID = "dev_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_HOST = "host";
    private static final String COLUMN_PORT = "port";

    public SQLDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_DEVICES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_DEV_ID + " TEXT, " + COLUMN_NAME + " TEXT, " + COLUMN_TYPE + " TEXT, "
                + COLUMN_HOST + " TEXT, " + COLUMN_PORT + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertDevice(Device device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEV_ID, device.getId());
        values.put(COLUMN_NAME, device.getName());
        values.put(COLUMN_TYPE, device.getType());
        values.put(COLUMN_HOST, device.getIp());
        values.put(COLUMN_PORT, device.getPort());
        getWritableDatabase().insert(TABLE_DEVICES, null, values);
    }

    public Device getDeviceByHostAddress(String host) {
        List<Device> devices = query(COLUMN_HOST + " = ?", new String[]{host});
        return devices.isEmpty() ? null : devices.get(0);
    }

    public Device getDeviceByDevId(String devId) {
        List<Device> devices = query(COLUMN_DEV_ID + " = ?", new String[]{devId});
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * A device found again under its id keeps the id and gets its new address and port.
     */
    public void updateDeviceById(Device device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_HOST, device.getIp());
        values.put(COLUMN_PORT, device.getPort());
        getWritableDatabase().update(TABLE_DEVICES, values, COLUMN_DEV_ID + " = ?", new String[]{device.getId()});
    }

    /**
     * A device found again at its address keeps the address and gets its new id and port.
     */
    public void updateDeviceByHostAddress(Device device) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_DEV_ID, device.getId());
        values.put(COLUMN_PORT, device.getPort());
        getWritableDatabase().update(TABLE_DEVICES, values, COLUMN_HOST + " = ?", new String[]{device.getIp()});
    }

    public List<Device> getAllDevices() {
        return query(null, null);
    }

    private List<Device> query(String selection, String[] selectionArgs) {
        List<Device> devices = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_DEVICES,
                new String[]{COLUMN_DEV_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_HOST, COLUMN_PORT},
                selection, selectionArgs, null, null, "_id")) {
            while (cursor.moveToNext()) {
                devices.add(new Device(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4)));
            }
        }
        return devices;
    }
}
