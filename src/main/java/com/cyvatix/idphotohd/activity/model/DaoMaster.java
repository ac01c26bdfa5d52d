/*
 * Sets up greenDAO for a schema with the one OrderLocalItem table. The constructor registers the
 * DAO class so the inherited daoConfigMap holds its config, and every newSession hands that map to
 * a fresh DaoSession over the same database. OpenHelper builds the tables when the database file
 * is first created; DevOpenHelper adds nothing to it.
 */
package com.cyvatix.idphotohd.activity.model;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * greenDAO master for the schema holding OrderLocalItem: creates the tables and opens
 * DaoSession objects.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the helper and to the base class; the open helper compares it with the
     * version stored in the file to choose between creating and upgrading.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the underlying database tables. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true an existing table is kept; onCreate passes false because the file
        // has just been made.
        OrderLocalItemDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Must run in the constructor so that daoConfigMap holds the DAO's config before any
        // session is opened.
        registerDaoClass(OrderLocalItemDao.class);
    }

    public DaoSession newSession() {
        // Session scope: inside one session, loading the same row twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls createAllTables when the database is first created.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Runs only once per database file, when it has no tables yet.
            createAllTables(db, false);
        }
    }

    /** The open helper the app uses; schema version 1 has no upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
    }
}
