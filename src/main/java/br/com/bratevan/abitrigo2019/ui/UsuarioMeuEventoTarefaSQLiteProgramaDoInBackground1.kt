/*
 * Another type token carrying List<Programa> for Jackson deserialization, which generic erasure
 * would otherwise lose.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import com.fasterxml.jackson.core.type.TypeReference

class UsuarioMeuEventoTarefaSQLiteProgramaDoInBackground1 : TypeReference<List<Programa>>()
