/*
 * Builds the app's API client from ExternalDepot and signs in against the Standin server by the
 * authorization-code flow with a code challenge. The test fetches a code from the authorize
 * endpoint, exchanges it with the verifier for a token and registers that token on the depot. It
 * then reads sites and blogs through the depot's clients, expires the token on the server and
 * checks the next call fails with a COOKIE-type auth error.
 */
package com.lorroza.android.note.squarespaceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lorroza.android.note.external.ExternalDepot;
import com.lorroza.android.oauth.api.OAuthClient;
import com.lorroza.android.squarespaceapi.ClientDepot;
import com.lorroza.android.squarespaceapi.Site;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.model.ContentCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import standin.Standin;

/** The API client the app builds at start, against the platform's stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {

    @Test
    public void websitesAndBlogsAreReadAndAnUnknownTokenIsAnAuthError() throws Exception {
        Standin.start();
        ClientDepot depot = ExternalDepot.get().getClientDepot();
        // The verifier is "state=" plus 128 'v's, 134 characters; the challenge is its SHA-256 in
        // unpadded URL-safe Base64.
        String verifier = "state=" + "v".repeat(128);
        String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.ISO_8859_1)));
        HttpURLConnection authorize = (HttpURLConnection) new URL("https://login.lorroza.com/api/1/login/oauth/provider/authorize"
                + "?client_id=app&redirect_uri=squarespace-mobile://oauth/connect&state=state&code_challenge=" + challenge)
                .openConnection();
        // Redirects are not followed, so the code can be read from the Location header.
        authorize.setInstanceFollowRedirects(false);
        // Takes everything after code= up to the next '&' or the end.
        String code = authorize.getHeaderField("Location").replaceFirst(".*code=([^&]+).*", "$1");
        // The exchange repeats the redirect URI and sends the verifier whose hash went out as the
        // challenge.
        String token = new OAuthClient(depot.getRetrofitter())
                .login(code, "squarespace-mobile://oauth/connect", verifier, "app").getToken();
        depot.registerAuthToken(token);

        List<Site> sites = depot.getAuthenticationClient().getSites(true);
        assertEquals(3, sites.size());
        assertEquals("mysite", sites.get(0).identifier);
        assertEquals("website-1", sites.get(0).websiteId);
        assertEquals(Site.SiteType.WEBSITE, sites.get(0).siteType);
        assertEquals(Site.SiteType.COVER_PAGE, sites.get(1).siteType);
        List<ContentCollection> blogs = depot.getContentClient().getBlogs("mysite");
        assertEquals(2, blogs.size());
        assertEquals("blog-2", blogs.get(1).getId());
        assertEquals("News", blogs.get(1).getNavigationTitle());

        // After expiry the same token must be refused, surfacing as SquarespaceAuthException of
        // type COOKIE rather than a result.
        Standin.expire(token);
        try {
            depot.getAuthenticationClient().getSites(true);
            fail("an expired token was accepted");
        } catch (SquarespaceAuthException e) {
            assertEquals(SquarespaceAuthException.Type.COOKIE, e.getType());
        }
    }
}
