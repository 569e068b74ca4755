/*
 * Sends notes to the active services on background tasks and retries the ones that failed.
 * sendNote() starts a SenderTask that stamps the note's location, then either sends it to each
 * active service or, when offline, queues it with every service marked failed. In both cases the
 * note is inserted and a RefreshNotesEvent is posted. sendAllUnsentNotes() starts a
 * SendAllUnsentTask that retries each unsent note's failed service ids and updates the note,
 * guarded by a sending-in-progress preference flag. Both paths broadcast to the blog app when a
 * Squarespace service received the note.
 */
package com.lorroza.android.note.business;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.NoteDao;
import com.lorroza.android.note.db.model.Note;
import com.lorroza.android.note.internal.LocationAccessor;
import com.lorroza.android.note.internal.StorageAccessor;
import com.lorroza.android.note.otto.BusProvider;
import com.lorroza.android.note.otto.events.RefreshNotesEvent;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.util.NoteEventTracker;
import com.lorroza.android.note.util.Utils;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteManager {

    private static final Logger LOG = new Logger(NoteManager.class);

    private static NoteManager instance;


    private NoteManager() { }


    public static synchronized NoteManager getInstance() {
        if (instance == null) {
            instance = new NoteManager();
        }
        return instance;
    }



    /**
     * Records the send event, then hands the note to a SenderTask. Whether the note is sent or
     * only queued depends on the network state when the task is built.
     */
    public void sendNote(Note note, Context context) {
        NoteEventTracker.noteSend();
        new SenderTask(note, context).execute();
    }


    /**
     * The task's onPreExecute runs inside execute() on this thread and sets the preference flag.
     * That flag stops a second call from starting another run while one is pending, and
     * synchronized makes the check and the start a single step.
     */
    public synchronized void sendAllUnsentNotes(Context context) {
        LOG.info("Sending unsent notes!");
        if (!PreferenceAccessor.getInstance().isSendingInProgress()) {
            new SendAllUnsentTask(context).execute();
        }
    }


    /**
     * Retries each unsent note against the service ids still in its failed set, then saves the
     * result. With no network it changes nothing, but it still clears the flag and posts a
     * refresh.
     */
    private static class SendAllUnsentTask extends AsyncTask<Void, Void, Void> {

        private final NoteDao noteDao;

        private final ServiceDepot serviceDepot;

        private final Bus bus;

        private Context context;


        public SendAllUnsentTask(Context context) {
            this.noteDao = DaoDepot.get().getNoteDao();
            this.serviceDepot = ServiceDepot.getInstance();
            this.bus = BusProvider.getBus();
            this.context = context;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PreferenceAccessor.getInstance().setSendingInProgress(true);
        }


        @Override
        protected Void doInBackground(Void... params) {
            if (Utils.isNetworkAvailable(context)) {
                List<Note> unsentNotes = noteDao.getUnsentNotes();

                for (Note note : unsentNotes) {
                    List<Service> services;
                    Set<String> failedServicesToSend = note.getFailedServicesToSend();

                    // Only services that failed before are retried; services already reached are
                    // not sent to again.
                    services = serviceDepot.getServicesById(failedServicesToSend);

                    for (Service service : services) {
                        try {
                            service.send(note);
                            failedServicesToSend.remove(String.valueOf(service.getId()));
                        } catch (Exception e) {
                            failedServicesToSend.add(String.valueOf(service.getId()));
                        }
                    }

                    note.setFailedServicesToSend(failedServicesToSend);
                    // The note counts as sent only once every service has succeeded; its local
                    // image copy is then no longer needed.
                    if (failedServicesToSend.isEmpty()) {
                        note.setSent(true);
                        StorageAccessor.getInstance().deleteImage(note);
                    } else {
                        note.setSent(false);
                    }
                    // If note was sent with a squarespace note type, signal
                    // to the blog app that it should attempt to update itself.
                    Service sqsp = didSendingToSquarespaceOccurred(note.getServicesToSend(), note.getFailedServicesToSend());
                    if (sqsp != null) {
                        notifyBlogAppToUpdate(context, ((SquarespaceService) sqsp).getBlogId());
                    }
                    // These notes were read from the database, so their existing rows are
                    // rewritten.
                    noteDao.update(note);
                }
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            // Runs after doInBackground whether or not the network was up. It clears the flag so
            // the next sendAllUnsentNotes() can start a run.
            PreferenceAccessor.getInstance().setSendingInProgress(false);
            bus.post(new RefreshNotesEvent());
        }

    }


    /**
     * Removes the failed ids from the passed servicesToSend set itself, then returns the first
     * remaining service of type SQUARESPACE, or null. Callers cast the result to
     * SquarespaceService based on that type check.
     */
    private static Service didSendingToSquarespaceOccurred(Set<String> servicesToSend, Set<String> failedServices) {
        servicesToSend.removeAll(failedServices);
        List<Service> services = ServiceDepot.getInstance().getServicesById(servicesToSend);
        for (Service service : services) {
            if (service.getServiceType() == ServiceType.SQUARESPACE) {
                return service;
            }
        }

        return null;
    }


    /**
     * Broadcasts the refresh action with the blog id in the "id" extra.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach receivers in apps that are in the stopped state.
     */
    private static void notifyBlogAppToUpdate(Context context, String blogId) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("com.lorroza.android.blog.REFRESH_POSTS_SERVICE.start");
        intent.putExtra("id", blogId);
        context.sendBroadcast(intent);
    }


    private static class SenderTask extends AsyncTask<Void, Void, List<Exception>> {

        final List<Exception> exceptions = new ArrayList<Exception>();

        private final Note note;

        private final NoteDao noteDao;

        private final ServiceDepot serviceDepot;

        private final StorageAccessor storageAccessor;

        private final Bus bus;

        private Context context;

        private boolean scheduleOnly;


        private SenderTask(Note note, Context context) {
            this.noteDao = DaoDepot.get().getNoteDao();
            this.serviceDepot = ServiceDepot.getInstance();
            this.storageAccessor = StorageAccessor.getInstance();
            this.bus = BusProvider.getBus();
            this.note = note;
            this.context = context;
            // The network state is fixed here; a connection lost afterwards shows up as service
            // failures instead.
            this.scheduleOnly = !Utils.isNetworkAvailable(context);
        }


        @Override
        protected List<Exception> doInBackground(Void... params) {
            try {
                assignLocation(note);
                if (scheduleOnly) {
                    scheduleNoteForLaterSending(note);
                } else {
                    sendToActiveServices(note);
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
            return exceptions;
        }


        @Override
        protected void onPostExecute(List<Exception> exceptions) {
            // Sent becomes true only when nothing threw and the note actually went out; a queued
            // note is marked unsent. After any failure the flag is left as it was.
            if (exceptions.isEmpty()) {
                if (!scheduleOnly) {
                    note.setSent(true);
                } else {
                    note.setSent(false);
                }
            } else {
                for (Exception exception : exceptions) {
                    LOG.error("Sending failed for note " + note, exception);
                }
            }

            // The note is inserted in every outcome, so it is stored even if every service failed
            // and can be retried from its failed set.
            noteDao.insert(note);
            bus.post(new RefreshNotesEvent());
        }


        private void sendToActiveServices(final Note note) throws IOException {
            saveImageIfNeeded(note);

            Set<String> servicesToSend = new HashSet<String>();
            Set<String> failedServicesToSend = new HashSet<String>();

            List<Service> activeServices = serviceDepot.getActiveServices();
            // The active selection is reset after being read, so the next note starts from the
            // default services while this one keeps the list taken here.
            serviceDepot.resetActiveToDefault();

            for (Service service : activeServices) {
                servicesToSend.add(String.valueOf(service.getId()));
                try {
                    service.send(note);
                } catch (Exception e) {
                    failedServicesToSend.add(String.valueOf(service.getId()));
                    // A failure does not stop the loop; later services are still tried, and the
                    // failed id stays in the set for a retry.
                    exceptions.add(e);
                }
            }
            note.setServicesToSend(servicesToSend);
            note.setFailedServicesToSend(failedServicesToSend);
            // If the note was sent with Squarespace, notify the blog app
            // to refresh the user's posts.
            Service sqspService = didSendingToSquarespaceOccurred(note.getServicesToSend(), note.getFailedServicesToSend());
            if (sqspService != null) {
                notifyBlogAppToUpdate(context, ((SquarespaceService) sqspService).getBlogId());
            }
            // The image copy is kept while any service has failed; the retry task deletes it once
            // every service succeeds.
            if (note.getImage() != null && exceptions.isEmpty()) {
                storageAccessor.deleteImage(note);
            }
        }


        private void scheduleNoteForLaterSending(Note note) throws IOException {
            saveImageIfNeeded(note);

            Set<String> servicesToSend = new HashSet<String>();

            List<Service> activeServices = serviceDepot.getActiveServices();
            for (Service service : activeServices) {
                servicesToSend.add(String.valueOf(service.getId()));
            }
            note.setServicesToSend(servicesToSend);
            // Every active service is recorded as failed, so the retry task will send to all of
            // them. Both setters receive the same Set instance.
            note.setFailedServicesToSend(servicesToSend);
            note.setQueued(true);
            serviceDepot.resetActiveToDefault();
        }


        private void saveImageIfNeeded(Note note) throws IOException {
            if (note.getImageUri() != null) {
                // Stores the copy that the services and later retries work from.
                note.setImage(storageAccessor.copyImageToFilesDir(note));
            }
        }


        /**
         * The note's coordinates are overwritten only when a last known fix exists. Otherwise they
         * stay as they were, and NoteContentBuilder tries again when building the body.
         */
        private void assignLocation(Note note) {
            Location location = LocationAccessor.getLastKnownLocation();
            if (location != null) {
                note.setLatitude(location.getLatitude());
                note.setLongitude(location.getLongitude());
            }
        }

    }

}
