/*
 * Persisted service row with a generated id, the service type as text and a position that orders
 * the list.
 */
package com.lorroza.android.note.db.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lorroza.android.note.service.ServiceType;

/**
 * One configured service. The type is stored as its value, e.g. "dropbox".
 */
@DatabaseTable
public class ServiceInstance {

    public static final String POSITION = "position";

    /**
     * Stays 0 until ServiceInstanceDao.insert stores the row and ORMLite fills in the generated
     * id.
     */
    @DatabaseField(generatedId = true)
    private long id;

    @DatabaseField
    private String serviceType;

    @DatabaseField(columnName = POSITION)
    private int position;

    public long getId() {
        return id;
    }

    /**
     * Returns the stored text, not a ServiceType; setServiceType takes the enum and keeps its
     * getValue.
     */
    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType.getValue();
    }

    public int getPosition() {
        return position;
    }

    /**
     * Only the field changes; ServiceInstanceDao.updatePositionById writes it to the row.
     */
    public void setPosition(int position) {
        this.position = position;
    }
}
