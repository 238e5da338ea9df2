/*
 * Pairs an asset URL string with the media kind it holds.
 */
package br.com.belvizo.bigquestions.oxford.models

data class Asset(val assetURL: String, val type: AssetType)
