/*
 * Subtopic id and title with three separate difficulty flags; unlike Topic, not Serializable.
 */
package br.com.belvizo.bigquestions.oxford.models

data class SubTopic(val subtopic_id: Int, val title: String,val isEasy: Boolean, val isModerate: Boolean, val isChallenging: Boolean)
