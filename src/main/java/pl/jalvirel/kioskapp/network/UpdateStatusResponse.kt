/*
 * Status reply whose install_id is read from snake_case JSON into installId.
 */
package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

data class UpdateStatusResponse(
	@SerializedName("install_id")
	val installId: Int,

	val status: String,
)
