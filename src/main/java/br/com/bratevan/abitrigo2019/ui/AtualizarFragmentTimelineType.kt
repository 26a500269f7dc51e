/*
 * Captures List<Timeline> as a Jackson TypeReference for deserializing JSON arrays of Timeline.
 */
package br.com.bratevan.abitrigo2019.ui

import br.com.bratevan.abitrigo2019.bean.Timeline

import com.fasterxml.jackson.core.type.TypeReference

internal class AtualizarFragmentTimelineType : TypeReference<List<Timeline>>()
