/*
 * Creates and holds the greenDAO access object for OrderLocalItem, built on the given database and
 * identity scope type.
 */
package com.cyvatix.idphotohd.activity.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig orderLocalItemDaoConfig;

    private final OrderLocalItemDao orderLocalItemDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session gets its own identity scope; the map must contain
        // an entry for OrderLocalItemDao.
        orderLocalItemDaoConfig = daoConfigMap.get(OrderLocalItemDao.class).clone();
        orderLocalItemDaoConfig.initIdentityScope(type);

        orderLocalItemDao = new OrderLocalItemDao(orderLocalItemDaoConfig, this);

        registerDao(OrderLocalItem.class, orderLocalItemDao);
    }
    
    /**
     * Empties the cached entity instances in the identity scope; rows in the database are left
     * untouched.
     */
    public void clear() {
        orderLocalItemDaoConfig.clearIdentityScope();
    }

    public OrderLocalItemDao getOrderLocalItemDao() {
        return orderLocalItemDao;
    }

}
