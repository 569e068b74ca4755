/*
 * Contract for every note destination: sending a note, reporting its type and user name, carrying
 * a database id and list position, per-instance initialization and image size, with ordering by
 * position through Comparable.
 */
package com.lorroza.android.note.service;

import android.content.Context;

import com.lorroza.android.note.business.ImageResizer;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.model.Note;

public interface Service extends Comparable<Service> {
    public void send(Note note);
    public ServiceType getServiceType();
    public String getUserName();

    public void setId(long id);
    public long getId();

    public void setPosition(int position);
    public int getPosition();

    public void initialize(Context context) throws ServiceInitializationFailedException;

    public void setImageSize(ImageResizer.ImageSize imageSize);
    public ImageResizer.ImageSize getImageSize();


}
