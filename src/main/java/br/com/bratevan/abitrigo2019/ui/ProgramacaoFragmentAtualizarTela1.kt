/*
 * Jackson type token so a JSON array deserializes into List<Programa?>.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa
import com.fasterxml.jackson.core.type.TypeReference

class ProgramacaoFragmentAtualizarTela1 : TypeReference<List<Programa?>?>() {}
