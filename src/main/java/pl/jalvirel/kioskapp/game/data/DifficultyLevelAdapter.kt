/*
 * Gson calls this to turn a JSON string into a DifficultyLevel, and it throws instead of returning
 * null so a bad level stops parsing.
 */
package pl.jalvirel.kioskapp.game.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import pl.jalvirel.kioskapp.game.domain.DifficultyLevel
import java.lang.reflect.Type

/**
 * Adapter do konwersji stringów JSON na enum DifficultyLevel
 */
internal class DifficultyLevelAdapter : JsonDeserializer<DifficultyLevel> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): DifficultyLevel {
        // A null element fails here before any lookup.
        val levelName = json?.asString ?: throw IllegalArgumentException("Difficulty level cannot be null")
        // DifficultyLevel.fromString does the matching, and a null result becomes an error that
        // names the rejected string.
        return DifficultyLevel.fromString(levelName) ?: throw IllegalArgumentException("Unknown difficulty level: $levelName")
    }
}
