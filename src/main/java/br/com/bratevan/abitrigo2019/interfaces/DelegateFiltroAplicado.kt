/*
 * Callback through which an implementer receives two string lists when a filter is applied.
 */
package br.com.bratevan.abitrigo2019.interfaces

interface DelegateFiltroAplicado {

    fun clicouAplicarFiltro(listaAtivFiltro: ArrayList<String>, listaSalaFiltro: ArrayList<String>)

}
