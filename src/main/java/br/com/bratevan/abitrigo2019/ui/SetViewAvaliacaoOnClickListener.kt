/*
 * Handles a tap on one rating star. When online, it highlights that star and every lower-tagged
 * star, then asks whether to send the rating. It passes itself to SetViewAvaliacaoConfirmListener
 * so that the chosen tag is sent.
 */
package br.com.bratevan.abitrigo2019.ui

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

internal class SetViewAvaliacaoOnClickListener(val fragment : ProgramaDetalhesFragment, val bt : ImageButton) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!ConexaoInternet(fragment.mcontext!!).isOnline) {
            ConexaoInternet(fragment.mcontext!!).mostrarAvisoSemInternet(fragment.rootView.findViewById<View>(R.id.layoutmaster) as RelativeLayout)
            return
        }
        // Ignores the click unless the tapped view's tag equals this listener's button tag.
        if (bt.tag != view.tag)
            return

        // The loop variable shadows the field, hence this.bt; with tags 1 to 5, tapping 3 selects
        // 1, 2 and 3 and deselects 4 and 5.
        for (bt in fragment.listaBtStars!!) {
            bt.isSelected = Integer.parseInt(bt.tag.toString()) <= Integer.parseInt(this.bt.tag.toString())
        }

        val builder = AlertDialog.Builder(fragment.activity as Context?)
        builder.setTitle(fragment.resources.getString(R.string.Enviaravaliação))
        builder.setMessage(fragment.getString(R.string.Desejaavaliaraatividadeagora_))
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        // Back press and outside touches cannot dismiss the dialog, so the user must pick a
        // button.
        builder.setCancelable(false)
        builder.setNeutralButton(fragment.mcontext!!.resources.getString(R.string.Descartar), SetViewAvaliacaoCancelListener)
        builder.setPositiveButton(fragment.mcontext!!.resources.getString(R.string.Sim), SetViewAvaliacaoConfirmListener(this))

        val dialog = builder.create()
        dialog.show()
    }
}
