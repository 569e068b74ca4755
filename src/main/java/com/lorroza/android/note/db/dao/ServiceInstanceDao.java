/*
 * Lists, adds, reorders and removes configured service rows through ORMLite. Each SQLException is
 * rethrown as an IllegalStateException.
 */
package com.lorroza.android.note.db.dao;

import com.j256.ormlite.dao.Dao;
import com.lorroza.android.note.db.model.ServiceInstance;

import java.sql.SQLException;
import java.util.List;

public class ServiceInstanceDao {

    private final Dao<ServiceInstance, Long> dao;

    ServiceInstanceDao(Dao<ServiceInstance, Long> dao) {
        this.dao = dao;
    }

    public List<ServiceInstance> getAllInstances() {
        try {
            // Ascending position gives the user's order; rows with equal positions have no set
            // order between them.
            return dao.queryBuilder().orderBy(ServiceInstance.POSITION, true).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fills in the generated id of the instance.
     */
    public void insert(ServiceInstance serviceInstance) {
        try {
            dao.create(serviceInstance);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Does nothing when no row has the id.
     */
    public void updatePositionById(int position, long id) {
        try {
            // The whole row is loaded, its position changed, then written back; for example,
            // position 3 for id 7 updates only row 7.
            ServiceInstance serviceInstance = dao.queryForId(id);
            if (serviceInstance != null) {
                serviceInstance.setPosition(position);
                dao.update(serviceInstance);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void deleteById(long id) {
        try {
            // Deleting an id that has no row changes nothing and does not throw.
            dao.deleteById(id);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
