/*
 * Assembles the body text a service receives: an optional current-date line, the note's text and
 * an optional map link. Each part is switched on by the service's settings in ServiceDepot.
 * build() may also fill in the note's coordinates when none were stored, so the caller's Note
 * changes as a side effect.
 */
package com.lorroza.android.note.business;

import android.location.Location;
import android.text.TextUtils;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.util.Utils;

public class NoteContentBuilder {

    private static final Logger LOG = new Logger(NoteContentBuilder.class);

    private static NoteContentBuilder instance;

    private ServiceDepot serviceDepot;

    private static String GOOGLE_MAP = "Google map: ";

    private static String VIEW_LOCATION_ON_GOOGLE_MAPS = "<span style='font-size:10px'>View location on <a href=\"%s\" target=\"_blank\">Google Maps</a></span>";

    private NoteContentBuilder() {
        this.serviceDepot = ServiceDepot.getInstance();
    }


    public static synchronized NoteContentBuilder getInstance() {
        if (instance == null) {
            instance = new NoteContentBuilder();
        }
        return instance;
    }


    /**
     * Parts are joined with a newline after the date and a blank line before the link. Empty note
     * text adds nothing, so a note with a date and a location but no text becomes the date line, a
     * blank line, then the link.
     */
    public String build(Note note, Service service) {
        StringBuilder sb = new StringBuilder();

        if (serviceDepot.getAppendDate(service)) {
            sb.append(Utils.getCurrentFormattedDateForContent());
            sb.append("\n");
        }
        if (!TextUtils.isEmpty(note.getContent())) {
            sb.append(note.getContent());
        }

        if (serviceDepot.getSendLocation(service)) {
            // If we could not get location during saving, we retry to do it here.
            if (note.getLatitude() == 0 && note.getLongitude() == 0) {
                Location loc = LocationAccessor.getLastKnownLocation();
                if (loc != null) {
                    note.setLatitude(loc.getLatitude());
                    note.setLongitude(loc.getLongitude());
                }
            }

            // If the location is still null, we don't send any location.
            if (note.getLatitude() != 0 && note.getLongitude() != 0) {
                String googleMapsUrl = Utils.createGoogleMapsLink(note.getLatitude(), note.getLongitude());

                sb.append("\n\n");

                // Email gets an HTML span with the URL placed in the anchor's %s. Other services
                // get plain "Google map: " followed by the URL.
                if (service.getServiceType() == ServiceType.EMAIL) {
                    sb.append(String.format(VIEW_LOCATION_ON_GOOGLE_MAPS, googleMapsUrl));
                } else {
                    sb.append(GOOGLE_MAP);
                    sb.append(googleMapsUrl);
                }
            }
        }

        return sb.toString();
    }

}
