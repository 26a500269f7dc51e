/*
 * Captures the type List<Programa> so Jackson can deserialize JSON into a typed list despite
 * generic erasure.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import com.fasterxml.jackson.core.type.TypeReference

class UsuarioMeuEventoSetPalestraItem11 : TypeReference<List<Programa>>()
