/*
 * Lists the three media kinds an Asset can be tagged with.
 */
package br.com.belvizo.bigquestions.oxford.models

enum class AssetType {
    AssetTypeImage, AssetTypeAudio, AssetTypeVideo
}
