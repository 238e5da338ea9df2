package br.com.belvizo.bigquestions.oxford.models

import android.graphics.drawable.Drawable
import java.io.Serializable

/**
 * Equality also depends on image, compared through Drawable's own equals. A Drawable can't be
 * serialized, so image is left out of a serialized Help.
 */
data class Help(val helpType: HelpType, @Transient val image: Drawable, val text: String): Serializable {
}
