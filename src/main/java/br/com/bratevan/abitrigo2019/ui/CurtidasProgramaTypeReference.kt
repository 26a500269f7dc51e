/*
 * Type token letting Jackson deserialize JSON into a List of Programa.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import com.fasterxml.jackson.core.type.TypeReference

internal class CurtidasProgramaTypeReference : TypeReference<List<Programa>>()
