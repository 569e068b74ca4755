/*
 * Performs account operations (login, authentication check, site listing, templates, signup, token
 * revocation) by building a Call on Api and running it through SquarespaceClient.hitApi. Results
 * are read straight from the response body. Most calls use the Api bound to the "oauth"
 * identifier. Templates go through "www" and token revocation through "login", so ApiProvider
 * sends each to a different base URL.
 */
package com.lorroza.android.squarespaceapi;

import android.text.TextUtils;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.model.MemberAccount;
import com.lorroza.android.squarespaceapi.model.SignupKeyResponse;
import com.lorroza.android.squarespaceapi.model.SiteStatus;
import com.lorroza.android.squarespaceapi.model.SuccessfulSignupResponse;
import com.lorroza.android.squarespaceapi.model.Template;
import com.lorroza.android.squarespaceapi.model.TemplatesResponse;
import com.lorroza.android.squarespaceapi.model.WebsiteRole;
import com.lorroza.android.squarespaceapi.responses.CheckAuthenticationResponse;
import com.lorroza.android.squarespaceapi.responses.GetSitesResponse;
import com.lorroza.android.squarespaceapi.responses.LoginResponse;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class AuthenticationClient {

    private static final Logger LOG = new Logger(AuthenticationClient.class);

    /*
     * Api identifiers
     */
    static final String WWW = "www";
    /**
     * Identifier passed to SquarespaceClient.getApi and hitApi for most requests.
     */
    static final String OAUTH = "oauth";
    static final String LOGIN = "login";
    static final String TAG = "AUTH";

    private final SquarespaceClient squarespaceClient;
    /**
     * Api for the OAUTH identifier, fetched once at construction. Some methods call api() again,
     * which asks SquarespaceClient for the same identifier.
     */
    private final Api api;

    AuthenticationClient(Retrofitter retrofitter) {
        squarespaceClient = new SquarespaceClient(retrofitter);
        api = api();
    }

    /**
     * Always sends isClient as true. The secure token from the response is copied onto the
     * account, so the caller receives an account that already holds its auth token.
     */
    public MemberAccount login(String email, String password) throws SquarespaceAuthException {
        final Call<LoginResponse> loginCall = api().login(email, password, true);

        final Response<LoginResponse> response = squarespaceClient.hitApi(loginCall);

        final LoginResponse loginResponse = response.body();
        loginResponse.getAccount().setAuthToken(loginResponse.getSecureauthtoken());

        return loginResponse.getAccount();
    }

    public MemberAccount checkAuthentication() throws SquarespaceAuthException {
        Call<CheckAuthenticationResponse> call = api.checkAuthentication();
        Response<CheckAuthenticationResponse> response = squarespaceClient.hitApi(call, OAUTH);
        return response.body().getMember();
    }

    public List<Site> getSites(boolean includeOnlyActiveSites) throws SquarespaceAuthException {
        return getSitesForRoles(null, includeOnlyActiveSites);
    }

    public List<Site> getSitesForRoles(@Nullable List<WebsiteRole> roles, boolean includeOnlyActiveSites) throws SquarespaceAuthException {
        final Call<GetSitesResponse> call = api().sitesForRoles(parseRoles(roles));
        final Response<GetSitesResponse> response = squarespaceClient.hitApi(call, OAUTH);

        List<Site> sites = response.body().getResults();
        // if filtering out inactive sites is true, then run the filter on the array of sites
        if (includeOnlyActiveSites) {
            sites = filterOutInactiveSites(sites);
        }

        return sites;
    }

    private Api api() {
        return squarespaceClient.getApi(OAUTH, Api.class);
    }

    private Api getApiForIdentifier(String identifier) {
        return squarespaceClient.getApi(identifier, Api.class);
    }

    /**
     * Builds a new list in the original order, keeping only sites whose websiteStatus
     * SiteStatus.isActive accepts.
     */
    private static List<Site> filterOutInactiveSites(List<Site> sites) {
        List<Site> results = new ArrayList<>();
        for(Site s : sites) {
            if(SiteStatus.isActive(s.websiteStatus)) {
                results.add(s);
            }
        }
        return results;
    }

    /**
     * Joins role codes with commas. For example, two roles whose getRole values are 1 and 4 give
     * "1,4". A null or empty list yields null, so the query parameter is dropped.
     */
    private static String parseRoles(List<WebsiteRole> websiteRoles) {
        String rolesList = null;
        if (!Utils.isEmpty(websiteRoles)) {
            final Integer[] rolesArray = new Integer[websiteRoles.size()];
            for (int i = 0; i < websiteRoles.size(); i++) {
                rolesArray[i] = websiteRoles.get(i).getRole();
            }
            rolesList = TextUtils.join(",", rolesArray);
        }
        return rolesList;
    }

    public List<Template> getTemplates() throws SquarespaceAuthException {
        final Call<TemplatesResponse> call = getApiForIdentifier(WWW).getTemplates();

        final Response<TemplatesResponse> response = squarespaceClient.hitApi(call, WWW);

        return response.body().results;
    }

    /**
     * The order matters. The request body is built first, then a separate request fetches the
     * signup key, and only then is the signup posted with that key in the X-Key header.
     */
    public SuccessfulSignupResponse signup(String firstName, String lastName, String email, String password, String templateId) throws JSONException, UnsupportedEncodingException, SquarespaceAuthException {
        final RequestBody body = SquarespaceRequestBuilder.buildSignupRequest(firstName, lastName, email, password, templateId);

        String signupKey = getSignupKey();
        Call<SuccessfulSignupResponse> call = api().signup(body, signupKey);

        Response<SuccessfulSignupResponse> response = squarespaceClient.hitApi(call, OAUTH);
        return response.body();
    }

    private String getSignupKey() throws SquarespaceAuthException, JSONException {
        Call<SignupKeyResponse> call = getApiForIdentifier(OAUTH).getSignupKey();
        Response<SignupKeyResponse> response = squarespaceClient.hitApi(call, OAUTH);
        return response.body().key;
    }

    /**
     * Revokes the given token through the "login" host by sending it as a Bearer Authorization
     * header. The result is Response.isSuccessful, meaning a 2xx status.
     */
    boolean invalidateExistingAuthToken(final String value) throws SquarespaceAuthException {
        final Api api = getApiForIdentifier(LOGIN);
        final String bearerPrefix = "Bearer ";
        final String tokenHeader = bearerPrefix + value;
        final Call<Void> call = api.invalidateExistingAuthToken(tokenHeader);

        final Response response = squarespaceClient.hitApi(call, LOGIN);
        return response.isSuccessful();
    }
}
