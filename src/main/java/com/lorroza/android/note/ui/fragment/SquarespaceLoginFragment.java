/*
 * Runs an OAuth login in an embedded view and turns the signed-in account into a configured
 * SquarespaceService. onViewCreated builds an OAuthLoginFlowManager with the client id for the
 * current host environment and shows a progress overlay until the web view loads. onTokenRetrieved
 * registers the token and checks authentication on a background thread; the resulting
 * MemberAccount starts a LoginTask. Its failure callbacks hide the progress and show a dialog. On
 * success, loginTaskFinished fills either the existing service or a new one and asks the host for
 * the site chooser.
 */
package com.lorroza.android.note.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.lorroza.android.apienvironments.EnvironmentIdMapper;
import com.lorroza.android.apienvironments.EnvironmentIdProvider;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.db.dao.BlogDao;
import com.lorroza.android.note.db.dao.DaoDepot;
import com.lorroza.android.note.db.dao.WebsiteDao;
import com.lorroza.android.note.db.model.Blog;
import com.lorroza.android.note.db.model.Website;
import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.note.service.SquarespaceService;
import com.lorroza.android.note.threads.LoginTask;
import com.lorroza.android.oauth.OAuthFlowListener;
import com.lorroza.android.oauth.OAuthLoginFlowManager;
import com.lorroza.android.oauth.OAuthLoginView;
import com.lorroza.android.squarespaceapi.ClientDepot;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.model.MemberAccount;

import org.jetbrains.annotations.NotNull;

