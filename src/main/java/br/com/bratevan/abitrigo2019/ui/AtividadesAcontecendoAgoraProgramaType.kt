/*
 * Captures the generic type List<Programa> so Jackson can deserialize a JSON array into that list.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import com.fasterxml.jackson.core.type.TypeReference

internal class AtividadesAcontecendoAgoraProgramaType : TypeReference<List<Programa>>()
