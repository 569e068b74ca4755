/*
 * Runs a Squarespace OAuth login in the background for the first MemberAccount passed to execute.
 * A successful account reaches loginTaskFinished through onPostExecute. Each known failure type is
 * mapped to its own callback and posted through a Handler from the background thread, and
 * doInBackground then returns null, so onPostExecute stays silent. Callbacks are skipped when the
 * listener is null or the task was cancelled, and the authenticator can poll for cancellation
 * through status().
 */
package com.lorroza.android.note.threads;

import android.os.AsyncTask;
import android.os.Handler;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.CoverPageOnlyWebsitesPresentException;
import com.lorroza.android.note.business.NoWebsitesException;
import com.lorroza.android.note.business.SquarespaceAuthenticator;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;
import com.lorroza.android.squarespaceapi.model.MemberAccount;

public class LoginTask extends AsyncTask<MemberAccount, Long, MemberAccount> {

  public interface Callbacks {
    public void loginTaskFinished(MemberAccount account);
    public void onlyCoverPageSitesPresent();
    public void noValidBlogFound();
    public void authExceptionOccurred(SquarespaceAuthException e);
    public void exceptionOccurredDuringLogin(Exception e);
  }

  private static final Logger LOG = new Logger(LoginTask.class);
  private final Callbacks callbacks;
  private final SquarespaceAuthenticator authenticator = BusinessDepot.get().squarespaceAuthenticator;
  /**
   * Created when the task is constructed, so it is bound to that thread's Looper and the failure
   * callbacks run there; constructing the task on a thread without a Looper throws.
   */
  private final Handler handler = new Handler();

  public LoginTask(Callbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected MemberAccount doInBackground(final MemberAccount... account) {
    try {
      // Only the first element is used, so execute must be given at least one account.
      return authenticator.onOAuthLogin(account[0], status());
    } catch (final SquarespaceAuthException e) {
      LOG.error("Failure", e);
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (callbacks != null && !isCancelled()) {
            callbacks.authExceptionOccurred(e);
          }
        }
      });
    } catch (NoWebsitesException e) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (callbacks != null && ! isCancelled()) {
            callbacks.noValidBlogFound();
          }
        }
      });
    } catch (CoverPageOnlyWebsitesPresentException e) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (callbacks != null && ! isCancelled()) {
            callbacks.onlyCoverPageSitesPresent();
          }
        }
      });
    } catch (final Exception e) {
      LOG.error("Login failed: " + e, e);
      handler.post(new Runnable() {
        @Override
        public void run() {
          if (callbacks != null && !isCancelled()) {
            callbacks.exceptionOccurredDuringLogin(e);
          }
        }
      });
    }
    // Reached only after one of the catches; a null returned by onOAuthLogin itself also ends in
    // no callback at all.
    return null;
  }

  @Override
  protected void onPostExecute(MemberAccount result) {
    super.onPostExecute(result);
    if (callbacks != null && result != null) {
      callbacks.loginTaskFinished(result);
    }
  }

  private SquarespaceAuthenticator.TaskStatus status() {
    return new SquarespaceAuthenticator.TaskStatus() {
      @Override
      public boolean isActive() {
        return !isCancelled();
      }
    };
  }

}
