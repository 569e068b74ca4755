/*
 * Shows and edits the settings of one Evernote account: the user name, the chosen notebook, the
 * image size, the note title option and whether the account is the default. onCreate looks up the
 * service in ServiceDepot by the "SERVICE_ID" argument. onViewCreated binds the views and attaches
 * the listeners. onResume refreshes the text fields each time the fragment comes back, so choices
 * made on other screens show up. Taps go to the Callbacks host, which must be set through
 * setListener before the user can click anything.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.User;
import com.lorroza.android.note.R;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.ThemeManager;
import com.lorroza.android.note.db.PreferenceAccessor;
import com.lorroza.android.note.service.EvernoteService;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.ui.util.VisualUtils;
import com.lorroza.android.note.ui.view.ObservableScrollView;
import com.lorroza.android.note.ui.view.ParallaxImageView;

import java.util.List;

public class EvernoteDetailsFragment extends Fragment implements View.OnClickListener, RemoveAccountDialogFragment.RemoveAccountListener, CompoundButton.OnCheckedChangeListener {

	public static final String TAG = EvernoteDetailsFragment.class.getSimpleName();
    private final ThemeManager themeManager = BusinessDepot.get().themeManager;

    private EvernoteService service;

	private TextView userFullName, notebookName, imageSizeDescription, imageSize, customTitle;
	private View removeAccount;
	private ImageView logo, confirmIcn;
	private ObservableScrollView scrollView;
	private ParallaxImageView heroImage;
	private Callbacks listener;
	private View usernameContainer, notebookContainer, upCaret, okMenu, imageSizeContainer, customTitleContainer;
	private ServiceDepot serviceDepot;
	private Switch optionDefault;
	/**
	 * Read from the "SETUP" argument; it only decides whether the confirm menu is shown.
	 */
	private boolean setup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		long serviceId = getArguments().getLong("SERVICE_ID");

        setup = getArguments().getBoolean("SETUP");

        serviceDepot = ServiceDepot.getInstance();
        service = (EvernoteService) serviceDepot.getServiceById(serviceId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.details_evernote, container, false);
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		scrollView = (ObservableScrollView) root.findViewById(R.id.scrollview);
		userFullName = (TextView) root.findViewById(R.id.evernote_user_fullname);
		notebookName = (TextView) root.findViewById(R.id.option_notebook_name);
		removeAccount = root.findViewById(R.id.option_remove_container);
		usernameContainer = root.findViewById(R.id.evernote_username_container);
		notebookContainer = root.findViewById(R.id.evernote_notebook_container);
		customTitleContainer = root.findViewById(R.id.evernote_custom_title_container);
		imageSizeContainer = root.findViewById(R.id.option_image_size_container);
		imageSize = (TextView) root.findViewById(R.id.option_image_size);
		imageSizeDescription = (TextView) root.findViewById(R.id.option_image_size_description);
		heroImage = (ParallaxImageView) root.findViewById(R.id.evernote_hero_image);
		logo = (ImageView) root.findViewById(R.id.logo);
		optionDefault = (Switch) root.findViewById(R.id.option_default_switch);
		upCaret = root.findViewById(R.id.upCaret);

        okMenu = root.findViewById(R.id.editMenu);
        confirmIcn= (ImageView)root.findViewById(R.id.edit);
        customTitle =  (TextView)root.findViewById(R.id.option_custom_title_name);

		// The initial switch state is set before the checked-change listener is attached below, so
		// this does not call setDefault.
		initFromServiceDepot();

		removeAccount.setOnClickListener(this);
		notebookContainer.setOnClickListener(this);
		customTitleContainer.setOnClickListener(this);
		imageSizeContainer.setOnClickListener(this);
		upCaret.setOnClickListener(this);
		okMenu.setOnClickListener(this);
		optionDefault.setOnCheckedChangeListener(this);

		// Row heights are only known after layout, so the username row is sized in a one-shot
		// layout listener.
		initUsernameContainer();

		// A host activity can open the remove-account dialog as soon as the screen appears by
		// passing the "REMOVE_ACCOUNT_DIALOG" intent extra.
		if (getActivity().getIntent().getBooleanExtra("REMOVE_ACCOUNT_DIALOG", false)) {
			showRemoveAccountDialog();
		}

		initScrollView();
        initMenu();
	}

    private void initMenu() {
        if(setup){
            okMenu.setVisibility(View.VISIBLE);
        }else{
            okMenu.setVisibility(View.GONE);
        }
        VisualUtils.setEditIcon(themeManager, confirmIcn, true);
    }

	@Override
	public void onResume() {
		super.onResume();
		initNotebookName();
		initUsername();
		initImageSize();
		initCustomTitle();

	}

	private void initImageSize() {
		imageSizeDescription.setText(service.getImageSize().getSizeName());
	}

	private void initFromServiceDepot() {
		optionDefault.setChecked(serviceDepot.isDefault(service));
	}

	private void initUsernameContainer() {
		// Gives the username row the same height as the remove-account row. The listener removes
		// itself on its first call, so the copy happens once per view creation.
		removeAccount.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				removeAccount.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				ViewGroup.LayoutParams layoutParams = usernameContainer.getLayoutParams();
				layoutParams.height = removeAccount.getHeight();
				usernameContainer.setLayoutParams(layoutParams);
			}

		});

	}

	/**
	 * Shows the cached user name in upper case. When the name is empty, it shows a loading text
	 * and asks the service to fetch the user. The callback then re-enters this method to read the
	 * name again.
	 */
	private void initUsername() {
		String username = service.getUserName();

		if(!TextUtils.isEmpty(username)) {
			userFullName.setText(username.toUpperCase());
		}
		else {
			userFullName.setText(R.string.loading);

			service.tryToGetUser(new EvernoteService.CallBacks() {
				@Override
				public void onUserFetched(User user) {
					initUsername();
				}

				@Override
				public void onNotebooksFetched(List<Notebook> data) {}
			});
		}
	}

	/**
	 * The selected notebook name is stored per account under the service id. When nothing is
	 * stored, a loading text is shown until listNotebooks reports back. The callback then re-reads
	 * the stored name.
	 */
	private void initNotebookName() {
		String notebook = PreferenceAccessor.getInstance().getEvernoteSelectedNotebookName(service.getId());

		if(!TextUtils.isEmpty(notebook)) {
			notebookName.setText(notebook);
		}
		else {
			notebookName.setText(R.string.loading);

			service.listNotebooks(new EvernoteService.CallBacks() {
				@Override
				public void onUserFetched(User user) {}

				@Override
				public void onNotebooksFetched(List<Notebook> data) {
					initNotebookName();
				}
			});
		}
	}

    /**
     * Turns the stored title option into a label. The excerpt and entire-note options use string
     * resources, and the custom option shows the user's own title text. Any other value leaves the
     * current text as it is.
     */
    private void initCustomTitle(){
        switch (service.getCustomTitleOption()){
            // excerpt
            case EvernoteTitleChooserFragment.OPTION_EXCERPT:
                customTitle.setText(getString(R.string.excerpt));
                break;
            // entire note
            case EvernoteTitleChooserFragment.OPTION_ENTIRE_NOTE:
                customTitle.setText(getString(R.string.entire_note));
                break;
            // custom title
            case EvernoteTitleChooserFragment.OPTION_CUSTOM_TITLE:
                customTitle.setText(service.getCustomTitle());
                break;
        }
    }

	@Override
	public void onClick(View view) {
		if (view == removeAccount) {
			showRemoveAccountDialog();
		}
		else if(view == notebookContainer) {
			startEvernoteNotebookListActivity(service);
		}
		else if(view == upCaret) {
			listener.onBackPressed();
		}
		else if(view == okMenu){
            listener.onEditingDone();
        }
		else if(view == imageSizeContainer){
            listener.onImageSizeDetailsRequested(service);
        }
        else if(view == customTitleContainer){
            listener.onCustomTitleRequested(service);
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (compoundButton == optionDefault) {
			serviceDepot.setDefault(service, isChecked);
		}
	}

	/**
	 * Despite its name, this starts nothing itself; the host decides how the notebook list is
	 * shown.
	 */
	private void startEvernoteNotebookListActivity(Service service) {
        listener.onNotebookListRequested(service);
	}

	private void showRemoveAccountDialog() {
		RemoveAccountDialogFragment.showRemoveAccountDialog(this, getActivity());
	}

	@Override
	public void onRemoveSelected() {
		listener.onRemoveService(service);
	}

	private void initScrollView() {
		// Creates the parallax effect. The hero image follows the current scroll position, while
		// the logo moves by half the reported change, using integer division: a yDiff of 81 moves
		// the logo by 40 px.
		scrollView.setOnScrollViewListener(new ObservableScrollView.OnScrollViewListener() {

			@Override
			public void onScrollChanged(int yDiff, int total) {
				int y = yDiff / 2;
				int imageOffset = scrollView.getScrollY();
				heroImage.setyOffset(imageOffset);
				logo.setTranslationY(y);
			}

		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initScrollView();
	}

	public void setListener(Callbacks listener) {
		this.listener = listener;
	}

	/**
	 * Implemented by the hosting screen to handle navigation, finishing the edit and removing the
	 * account.
	 */
	public interface Callbacks {
        void onBackPressed();
        void onNotebookListRequested(Service service);
        void onEditingDone();
        void onRemoveService(Service service);
        void onCustomTitleRequested(Service service);
        void onImageSizeDetailsRequested(Service service);
	}

}
