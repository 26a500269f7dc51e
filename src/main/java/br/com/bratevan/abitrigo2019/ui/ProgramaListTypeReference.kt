package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Programa

import com.fasterxml.jackson.core.type.TypeReference

/* classe para gerar referencia de typo usado na deserializacao do
* json para uma lista de objetos programa.
* Necessaria para a api Jackson funcionar*/
internal class ProgramaListTypeReference : TypeReference<List<Programa>>()
