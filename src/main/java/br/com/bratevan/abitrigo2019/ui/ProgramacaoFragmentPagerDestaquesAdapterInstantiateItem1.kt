/*
 * Handles a tap on a highlight's like button. When online, it builds a like or unlike request and
 * runs it on a background thread pool. When offline, it shows a no-internet notice. The adapter's
 * podeClicarCurtir flag is the gate shared between taps.
 */
package br.com.bratevan.abitrigo2019.ui

import android.content.Context
import android.os.AsyncTask
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.model.ConexaoInternet

internal class ProgramacaoFragmentPagerDestaquesAdapterInstantiateItem1(var adapter: ProgramacaoFragment.PagerDestaquesAdapter, var itemView: View, var destaque: Programa) : View.OnClickListener{
    override fun onClick(v: View?) {
        if (adapter.podeClicarCurtir) {
            // The gate is closed before any work, so repeated taps are ignored while this one is
            // handled.
            adapter.podeClicarCurtir = false
            if (ConexaoInternet(adapter.fragment.mcontext).isOnline) {
                val sp = adapter.fragment.mcontext.getSharedPreferences("UsuarioInfo", Context.MODE_PRIVATE)
                val adicionais = ProgramacaoFragment.AdicionaisCurtir()
                // A selected heart means the item is already liked, so this tap asks to undo the
                // like.
                adicionais.condicao = if (itemView!!.findViewById<ImageButton>(R.id.btCoracao).isSelected) "descurtir" else "curtir"
                adicionais.idatividade = destaque!!.id!!
                // The user id comes from the "UsuarioInfo" preferences; it is empty when no
                // "idLogin" is stored.
                adicionais.idusuario = sp.getString("idLogin", "")
                ProgramacaoFragment.TarefaManipularBdCurtir(itemView.findViewById<ConstraintLayout>(R.id.layoutBotaoCurtir)!!, adapter.fragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adicionais)
            } else {
                // No task is started offline, so liberarBotaoCurtir is called here directly.
                adapter.liberarBotaoCurtir()
                ConexaoInternet(adapter.fragment.mcontext).mostrarAvisoSemInternet(adapter.fragment.rootView.findViewById<RelativeLayout>(R.id.layoutmaster))
            }
        }
    }

}
