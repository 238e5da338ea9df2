/*
 * Five help kinds, each carrying a string equal to its constant name.
 */
package br.com.belvizo.bigquestions.oxford.models

enum class HelpType(val help: String) {
    FirstCharacter("FirstCharacter"), BlueClue("BlueClue"), Lucky("Lucky"), Trick("Trick"), Norman("Norman")
}
