/*
 * Gives one shared access point to the table of locally stored orders. A lazily created singleton
 * holds the greenDAO DAO taken from the application's session, and each method is a single DAO
 * call.
 */
package com.cyvatix.idphotohd.util;

import com.cyvatix.idphotohd.MyApplication;
import com.cyvatix.idphotohd.activity.model.DaoSession;
import com.cyvatix.idphotohd.activity.model.OrderLocalItem;
import com.cyvatix.idphotohd.activity.model.OrderLocalItemDao;

import java.util.ArrayList;
import java.util.List;

public class LocalOrderUtil {

    private static volatile LocalOrderUtil instance;

    private OrderLocalItemDao orderLocalItemDao;
    private DaoSession daoSession;

    private LocalOrderUtil() {
        // The application's DAO session must already exist when the first getInstance() call
        // happens.
        orderLocalItemDao = MyApplication.getInstance().getDaoSession().getOrderLocalItemDao();
        daoSession = MyApplication.getInstance().getDaoSession();
    }

    public static LocalOrderUtil getInstance() {
        // Locks on every call, not only the first; the one instance is created inside the lock.
        synchronized (LocalOrderUtil.class){
            if (instance == null) {
                instance = new LocalOrderUtil();
            }
            return instance;
        }
    }

    public void addLocalOrder(OrderLocalItem orderLocalItem) {
        orderLocalItemDao.insert(orderLocalItem);
    }

    public void deleteLocalOrder(OrderLocalItem orderLocalItem) {
        orderLocalItemDao.delete(orderLocalItem);
    }

    public void updateLocalOrder(OrderLocalItem orderLocalItem) {
        orderLocalItemDao.update(orderLocalItem);
    }

    public List<OrderLocalItem> selectAllLocalOrder() {
        // Clears the DAO's cached entities, so the query returns objects freshly read from the
        // table rather than ones changed in memory.
        orderLocalItemDao.detachAll();
        List<OrderLocalItem> data = orderLocalItemDao.queryBuilder().build().list();
        // Callers always get a list, never null.
        if (data == null) return new ArrayList<>();
        return data;
    }

    public void deleteAllLocalOrder() {
        orderLocalItemDao.deleteAll();
    }
}
