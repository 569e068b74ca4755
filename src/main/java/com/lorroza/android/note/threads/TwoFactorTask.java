/*
 * Sends an email and a two-factor code to the authenticator on a background thread and reports the
 * outcome to a Callbacks implementer on the UI thread. doInBackground turns the authenticator's
 * outcome into a TwoFactorResponseType or keeps an exception in a field. onPostExecute then reads
 * both and picks exactly one callback. The authenticator is taken from BusinessDepot when the task
 * is built, so the depot must be ready before construction.
 */
package com.lorroza.android.note.threads;

import android.os.AsyncTask;

import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.business.BusinessDepot;
import com.lorroza.android.note.business.SquarespaceAuthenticator;
import com.lorroza.android.squarespaceapi.SquarespaceAuthException;

/**
 * Background task handling sending the two factor authentication code to server.
 */

public class TwoFactorTask extends AsyncTask<String, Void, TwoFactorTask.TwoFactorResponseType> {

    public enum TwoFactorResponseType {
        SUCCESS,
        SESSION_EXPIRED,
        INVALID_CODE,
        NO_PHONE_NUMBER
    }

    private static final Logger LOG = new Logger(TwoFactorTask.class.getSimpleName());

    private final Callbacks             callbacks;
    private final SquarespaceAuthenticator  authenticator;
    /**
     * Set only in doInBackground and read afterwards in onPostExecute; null means no exception is
     * reported.
     */
    private Exception                   exception;

    /**
     * Success, mapped errors and exceptions come from this task's onPostExecute, while
     * twoFactorCancel is called by the challenge dialog when it closes.
     */
    public interface Callbacks {

        void twoFactorTaskSuccess();

        void twoFactorTaskResponseError(TwoFactorResponseType type);

        void twoFactorTaskException(Exception e);

        void twoFactorCancel();
    }

    public TwoFactorTask(Callbacks cb) {
        callbacks = cb;
        authenticator = BusinessDepot.get().squarespaceAuthenticator;
    }

    @Override
    protected TwoFactorResponseType doInBackground(String... params) {
        // Null is the fallback result: it stays null when params are short or when the exception
        // is kept.
        TwoFactorResponseType result = null;

        // Expects params[0] to be the email and params[1] the code; with fewer params no request
        // is made and null comes back.
        if (params.length >= 2) {
            String email = params[0];
            String authCode = params[1];

            try {
                authenticator.twoFactor(email, authCode);
                result = TwoFactorResponseType.SUCCESS;
            } catch (SquarespaceAuthException ex) {
                LOG.error("Failure", ex);

                if (ex.getType() == SquarespaceAuthException.Type.TWO_FACTOR) {
                    // The exception message carries a numeric response code, for example a message
                    // of "3" maps to INVALID_CODE.
                    final int responseCode = Integer.parseInt(ex.getLocalizedMessage());
                    switch (responseCode) {
                        case (2):
                            result = TwoFactorResponseType.SESSION_EXPIRED;
                            break;
                        case (3):
                            result = TwoFactorResponseType.INVALID_CODE;
                            break;
                        case (4):
                            result = TwoFactorResponseType.NO_PHONE_NUMBER;
                            break;
                        default:
                            // Unmapped codes are kept and reported in onPostExecute, on the UI
                            // thread. The result stays null.
                            exception = ex;
                            break;
                    }
                } else {
                    // Exceptions of any other type are always kept and reported through
                    // twoFactorTaskException.
                    exception = ex;
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(TwoFactorResponseType result) {
        super.onPostExecute(result);
        // A kept exception is reported alone; any other null result reaches
        // twoFactorTaskResponseError.
        if (result == TwoFactorResponseType.SUCCESS) {
            callbacks.twoFactorTaskSuccess();
        } else if (exception != null) {
            callbacks.twoFactorTaskException(exception);
        } else {
            callbacks.twoFactorTaskResponseError(result);
        }
    }

}
