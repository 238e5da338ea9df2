/*
 * Holds an achievement's fields; only isUnlocked can change after construction, and the object is
 * Java-serializable.
 */
package br.com.belvizo.bigquestions.oxford.models

import java.io.Serializable

data class Achievement(val order: Int, val relationship: String, val badge: String, val description: String,
                       val description_locked: String, val parameter: Int, val type: String, var isUnlocked: Boolean) : Serializable
