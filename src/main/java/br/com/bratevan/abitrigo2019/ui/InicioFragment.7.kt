package br.com.bratevan.abitrigo2019.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.ComentarioTimeline
import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal
import br.com.bratevan.abitrigo2019.interfaces.RecyclerItemTouchHelper
import br.com.bratevan.abitrigo2019.model.TimelineApoio
import cn.gavinliu.android.lib.shapedimageview.ShapedImageView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

class InicioFragment : Fragment(), DelegateAtividadePrincipal,
    RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    private var listaPosts: ArrayList<Timeline> = ArrayList()

    inner class TimelineAdapter : RecyclerView.Adapter<ViewHolder>() {

        var holder: ViewHolder? = null

        override fun onBindViewHolder(mholder: ViewHolder, position: Int) {

            // This binds through the adapter's stored holder, not the mholder argument passed in,
            // so the stored holder must be set before binding or the !! throws.
            holder!!.let { holder ->

                val post = listaPosts[position]
                val apoio = ClasseApoio(mcontext)
                // Adicionar a foto do usuario
                post.usuarioPost!!.let { usuario ->
                    holder.let {
                        apoio.fotoOuIniciaisDoUsuario(
                            usuario,
                            it.tvIniciaisNome,
                            it.ivFotoUsuario
                        )
                    }
                }

                // Ajustar visibilidade das iniciais do nome na foto do usuário...
                holder.let {
                    // Initials are shown only when fotoOuIniciaisDoUsuario left text in the view;
                    // an empty text hides them.
                    it.tvIniciaisNome.visibility =
                        if (holder.tvIniciaisNome.text.isNotEmpty())
                            View.VISIBLE else
                            View.GONE
                }


                // Ajustar label de nome da pessoa que postou...
                post.usuarioPost!!.let {
                    holder.tvNome.text = it.nome
                }

                var textoCargoEmpresa = ""
                // With both values present the label reads "cargo - empresa"; otherwise it shows
                // whichever one is non-empty. empresa is dereferenced with !!, so a null empresa
                // throws even when cargo is set.
                if (post.usuarioPost!!.cargo != null && post.usuarioPost!!.cargo!!.isNotEmpty()) {
                    textoCargoEmpresa = post.usuarioPost!!.cargo!!
                    if (post.usuarioPost!!.empresa!!.length > 0)
                        textoCargoEmpresa += " - ${post.usuarioPost!!.empresa!!}"
                } else if (post.usuarioPost!!.empresa!!.length > 0) {
                    textoCargoEmpresa = post.usuarioPost!!.empresa!!
                }

                // Ajustar cargo e empresa da pessoa que postou...
                holder.tvCargoEmpresa.text = textoCargoEmpresa

                // Ajustar tempo decorrido desde que a pessoa postou...
                holder.tvTempoPassado.text = TimelineApoio(mcontext).handleTimer(
                    post.data!!
                )

                // Ajustar texto do post
                holder.tvTexto.let {
                    it.text =
                        TimelineApoio(mcontext)
                            .decodeFromNonLossyAscii(post.texto!!)

                    // A post with no text, or one that decodes to empty, hides the text view
                    // entirely.
                    holder.tvTexto.visibility =
                        if (holder.tvTexto.text.isNotEmpty())
                            View.VISIBLE else
                            View.GONE
                }

                // Ajustar Layout se tem foto ou não
                val metrics = mcontext.resources.displayMetrics
                val widthPixels = metrics.widthPixels

                val t = holder.ivFotoPost.layoutParams as ConstraintLayout.LayoutParams


                // Any pending load for this recycled ImageView is cancelled first, so an earlier
                // post's photo cannot arrive after this bind and overwrite it.
                Picasso
                    .get()
                    .cancelRequest(holder.ivFotoPost)

                holder.ivFotoPost.let {
                    if (post.foto!!.isNotEmpty()) {
                        it.visibility = View.VISIBLE
                        // A post with a photo gets full screen width and wrap-content height.
                        // Reassigning layoutParams makes the new size take effect.
                        it.layoutParams.apply {
                            width = widthPixels
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }.let { l ->
                            it.layoutParams = l
                            Picasso
                                .get()
                                .load(post.foto)
                                .error(R.color.preto)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(holder.ivFotoPost)

                        }
                        // The top margin differs by case: 64dp with a photo and 55dp without,
                        // converted to pixels through dipToPixels.
                        t.setMargins(
                            t.leftMargin,
                            ClasseApoio(mcontext).dipToPixels(64F).toInt(),
                            t.rightMargin,
                            t.bottomMargin
                        )
                    } else {
                        // Without a photo the view is shrunk to 0x0 and made INVISIBLE rather than
                        // GONE, so it still occupies a place in the ConstraintLayout while taking
                        // no space.
                        it.visibility = View.INVISIBLE
                        it.layoutParams.apply {
                            width = 0
                            height = 0
                        }.let { l ->
                            it.layoutParams = l
                        }
                        t.setMargins(
                            t.leftMargin,
                            ClasseApoio(mcontext).dipToPixels(55F).toInt(),
                            t.rightMargin,
                            t.bottomMargin
                        )
                    }
                }


                // Aplicar regras de comentários
                setarComentarios(position, post)


                // Aplicar regras de curtir
                setarCurtidas(position, post)

            }
        }

        fun setarComentarios(position: Int, post: Timeline) {
            // Ajustar número de comentários
            val listaBinder = post.listaComentarios
            var numeroComentarios = listaBinder!!.size.toString()
            // Counts longer than three digits are shortened by arredondarNumero4Digitos before
            // toInt below, so that helper's result must still parse as an integer or toInt throws.
            if (numeroComentarios.length > 3)
                numeroComentarios =
                    ClasseApoio(mcontext).arredondarNumero4Digitos(numeroComentarios)
            if (numeroComentarios.toInt() <= 0) {
                numeroComentarios = "0"
            }
            // Only counts above 1 take the plural label; 0 and 1 both use the singular resource.
            numeroComentarios += if (numeroComentarios.toInt() > 1) {
                getString(R.string._comentários)
            } else {
                getString(R.string._comentário)
            }

            holder!!.let {
                it.btComentarios.text = numeroComentarios
                // The position is stored in the tag so the click listener can tell which post was
                // tapped.
                it.btComentarios.tag = position
                // Both comment slots are hidden first because views are recycled; a slot left
                // visible from an earlier post would otherwise show stale comments.
                it.cmt0.visibility = View.GONE
                it.cmt1.visibility = View.GONE

                val cmt0 = it.cmt0
                val cmt1 = it.cmt1

                // Mostrar até os dois comentários mais recentes; havendo dois, o último fica em cmt1
                val listaMostrarCMT = arrayListOf<ComentarioTimeline>()
                if (listaBinder.isNotEmpty()) {
                    // Only two slots exist. cmt0 first takes the last comment; with two or more
                    // comments the second-to-last is inserted at index 0, pushing the last to
                    // index 1, so both slots are redrawn in oldest-to-newest order. For example,
                    // with comments A, B, C, cmt0 shows B and cmt1 shows C.
                    for (i in 0..1) {
                        if (i == 0) {
                            cmt0.visibility = View.VISIBLE
                            listaMostrarCMT.add(post.listaComentarios!!.last())
                            desenharItemComentario(
                                cmt0,
                                i,
                                listaMostrarCMT,
                                post
                            )
                        }
                        if (i == 1) {
                            if (post.listaComentarios!!.size >= 2) {
                                cmt1.visibility = View.VISIBLE
                                listaMostrarCMT.add(
                                    0,
                                    post.listaComentarios!![post.listaComentarios!!.size - 2]
                                )
                                // cmt0 is drawn again because the insert at index 0 shifted the
                                // list; without this it would keep showing the newest comment,
                                // duplicating cmt1.
                                desenharItemComentario(
                                    cmt0,
                                    0,
                                    listaMostrarCMT,
                                    post
                                )
                                desenharItemComentario(
                                    cmt1,
                                    1,
                                    listaMostrarCMT,
                                    post
                                )
                            }
                        }
                    }
                }

                it.btComentarios.setOnClickListener(
                    SetarComentariosClickListener(
                        this,
                        post
                    )
                )
            }
        }

        // itemPosition must be 0 or 1: 0 uses the *CMT1 view ids and 1 uses the *CMT2 ids inside
        // the given layout. It is also used as the index into listaMostrarCMT.
        fun desenharItemComentario(
            cmtLayout: ConstraintLayout,
            itemPosition: Int,
            listaMostrarCMT: ArrayList<ComentarioTimeline>,
            post: Timeline,
        ) {
            val comentario = listaMostrarCMT[itemPosition]
            val apoio = ClasseApoio(mcontext)

            // Every shown comment must have a visitanteComentario; a null one throws here.
            val usuario = comentario.visitanteComentario!!


            // Adicionar a foto do usuario
            apoio.fotoOuIniciaisDoUsuario(
                usuario,
                (if (itemPosition == 0) cmtLayout.findViewById<TextView>(R.id.tvIniciaisNomeCMT1) else
                    cmtLayout.findViewById<TextView>(R.id.tvIniciaisNomeCMT2)),
                (if (itemPosition == 0) cmtLayout.findViewById<ShapedImageView>(R.id.ivfotoCMT1) else
                    cmtLayout.findViewById<ShapedImageView>(R.id.ivfotoCMT2)))

            // Ajustar visibilidade das iniciais do nome na foto do usuário...
            if (itemPosition == 0) {
                cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT1)).visibility =
                    if (cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT1)).text.isNotEmpty())
                        View.VISIBLE else
                        View.GONE
            } else {
                cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT2)).visibility =
                    if (cmtLayout.findViewById<TextView>((R.id.tvIniciaisNomeCMT2)).text.isNotEmpty())
                        View.VISIBLE else
                        View.GONE
            }

            // Ajustar nome do usuário...
            if (itemPosition == 0) {
                cmtLayout.findViewById<TextView>(R.id.tvnomeCMT1).text = usuario.nome
            } else {
                cmtLayout.findViewById<TextView>(R.id.tvnomeCMT2).text = usuario.nome
            }

            // Ajustar texto do comentário
            val texto = comentario.texto!!
            if (itemPosition == 0) {
                val tv = cmtLayout.findViewById<TextView>(R.id.tvCMT1)
                tv.let {
                    it.text = TimelineApoio(mcontext)
                        .decodeFromNonLossyAscii(texto)
                }
            } else {
                val tv = cmtLayout.findViewById<TextView>(R.id.tvCMT2)
                tv.let {
                    it.text = TimelineApoio(mcontext)
                        .decodeFromNonLossyAscii(texto)
                }
            }

            // The slot index is stored in the tag so the click listener can pick the matching
            // comment from listaMostrarCMT.
            cmtLayout.tag = itemPosition
            cmtLayout.setOnClickListener(
                DesenharItemComentarioClickListener(
                    this,
                    listaMostrarCMT,
                    post
                )
            )
        }

    }
}
