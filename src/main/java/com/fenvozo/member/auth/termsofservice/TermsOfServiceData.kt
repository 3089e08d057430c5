/*
 * Holds one terms-of-service entry and moves it between JSON, Android parcels and callers. Two
 * factories build entries: one reads the camelCase keys that toJSONObject writes, the other reads
 * a server-style object whose service id is passed in separately and whose flags are derived from
 * string fields. writeToParcel and Creator must keep the same field order. equals and hashCode
 * cover the eleven constructor properties and leave out the listener property.
 */
package com.fenvozo.member.auth.termsofservice

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONException
import org.json.JSONObject

/**
 * TermsOfService 데이터 클래스
 * @property title [String] 이용약관명
 * @property url [String] 이용약관 세부 목록 url
 * @property isRequired [Boolean] 이용약관의 동의 필요 여부
 * @property identifier [String] 이용약관 type_id
 * @property serviceId [String] 약관에 해당하는 환경 clientId
 * @property type [String] type
 * @property sequence [Int] type_no 해당 type 에서의 약관 순서
 * @property isDayPush [Boolean] 주간 푸시 여부
 * @property isNightPush [Boolean] 야간 푸시 여부
 * @property text [String] text
 * @property isAgreed [Boolean] 이용약관의 동의 여부
 */
data class TermsOfServiceData(
    val title: String,
    val url: String,
    val isRequired: Boolean,
    val identifier: String,
    val serviceId: String,
    val type: String,
    val sequence: Int,
    val isDayPush: Boolean,
    val isNightPush: Boolean,
    val text: String,
    var isAgreed: Boolean = false
): Parcelable {

    /**
     * Declared in the body, so it is not written to the parcel, not restored by Creator, and not
     * compared in equals or hashCode; it is null after any parcel round trip.
     */
    var listener: ((String, String) -> Unit)? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TermsOfServiceData> = Creator()

        /**
         * Reverses toJSONObject: every key except isDayPush and isNightPush is required, and a
         * missing or mistyped one raises JSONException, which is swallowed so the method returns
         * null.
         */
        fun from(jsonObject: JSONObject): TermsOfServiceData? {
            try {
                val title = jsonObject.getString("title")
                val url = jsonObject.getString("url")
                val isRequired = jsonObject.getBoolean("isRequired")
                val identifier = jsonObject.getString("identifier")
                val serviceId = jsonObject.getString("serviceId")
                val type = jsonObject.getString("type")
                val sequence = jsonObject.getInt("sequence")
                val isAgreed = jsonObject.getBoolean("isAgreed")
                // optBoolean yields false when the key is absent, so JSON without push flags still
                // parses with both flags false.
                val isDayPush = jsonObject.optBoolean("isDayPush")
                val isNightPush = jsonObject.optBoolean("isNightPush")
                val text = jsonObject.getString("text")

                return TermsOfServiceData(
                    title,
                    url,
                    isRequired,
                    identifier,
                    serviceId,
                    type,
                    sequence,
                    isDayPush,
                    isNightPush,
                    text,
                    isAgreed
                )
            }catch (e: JSONException) { /* no-op */ }

            return null
        }

        /**
         * Reads the server-style keys with opt getters, so absent fields become empty strings, 0
         * or false rather than failing the parse.
         */
        fun from(serviceId: String, jsonObject: JSONObject): TermsOfServiceData? {

            try {

                val title = jsonObject.optString("title")
                val url = jsonObject.optString("url")
                val identifier = jsonObject.optString("terms_type_id")
                val sequence = jsonObject.optInt("terms_type_no")
                // Substring match: an agree_type of "MUST", or any value containing it, marks the
                // term required.
                val isRequired = jsonObject.optString("agree_type").contains("MUST")
                val type = jsonObject.optString("sub_category")

                // Exact comparisons make the two flags exclusive: sub_category "PUSH" gives day
                // true and night false, "NIGHTPUSH" gives night true only, and any other value
                // leaves both false.
                val isDayPush = type == "PUSH"
                val isNightPush = type == "NIGHTPUSH"
                // Only an exact "Y" counts as agreed; "N", lowercase "y" or a missing key give
                // false.
                val isAgreed = jsonObject.optString("check_yn") == "Y"

                val text = jsonObject.optString("text")

                return TermsOfServiceData(title, url, isRequired, identifier, serviceId, type, sequence, isDayPush, isNightPush, text, isAgreed)

            }catch (e: JSONException) { /* no-op */ }

            return null
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, decoding each boolean as a
     * nonzero int; the !! calls throw if a string slot reads back null.
     */
    class Creator : Parcelable.Creator<TermsOfServiceData> {

        override fun createFromParcel(parcel: Parcel) = TermsOfServiceData(
            parcel.readString()!!, parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readInt(),
            parcel.readInt() != 0, parcel.readInt() != 0, parcel.readString()!!, parcel.readInt() != 0
        )

        override fun newArray(size: Int): Array<out TermsOfServiceData?> = arrayOfNulls(size)

    }

    /**
     * The push flags are left out of this text form.
     */
    override fun toString(): String {
        return "TermsOfServiceData(title='$title', url='$url', isRequired=$isRequired, identifier='$identifier', serviceId='$serviceId', type='$type', sequence=$sequence, agreed=$isAgreed, text =$text)"
    }

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()

        jsonObject.put("title", title)
        jsonObject.put("url", url)
        jsonObject.put("isRequired", isRequired)
        jsonObject.put("identifier", identifier)
        jsonObject.put("serviceId", serviceId)
        jsonObject.put("type", type)
        jsonObject.put("sequence", sequence)
        jsonObject.put("isAgreed", isAgreed)
        jsonObject.put("isDayPush", isDayPush)
        jsonObject.put("isNightPush", isNightPush)
        jsonObject.put("text", text)
        return jsonObject
    }

    override fun describeContents() = 0

    /**
     * Compares field by field; since isAgreed is mutable, toggling it changes both equality and
     * the hash, so an entry should not be altered while kept in a hash-based collection.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is TermsOfServiceData)
            return false

        if (title != other.title)
            return false

        if (url != other.url)
            return false

        if (isRequired != other.isRequired)
            return false

        if (identifier != other.identifier)
            return false

        if (serviceId != other.serviceId)
            return false

        if (type != other.type)
            return false

        if (sequence != other.sequence) {
            return false
        }

        if (isDayPush != other.isDayPush) {
            return false
        }

        if (isNightPush != other.isNightPush) {
            return false
        }

        if (text != other.text) {
            return false
        }

        if (isAgreed != other.isAgreed) {
            return false
        }

        return true
    }

    /**
     * Folds the same fields as equals with a 31 multiplier, booleans counting as 1 or 0, so equal
     * entries get equal hashes.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + (if (isRequired) 1 else 0)
        result = 31 * result + identifier.hashCode()
        result = 31 * result + serviceId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + sequence
        result = 31 * result + (if (isDayPush) 1 else 0)
        result = 31 * result + (if (isNightPush) 1 else 0)
        result = 31 * result + text.hashCode()
        result = 31 * result + (if (isAgreed) 1 else 0)
        return result
    }

    /**
     * Writes booleans as 1 or 0 ints; any change to this order must be mirrored in
     * Creator.createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(title)
        out.writeString(url)
        out.writeInt(if(isRequired) 1 else 0)
        out.writeString(identifier)
        out.writeString(serviceId)
        out.writeString(type)
        out.writeInt(sequence)
        out.writeInt(if(isDayPush) 1 else 0)
        out.writeInt(if(isNightPush) 1 else 0)
        out.writeString(text)
        out.writeInt(if(isAgreed) 1 else 0)
    }

}
