package br.com.bratevan.abitrigo2019.model

import androidx.appcompat.widget.SearchView

import br.com.bratevan.abitrigo2019.bean.Banners
import br.com.bratevan.abitrigo2019.bean.Conteudo
import br.com.bratevan.abitrigo2019.bean.Expositor
import br.com.bratevan.abitrigo2019.bean.FragsPrograma
import br.com.bratevan.abitrigo2019.bean.MenuApp
import br.com.bratevan.abitrigo2019.bean.ProdutoExpositor
import br.com.bratevan.abitrigo2019.bean.Programa
import br.com.bratevan.abitrigo2019.bean.Trabalho
import br.com.bratevan.abitrigo2019.bean.Usuario

import java.util.ArrayList

/**
 * The private constructor means instances come only from the companion; all fields are plain
 * mutable properties with no synchronization, so writes from background threads are not guaranteed
 * visible to the main thread.
 */
class MeuSingleton private constructor() {

    //O nivel do menu que a aplicacao esta: principal, 2o nivel ou 3o nivel
    var nivel : Int = 1
    var contagemTabConexoes: Int = 0

    var clicouTabConexoes : String ?= null
    var exibiuMsgCalendario : Boolean = false

    var contadorPushMsgs : Int = 0

    //Titulo com o nome do item do menu
    var tituloBarra: String?= null
    var tituloNivel1: String?= null //NOTE O titulo do nivel 1 do menu
    var veioDaTelaInicialOuMenu: Boolean=false
    var itemScroll: String?= null
    var posicaoItemSelecionado: String?= null

    var idPost1: String ?= null
    var idPost2: String ?= null

    /////////////////////////////////////////////////////////////
    var listProdutosTodos : ArrayList<ProdutoExpositor>?= null //TODO lista de todos os materiais tecnicos dados pelos expositores
    var listTrabalhos : ArrayList<Trabalho>?= null
    var trabalhosTodos : ArrayList<Trabalho>?= null
    var trabalhosPesquisa : ArrayList<Trabalho>?= null
    var conteudo : Conteudo ?= null
    var listConteudo : ArrayList<Conteudo> ?= null
    var listaMenu : ArrayList<MenuApp>?= null
    var listProgramacaoTabela : ArrayList<Programa>?= null
    var listProgramacaoTotal : ArrayList<Programa>?= null
    /**
     * Filtered results live apart from listProgramacaoTotal, so clearing a filter or search can
     * restore the full list without reloading it.
     */
    var listProgsFiltradosOuBuscados : ArrayList<Programa>?= null //NOTE Lista que recebe as programacoes filtradas do spinner ou do searchview


    var listExpositoresTotais : ArrayList<Expositor> ?= null
    var expositor : Expositor ?= null

    var listaFrags : ArrayList<FragsPrograma> ?= null
    var strDiaSolicitado : String ?= null //texto para saber o nome do fragment do servidor que a impressao referente

    /**
     * This holds a view reference, which keeps its context alive for as long as this object lives
     * unless it is set back to null.
     */
    var searchView: SearchView?= null

    var veioDePatrocinador : Boolean=false
    var usuarioPostou : Boolean=false

    var listaBanners : ArrayList<Banners> ?= null

    var listaUsuarios : ArrayList<Usuario>?= null //NOTE lista de todos os usuarios do app
    /**
     * Kept separate from listaUsuarios for the same reason: searching must not overwrite the full
     * user list.
     */
    var listaUsuariosPesquisa : ArrayList<Usuario> ?= null //NOTE Lista com usuarios filtrados/buscados
    var mandandoEmail : Boolean=false
    var voltouDeConexoesDetalhes : String ?= null

    var deLoginParaGcmFrag : Boolean = false

    //TODO Variavel para controle se estou em segundo plano ou nao, em outras palavras
    //TODO em aplicacoes que possui somente uma activity a variavel ActivityLifecycleCallbacks
    //TODO nao sera executada
    var appFoiParaBackground = false



    //TODO variavel para controle se foi concedido ou nao a permissao
    var appFoiParaBackgroundPermissao = false
    var programaPermissaoCalendario : Programa ?= null //NOTE a atividade que pediu acesso ao calendario recebe a resposta (codigo 80)


    /**
     * The instance is built eagerly when the companion object is initialized, so every caller
     * shares one set of fields; being a var, it can be replaced, and holders of the old reference
     * keep the old state.
     */
    companion object {
        //cria a classe apenas a primeira vez
        @get:JvmName("instancia")
        var instance = MeuSingleton()

        // Kotlin and Java callers ask for it as getInstance()
        fun getInstance() = instance
    }
}
