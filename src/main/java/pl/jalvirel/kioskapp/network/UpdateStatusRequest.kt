/*
 * Status report body for one update, serialized by Gson with snake_case JSON keys mapped through
 * SerializedName.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Only updateId and status must be given; optional fields left null are dropped by Gson's default
 * serialization.
 */
data class UpdateStatusRequest(
	@SerializedName("update_id")
	val updateId: Int,

	val status: String,

	@SerializedName("battery_level")
	val batteryLevel: Int? = null,

	@SerializedName("storage_free")
	val storageFree: Int? = null,

	@SerializedName("connection_type")
	val connectionType: String? = null,

	@SerializedName("error_code")
	val errorCode: String? = null,

	@SerializedName("error_message")
	val errorMessage: String? = null,
)
