package pl.jalvirel.kioskapp.network

import com.google.gson.annotations.SerializedName

/**
 * Data class pentru răspunsul de la API pentru trivia/quiz
 */
data class TriviaItemResponse(
    val id: Int,
    val difficulty: String,
    val title: String,
    val content: String,
    @SerializedName("relatedPairId") val relatedPairId: String?,
    @SerializedName("displayOrder") val displayOrder: Int
)
