/*
 * Central constants shared across the app: event year and month values, map coordinates, an HTML
 * stylesheet tag, preference file and broadcast names, the database name, version and table names,
 * and startup switches. Fields declared in an interface are implicitly public, static and final,
 * so other classes read them as Constantes.X without any instance.
 */
package br.com.bratevan.abitrigo2019.interfaces;

public interface Constantes {

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ---------------------------------- CONSTANTES DO APP --------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    int ano                         = 2019;
    int mes1                        = 8;
    int mes2                        = -1;
    String strAno                   = "2019";
    /**
     * Coordinates are kept as decimal-degree strings, not as doubles.
     */
    String latitude                 = "-22.9374693";
    String longitude                = "-47.0721972";
    String diaLimiteMes1            = "30";
    /**
     * A complete HTML link element rather than a bare address, so it can be inserted into markup
     * as it stands.
     */
    String cssTag                   = "<link rel=\"stylesheet\" href=\"http://www.app-host.example/app/evento/estilo.css\" type=\"text/css\"/>";
    /**
     * Name of the private SharedPreferences file from which MinhaApplicationClass reads the logado
     * flag when routing a tapped notification.
     */
    String sharedPreferencesUsuarioInfo     = "UsuarioInfo";
    /**
     * Used as the action of the local broadcast that MinhaApplicationClass sends when a
     * notification is opened while the app is in the foreground.
     */
    String REGISTRATION_COMPLETE            = "registrationComplete";
    
    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ------------------------------------ TABELAS DO BDD ---------------------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    String DATABASE_NAME                    = "abitrigo2019App";
    int DATABASE_VERSION                    = 1;
    String TABELA_JSONS                     = "TabelaJsons";
    String TABELA_AVALIACAO_ATV             = "TabelaAvaliacaoAtv";
    String TABELA_NOTAS                     = "TabelaNotas";
    String TABELA_FAV_EXPOSITORES           = "TabelaFavExpositores";
    String TABELA_FAV_ATIVIDADES            = "TabelaFavAtividades";
    String TABELA_FAV_USUARIOS              = "TabelaFavUsuarios";
    String TABELA_USUARIO                   = "TabelaUsuario";
    String TabelaAnunciosExpositores        = "TabelaAnunciosExpositores";
    String TabelaCurtidasPost               = "TabelaCurtidasPost";
    String TabelaCurtidasComentarios        = "TabelaCurtidasComentarios";
    String TabelaCurtidasProgramacao        = "TabelaCurtidasProgramacao";

    //  *******************************************************************************************
    //  -------------------------------------------------------------------------------------------
    //  ----------------------------- VARIAVEIS PARA INICIACAO DO APP -----------------------------
    //  -------------------------------------------------------------------------------------------
    //  *******************************************************************************************

    Boolean splash2Habilitado       = false;
    /**
     * Takes splash2Habilitado's value when the interface is initialized, so both splash flags are
     * false; changing the first also changes the second.
     */
    Boolean splash3Habilitado       = Constantes.splash2Habilitado;
    /**
     * When true, MinhaApplicationClass checks the stored login flag before choosing which screen a
     * tapped notification opens.
     */
    Boolean eventoComLogin          = true;
}
