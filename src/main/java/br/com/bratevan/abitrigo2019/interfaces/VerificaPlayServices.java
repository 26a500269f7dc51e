package br.com.bratevan.abitrigo2019.interfaces;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class VerificaPlayServices
{
    public boolean hasPlayServices(Context context, Activity activity)
    {
        // Verifica se o Google Play Services esta disponivel no device; caso o erro possa ser
        // resolvido pelo usuario, mostra o dialogo de erro do Google Play Services
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any result other than SUCCESS makes this method return false, even when a dialog is
        // shown.
        int resultCodeGooglePlayServices = apiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCodeGooglePlayServices != ConnectionResult.SUCCESS)
        {
            if (apiAvailability.isUserResolvableError(resultCodeGooglePlayServices))
            {
                // 9000 is the request code passed back with the result of the dialog.
                apiAvailability.getErrorDialog(activity, resultCodeGooglePlayServices, 9000).show();
            }
            else
            {
                return false;
            }

            return false;
        }

        return true;
    }
}
