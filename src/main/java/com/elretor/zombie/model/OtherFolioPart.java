package com.elretor.zombie.model;

import com.elretor.zombie.model.vo.ArticleDescriptor;
import com.elretor.zombie.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A folio part that is not an article (shared resources and the like). Its directory under the
 * folio root is named by its server id.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<OtherFolioPart, String> _dao = null;

    /**
     * Created on first call and reused after. The static _persistenceManager must already be
     * injected.
     */
    public static Dao<OtherFolioPart, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    OtherFolioPart() {
    }

    OtherFolioPart(ArticleDescriptor descriptor, Folio parent) {
        super(descriptor, parent);
    }

    @Override
    public void postConstruct() {
        // Registers in the cache under OtherFolioPart before the base setup runs.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    @Override
    String getDirectoryName() {
        // Named by server id, not local storage id, so the directory under the folio root keeps
        // the server's name.
        return getId();
    }

    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
        return getDao();
    }
}
