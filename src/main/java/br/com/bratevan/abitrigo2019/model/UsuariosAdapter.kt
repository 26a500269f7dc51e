package br.com.bratevan.abitrigo2019.model

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import br.com.bratevan.abitrigo2019.R
import br.com.bratevan.abitrigo2019.bean.Usuario
import br.com.bratevan.abitrigo2019.interfaces.ClasseApoio
import br.com.bratevan.abitrigo2019.interfaces.VerificaColor

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso

import java.text.Normalizer
import java.util.Locale

/**
 * Lists users for three display modes: tabPosicao 1 shows received connection requests in their
 * given order, cincoconexoes shows a short favourites list on a coloured background, and otherwise
 * an alphabetical list with letter sections. The section logic in getView relies on the list
 * staying alphabetical in that last mode.
 */
class UsuariosAdapter(
    context: Context,
    listausuarios: ArrayList<Usuario>,
    tabPosicao: Int,
    cincoconexoes: Boolean
) : BaseAdapter() {

    // listener enviar ações para as activities
    private var listener: UsuarioAdapterDelegate? = null
    /**
     * Set only by setListener; isEnabled and getView dereference it with !!, so setListener must
     * be called before the list is first drawn.
     */
    private var meuUsuario: Usuario? = null

    private val context: Context // contexto do aplicativo
    private var listausuarios: ArrayList<Usuario>
    /**
     * Also decides whether section headers and the dividers before a change of initial are hidden;
     * set by pesquisar, false outside a search.
     */
    var pesquisando: Boolean? = null
    private var datasource: DBAdapter
    private var usuariosTodos: ArrayList<Usuario>
    private var tabPosicao: Int
    private var cincoconexoes: Boolean?
    private val inflater: LayoutInflater

    init {
        this.context = context
        this.listausuarios = listausuarios
        pesquisando = false
        datasource = DBAdapter(context)

        // Received requests and the favourites list keep the caller's order; every other mode is
        // sorted here so that each initial's rows are contiguous for the section headers.
        if (tabPosicao != 1 && !cincoconexoes) {
            ClasseApoio(context).colocarEmOrdemAlfabeticaUsuarios(listausuarios)
        }

        // Full user list used as the search source; element 1 of the stored "Usuarios" result is
        // the one parsed.
        this.usuariosTodos = ClasseApoio(context).listarUsuarios(datasource.buscarJson("Usuarios")[1], false)
        ClasseApoio(context).colocarEmOrdemAlfabeticaUsuarios(this.usuariosTodos)

        this.tabPosicao = tabPosicao
        this.cincoconexoes = cincoconexoes

        inflater = LayoutInflater.from(context) // display do layout usuarios_conexoes item

    }

    /**
     * Usada para passar instancia de listener de outras classes. Usada para callback.
     */
    fun setListener(listener: UsuarioAdapterDelegate) {
        this.listener = listener
        // Looked up here rather than in init, so the logged-in user is read when the listener is
        // attached.
        meuUsuario = datasource.buscarUsuario(ClasseApoio(context).idDeLogin()) // usuario logado
    }

    /**
     * Retorna a quantidade de itens no adapter
     */
    override fun getCount(): Int {
        return listausuarios.size
    }

    /**
     * Retorna objeto na lista, na determinada posição
     * @param position da lista
     */
    override fun getItem(position: Int): Any {
        return listausuarios[position]
    }

    /**
     * Retorna true se o id do item da lista for diferente do meu id (id do usuario logado).
     * Ou seja, retorna true se o item não for o proprio usuário
     */
    override fun isEnabled(position: Int): Boolean {
        // The logged-in user's own row cannot be clicked; throws if setListener has not run yet.
        return meuUsuario!!.id != (getItem(position) as Usuario).id
    }


    /**
     * Retorna sempre 0, os itens não usam id
     * @param position, posição do item na lista
     */
    override fun getItemId(position: Int): Long {
        // All rows report id 0, so nothing may rely on item ids to tell rows apart.
        return 0
    }

    fun atualizar(lista: ArrayList<Usuario>, tab: Int){
        this.tabPosicao = tab
        // Copied so that later removals and search clearing do not alter the caller's list.
        this.listausuarios = ArrayList(lista)

        if(this.tabPosicao != 1){
            ClasseApoio(context).colocarEmOrdemAlfabeticaUsuarios(this.listausuarios)
        }

        notifyDataSetChanged()
    }

    /**
     * Essa função retorna a view da linhga, na determinada posição. Ela verifica se a view é nula, se for
     * a mesma é inflada no layout usuarios_conexoes_item.
     * @param position, a posicao do item dentro da lista do adapter
     * @param convertView, a view para reciclagem
     * @param viewGroup, o parent que esse item de lista será anexado
     */
    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        // View utilizada para ser reciclada. Se for nula, inflar layout
        val vi = convertView ?: inflater.inflate(R.layout.usuarios_conexoes_item, viewGroup, false)

        // ViewHolder da tag da view, ou um novo se a tag não tiver um
        val holder = vi.tag as? ViewHolder ?: ViewHolder(vi)
        // Stored so a recycled row reuses its looked-up views instead of calling findViewById
        // again.
        vi.tag = holder

        val usuario = getItem(position) as Usuario // retorna o usuario, referente ao viewholder

        holder.tvNomeUsuario.text = usuario.nome
        holder.tvNomeUsuario.setTextColor(
            VerificaColor().getColor(
                context, if (this.cincoconexoes!!) {
                    R.color.branco
                } else {
                    R.color.corFundo
                }
            )
        )

        holder.tvEmpresaUsuario.text = usuario.empresa

        // Muda a cor do texto da empresa
        holder.tvEmpresaUsuario.setTextColor(
            VerificaColor().getColor(
                context, if (this.cincoconexoes!!) {
                    R.color.branco
                } else {
                    R.color.corFundo
                }
            )
        )

        // deixando o tvEmpresaUsuario gone se estiver vazio e visible se está com o texto

        holder.tvEmpresaUsuario.visibility = if (holder.tvEmpresaUsuario.text.isEmpty()) View.GONE else View.VISIBLE

        // Configurando background das iniciais do função
        val linearParams = ContextCompat.getDrawable(context, R.drawable.borda_arredondada_azul_50)?.mutate() as LayerDrawable
        val gradient = linearParams.findDrawableByLayerId(R.id.shape) as GradientDrawable
        // corLabel must be a colour string Color.parseColor accepts, otherwise this throws while
        // binding the row.
        gradient.setColor(Color.parseColor(usuario.corLabel))
        holder.tvIniciaisNome.background = linearParams

        // Colocando nome tvIniciaisNome do usuario
        val nomeCompleto = usuario.nome!!.trim().split(" ")
        // nome must be non-null and not blank, since first() throws on an empty piece. Example:
        // "Ana Maria Souza" gives "AS", "Ana" gives "A".
        var iniciais = ""

        // Se o tamanho da lista dividida pelo espaço no nome for maior que 1, tem nome e sobrenome. Caso contrário tem só o nome.
        if (nomeCompleto.size > 1) {
            iniciais = nomeCompleto[0].first().toString() + nomeCompleto[nomeCompleto.lastIndex].first().toString()
        }
        else{
            iniciais = nomeCompleto[0].first().toString()
        }

        holder.tvIniciaisNome.text = iniciais
        // fim configuração da view de tvIniciaisNome do função

        // Colocar foto
        Picasso.get().cancelRequest(holder.ivUsuario) // cancelando requests anteriores para não margear em outro usuario
        if (usuario.foto!!.length > 0) {
            holder.ivUsuario.visibility = View.VISIBLE
            val dimensaoFoto: Int = ClasseApoio(context).dipToPixels(60f).toInt()
            // Loaded at a 60dp square, centre-cropped, and kept out of the memory cache, so a
            // changed photo at the same address is fetched again.
            Picasso.get().load(usuario.foto).memoryPolicy(MemoryPolicy.NO_CACHE)
                .resize(dimensaoFoto, dimensaoFoto).centerCrop().into(holder.ivUsuario)
        } else {
            // INVISIBLE rather than GONE keeps the space, so the initials behind it stay in the
            // same place.
            holder.ivUsuario.visibility = View.INVISIBLE
        }

        // Configurando cor de fundo da view de minhas conexões
        vi.setBackgroundColor(
            if (this.cincoconexoes!!) {
                VerificaColor().getColor(context, R.color.corFundo)
            } else {
                Color.WHITE
            }
        )

        // -----------------------------------------------------> SECTIONS <------------------------------------------------------
        // Formatar o nome do contato/usuario.
        // Nome sem espaços em branco e ajustado para maiúsculas.
        val formatedName = "${listausuarios[position].nome}".replace(" ", "").toUpperCase()

        // Se a tabPosicao for == 1 significa que o usuario está em solicitações de conexão recebidas.
        // Nesse caso as linhas não são configuradas para enfileiramento alfabético e sections.

        if (tabPosicao == 1) {
            // Não vai ter section no caso de ser solicitações de conexão.
            holder.secao.visibility = View.GONE

            // Linha de Divisão Visível
            holder.linha.visibility = View.VISIBLE
        } else {
            // Se estivermos mostrando minhas conexões nesse caso colque as sessions.
            if (this.cincoconexoes == false) {
                // Se a string nome não estiver vazia siga adiante. Caso contrário, section visível.
                if (formatedName.isNotEmpty()) {
                    // Nome não está vazio, mostre linha.

                    holder.linha.visibility = View.VISIBLE

                    // Pega o primeiro caracter(char) da string ajustado para maiúsculas (string está ajustada para maiúsculas)
                    val characterOfString: Char = formatedName[0]

                    // Se for o primeiro nome da lista mostre a section
                    if (position == 0) {
                        // The first row always opens a section, unless a search is running.
                        setSection(holder.secao, characterOfString)

                    } else {

                        // Computa apenas para listas com mais de 1 itens
                        // pega a letra do nome inicial atual e do nome inicial anterior, e compara.
                        // Se a inicial do nome for diferente da inicial do nome anterior, crie uma nova section, caso contrário, siga.
                        val previousName  = (getItem(position-1) as Usuario).nome!!.replace(" ", "")

                        if (previousName.isNotEmpty()) {

                            // Pegamos o nome anterior e o colocamos em maiusculas
                            val previousFormatedName = previousName.toUpperCase()

                            // A header appears only where the initial differs from the previous
                            // row's. Example: "Bruno" after "Ana" shows 'B'; "Beatriz" after
                            // "Bruno" shows none.
                            if (characterOfString != previousFormatedName[0]) {
                                setSection(holder.secao, characterOfString)
                            } else {
                                // Não é o primeiro caso de determinada section, desligue a section já configurada
                                holder.secao.visibility = View.GONE

                            }
                        } else {
                            // No caso do nome anterior ser vazio... esconda a section.

                            holder.secao.visibility = View.GONE

                        }
                    }

                    // Avaliar próximo nome do array
                    // Se o usuario atual não for o último da lista, o próximo nome tiver outra inicial e não estiver pesquisando
                    if ((position + 1) <= listausuarios.size - 1) {
                        val nextName  = listausuarios[position + 1].nome!!.toUpperCase()
                        if (nextName[0] != characterOfString) {
                            if (pesquisando == false) {
                                // Muda a inicial no próximo item, então esconda a linha.
                                holder.linha.visibility = View.GONE
                            }
                        }
                    }


                    // Exibindo section em caso de início do nome estar vazio.
                } else {
                    // A row with an empty name shows the section without setting its text, so the
                    // letter left from a recycled row is displayed.
                    holder.secao.visibility = View.VISIBLE
                }

            }
            // Mostrar Lista de usuarios favoritados de vizinhos.
            else {
                holder.secao.visibility = View.GONE
            }
        }

        // Exibindo o popup que mostra favoritar, salvar contato, email e ver perfil somente se o usuário não for o próprio.
        if (meuUsuario!!.id == usuario.id) {
            // É o próprio.
            holder.btn3dots.visibility = View.GONE
        } else {

            holder.btn3dots.visibility = View.VISIBLE
            // The position is kept on the button and read when clicked, so the popup uses the row
            // the button is bound to at that moment.
            holder.btn3dots.tag = position

            holder.btn3dots.setOnClickListener { view ->

                // Colocar a variável v como selecionado
                view.isSelected = true

                val usuarioDoTag = this.getItem(view.tag as Int) as Usuario

                // Configuração do PopupWindow
                // Inflando um layout personalizado
                val customView = View.inflate(context, R.layout.usuario_conexoes_popup, null)
                // Altura do menu do pop up em pixels
                val alturaMenuDpiPopUp = ClasseApoio(context).dipToPixels(140f).toInt()
                // Built anew on every click; each popup captures this row's user and the adapter's
                // list.
                val popup = PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                var updatedY = 0

                // Configurando foco, toque fora do pop up e background
                popup.isFocusable = true
                // Together with the background drawable this lets a touch outside or the back key
                // close the popup.
                popup.isOutsideTouchable = true
                popup.setBackgroundDrawable(ColorDrawable(Color.WHITE)) // seta a cor do fundo como branco

                // Elevação apenas a partir do SDK 21
                if (Build.VERSION.SDK_INT >= 21) {
                    popup.elevation = 10.0f
                }

                // Ao fechar o pop up, a view deixa de estar selecionada
                popup.setOnDismissListener {
                    // Colocar a variável v como não selecionado
                    view.isSelected = false
                }

                // Obter a medida em pixels da tela do celular
                val displayMetrics = context.resources.displayMetrics
                val screenHeight = displayMetrics.heightPixels // altura em pixels da tela

                // Obter a localização y em pixels do botão que foi clicado
                val viewPosition = IntArray(2)
                view.getLocationOnScreen(viewPosition)

                val yViewCoordinate = viewPosition[1] // Y view em pixels

                // Ajustar posições dentro do pop up para que não dê problema pro menu
                val dipSomar = ClasseApoio(context).dipToPixels(25f).toInt()

                // Configurando update Yoffset do pop up
                if (yViewCoordinate + dipSomar >= screenHeight - alturaMenuDpiPopUp) {
                    // Moves the menu up when it would run past the bottom of the screen. Example:
                    // screen 1920px, menu 420px, margin 75px, button at y 1600: 1675 >= 1500, so
                    // the offset is -420-75-1600+1920 = -175.
                    updatedY = -alturaMenuDpiPopUp - dipSomar - yViewCoordinate + screenHeight
                }

                // Mostrar o popup na localização da view clicada (em formato drop down)
                popup.contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                // The content is measured first so the popup has a size for the drop-down
                // placement.
                popup.showAsDropDown(view, 0, updatedY) // aparece exatamente na view que esta sendo clicada

                var cliqueListener: View.OnClickListener?

                // Clicando no Botão de Favoritar dentro do pop up
                ClasseApoio(context).customizarCliqueDoBotao(customView.findViewById<View>(
                        R.id.btFavoritar) as Button)

                customView.findViewById<Button>(R.id.btFavoritar).isSelected = datasource.visitanteEhFavorito(
                        usuarioDoTag.id!!)
                cliqueListener = object : View.OnClickListener {
                    override fun onClick(view: View) {

                        // Alterna o favorito e marca o botão conforme o resultado
                        view.isSelected = datasource.clicouVisitanteFavoritar(usuarioDoTag.id!!)

                        // Only tab 0 drops an unfavourited user at once; other tabs just update
                        // the button.
                        if (!view.isSelected && tabPosicao == 0) {
                            // Desfavoritado na aba 0: tirar da lista
                            popup.dismiss()
                            // Remove da lista o usuario atual

                            listausuarios.remove(usuario)

                            // Chamando o listener do adapter dos usuarios para atualizar
                            listener!!.atualizarLista(listausuarios)

                            // Se estiver na página principal tem que manter sempre o usuario
                            if ((cincoconexoes as Boolean) && datasource.listarTodosVisitantesFavoritados().size > 4) {
                                // Se a lista de vizinhos favoritados tiver mais que 4 usuarios
                                // repor de modo que se mantenha sempre 5 usuarios mostrando
                                var listaVisitantesFav = ArrayList<Usuario>()
                                // In the favourites mode the list is topped back up so that, where
                                // enough favourites exist, five are shown.
                                listaVisitantesFav.addAll(datasource.listarTodosVisitantesFavoritados())

                                // Acessar novamente todos os visitantes favoritados, e ver se um dos
                                // usuarios favoritados não está na lista,
                                // se não estiver, adicionar até ter 5 objetos na lista padrão
                                var i = listausuarios.size
                                for (usuarioDaLista in listaVisitantesFav) {
                                    // Buscar no array todos os usuarios para ver se encontra
                                    // se não estiver, manda-lo para o array
                                    if (!listausuarios.contains(usuarioDaLista)) {
                                        listausuarios.add(usuarioDaLista)
                                        i++
                                    }
                                    if (i == 5) {
                                        break
                                    } // se chegou em 5, finalize o for.
                                }

                            }
                            notifyDataSetChanged()
                            // Outside a search an empty list after removal tells the screen no
                            // favourites remain.
                            if (listausuarios.isEmpty()) {
                                if (!pesquisando!!) {
                                    // Está mostrando os visitantes favoritados, enquanto não está pesquisando.
                                    listener!!.onListUsuariosFav(true)
                                }
                            }
                        }
                    }
                }

                customView.findViewById<View>(R.id.btFavoritar).setOnClickListener(cliqueListener)

                // Clicando no Botão para salvar contato dentro do pop up
                ClasseApoio(context).customizarCliqueDoBotao(customView.findViewById<View>(
                        R.id.btSalvarContato) as Button)

                cliqueListener = object : View.OnClickListener {
                    override fun onClick(view: View) {

                        // Chamar metodo na interface da Activity para salvar o contato.
                        listener!!.onSaveContactClick(usuarioDoTag)
                    }
                }

                customView.findViewById<View>(R.id.btSalvarContato).setOnClickListener(cliqueListener)

                // Clicando no Botão para mandar email PopupWindow
                ClasseApoio(context).customizarCliqueDoBotao(customView.findViewById<View>(
                        R.id.btEmailContato) as Button)

                cliqueListener = object : View.OnClickListener {
                    override fun onClick(view: View) {

                        // Chamar metodo na classe de apoio para configurar seleção de email.
                        ClasseApoio(context).mandarEmailIntent(usuario.emaillogin!!)
                    }
                }

                customView.findViewById<View>(R.id.btEmailContato).setOnClickListener(cliqueListener)

                // Clicando no Botão de ver perfil desse usuario
                ClasseApoio(context).customizarCliqueDoBotao(customView.findViewById<View>(
                        R.id.btVerPerfil) as Button)

                cliqueListener = object : View.OnClickListener {
                    override fun onClick(view: View) {
                        popup.dismiss()

                        // Chamar método na interface da activity para chamar o perfil do respectivo usuário.
                        listener!!.onVerPerfilClick(usuario, tabPosicao)
                    }
                }

                customView.findViewById<View>(R.id.btVerPerfil).setOnClickListener(cliqueListener)
            }


        }

        return vi
    }

    /**
     * Essa função define uma nova section, com base na primeira letra do nome. Se a
     * pesquisa estiver sendo feita ela será invisível, caso contrário ela será visível.
     *
     * @param secao, parent layout section
     * @param charText, char da primeira letra de um nome.
     */

    private fun setSection(secao: ConstraintLayout, charText: Char) {

        // Setando o valor da section (text)
        val tvsecao = secao.findViewById<View>(R.id.tvSecao) as TextView
        tvsecao.text = Character.toString(charText)

        // Se estiver pesquisando, não exibir o cabeçalho
        secao.visibility = if (pesquisando!!) {
            View.GONE
        } else {
            View.VISIBLE
        }


    }

    /**
     * Filters by name, company or job title. Returns true when at least one user matches; always
     * false when the search is closed.
     */
    fun pesquisar(charText: String, booleanListaSug: Boolean, fechouBotao: Boolean, searchView: SearchView): Boolean {

        var somethingFound = false

        if(!fechouBotao) {

            // The search source is either the saved favourites or the full user list, reloaded on
            // every call so new data is included.
            if (booleanListaSug) {
                // Buscar a lista salva de visitantes favoritados

                this.usuariosTodos = datasource.listarTodosVisitantesFavoritados()
            } else {
                this.usuariosTodos =
                        ClasseApoio(context).listarUsuarios(datasource.buscarJson("Usuarios")[1], false)
            }

            pesquisando = true

            // Se não precisa procurar por nada, retornar a lista completa.
            // Se precisa procurar por algo, filtrar por nome, empresa ou cargo
            val charTextLowerCaseTrim =
                removerAcentos(charText).toLowerCase(Locale.getDefault())
            // The shown list is emptied in place, so anything holding this same list instance sees
            // the filtered result.
            listausuarios.clear()
            if (charTextLowerCaseTrim.isEmpty()) {
                // Retornar a lista completa
                // Se está pesquisando e não tem palavra chave, retornar a lista completa
                listausuarios.addAll(usuariosTodos)
                // An empty query shows everything and leaves search mode, so section headers come
                // back.
                this.pesquisando = false
            } else {
                // percorrendo a lista de todos os usuarios
                for (user in usuariosTodos) {
                    // Accents are removed from the candidate fields, so "Joao" matches "João".
                    // Null fields reach Normalizer and throw.
                    var userName = this@UsuariosAdapter.removerAcentos(user.nome)
                    var userEmpresa = this@UsuariosAdapter.removerAcentos(user.empresa)
                    var userCargo = this@UsuariosAdapter.removerAcentos(user.cargo)

                    userName = userName.toLowerCase(Locale.getDefault())
                    userEmpresa = userEmpresa.toLowerCase(Locale.getDefault())
                    userCargo = userCargo.toLowerCase(Locale.getDefault())

                    // Verificar se o que esta digitado ta contido nos nomes dos usuarios
                    if (userName.contains(charTextLowerCaseTrim)) {
                        // Each user is added once, at the first field that matches.
                        listausuarios.add(user)
                    } else if (userEmpresa.contains(charTextLowerCaseTrim)) {
                        listausuarios.add(user)
                    } else if (userCargo.contains(charTextLowerCaseTrim)) {
                        listausuarios.add(user)
                    }
                }
            }


            // ordenar os usuarios mesmo após a edição
            ClasseApoio(context).colocarEmOrdemAlfabeticaUsuarios(listausuarios)

            notifyDataSetChanged()


            // Em caso de já ser uma pesquisa em andamento, ver o tamanho do array
            somethingFound = if (listausuarios.size != 0) {
                true
            } else {
                false
            }

            // Chamando o listener do adapter dos usuarios para atualizar e informar que está pesquisando
            listener!!.pesquisando(listausuarios)

            // Setar lista de herança
            MeuSingleton.getInstance().listaUsuariosPesquisa = listausuarios
        }else{
            // Closing the search gives the listener null instead of a list, then collapses the
            // search field.
            listener!!.pesquisando(null)
            searchView.onActionViewCollapsed()
        }




        return somethingFound
    }

    /**
     * This methods removes accent from a String
     * @param text, string with / without accent
     * @return string without accent.
     */
    private fun removerAcentos(text: String?): String {
        // NFD splits accented letters into a base letter and a combining mark, which the pattern
        // then removes. Example: "ção" becomes "cao".
        val normalizedString = Normalizer.normalize(text, Normalizer.Form.NFD)
        val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
        return pattern.replace(normalizedString, "")
    }

    /**
     * Callbacks from this adapter to its screen; every call goes through listener!!, so a listener
     * must be set before searching or using the popup.
     */
    interface UsuarioAdapterDelegate {
        fun pesquisando(filteredUsers: ArrayList<Usuario>?)

        fun onVerPerfilClick(usuario: Usuario, tabPosicao: Int)

        fun onSaveContactClick(usuario: Usuario)

        fun atualizarLista(lista: ArrayList<Usuario>)

        fun onListUsuariosFav(vazio: Boolean)

    }

    /**
     * Essa classe interna possui cache da view para que seja possível reciclá-las com maior eficiência.
     */
    class ViewHolder  (view: View){

        val tvNomeUsuario: TextView
        val tvEmpresaUsuario: TextView
        val ivUsuario: ShapedImageView
        val tvIniciaisNome: TextView

        // layout secao, sessao e linha
        val secao: ConstraintLayout
        val tvsecao: TextView
        val linha: View

        // 3 pontos
        val btn3dots: ImageButton

                /**
                 * Looks up every child view once per inflated row; all ids must exist in
                 * usuarios_conexoes_item or construction fails.
                 */
                init {
                    tvNomeUsuario = view.findViewById(R.id.item_tvNomeUsuario)
                    tvEmpresaUsuario = view.findViewById(R.id.item_tvEmpresaUsuario)
                    ivUsuario = view.findViewById(R.id.ivFoto)
                    secao = view.findViewById(R.id.section)
                    tvsecao = view.findViewById(R.id.tvSecao)
                    linha = view.findViewById(R.id.linha)
                    btn3dots = view.findViewById(R.id.tresdots)
                    tvIniciaisNome = view.findViewById(R.id.tvIniciaisNome)
                }
    }
}
