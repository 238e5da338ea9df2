/*
 * Serializable id and title pair; as a data class, equality compares both fields.
 */
package br.com.belvizo.bigquestions.oxford.models

import java.io.Serializable

data class Topic(val topic_id: Int, val title: String) : Serializable
