/*
 * Assembles the networking stack and the API clients from the application, host settings and a
 * base OkHttpClient. Construction goes through the static factories. They choose a token store and
 * wrap it in TokenManager, resolve host values through HostManager, and derive an OkHttpClient
 * with timeouts and interceptors. They then hand one ApiProvider-backed Retrofitter to every
 * client. After that, the depot keeps stored tokens and the AuthorizationInterceptor in step.
 * Registering a token writes it to storage and then pushes it into the interceptor, and clearing
 * wipes both.
 */
package com.lorroza.android.squarespaceapi;

import android.app.Application;
import android.os.Build;

import com.lorroza.android.commons.device.DeviceNameProvider;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.commons.util.Utils;
import com.lorroza.android.squarespaceapi.interceptors.AuthorizationInterceptor;
import com.lorroza.android.squarespaceapi.interceptors.NetworkEventTrackerBridge;
import com.lorroza.android.squarespaceapi.interceptors.NetworkStatsEventTracker;
import com.lorroza.android.squarespaceapi.interceptors.UserAgentInterceptor;
import com.lorroza.android.squarespaceapi.inventory.ProductsClient;
import com.lorroza.android.squarespaceapi.tokenstore.PlainTextFallbackListener;
import com.lorroza.android.squarespaceapi.tokenstore.PlainTextTokenStore;
import com.lorroza.android.squarespaceapi.tokenstore.SecureTokenM;
import com.lorroza.android.squarespaceapi.tokenstore.SecureTokenPreM;
import com.lorroza.android.squarespaceapi.tokenstore.SecureTokenStore;
import com.lorroza.android.squarespaceapi.tokenstore.SecureTokenStoreException;
import com.lorroza.android.squarespaceapi.version.VersionMetadataClient;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.Nullable;

import rx.Completable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * class responsible for gathering all the clients in one place
 */
public class ClientDepot {

    private static final Logger LOG = new Logger(ClientDepot.class.getSimpleName());

    private final TokenManager tokenManager;
    private final HostManager hostManager;
    private final AuthorizationInterceptor authorizationInterceptor;
    private final NetworkEventTrackerBridge trackerBridge;
    private final String hostEnvironment;
    private final String hostScheme;
    private final String hostUrl;
    private final Retrofitter retrofitter;
    private final AuthenticationClient authenticationClient;
    private final ContentClient contentClient;
    private final ProductsClient productsClient;
    private final VersionMetadataClient versionMetadataClient;

    /**
     * Only the factories call this. All four clients receive the same Retrofitter, so they share
     * one ApiProvider cache and one OkHttpClient.
     */
    private ClientDepot(String hostEnvironment,
                        String hostScheme,
                        String hostUrl,
                        TokenManager tokenManager,
                        HostManager hostManager,
                        Retrofitter retrofitter,
                        AuthorizationInterceptor authorizationInterceptor,
                        NetworkEventTrackerBridge trackerBridge) {

        this.hostEnvironment = hostEnvironment;
        this.hostScheme = hostScheme;
        this.hostUrl = hostUrl;
        this.authorizationInterceptor = authorizationInterceptor;
        this.trackerBridge = trackerBridge;
        authenticationClient = new AuthenticationClient(retrofitter);
        contentClient = new ContentClient(retrofitter);
        productsClient = new ProductsClient(retrofitter);
        versionMetadataClient = new VersionMetadataClient(retrofitter);

        this.retrofitter = retrofitter;
        this.tokenManager = tokenManager;
        this.hostManager = hostManager;
    }

    /**
     * Builds the User-Agent interceptor from the device name and the caller's client metadata,
     * then delegates to the overload that takes the interceptor directly.
     */
    public static ClientDepot createClientDepot(Application application,
                                                String hostEnvironment,
                                                String hostUrl,
                                                String hostScheme,
                                                String clientMetadata,
                                                OkHttpClient okHttpClient,
                                                PlainTextFallbackListener plainTextFallbackListener,
                                                NetworkEventTrackerBridge trackerBridge,
                                                Map<Type,Object> typeAdapterMap) {
        DeviceNameProvider deviceNameProvider = new DeviceNameProvider(application);
        UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(deviceNameProvider, clientMetadata);

        return createClientDepot(
                application,
                hostEnvironment,
                hostUrl,
                hostScheme,
                userAgentInterceptor,
                okHttpClient,
                plainTextFallbackListener,
                trackerBridge,
                typeAdapterMap);

    }


