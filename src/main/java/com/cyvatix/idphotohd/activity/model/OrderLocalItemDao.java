/*
 * Maps OrderLocalItem to the ORDER_LOCAL_ITEM SQLite table through greenDAO's AbstractDao, keyed
 * by the Long id. The same column order runs through four places: the table layout in createTable,
 * the ordinals in Properties, the bind indexes in bindValues and the cursor offsets in readEntity.
 * Each bind index equals the ordinal plus one because SQL parameters count from 1, so a column
 * added or moved must change all four together. The five list properties pass through
 * DMStringListConverter instances, which turn each list into one TEXT value on write and back into
 * a list on read. After an insert, the new row id reaches updateKeyAfterInsert, which writes it
 * into the entity.
 */
package com.cyvatix.idphotohd.activity.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyvatix.idphotohd.util.DMStringListConverter;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "ORDER_LOCAL_ITEM".
 *
 * @see OrderLocalItem
 */
public class OrderLocalItemDao extends AbstractDao<OrderLocalItem, Long> {

    /**
     * The same name also appears literally inside the SQL of createTable and dropTable, so a
     * rename must touch all three.
     */
    public static final String TABLENAME = "ORDER_LOCAL_ITEM";
    /**
     * One converter per list column, created with the DAO and reused for every row it reads or
     * writes.
     */
    private final DMStringListConverter mGoodsNameArrConverter = new DMStringListConverter();
    private final DMStringListConverter mWidthArrConverter = new DMStringListConverter();
    private final DMStringListConverter mHeightArrConverter = new DMStringListConverter();
    private final DMStringListConverter mTitleArrConverter = new DMStringListConverter();
    private final DMStringListConverter mInfoArrConverter = new DMStringListConverter();

