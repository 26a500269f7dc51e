/*
 * Opens the system share chooser for a plain-text message. It builds one explicitly targeted
 * ACTION_SEND intent for each installed app that can receive text, except one excluded package.
 * All the work happens in the constructor, which ends by starting the chooser and setting a flag
 * in MeuSingleton that the app went to the background.
 */
package br.com.bratevan.abitrigo2019.interfaces;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import br.com.bratevan.abitrigo2019.model.MeuSingleton;

import java.util.ArrayList;
import java.util.List;

public class MostrarActionSend
{
    public MostrarActionSend(Context context, String texto)
    {
        super();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        PackageManager pm                   = context.getPackageManager();
        List<ResolveInfo> activityList      = pm.queryIntentActivities(shareIntent, 0);
        List<Intent> shareIntentList        = new ArrayList<>();

        for (final ResolveInfo app : activityList)
        {
            String packageName = app.activityInfo.packageName;
            // The package named here is left out of the list, so it never appears in the chooser.
            if (!packageName.equals("com.facebook.katana"))
            {
                Intent targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, texto);
                targetedShareIntent.setPackage(packageName); // Explicitamente seta a intencao para o compartilhamento, devido ao fato que:
                                                             // PackageManager.queryIntentActivities(Intent intent, int flags) nao confirma em qual pacote (App) o intent vai redirecionar.
                shareIntentList.add(targetedShareIntent);
            }

        }

        String shareVia     = "Share via";
        // The first targeted intent becomes the chooser's main intent and is removed from the
        // list, so it is not offered a second time through EXTRA_INITIAL_INTENTS.
        Intent chooserIntent= Intent.createChooser(shareIntentList.remove(0), shareVia);

        // Adicione itens extras para o sharing intent inicial
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                shareIntentList.toArray(new Parcelable[shareIntentList.size()]));

        context.startActivity(chooserIntent);

        // Records in the shared singleton that the app is leaving the foreground for the share.
        MeuSingleton.Companion.getInstance().setAppFoiParaBackground(true);
    }
}