    @Deprecated
    public static ClientDepot createClientDepot(Application application,
                                                String hostEnvironment,
                                                String hostUrl,
                                                String hostScheme,
                                                UserAgentInterceptor userAgentInterceptor,
                                                OkHttpClient okHttpClient,
                                                PlainTextFallbackListener plainTextFallbackListener,
                                                NetworkEventTrackerBridge trackerBridge,
                                                Map<Type,Object> typeAdapterMap) {

        // Devices on Android M or later get SecureTokenM, and earlier ones get SecureTokenPreM.
        // The chosen store must pass a full encrypt-decrypt round trip before it is used.
        SecureTokenStore tokenStore;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tokenStore = new SecureTokenM(application);
            } else {
                tokenStore = new SecureTokenPreM(application);
            }
            tokenStore.validateEncryptDecryptCycle();
        }catch(Exception ex) {
            LOG.error("unable to validate encryption cycle", ex);
            if (plainTextFallbackListener != null) {
                plainTextFallbackListener.onPlainTextFallback(new SecureTokenStoreException(ex));
            }
            tokenStore = new PlainTextTokenStore(application);
        }

        TokenManager tokenManager = new TokenManager(tokenStore);

        // HostManager receives the raw host parameters, but the depot and ApiProvider read their
        // host values back from HostManager rather than using the parameters directly.
        HostManager hostManager = new HostManager(application, tokenManager, hostEnvironment, hostScheme, hostUrl);

        // Starts with no token. The same instance is added to okClient and kept in the depot, so
        // tokens set later apply to every request.
        AuthorizationInterceptor authorizationInterceptor = new AuthorizationInterceptor();

        // Configure the adapters and service
        OkHttpClient okClient = okHttpClient
                .newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(authorizationInterceptor)
                .addInterceptor(userAgentInterceptor)
                .addInterceptor(NetworkStatsEventTracker.buildNetworkStatsInterceptor(application, trackerBridge))
                .build();

        // Loads a stored token into the interceptor at startup. If reading it throws, the stored
        // token is cleared so the next start does not fail the same way.
        try {
            initializeAuthToken(tokenManager, authorizationInterceptor);
        } catch (Exception ex) {
            LOG.error("Failed to initialize AuthToken", ex);
            tokenStore.clearAuthToken();
        }

        // Provider host and scheme come from HostManager, and typeAdapterMap may be null because
        // ApiProvider substitutes an empty map.
        final ApiProvider provider = new ApiProvider(hostManager.getHostUrl(), hostManager.getHostScheme(), okClient, typeAdapterMap);
        final Retrofitter retrofitter = new Retrofitter(provider);

        return new ClientDepot(hostManager.getHostEnvironmentName(),
                hostManager.getHostScheme(),
                hostManager.getHostUrl(),
                tokenManager,
                hostManager,
                retrofitter,
                authorizationInterceptor,
                trackerBridge);
    }

    /**
     * Writes the token to storage first, then reads it back into the interceptor. As a result, an
     * empty token is stored but leaves the interceptor's current token in place.
     */
    public void registerAuthToken(String authToken) throws Exception {
        tokenManager.setOAuthToken(authToken);
        initializeAuthToken(tokenManager, authorizationInterceptor);
    }

    @Nullable
    public String getOldAuthToken() throws Exception {
        return tokenManager.getOldToken();
    }

    @Nullable
    public String getOAuthToken() throws Exception {
        return tokenManager.getOAuthToken();
    }


    public boolean isValidTokenPresent() {
        return tokenManager.isValidOAuthTokenPresent();
    }

    /**
     * Captures the current token and, if it is not blank, revokes it on an io thread with the
     * result observed on the main thread. The finally block clears storage and the interceptor at
     * once, without waiting for that request. The lambda keeps its own copy of the token, so
     * clearing does not affect revocation. Failures from reading or revoking are only logged.
     */
    public void clearSecureTokens() {
        try {
            String oAuthToken = getOAuthToken();
            if (!Utils.isBlank(oAuthToken)) {
                Completable
                        .fromCallable(() -> {
                            authenticationClient.invalidateExistingAuthToken(oAuthToken);
                            return null;
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(() -> {
                            // Nothing to do on completion
                        }, throwable -> LOG.error("Error invalidating the token", throwable));
            }
        } catch (Exception e) {
            LOG.error("Error getting oAuthToken", e);
        } finally {
            tokenManager.clearAll();
            authorizationInterceptor.clearToken();
        }
    }

    /**
     * A null or empty stored token leaves the interceptor unchanged.
     */
    private static void initializeAuthToken(TokenManager tokenManager, AuthorizationInterceptor authorizationInterceptor) throws Exception {
        final String authToken = tokenManager.getOAuthToken();
        if (authToken != null && !authToken.isEmpty()) {
            authorizationInterceptor.setAuthToken(authToken);
        }
    }

    public String getHostEnvironment() {
        return hostEnvironment;
    }

    public String getHostScheme() {
        return hostScheme;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public Retrofitter getRetrofitter() {
        return retrofitter;
    }

    public AuthenticationClient getAuthenticationClient() {
        return authenticationClient;
    }

    public ContentClient getContentClient() {
        return contentClient;
    }

    public VersionMetadataClient getVersionMetadataClient() {
        return versionMetadataClient;
    }

    public ProductsClient getProductsClient() {
        return productsClient;
    }

    public HostManager getHostManager() {
        return hostManager;
    }
}
