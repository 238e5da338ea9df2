/*
 * Wraps a single flag marking whether a question is a bonus.
 */
package br.com.belvizo.bigquestions.oxford.models

data class BonusQuestion(val isBonusQuestion: Boolean)
