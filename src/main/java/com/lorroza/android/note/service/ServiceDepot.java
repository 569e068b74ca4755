/*
 * Keeps the app-wide registry of note destinations. Configured, active and default services are
 * held in three in-memory lists and mirrored as boolean SharedPreferences keyed by service type
 * and id, while ServiceInstanceDao stores each instance's row and position. initialize must run
 * once before anything that reads or writes prefs. It rebuilds services from the database in
 * position order, initializes each, drops failures with a toast, and loads their default flags.
 * createService and removeService update the database, the lists and the preferences together.
 */
package com.lorroza.android.note.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorroza.android.note.R;
import com.lorroza.android.note.business.ServiceInitializationFailedException;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.ServiceInstanceDao;
import com.lorroza.android.note.db.model.ServiceInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ServiceDepot {
    private SharedPreferences prefs;
    /**
     * Services picked for the next send; setActive changes this list and its preference together,
     * and resetActiveToDefault rebuilds it from defaultServices.
     */
    private final List<Service> activeServices = new LinkedList<Service>();
    private final List<Service> configuredServices = new LinkedList<Service>();
    /**
     * Services that are switched on automatically: setDefault also turns the active state on or
     * off, and installService adds each default to activeServices at startup.
     */
    private final List<Service> defaultServices = new LinkedList<Service>();
    /**
     * Set at the end of initialize; a second call throws IllegalStateException.
     */
    private boolean initialized;
    private static ServiceDepot instance;
    private final ServiceInstanceDao serviceInstanceDao;

    // Standalone service instances, kept outside the configured list
    private DropboxService tempDropboxService;
    private EvernoteService tempEvernoteService;
    private GoogleDriveService tempGoogleDriveService;

    private static final String TAG = ServiceDepot.class.getSimpleName();

    private ServiceDepot() {
        this.serviceInstanceDao = DaoDepot.get().getServiceInstanceDao();
        this.tempDropboxService = new DropboxService();
        this.tempEvernoteService = new EvernoteService();
        this.tempGoogleDriveService = new GoogleDriveService();
    }

    /**
     * Created lazily under the class lock; prefs stays null until initialize runs, so any method
     * that touches prefs throws NullPointerException before then.
     */
    public static synchronized ServiceDepot getInstance() {
        return (instance == null) ? instance = new ServiceDepot() : instance;
    }

    public synchronized void initialize(Context context) {
        if (initialized) {
            throw new IllegalStateException("Already initialized!");
        }

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // createServices returns instances sorted by position, so configuredServices starts in
        // display order.
        configuredServices.addAll(createServices(serviceInstanceDao.getAllInstances()));
        // Runs before installService, so services that fail to initialize are already removed and
        // get no default or active entries.
        initializeServices(context);
        for(Service service : configuredServices) {
            installService(service);
        }

        this.initialized = true;
    }

    public List<Service> getActiveServices() {
        return new ArrayList<Service>(activeServices);
    }

    public List<Service> getConfiguredServices() {
        return new ArrayList<Service>(configuredServices);
    }

    /**
     * True once any configured service is also active; an empty configured list gives false.
     */
    public boolean isAtLeastOneServiceSelected() {
        for(Service service : configuredServices) {
            if(isActive(service)) {
                return true;
            }
        }
        return false;
    }

    /**
     * serviceId is unboxed for the comparison, so null throws NullPointerException; an unknown id
     * throws RuntimeException instead of returning null.
     */
    public Service getServiceById(Long serviceId) {
        for (Service service : configuredServices) {
            if (service.getId() == serviceId) {
                return service;
            }
        }

        throw new RuntimeException("Service not found!");
    }

    /**
     * Each string goes through Long.parseLong, so a non-numeric entry throws
     * NumberFormatException; results follow configuredServices order, not the set's order.
     */
    public List<Service> getServicesById(Set<String> idStrings) {
        List<Service> servicesToReturn = new LinkedList<Service>();

        for (Service service : configuredServices) {
            for (String id : idStrings) {
                if (service.getId() == Long.parseLong(id))
                    servicesToReturn.add(service);
            }
        }
        return servicesToReturn;
    }

    public boolean isActive(Service service) {
        return activeServices.contains(service);
    }

    public boolean isConfigured(Service service) {
        return configuredServices.contains(service);
    }

    public boolean isDefault(Service service) {
        return defaultServices.contains(service);
    }

    public void setActive(Service service, boolean active) {
        prefs.edit().putBoolean(activeKey(service), active).apply();
        addOrRemoveService(activeServices, service, active);
    }

    /**
     * After the flag is stored, the active state is brought into line through setActive: becoming
     * default activates an inactive service, and losing default deactivates an active one.
     */
    public void setDefault(Service service, boolean isDefault) {
        prefs.edit().putBoolean(defaultKey(service), isDefault).apply();
        addOrRemoveService(defaultServices, service, isDefault);

        // should activate the service
        if (isDefault && !activeServices.contains(service)) {
            setActive(service, true);

            // should deactivate the service
        } else if (!isDefault && activeServices.contains(service)) {
            setActive(service, false);
        }
    }

    public void setConfigured(Service service, boolean isConfigured) {
        prefs.edit().putBoolean(configuredKey(service), isConfigured).apply();
        addOrRemoveService(configuredServices, service, isConfigured);
    }

    public void setSendLocation(Service service, boolean isSet) {
        prefs.edit().putBoolean(sendLocationKey(service), isSet).apply();
    }

    /**
     * Updates every configured entry with the same id, both in memory and in the database.
     */
    public void setPosition(Service service, int pos) {
        for (Service configuredService : configuredServices) {
            if (service.getId() == configuredService.getId()) {
                configuredService.setPosition(pos);
                serviceInstanceDao.updatePositionById(pos, configuredService.getId());
            }
        }
    }

    /**
     * Unset send-location, filename-date and append-date flags all read as false.
     */
    public boolean getSendLocation(Service service) {
        return prefs.getBoolean(sendLocationKey(service), false);
    }

    public void setFilenameDate(Service service, boolean isSet) {
        prefs.edit().putBoolean(filenameDateKey(service), isSet).apply();
    }

    public boolean getFilenameDate(Service service) {
        return prefs.getBoolean(filenameDateKey(service), false);
    }

    public void setAppendDate(Service service, boolean isSet) {
        prefs.edit().putBoolean(appendDateKey(service), isSet).apply();
    }

    public boolean getAppendDate(Service service) {
        return prefs.getBoolean(appendDateKey(service), false);
    }

    /**
     * A missing default flag reads as true, so a service with no stored flag starts as both
     * default and active; a missing configured flag reads as false.
     */
    private void installService(Service service) {
        boolean isConfigured = prefs.getBoolean(configuredKey(service), false);
        if (isConfigured) {
            configuredServices.add(service);
        }
        boolean isDefault = prefs.getBoolean(defaultKey(service), true);
        if (isDefault) {
            defaultServices.add(service);
            activeServices.add(service);
        }
    }

    /**
     * Each configured service that throws ServiceInitializationFailedException is torn down
     * through removeService, and a long toast names its type.
     */
    private void initializeServices(Context context) {
        // iterate over a copy, failed services are removed from the list
        for (Service service : new ArrayList<Service>(configuredServices)) {
            try {
                service.initialize(context);
            } catch (ServiceInitializationFailedException exception) {
                removeService(service);
                // Formats service_error_description with the failed service's display name, such
                // as "Google Drive".
                Toast.makeText(context, String.format(context.getString(R.string.service_error_description), exception
                        .service.getServiceType() //
                            .getTextRepresentation()), Toast.LENGTH_LONG) //
                            .show();
            }
        }

        // initialize the standalone instances too, ignoring failures
        try {
            tempDropboxService.initialize(context);
        } catch (ServiceInitializationFailedException exception) {}
        try {
            tempEvernoteService.initialize(context);
        } catch (ServiceInitializationFailedException exception) {}
        try {
            tempGoogleDriveService.initialize(context);
        } catch (ServiceInitializationFailedException exception) {}
    }

    private void addOrRemoveService(List<Service> services, Service service, boolean add) {
        if (add) {
            services.add(service);
        } else {
            services.remove(service);
        }
    }

    /**
     * Saves a new instance row, builds the matching Service with the generated id and position,
     * marks it active and default, and appends it to configuredServices. The configured preference
     * is not written here.
     */
    public Service createService(ServiceType serviceType) {
        ServiceInstance serviceInstance = new ServiceInstance();
        serviceInstance.setServiceType(serviceType);
        // The new position is one past the highest configured service's position. For example, a
        // highest position of 3 gives 4, and with no configured services the position is 0.
        serviceInstance.setPosition(configuredServices.isEmpty() ? 0
                : Collections.max(configuredServices).getPosition() + 1);
        // Must come before setId below, because the id is read from serviceInstance after the
        // insert and the preference keys written by setActive and setDefault include it.
        serviceInstanceDao.insert(serviceInstance);

        Service service = typeToService(serviceType);
        service.setId(serviceInstance.getId());
        service.setPosition(serviceInstance.getPosition());
        // setActive runs first, so setDefault finds the service already active and does not add it
        // to activeServices a second time.
        setActive(service, true);
        setDefault(service, true);
        // Appended last, so Collections.max above only compared the services that already existed.
        configuredServices.add(service);
        return service;
    }

    private List<Service> createServices(List<ServiceInstance> serviceInstances) {
        List<Service> services = new ArrayList<Service>();

        for (ServiceInstance serviceInstance : serviceInstances) {
            // Stored type strings are upper-cased to match constant names, e.g. "dropbox" becomes
            // DROPBOX; a string with no matching constant makes valueOf throw
            // IllegalArgumentException.
            ServiceType type = ServiceType.valueOf(serviceInstance.getServiceType().toUpperCase());
            Service service = typeToService(type);
            service.setId(serviceInstance.getId());
            service.setPosition(serviceInstance.getPosition());
            services.add(service);
        }

        // Uses Service.compareTo, which sorts by ascending position.
        Collections.sort(services);
        return services;
    }

    /**
     * Returns a new, uninitialized instance on each call; callers set its id and position
     * afterwards.
     */
    private Service typeToService(ServiceType serviceType) {
        Service service;

        switch (serviceType) {
            case DROPBOX:
                service = new DropboxService();
                break;
            case EVERNOTE:
                service = new EvernoteService();
                break;
            case EMAIL:
                service = new EmailService();
                break;
            case SQUARESPACE:
                service = new SquarespaceService();
                break;
            case GOOGLEDRIVE:
                service = new GoogleDriveService();
                break;
            default:
                throw new IllegalStateException("Unrecognized service!");
        }

        return service;
    }

    /**
     * Keys have the form type value, underscore, id, suffix; for example, a Dropbox instance with
     * id 7 uses "dropbox_7-active". Including the id keeps several instances of one type apart.
     */
    private static String activeKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-active";
    }

    private static String defaultKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-default";
    }

    private static String configuredKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-configured";
    }

    private static String sendLocationKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-sendLocation";
    }

    private static String filenameDateKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-filenameDate";
    }

    private static String appendDateKey(Service service) {
        return service.getServiceType().getValue() + "_" + service.getId() + "-appendDate";
    }

    /**
     * Starts from every ServiceType and removes each one that is already configured. EMAIL is
     * never removed, so it is always offered.
     */
    public List<ServiceType> getUnconfiguredServiceTypes() {
        List<ServiceType> unconfiguredServices = new LinkedList<ServiceType>();
        unconfiguredServices.addAll(Arrays.asList(ServiceType.values()));

        for (Service service : configuredServices) {
            if (service.getServiceType() == ServiceType.DROPBOX
                    || service.getServiceType() == ServiceType.EVERNOTE
                    || service.getServiceType() == ServiceType.GOOGLEDRIVE
                    || service.getServiceType() == ServiceType.SQUARESPACE) {
                unconfiguredServices.remove(service.getServiceType());
            }

        }
        return unconfiguredServices;
    }

    /**
     * Writes false for each active service, empties the list, then re-activates each default
     * through setActive, which writes true and adds it back.
     */
    public void resetActiveToDefault() {
        for (Service service : activeServices) {
            prefs.edit().putBoolean(activeKey(service), false).apply();
        }
        activeServices.clear();

        for (Service defaultService : defaultServices) {
            setActive(defaultService, true);
        }
    }

    /*
     * Remove service from database, internal list, preference file
     */
    public void removeService(Service service) {
        // The row is deleted first, then the configured, active, default and send-location flags
        // are cleared; by the time setDefault(false) runs, setActive(false) has already removed
        // the service from the active list.
        serviceInstanceDao.deleteById(service.getId());
        setConfigured(service, false);
        setActive(service, false);
        setDefault(service, false);
        setSendLocation(service, false);
    }

    public EvernoteService getTempEvernoteService() {
        return tempEvernoteService;
    }

    public DropboxService getTempDropboxService() {
        return tempDropboxService;
    }

    /**
     * This class never calls setId on the standalone instance, so it reads its preferences under
     * id 0.
     */
    public GoogleDriveService getTempGoogleDriveService() {
        return tempGoogleDriveService;
    }

}
