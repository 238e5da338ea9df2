package br.com.belvizo.bigquestions.oxford.models

import android.graphics.drawable.Drawable
import java.io.Serializable

/**
 * Equality also depends on image, compared through Drawable's own equals.
 */
data class Help(val helpType: HelpType, val image: Drawable, val text: String): Serializable {
}
