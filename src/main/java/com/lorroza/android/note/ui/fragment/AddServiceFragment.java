/*
 * Shows the service types that the service depot reports as not yet configured, and hands a tapped
 * one to the host through Callbacks to start authentication. The list is read in onCreate and read
 * again on every resume, and the inner adapter draws its rows straight from that field. Google
 * Drive first needs the GET_ACCOUNTS permission. If that permission is missing, it is requested
 * here and the result callback continues the same flow. When the activity's intent flags an
 * earlier failed connection, the failure dialog is shown again once the view exists.
 */
package com.lorroza.android.note.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroza.android.note.R;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;

import java.util.List;

/**
 * Presents a list of available services to add.  Clicking on a service will initiate the add flow.
 */
public class AddServiceFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, FragmentCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = AddServiceFragment.class.getSimpleName();

    /**
     * Request code for the GET_ACCOUNTS prompt; onRequestPermissionsResult matches on it to know
     * the grant was for Google Drive.
     */
    private static final int CONTACTS_FOR_GOOGLE_DRIVE = 0;


    /**
     * Host callbacks set through setListener; the click and permission handlers call it directly,
     * so it has to be set before the list is used.
     */
    private Callbacks listener;
    private ListView serviceList;
    private ServiceAdapter adapter;

    private View upCaret;
    private List<ServiceType> services;
    private final ServiceDepot serviceDepot = ServiceDepot.getInstance();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        services = serviceDepot.getUnconfiguredServiceTypes();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        adapter = new ServiceAdapter();
        serviceList = (ListView) view.findViewById(R.id.add_service_list);
        upCaret = view.findViewById(R.id.upCaret);

        serviceList.setAdapter(adapter);
        upCaret.setOnClickListener(this);

        serviceList.setOnItemClickListener(this);

        // The flag and the service name are intent extras written by
        // ConnectServiceFailedDialogFragment, so a failure dialog that was open before the
        // activity was recreated appears again; dismissing it clears the flag.
        if (getActivity().getIntent().getBooleanExtra("CONNECT_SERVICE_FAILED", false)) {
            String tempServiceName = getActivity().getIntent().getStringExtra(ConnectServiceFailedDialogFragment.SERVICE_NAME);
            // The stored name is the ServiceType constant name that showConnectServiceFailedDialog
            // wrote.
            ServiceType serviceType = ServiceType.valueOf(tempServiceName.toUpperCase());
            ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(getActivity(), serviceType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes the same list the adapter renders, so the tapped row maps straight
        // to its service type.
        ServiceType serviceType = services.get(position);
        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS);
        // Only Google Drive is gated on the permission; every other type, and Google Drive with
        // the grant already held, goes straight to authentication.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED && serviceType == ServiceType.GOOGLEDRIVE) {
            Toast.makeText(getContext(), R.string.need_contact_permission, Toast.LENGTH_LONG).show();
            FragmentCompat.requestPermissions(this, new String[] {Manifest.permission.GET_ACCOUNTS},
                    CONTACTS_FOR_GOOGLE_DRIVE);
        } else {
            listener.onStartAuthentication(serviceType);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case CONTACTS_FOR_GOOGLE_DRIVE:
                // An empty result array, as when the request is interrupted, counts as a denial
                // and shows the same toast. The handler starts Google Drive directly because only
                // that type issues this request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listener.onStartAuthentication(ServiceType.GOOGLEDRIVE);
                } else {
                    Toast.makeText(getContext(), R.string.need_contact_permission, Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == upCaret) {
            listener.onBackPressed();
        }
    }

    /**
     * Set the {@link Callbacks} listener.
     */
    public void setListener(Callbacks listener) {
        this.listener = listener;
    }

    /**
     * Refresh state.
     */
    public void refresh() {
        services = serviceDepot.getUnconfiguredServiceTypes();
        // refresh is public and can run before onViewCreated creates the adapter; in that case
        // only the list is replaced, and the adapter reads it once attached.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks for this fragment.
     */
    public interface Callbacks {

        /**
         * Let the listener know the back button was pressed.
         */
        public void onBackPressed();

        /**
         * Start authentication of the tapped service.
         *
         * @param serviceType
         *            The service that was tapped.
         */
        public void onStartAuthentication(ServiceType serviceType);

    }

    /**
     * Simple adapter to present the list of {@link ServiceType}s that can be added
     */
    class ServiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return services.size();
        }

        @Override
        public Object getItem(int position) {
            return services.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View itemView = convertView;
            // Recycled row views are reused, and only their title is rewritten.
            if (itemView == null) {
                itemView = getActivity().getLayoutInflater().inflate(R.layout.add_service_item, parent, false);
            }

            TextView title = (TextView) itemView.findViewById(R.id.service_title);

            title.setText(services.get(position).getTextRepresentation().toUpperCase());

            return itemView;
        }
    }


}
