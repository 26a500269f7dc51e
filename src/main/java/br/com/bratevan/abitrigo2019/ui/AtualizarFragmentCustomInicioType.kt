/*
 * Captures the generic type List<CustomInicio> so Jackson can deserialize a JSON array into it.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.CustomInicio

import com.fasterxml.jackson.core.type.TypeReference

internal class AtualizarFragmentCustomInicioType : TypeReference<List<CustomInicio>>()
