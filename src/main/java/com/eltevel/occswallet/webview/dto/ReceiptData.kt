/*
 * Holds one receipt that Gson maps to and from JSON, with each property bound to the JSON key
 * named in its SerializedName annotation.
 */
package com.eltevel.occswallet.webview.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every property is a nullable String that starts as null, so a key missing from the JSON leaves
 * it null and dates or amounts stay unparsed text.
 */
class ReceiptData {
    @SerializedName("billNo")
    @Expose
    var billNo: String? = null

    @SerializedName("buPc")
    @Expose
    var buPc: String? = null

    @SerializedName("ccCode")
    @Expose
    var ccCode: String? = null

    @SerializedName("conName")
    @Expose
    var conName: String? = null

    @SerializedName("conNo")
    @Expose
    var conNo: String? = null

    @SerializedName("date")
    @Expose
    var date: String? = null

    @SerializedName("mop")
    @Expose
    var mop: String? = null

    /**
     * The amount and its wording are independent strings, and nothing here keeps them consistent.
     */
    @SerializedName("receiptAmt")
    @Expose
    var receiptAmt: String? = null

    @SerializedName("receiptAmtInWords")
    @Expose
    var receiptAmtInWords: String? = null

    @SerializedName("receiptNo")
    @Expose
    var receiptNo: String? = null

    @SerializedName("receiptDesc")
    @Expose
    var receiptDesc: String? = null

}
