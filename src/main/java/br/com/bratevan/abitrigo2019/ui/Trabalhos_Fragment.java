/*
 * Lists the works (Trabalho) whose slug matches the "slug" argument, with a search bar that
 * filters the list and a banner area driven by ControladorViewBanner. onCreateView copies the
 * cached list from MeuSingleton, keeps the matching items and stores the filtered list back in the
 * singleton. onResume then binds that list to a TrabalhosAdapter and scrolls back near the item
 * last opened. When MeuSingleton says the user came from the home screen or the menu, onResume
 * also starts TarefaRequisicaoInicial, which fetches the table, replaces the singleton cache, then
 * filters and binds the list again. Tapping a row records its position in the singleton and opens
 * Trabalhos_Detalhes_Fragment.
 */
package br.com.bratevan.abitrigo2019.ui;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import br.com.bratevan.abitrigo2019.R;
import br.com.bratevan.abitrigo2019.bean.Trabalho;
import br.com.bratevan.abitrigo2019.interfaces.DelegateAtividadePrincipal;
import br.com.bratevan.abitrigo2019.model.ConexaoServidor;
import br.com.bratevan.abitrigo2019.model.ControladorViewBanner;
import br.com.bratevan.abitrigo2019.model.MeuSingleton;
import br.com.bratevan.abitrigo2019.model.TrabalhosAdapter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Trabalhos_Fragment extends Fragment implements AdapterView.OnItemClickListener, DelegateAtividadePrincipal, SearchView.OnQueryTextListener {

    private RelativeLayout viewbanner;
    /**
     * Works filtered by slug. The adapter is built on this list, onItemClick indexes into it, and
     * TarefaRequisicaoInicial clears and refills it in place.
     */
    private ArrayList<Trabalho> listTrabalhos;
    private TrabalhosAdapter adapter;
    private ListView listView;
    private Context context;
    private SearchView searchView;
    private EditText eTSearchView;
    private ImageView closeSearchButton;
    private MenuItem searchItemMenu;
    /**
     * Last query text. onPrepareOptionsMenu uses it to refill the search field when the menu is
     * rebuilt, and the close button resets it to empty.
     */
    private String textoBarraPesquisa;

    private TextView tvSemResultados;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(
                R.layout.tabela_fragment, container, false);
        setHasOptionsMenu(true);

        context = getActivity().getApplicationContext();
        // The same banner view is handed to a new ControladorViewBanner again in
        // avisoAtualizacaoAcabou.
        viewbanner = (RelativeLayout)v.findViewById(R.id.view_menssagens_banner);

        //A programação do controlador de mensagens esta dentro do controlador
        new ControladorViewBanner(viewbanner, context, getActivity().getSupportFragmentManager());

        tvSemResultados =  (TextView) v.findViewById(R.id.tv_sem_resultados);
        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);


        //Pega o menu da tela
        AtividadePrincipal aP =(AtividadePrincipal) getActivity();
        // The drawer icon shows only when the caller passes MenuIconeAtivo as true.
        aP.getMDrawerToggle().setDrawerIndicatorEnabled(getArguments().getBoolean("MenuIconeAtivo"));

        aP.setTitle(MeuSingleton.Companion.getInstance().getTituloBarra());


        //Declarando a lista que servira como fiitro pois a lista desta variavel será preenchida somente com
        //os itens que tiver a determinada slug cadastrada
        ArrayList<Trabalho> listTrabalhosTemp;

        //Verifica se o singleton tem a lista cadastrada
        if(MeuSingleton.Companion.getInstance().getListTrabalhos() != null){
            //Atribui os itens do singleton para lista temporaria
            listTrabalhosTemp = new ArrayList<Trabalho>(MeuSingleton.Companion.getInstance().getListTrabalhos());

        }else{
            // With no cache, the slug filter below finds nothing and listTrabalhos stays empty.
            // Because a copy is made in the other branch, the loop never iterates the singleton's
            // own list.
            listTrabalhosTemp = new ArrayList<Trabalho>();
        }



        //Instnaciando a lista principal que serapreenchida com os itens que possui a determinada slug
        listTrabalhos = new ArrayList<Trabalho>();

        //Pega a slug que foi passada como argumento da tela anterior
        String slugFiltrar = getArguments().getString("slug");

        //faz o laço pela lista restante dos itens existentes
        for(Trabalho trabalho : listTrabalhosTemp){
            //Verifica se o item atual possui a slug exigida para o filtro
            if(trabalho.slug.equals(slugFiltrar)){
                //Adiciona o item para lista principal
                listTrabalhos.add(trabalho);

            }

        }

        //Guarda a lista filtrada no singleton para ser utilizada posteriormente
        MeuSingleton.Companion.getInstance().setTrabalhosTodos(listTrabalhos);



        // By this point listTrabalhos holds only items whose slug equals the argument. A null slug
        // argument matches none of them.
        return v;
    }

    @Override
    public void onResume(){
        super.onResume();

        // This runs in onResume, so every return to the screen, for example from the details, logs
        // it again.
        FirebaseAnalytics  mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), MeuSingleton.Companion.getInstance().getTituloBarra(), "atividadeprincipal");

        // Arriving from the menu, the works table is fetched from the server as the other screens fetch theirs
        if (MeuSingleton.Companion.getInstance().getVeioDaTelaInicialOuMenu()) {
            // The flag is cleared right after the task starts, so coming back from the details
            // does not fetch again.
            new TarefaRequisicaoInicial(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            MeuSingleton.Companion.getInstance().setVeioDaTelaInicialOuMenu(false);
        }

        // With an empty list no adapter is set. adapter stays null, and searching reports no
        // results until the task binds one.
        if(listTrabalhos.size() > 0) {
            adapter = new TrabalhosAdapter(context, listTrabalhos);
            listView.setAdapter(adapter);

            if(MeuSingleton.Companion.getInstance().getPosicaoItemSelecionado() != null) {
                // The position is stored as a string. setSelection(pos - 2) brings the list near
                // the item; for example, position 10 selects row 8.
                int pos = Integer.parseInt(MeuSingleton.Companion.getInstance().getPosicaoItemSelecionado());
                //Volta a lista para perto do item selecionado anteriormente
                listView.setSelection(pos - 2);
                // Cleared so the scroll is restored only once for each item opened.
                MeuSingleton.Companion.getInstance().setPosicaoItemSelecionado(null);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every item except index 0 is hidden, leaving only the first item of the host's menu
        // visible.
        for (int i = 0; i < menu.size(); i++) {
            if (i != 0)
                menu.getItem(i).setVisible(false);
        }

        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);


        searchItemMenu = (MenuItem) menu.findItem(R.id.menu_pesquisa);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItemMenu);



        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
        }
        // Ties the SearchView to the searchable configuration of the host activity.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        eTSearchView = ((EditText) searchView.findViewById(R.id.search_src_text));
        eTSearchView.setTextColor(Color.WHITE);

        // A saved non-empty query opens the search view and refills the field, so a rebuilt menu
        // keeps the filter text.
        if(textoBarraPesquisa != null && !textoBarraPesquisa.equals("")) {
            searchView.setIconifiedByDefault(false);
            eTSearchView.setText(textoBarraPesquisa);

        }





        closeSearchButton = (ImageView) searchView.findViewById(R.id.search_close_btn);


        // Replaces the default close behaviour. If there is text, it clears the query without
        // submitting, collapses the item and forgets the saved query. In every case it then
        // collapses the view.
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(eTSearchView.getText().length() > 0)
                {
                    searchView.setQuery("", false);
                    searchItemMenu.collapseActionView();
                    textoBarraPesquisa = "";


                }

                searchView.onActionViewCollapsed();
            }
        });



    }


    //Verifica toque no item da miniBarra
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }


    //Verifica cliques nas listas
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        //Abre o Detalhe do trabalho assim que seleciona ele na lista
        Bundle args = new Bundle();
        // Saved as a string so onResume can scroll back to it after the details screen is closed.
        MeuSingleton.Companion.getInstance().setPosicaoItemSelecionado(String.valueOf(position));
        // The click position indexes listTrabalhos directly.
        args.putParcelable("trabalho", listTrabalhos.get(position));
        Trabalhos_Detalhes_Fragment trabalhos_detalhes_fragment = new Trabalhos_Detalhes_Fragment();
        trabalhos_detalhes_fragment.setArguments(args);
        FragmentTransaction ft= getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, trabalhos_detalhes_fragment);
        // Added to the back stack, so Back returns to this list and onResume runs again.
        ft.addToBackStack(null);
        ft.commit();



    }


    @Override
    public void avisoAtualizacaoAcabou() {
        // Builds a fresh ControladorViewBanner on the same banner view when the host signals that
        // an update has ended.
        new ControladorViewBanner(viewbanner, context, getActivity().getSupportFragmentManager());
    }


    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        boolean temResultado = false;

        // With no adapter (an empty list), the result is false, so the list is hidden and the "no
        // results" text is shown.
        if (adapter == null) {
            temResultado = false;
        } else if (TextUtils.isEmpty(newText)) {
            // Empty or null text searches with "" to reset the filter. The boolean from pesquisar
            // is taken as whether any row is left.
            temResultado = adapter.pesquisar("");
        } else {
            temResultado = adapter.pesquisar(newText);
        }

        textoBarraPesquisa = newText;

        // When nothing matches, the list is GONE and the message is VISIBLE. Otherwise the message
        // is INVISIBLE and still takes its space.
        int vis = temResultado ? ListView.VISIBLE : ListView.GONE;
        int vis2 = !temResultado ? View.VISIBLE : View.INVISIBLE;

        tvSemResultados.setVisibility(vis2);
        listView.setVisibility(vis);



        // Returning true marks the change as handled here.
        return true;
    }

    //AsyncTask da requisição inicial dos trabalhos: preenche MeuSingleton.listTrabalhos e a lista da tela
    static class TarefaRequisicaoInicial extends AsyncTask<Void, Void, String> {

        /**
         * A weak reference, so a pending request does not keep a closed fragment in memory.
         * onPostExecute checks it for null.
         */
        private final WeakReference<Trabalhos_Fragment> fragmentRef;

        TarefaRequisicaoInicial(Trabalhos_Fragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Void... voids) {
            Map<String, Object> parametros = new LinkedHashMap<>();
            // Only the table name is sent. The reply string goes unchanged to onPostExecute.
            parametros.put("tabela", "abitrigo2019_trabalhos");
            return ConexaoServidor.INSTANCE.executaHttpPostParametros("https://www.appserver.example/app/config/buscasSimples.php", parametros, fragmentRef.get().context);
        }

        @Override
        protected void onPostExecute(String resultado) {
            // Stops without changes if the fragment has been collected, its view is gone, or the
            // reply is one of the two error strings.
            Trabalhos_Fragment fragment = fragmentRef.get();
            // "erro" or no internet keeps the works already loaded
            if (fragment == null || fragment.getView() == null || resultado.equals("erro") || resultado.equals("Você não está conectado à internet")) return;
            ArrayList<Trabalho> lista = new ArrayList<Trabalho>();
            try {
                // Unknown JSON fields are ignored, so extra fields in the reply do not make the
                // mapping fail.
                ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // Each array element is turned back into text and read into a Trabalho. Any
                // failure returns before the cache is touched, so a reply that cannot be parsed
                // leaves the old data in place.
                JSONArray jsonArray = new JSONArray(resultado);
                for (int i = 0; i < jsonArray.length(); i++) {
                    lista.add(objectMapper.readValue(jsonArray.getJSONObject(i).toString(), Trabalho.class));
                }
            } catch (Exception e) {
                return;
            }
            // The cache gets the full unfiltered list, which is what onCreateView filters by slug
            // when the screen is next opened.
            MeuSingleton.Companion.getInstance().setListTrabalhos(lista);

            //Filtra pela slug como em onCreateView e mostra a lista como em onResume
            fragment.listTrabalhos.clear();
            for (Trabalho trabalho : lista) {
                // The same slug filter as in onCreateView, applied to the fresh list. For example,
                // 10 works of which 3 match leave 3 rows.
                if (trabalho.slug.equals(fragment.getArguments().getString("slug"))) {
                    fragment.listTrabalhos.add(trabalho);
                }
            }
            // A new adapter is built and set, and the adapter field is updated too, so later
            // onQueryTextChange calls search the new data.
            fragment.adapter = new TrabalhosAdapter(fragment.context, fragment.listTrabalhos);
            fragment.listView.setAdapter(fragment.adapter);
        }
    }
}
