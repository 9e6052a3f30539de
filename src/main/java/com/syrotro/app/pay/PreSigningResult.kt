/*
 * Holds a pre-entrust ID with a mini program path and username.
 */
package com.syrotro.app.pay

data class PreSigningResult(
    val preEntrustwebId: String,
    val miniprogramPath: String,
    val miniprogramUsername: String
)