import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SquarespaceLoginFragment extends Fragment implements LoginTask.Callbacks, OAuthFlowListener {
    private static final Logger LOG = new Logger(SquarespaceLoginFragment.class.getSimpleName());
    public static final String TAG = SquarespaceLoginFragment.class.getSimpleName();
    /**
     * Taken from the shared depots when the fragment is constructed; loginTaskFinished reads the
     * stored websites and blogs through these.
     */
    private final BlogDao blogDao = DaoDepot.get().getBlogDao();
    private final WebsiteDao websiteDao = DaoDepot.get().getWebsiteDao();
    private final ClientDepot clientDepot = ExternalDepot.get().getClientDepot();
    private final EnvironmentIdProvider oAuthEnvironmentIdProvider = ExternalDepot.getOAuthEnvironmentIdProvider();

    /**
     * Set only when a valid SERVICE_ID was passed; a new login then updates this service instead
     * of creating another.
     */
    private SquarespaceService existingSquarespaceService;
    @SuppressWarnings("FieldCanBeLocal")
    private OAuthLoginView oAuthLoginView;
    private OAuthLoginFlowManager oAuthLoginManager;
    /**
     * Created per successful authentication check; onStop cancels the current one.
     */
    private LoginTask loginTask;
    /**
     * Kept so onDestroy can unsubscribe from a check that is still running.
     */
    private Subscription authenticationCheck;
    private View progressbarContainer;
    private Callbacks listener;

    public interface Callbacks {
        void onBackPressed();

        void onSiteChooserRequested(Service service);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means "no existing service": with no arguments or no SERVICE_ID the id stays -1, and
        // loginTaskFinished creates a new service.
        long id = -1;
        if (getArguments() != null) {
            id = getArguments().getLong("SERVICE_ID", -1);
        }

        if (id >= 0) {
            existingSquarespaceService = (SquarespaceService) ServiceDepot.getInstance().getServiceById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.squarespace_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        oAuthLoginView = (OAuthLoginView) view.findViewById(R.id.login_view);
        progressbarContainer = view.findViewById(R.id.progressbar_container);

        // The activity can ask for one of two dialogs at start; if both extras are true only the
        // first dialog is shown.
        if (getActivity().getIntent().getBooleanExtra("NO_VALID_BLOG_FOUND_DIALOG", false)) {
            NoValidBlogFoundDialogFragment.showNoValidBlogFoundDialog((FragmentActivity) getActivity());
        } else if (getActivity().getIntent().getBooleanExtra("DIALOG_ONLY_COVERPAGE_PLAN_PRESENT", false)) {
            NoValidBlogFoundDialogFragment.showOnlyCoverPagePlanPresent((FragmentActivity) getActivity());
        }

        // The OAuth client id depends on which host environment the client depot points at.
        String oAuthClientId = EnvironmentIdMapper.getIdForEnvironmentName(clientDepot.getHostEnvironment(),
                oAuthEnvironmentIdProvider);

        oAuthLoginManager = new OAuthLoginFlowManager(clientDepot, oAuthClientId, oAuthLoginView, this);

        // Stays visible until onWebViewLoaded or a failure callback hides it.
        showProgressBar();
    }

    @Override
    public void onWebViewLoading() {

    }

    @Override
    public void onWebViewLoaded() {
        hideProgressBar();
    }

    @Override
    public void onLoginStart() {

    }

    @Override
    public void onCodeRetrieved() {

    }

    @Override
    public void onTokenRetrieved(@NotNull String token) {
        try {
            // Registration comes first, so the token is in place before the check below starts.
            // Exceptions thrown synchronously in this block go to onError, while failures of the
            // check itself arrive in onLoginError.
            clientDepot.registerAuthToken(token);

            // The check runs on the io scheduler. Results come back on the main thread because
            // both handlers touch views. The subscription is released in onDestroy.
            authenticationCheck = Single.fromCallable(() -> clientDepot.getAuthenticationClient().checkAuthentication())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::onLoginSuccess, this::onLoginError);

        } catch (Exception e) {
            onError(e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the task also hides the progress; the authentication check is not stopped
        // here, only in onDestroy.
        if (loginTask != null) {
            loginTask.cancel(true);
            hideProgressBar();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing drops a pending result so neither handler runs after the fragment is
        // destroyed.
        if (authenticationCheck != null) {
            authenticationCheck.unsubscribe();
        }
    }

    private void onLoginSuccess(MemberAccount memberAccount) {
        // Results of the task come back through the LoginTask.Callbacks methods below.
        loginTask = new LoginTask(this);
        loginTask.execute(memberAccount);
    }

    private void onLoginError(Throwable throwable) {
        // Wraps the Throwable so check failures share the same hide-progress-and-dialog path as
        // other login errors.
        exceptionOccurredDuringLogin(new Exception(throwable));
    }

    @Override
    public void onError(@NotNull Exception exception) {
        exceptionOccurredDuringLogin(exception);
    }

    @Override
    public void onAuthFlowStopped() {

    }

    @Override
    public void onNavigationBack() {
        // Relies on the listener set through setListener; it is called without a null check.
        listener.onBackPressed();
    }

    private void showProgressBar() {
        // The overlay is made visible before the fade-in starts, so the animation runs on a shown
        // view.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        progressbarContainer.setVisibility(View.VISIBLE);
        progressbarContainer.startAnimation(anim);
    }

    private void hideProgressBar() {
        progressbarContainer.setVisibility(View.GONE);
    }

    @Override
    public void authExceptionOccurred(SquarespaceAuthException e) {
        hideProgressBar();
        ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(getActivity(), ServiceType.SQUARESPACE);
    }

    @Override
    public void exceptionOccurredDuringLogin(Exception e) {
        hideProgressBar();
        ConnectServiceFailedDialogFragment.showConnectServiceFailedDialog(getActivity(), ServiceType.SQUARESPACE);

    }

    @Override
    public void noValidBlogFound() {
        hideProgressBar();
        NoValidBlogFoundDialogFragment.showNoValidBlogFoundDialog((FragmentActivity) getActivity());
    }

    @Override
    public void onlyCoverPageSitesPresent() {
        hideProgressBar();
        NoValidBlogFoundDialogFragment.showOnlyCoverPagePlanPresent((FragmentActivity) getActivity());
    }

    @Override
    public void loginTaskFinished(MemberAccount account) {
        SquarespaceService service;

        if (existingSquarespaceService != null) {
            service = existingSquarespaceService;
        } else {
            service = (SquarespaceService) ServiceDepot.getInstance().createService(ServiceType.SQUARESPACE);
        }

        // Uses the first stored website for the account and the first blog of that site; an empty
        // result list throws IndexOutOfBoundsException.
        Website site = websiteDao.findByAccountId(account.getId()).get(0);
        Blog blog = blogDao.findByWebsiteId(site.getWebsiteId()).get(0);

        // Website, email and blog id are all set on the service before initialize and
        // loginComplete run.
        service.setWebsiteId(site.getWebsiteId());
        service.saveEmail(account.getEmail());
        service.setBlogId(blog.getId());
        service.initialize(getActivity());
        service.loginComplete(account.getId());

        // The host is asked for the site chooser before the progress overlay is hidden.
        startSiteChooser(service);

        hideProgressBar();
    }

    private void startSiteChooser(Service service) {
        listener.onSiteChooserRequested(service);
    }

    public void setListener(Callbacks listener) {
        this.listener = listener;
    }
}
