/*
 * Lists the notebooks of one Evernote account and lets the user mark one of them as the selected
 * notebook. onCreate looks up the service by the "SERVICE_ID" argument. onViewCreated asks the
 * service for its notebooks, but only when a network is available; the callback stores the list
 * and installs a new adapter. The selected notebook's name and guid are saved in
 * PreferenceAccessor under the service id. Each time a row is bound, the adapter reads that guid
 * to decide which row is checked.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.EvernoteService;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.supplementary.ThemeEnum;
import com.lorroza.android.note.ui.view.BounceCheckBox;
import com.lorroza.android.note.util.Utils;

import java.util.List;

public class EvernoteNotebookListFragment extends Fragment implements View.OnClickListener {

	public static final String TAG = EvernoteNotebookListFragment.class.getSimpleName();
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

	private ListView notebookList;
	/**
	 * Null until the notebooks callback runs. The adapter is only created inside that callback, so
	 * getCount never reads a null list.
	 */
	private List<Notebook> notebooks;
	private EvernoteService service;
	private EvernoteService.CallBacks callbacks;
	private View upCaret;
	private Callbacks listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long serviceId = getArguments().getLong("SERVICE_ID");

		ServiceDepot serviceDepot = ServiceDepot.getInstance();
	    service = (EvernoteService) serviceDepot.getServiceById(serviceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.details_evernote_notebook_list, container, false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		notebookList = (ListView) root.findViewById(R.id.evernote_notebook_list);

		callbacks = new EvernoteService.CallBacks() {
			@Override
			public void onUserFetched(User user) {}

			@Override
			public void onNotebooksFetched(List<Notebook> data) {
                notebooks = data;

				notebookList.setAdapter(new EvernoteNotebookListAdapter());
			}
		};

		// With no network nothing is requested and no adapter is set, so the list stays empty.
		if(Utils.isNetworkAvailable(getActivity()))
			service.listNotebooks(callbacks);

		upCaret = root.findViewById(R.id.upCaret);
		upCaret.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if(view == upCaret) {
			listener.onBackPressed();
		}
	}

	private class EvernoteNotebookListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Counts the list handed to the last notebooks callback.
			return notebooks.size();
		}

		@Override
		public Object getItem(int position) {
			return notebooks.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled: a new row is inflated only when none is offered, and its child
			// views are cached in a ViewHolder kept in the tag.
			if(convertView == null) {
				holder = new ViewHolder();

				convertView = getActivity().getLayoutInflater().inflate(R.layout.details_evernote_notebook_list_item, parent, false);

				holder.checkBox = (BounceCheckBox) convertView.findViewById(R.id.evernote_notebook_toggle);
				holder.notebookName = (TextView) convertView.findViewById(R.id.evernote_notebook_name);
                holder.divider = convertView.findViewById(R.id.divider);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Notebook notebook = notebooks.get(position);

			holder.notebookName.setText(notebook.getName().toUpperCase());

			// Clears the listener left on a recycled row before setting its checked state.
			// Otherwise the old listener, bound to a different notebook, would fire and save that
			// notebook as the selection.
			holder.checkBox.setOnCheckedChangeListener(null);

			if(isNotebookSelected(notebook)) {
				convertView.setActivated(true);
				holder.checkBox.setChecked(true);
			}
			else {
				convertView.setActivated(false);
				holder.checkBox.setChecked(false);
			}

            // In the dark theme the divider under the last row is hidden when that row is checked.
            // For example, with 5 notebooks only position 4, if selected, loses its divider.
            if(themeManager.getSavedTheme() == ThemeEnum.DARK && position == notebooks.size()-1 && holder.checkBox.isChecked()){
                holder.divider.setVisibility(View.GONE);
            }else{
                holder.divider.setVisibility(View.VISIBLE);
            }

            final ViewHolder finalHolder = holder;

            // Each bind attaches a listener tied to this row's notebook, so a check change saves
            // that notebook's name and guid.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // The guid is what isNotebookSelected compares, while the name is what the
                        // details screen shows, so both are saved.
                        PreferenceAccessor.getInstance().setEvernoteSelectedNotebookName(notebook.getName(), service.getId());
                        PreferenceAccessor.getInstance().setEvernoteSelectedNotebookId(notebook.getGuid(), service.getId());

                        // Refresh the list so only the newly selected notebook shows as checked.
                        notifyDataSetChanged();
                    }
                    else {
                        // If this is the selected notebook, force the user to choose another one
                        if (isNotebookSelected(notebook)) {
                            // Re-checking fires this listener again with isChecked true, which
                            // saves the same notebook once more and refreshes the list.
                            finalHolder.checkBox.setChecked(true);
                        }
                    }
                }

            });

			// A tap anywhere on the row toggles the checkbox, which runs the same selection logic
			// as tapping the box itself.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finalHolder.checkBox.toggle();
				}
			});

			return convertView;
		}

		private boolean isNotebookSelected(Notebook notebook) {
			// Compares this notebook's guid with the stored id. With no stored id, equals(null) is
			// false, so no row shows as checked.
			return notebook.getGuid().equals(PreferenceAccessor.getInstance().getEvernoteSelectedNotebookId(service.getId()));
		}

		class ViewHolder {
			BounceCheckBox checkBox;
			TextView notebookName;
            View divider;
		}
	}

	public void setListener(Callbacks listener) {
		// Must be set before the up caret can be tapped, since onClick calls the listener
		// directly.
		this.listener = listener;
	}

	public interface Callbacks {
		void onBackPressed();
	}
}