    /**
     * Properties of entity OrderLocalItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, field name, primary-key flag and column
         * name. Only Id is the key, and it is stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MVersion = new Property(1, String.class, "mVersion", false, "M_VERSION");
        public final static Property MPayType = new Property(2, int.class, "mPayType", false, "M_PAY_TYPE");
        public final static Property MOrderID = new Property(3, String.class, "mOrderID", false, "M_ORDER_ID");
        public final static Property MPay = new Property(4, boolean.class, "mPay", false, "M_PAY");
        public final static Property MTime = new Property(5, Long.class, "mTime", false, "M_TIME");
        public final static Property MPrintWidth = new Property(6, int.class, "mPrintWidth", false, "M_PRINT_WIDTH");
        public final static Property MPrintHeight = new Property(7, int.class, "mPrintHeight", false, "M_PRINT_HEIGHT");
        /**
         * Typed as String because the list is kept in the table as converted text, not as a List.
         */
        public final static Property MGoodsNameArr = new Property(8, String.class, "mGoodsNameArr", false, "M_GOODS_NAME_ARR");
        public final static Property MWidthArr = new Property(9, String.class, "mWidthArr", false, "M_WIDTH_ARR");
        public final static Property MHeightArr = new Property(10, String.class, "mHeightArr", false, "M_HEIGHT_ARR");
        public final static Property MTitleArr = new Property(11, String.class, "mTitleArr", false, "M_TITLE_ARR");
        public final static Property MInfoArr = new Property(12, String.class, "mInfoArr", false, "M_INFO_ARR");
        public final static Property MColorFlag = new Property(13, int.class, "mColorFlag", false, "M_COLOR_FLAG");
        public final static Property MImgName = new Property(14, String.class, "mImgName", false, "M_IMG_NAME");
        public final static Property MImgNameJpg = new Property(15, String.class, "mImgNameJpg", false, "M_IMG_NAME_JPG");
        public final static Property MImgNamePng = new Property(16, String.class, "mImgNamePng", false, "M_IMG_NAME_PNG");
    }


    /**
     * Both constructors pass straight to AbstractDao; the second also links this DAO to its
     * DaoSession.
     */
    public OrderLocalItemDao(DaoConfig config) {
        super(config);
    }

    public OrderLocalItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS ...", so running
        // it against a database that already has the table does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column except _id and M_ORDER_ID is NOT NULL. Because _id is INTEGER PRIMARY KEY
        // AUTOINCREMENT, SQLite assigns it a new value whenever a row is inserted with it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"ORDER_LOCAL_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"M_VERSION\" TEXT NOT NULL ," + // 1: mVersion
                "\"M_PAY_TYPE\" INTEGER NOT NULL ," + // 2: mPayType
                "\"M_ORDER_ID\" TEXT," + // 3: mOrderID
                "\"M_PAY\" INTEGER NOT NULL ," + // 4: mPay
                "\"M_TIME\" INTEGER NOT NULL ," + // 5: mTime
                "\"M_PRINT_WIDTH\" INTEGER NOT NULL ," + // 6: mPrintWidth
                "\"M_PRINT_HEIGHT\" INTEGER NOT NULL ," + // 7: mPrintHeight
                "\"M_GOODS_NAME_ARR\" TEXT NOT NULL ," + // 8: mGoodsNameArr
                "\"M_WIDTH_ARR\" TEXT NOT NULL ," + // 9: mWidthArr
                "\"M_HEIGHT_ARR\" TEXT NOT NULL ," + // 10: mHeightArr
                "\"M_TITLE_ARR\" TEXT NOT NULL ," + // 11: mTitleArr
                "\"M_INFO_ARR\" TEXT NOT NULL ," + // 12: mInfoArr
                "\"M_COLOR_FLAG\" INTEGER NOT NULL ," + // 13: mColorFlag
                "\"M_IMG_NAME\" TEXT NOT NULL ," + // 14: mImgName
                "\"M_IMG_NAME_JPG\" TEXT NOT NULL ," + // 15: mImgNameJpg
                "\"M_IMG_NAME_PNG\" TEXT NOT NULL );"); // 16: mImgNamePng
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, the statement fails if the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ORDER_LOCAL_ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OrderLocalItem entity) {
        // Bindings are cleared first, so a null id or order ID leaves its parameter NULL instead
        // of keeping the previous entity's value. A NULL id lets SQLite pick the row id.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The value is bound as given, so mVersion here, and the three image names below, must be
        // non-null to satisfy their NOT NULL columns.
        stmt.bindString(2, entity.getMVersion());
        stmt.bindLong(3, entity.getMPayType());

        String mOrderID = entity.getMOrderID();
        if (mOrderID != null) {
            stmt.bindString(4, mOrderID);
        }
        // Booleans are stored as integers: true binds 1 and false binds 0.
        stmt.bindLong(5, entity.getMPay() ? 1L : 0L);
        // getMTime returns a Long that is unboxed here, so a null mTime throws
        // NullPointerException before the row is written.
        stmt.bindLong(6, entity.getMTime());
        stmt.bindLong(7, entity.getMPrintWidth());
        stmt.bindLong(8, entity.getMPrintHeight());
        // Parameters 9 through 13 receive the converter's text form of each list, in the same
        // order as the list columns in createTable.
        stmt.bindString(9, mGoodsNameArrConverter.convertToDatabaseValue(entity.getMGoodsNameArr()));
        stmt.bindString(10, mWidthArrConverter.convertToDatabaseValue(entity.getMWidthArr()));
        stmt.bindString(11, mHeightArrConverter.convertToDatabaseValue(entity.getMHeightArr()));
        stmt.bindString(12, mTitleArrConverter.convertToDatabaseValue(entity.getMTitleArr()));
        stmt.bindString(13, mInfoArrConverter.convertToDatabaseValue(entity.getMInfoArr()));
        stmt.bindLong(14, entity.getMColorFlag());
        stmt.bindString(15, entity.getMImgName());
        stmt.bindString(16, entity.getMImgNameJpg());
        stmt.bindString(17, entity.getMImgNamePng());
    }

    /**
     * Performs the same binding for Android's own SQLiteStatement. The two overloads must stay
     * identical, or rows written through one path would differ from rows written through the
     * other.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, OrderLocalItem entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getMVersion());
        stmt.bindLong(3, entity.getMPayType());

        String mOrderID = entity.getMOrderID();
        if (mOrderID != null) {
            stmt.bindString(4, mOrderID);
        }
        stmt.bindLong(5, entity.getMPay() ? 1L : 0L);
        stmt.bindLong(6, entity.getMTime());
        stmt.bindLong(7, entity.getMPrintWidth());
        stmt.bindLong(8, entity.getMPrintHeight());
        stmt.bindString(9, mGoodsNameArrConverter.convertToDatabaseValue(entity.getMGoodsNameArr()));
        stmt.bindString(10, mWidthArrConverter.convertToDatabaseValue(entity.getMWidthArr()));
        stmt.bindString(11, mHeightArrConverter.convertToDatabaseValue(entity.getMHeightArr()));
        stmt.bindString(12, mTitleArrConverter.convertToDatabaseValue(entity.getMTitleArr()));
        stmt.bindString(13, mInfoArrConverter.convertToDatabaseValue(entity.getMInfoArr()));
        stmt.bindLong(14, entity.getMColorFlag());
        stmt.bindString(15, entity.getMImgName());
        stmt.bindString(16, entity.getMImgNameJpg());
        stmt.bindString(17, entity.getMImgNamePng());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits at offset, and a NULL in that column returns null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public OrderLocalItem readEntity(Cursor cursor, int offset) {
        // offset is where this entity's first column sits in the cursor, and each property is read
        // at offset plus its ordinal. With offset 0, mInfoArr comes from column 12 and mImgNamePng
        // from column 16; only id and mOrderID are null-checked because they are the only nullable
        // columns.
        OrderLocalItem entity = new OrderLocalItem( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.getString(offset + 1), // mVersion
                cursor.getInt(offset + 2), // mPayType
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mOrderID
                cursor.getShort(offset + 4) != 0, // mPay
                cursor.getLong(offset + 5), // mTime
                cursor.getInt(offset + 6), // mPrintWidth
                cursor.getInt(offset + 7), // mPrintHeight
                mGoodsNameArrConverter.convertToEntityProperty(cursor.getString(offset + 8)), // mGoodsNameArr
                mWidthArrConverter.convertToEntityProperty(cursor.getString(offset + 9)), // mWidthArr
                mHeightArrConverter.convertToEntityProperty(cursor.getString(offset + 10)), // mHeightArr
                mTitleArrConverter.convertToEntityProperty(cursor.getString(offset + 11)), // mTitleArr
                mInfoArrConverter.convertToEntityProperty(cursor.getString(offset + 12)), // mInfoArr
                cursor.getInt(offset + 13), // mColorFlag
                cursor.getString(offset + 14), // mImgName
                cursor.getString(offset + 15), // mImgNameJpg
                cursor.getString(offset + 16) // mImgNamePng
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, OrderLocalItem entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the
        // constructor-based readEntity, so both methods must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMVersion(cursor.getString(offset + 1));
        entity.setMPayType(cursor.getInt(offset + 2));
        entity.setMOrderID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
        entity.setMPay(cursor.getShort(offset + 4) != 0);
        entity.setMTime(cursor.getLong(offset + 5));
        entity.setMPrintWidth(cursor.getInt(offset + 6));
        entity.setMPrintHeight(cursor.getInt(offset + 7));
        // Each list is rebuilt from its stored text by its converter, replacing the entity's
        // previous list object rather than filling it.
        entity.setMGoodsNameArr(mGoodsNameArrConverter.convertToEntityProperty(cursor.getString(offset + 8)));
        entity.setMWidthArr(mWidthArrConverter.convertToEntityProperty(cursor.getString(offset + 9)));
        entity.setMHeightArr(mHeightArrConverter.convertToEntityProperty(cursor.getString(offset + 10)));
        entity.setMTitleArr(mTitleArrConverter.convertToEntityProperty(cursor.getString(offset + 11)));
        entity.setMInfoArr(mInfoArrConverter.convertToEntityProperty(cursor.getString(offset + 12)));
        entity.setMColorFlag(cursor.getInt(offset + 13));
        entity.setMImgName(cursor.getString(offset + 14));
        entity.setMImgNameJpg(cursor.getString(offset + 15));
        entity.setMImgNamePng(cursor.getString(offset + 16));
    }

    @Override
    protected final Long updateKeyAfterInsert(OrderLocalItem entity, long rowId) {
        // rowId is the id SQLite gave the new row. Storing it in the entity lets the same object
        // be updated or deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(OrderLocalItem entity) {
        // Null-safe: a null entity gives a null key.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(OrderLocalItem entity) {
        // True once an id is set, either by a caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells greenDAO that existing rows of this table may be updated, not only
        // inserted.
        return true;
    }

}
